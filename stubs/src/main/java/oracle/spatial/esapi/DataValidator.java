/*
 * Replacement, written for this project, for the security library's DataValidator. Only the
 * member this project calls.
 */
package oracle.spatial.esapi;

public class DataValidator {

  /**
   * Takes out the control characters that have no place in JSON text. With keepWhitespace, tab,
   * line feed and carriage return stay.
   */
  public static String sanitize(String value, boolean keepWhitespace) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c >= 0x20 || (keepWhitespace && (c == '\t' || c == '\n' || c == '\r')))
        sb.append(c);
    }
    return sb.toString();
  }
}
