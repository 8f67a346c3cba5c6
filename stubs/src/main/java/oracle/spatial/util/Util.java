/*
 * Replacement, written for this project, for the spatial utility class Util: checks the SQL names
 * read from the catalog or given by the caller. Only the members this project calls.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {

  public enum CheckType { SQLType }

  /** A SQL identifier: letters, digits, underscores, $ and #. */
  private static final String NAME = "[A-Za-z0-9_$#]+";

  /** A SQL type name: words of letters, digits and underscores with single spaces between. */
  private static final String SQL_TYPE = "[A-Za-z0-9_]+( [A-Za-z0-9_]+)*";

  public static String checkSQLName(String name, int maxLength) throws SQLException {
    return check(name, maxLength, NAME);
  }

  public static String checkSQLName(String name, int maxLength, CheckType type)
      throws SQLException {
    return check(name, maxLength, SQL_TYPE);
  }

  /** Returns the name, checked as a SQL identifier of at most 128 characters, in double quotes. */
  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
    return "\"" + checkSQLName(name, 128) + "\"";
  }

  private static String check(String name, int maxLength, String pattern) throws SQLException {
    if (name == null)
      return null;
    if (name.length() > maxLength || !name.matches(pattern))
      throw new SQLException("Invalid SQL name: " + name);
    return name;
  }
}
