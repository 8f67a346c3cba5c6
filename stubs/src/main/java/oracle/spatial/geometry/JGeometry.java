/*
 * Replacement, written for this project, for the spatial client library's JGeometry: a geometry
 * held the way the database type SDO_GEOMETRY holds it (gtype, srid, optional point, element
 * info, ordinates), turned into a java.sql.Struct of that type and back. Only the members this
 * project calls.
 */
package oracle.spatial.geometry;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;

public class JGeometry {

  private final int gtype;
  private final int srid;
  private final double[] point;
  private final int[] elemInfo;
  private final double[] ordinates;

  /** srid is 0 when there is none; point, elemInfo and ordinates may be null. */
  public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
    this.gtype = gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * Returns the full gtype, such as 2003, whereas the library's JGeometry.getType gives only the
   * geometry kind, such as 3 for a polygon, and reports the dimensions through getDimensions.
   */
  public int getType() { return this.gtype; }
  public int getSRID() { return this.srid; }
  public double[] getPoint() { return this.point; }
  public int[] getElemInfo() { return this.elemInfo; }
  public double[] getOrdinatesArray() { return this.ordinates; }

  public static Struct storeJS(JGeometry geom, Connection conn) throws SQLException {
    Struct point = null;
    if (geom.point != null) {
      Object[] xyz = new Object[3];
      for (int i = 0; i < geom.point.length; i++)
        xyz[i] = geom.point[i];
      point = conn.createStruct("MDSYS.SDO_POINT_TYPE", xyz);
    }
    Array elemInfo = geom.elemInfo == null ? null : conn.createArrayOf(
        "MDSYS.SDO_ELEM_INFO_ARRAY", Arrays.stream(geom.elemInfo).boxed().toArray());
    Array ordinates = geom.ordinates == null ? null : conn.createArrayOf(
        "MDSYS.SDO_ORDINATE_ARRAY", Arrays.stream(geom.ordinates).boxed().toArray());
    return conn.createStruct("MDSYS.SDO_GEOMETRY", new Object[] {
        geom.gtype, geom.srid == 0 ? null : geom.srid, point, elemInfo, ordinates });
  }

  public static JGeometry loadJS(Struct struct) throws SQLException {
    Object[] a = struct.getAttributes();
    int gtype = ((Number) a[0]).intValue();
    double[] point = null;
    if (a[2] != null)
      point = doubles(Arrays.copyOf(((Struct) a[2]).getAttributes(), gtype / 1000));
    int[] elemInfo = a[3] == null ? null : Arrays.stream((Object[]) ((Array) a[3]).getArray())
        .mapToInt(n -> ((Number) n).intValue()).toArray();
    double[] ordinates = a[4] == null ? null : doubles((Object[]) ((Array) a[4]).getArray());
    return new JGeometry(gtype, a[1] == null ? 0 : ((Number) a[1]).intValue(), point, elemInfo,
        ordinates);
  }

  private static double[] doubles(Object[] numbers) {
    return Arrays.stream(numbers).mapToDouble(n -> ((Number) n).doubleValue()).toArray();
  }
}
