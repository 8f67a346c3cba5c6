/*
 * Stand-in, written for this project, for the database server: it runs no PL/SQL. connect()
 * gives a java.sql.Connection that answers only the calls that this project and the replacements
 * in stubs/ make; any other call throws. The catalog query (ALL_ARGUMENTS) is answered from
 * standin/all_arguments.csv; the out parameters that a call block assigns (? := ...) get the
 * values given to returns(...), in order, and the others keep the value that was set on them.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class GeoRasterDatabase {

  /** The catalog's rows: PACKAGE_NAME, OBJECT_NAME, then the seven columns the query selects. */
  private final List<String[]> catalog = new ArrayList<String[]>();

  private final LinkedList<Object> returns = new LinkedList<Object>();

  public GeoRasterDatabase() throws IOException {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        GeoRasterDatabase.class.getResourceAsStream("all_arguments.csv"),
        StandardCharsets.UTF_8))) {
      in.readLine(); // header
      for (String line = in.readLine(); line != null; line = in.readLine())
        if (!line.isEmpty())
          this.catalog.add(line.split(",", -1));
    }
  }

  /** The values that the out parameters of the next calls take, in order, in the server's stead. */
  public GeoRasterDatabase returns(Object... values) {
    this.returns.clear();
    this.returns.addAll(Arrays.asList(values));
    return this;
  }

  public Connection connect() {
    return proxy(Connection.class, (m, a) -> {
      switch (m) {
        case "prepareStatement": return catalogQuery((String) a[0]);
        case "prepareCall": return call((String) a[0]);
        case "createStruct": return holder(Struct.class, "getSQLTypeName", "getAttributes", a);
        case "createArrayOf": return holder(Array.class, "getBaseTypeName", "getArray", a);
      }
      throw unanswered(m);
    });
  }

  private PreparedStatement catalogQuery(String sql) throws SQLException {
    // Only SQL text that contains this exact fragment, with the same spacing and lower case, is
    // answered; a database would accept the same query written with other spacing or case.
    if (!sql.contains(" from all_arguments where package_name=? and object_name = ? "))
      throw new SQLException("stand-in database: unsupported SQL: " + sql);
    String[] params = new String[2];
    return proxy(PreparedStatement.class, (m, a) -> {
      switch (m) {
        case "setString": params[(Integer) a[0] - 1] = (String) a[1]; return null;
        case "executeQuery": return rows(params[0], params[1]);
        case "close": return null;
      }
      throw unanswered(m);
    });
  }

  /** The routine's rows, by overload (an empty overload last), then by position. */
  private ResultSet rows(String pkg, String routine) {
    List<String[]> rows = new ArrayList<String[]>();
    for (String[] r : this.catalog)
      if (r[0].equals(pkg) && r[1].equals(routine))
        rows.add(Arrays.copyOfRange(r, 2, r.length));
    rows.sort(Comparator.comparingInt(
        (String[] r) -> r[5].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(r[5]))
        .thenComparingInt(r -> Integer.parseInt(r[1])));
    Iterator<String[]> it = rows.iterator();
    String[][] row = new String[1][];
    return proxy(ResultSet.class, (m, a) -> {
      switch (m) {
        case "next":
          row[0] = it.hasNext() ? it.next() : null;
          return row[0] != null;
        case "getString":
          String value = row[0][(Integer) a[0] - 1];
          return value.isEmpty() ? null : value;
        // An empty field throws NumberFormatException here, whereas a JDBC ResultSet's getInt
        // gives 0 for SQL NULL.
        case "getInt": return Integer.parseInt(row[0][(Integer) a[0] - 1]);
        case "close": return null;
      }
      throw unanswered(m);
    });
  }

  private CallableStatement call(String block) {
    Map<Integer, Object> set = new HashMap<Integer, Object>();
    TreeSet<Integer> out = new TreeSet<Integer>();
    Map<Integer, Object> results = new HashMap<Integer, Object>();
    return proxy(CallableStatement.class, (m, a) -> {
      switch (m) {
        case "setBigDecimal":
        case "setString":
        case "setObject": set.put((Integer) a[0], a[1]); return null;
        case "setNull": set.put((Integer) a[0], null); return null;
        case "registerOutParameter": out.add((Integer) a[0]); return null;
        case "execute":
          int marks = block.length() - block.replace("?", "").length();
          for (int i = 1, at = -1; i <= marks; i++) {
            at = block.indexOf('?', at + 1);
            if (!set.containsKey(i) && !out.contains(i))
              throw new SQLException("missing IN or OUT parameter at index " + i);
            // Only a placeholder that the block assigns (? := ...) takes a value from the call.
            if (out.contains(i))
              results.put(i, block.startsWith(" :=", at + 1) ? this.returns.poll() : set.get(i));
          }
          return false;
        case "getBigDecimal":
        case "getString":
        case "getArray":
        // The value comes back exactly as it was given to returns(...) or set, with no conversion,
        // so a getter whose return type does not match the stored object fails with
        // ClassCastException from the proxy; a JDBC driver's getString, for example, converts a
        // number to text.
        case "getObject": return results.get((Integer) a[0]);
        case "close": return null;
      }
      throw unanswered(m);
    });
  }

  /** A Struct or an Array that holds the type name and the values it was made with. */
  private static <T> T holder(Class<T> type, String nameGetter, String valuesGetter,
                              Object[] made) {
    return proxy(type, (m, a) -> {
      if (m.equals(nameGetter))
        return made[0];
      if (m.equals(valuesGetter))
        return made[1];
      throw unanswered(m);
    });
  }

  private interface Answer {
    Object answer(String method, Object[] args) throws SQLException;
  }

  private static <T> T proxy(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(GeoRasterDatabase.class.getClassLoader(),
        new Class<?>[] { type }, (p, method, args) -> answer.answer(method.getName(), args)));
  }

  private static UnsupportedOperationException unanswered(String method) {
    return new UnsupportedOperationException("stand-in database does not answer " + method);
  }
}
