/*
 * Replacement, written for this project, for the database driver's NUMBER class: holds a number.
 * Only the members this project calls.
 */
package oracle.sql;

public class NUMBER {

  private final long value;

  public NUMBER(long value) {
    this.value = value;
  }

  public long longValue() {
    return this.value;
  }
}
