/*
 * Replacement, written for this project, for the raster client library's GeorSpatialReference:
 * holds the values of a raster's spatial reference system (the database type SDO_GEOR_SRS) and
 * turns them into a java.sql.Struct of that type and back. Only the members this project calls.
 */
package oracle.spatial.georaster;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Vector;

public class GeorSpatialReference {

  private static final String TYPE_NAME = "MDSYS.SDO_GEOR_SRS";

  /**
   * The values, in the order of the Struct's attributes: 0 isReferenced, 1 isRectified,
   * 2 isOrthoRectified, 3 srid, 4 spatialResolution (x, y, z, t), 5 spatialTolerance,
   * 6 coordLocation, 7 rowOff, 8 columnOff, 9 xOff, 10 yOff, 11 zOff, 12 rowScale,
   * 13 columnScale, 14 xScale, 15 yScale, 16 zScale, 17 rowRMS, 18 columnRMS, 19 totalRMS,
   * 20 rowNumerator, 21 rowDenominator, 22 columnNumerator, 23 columnDenominator, 24 xRMS,
   * 25 yRMS, 26 zRMS, 27 modelTotalRMS. A polynomial is x, y, z followed by its coefficients.
   */
  private Object[] values = new Object[28];

  public GeorSpatialReference() {}

  public Struct toSTRUCT(Connection conn) throws SQLException {
    return conn.createStruct(TYPE_NAME, this.values.clone());
  }

  public static GeorSpatialReference loadJS(Struct struct) throws SQLException {
    GeorSpatialReference srs = new GeorSpatialReference();
    srs.values = struct.getAttributes().clone();
    return srs;
  }

  public Boolean isReferenced() { return (Boolean) this.values[0]; }
  public void setReferenced(Boolean b) { this.values[0] = b; }
  public Boolean isRectified() { return (Boolean) this.values[1]; }
  public void setRectified(Boolean b) { this.values[1] = b; }
  public Boolean isOrthoRectified() { return (Boolean) this.values[2]; }
  public void setOrthoRectified(Boolean b) { this.values[2] = b; }
  public Integer getModelSRID() { return (Integer) this.values[3]; }
  public void setModelSRID(Integer srid) { this.values[3] = srid; }

  public Double[] getSpatialResolutions() { return (Double[]) this.values[4]; }
  public void setSpatialResolutions(Double x, Double y, Double z, Double t) {
    this.values[4] = new Double[] { x, y, z, t };
  }

  public Double getSpatialTolerance() { return (Double) this.values[5]; }
  public void setSpatialTolerance(Double d) { this.values[5] = d; }
  public String getModelCoordinateLocation() { return (String) this.values[6]; }
  public void setModelCoordinateLocation(String s) { this.values[6] = s; }
  public Double getRowOff() { return (Double) this.values[7]; }
  public void setRowOff(Double d) { this.values[7] = d; }
  public Double getColumnOff() { return (Double) this.values[8]; }
  public void setColumnOff(Double d) { this.values[8] = d; }
  public Double getXOff() { return (Double) this.values[9]; }
  public void setXOff(Double d) { this.values[9] = d; }
  public Double getYOff() { return (Double) this.values[10]; }
  public void setYOff(Double d) { this.values[10] = d; }
  public Double getZOff() { return (Double) this.values[11]; }
  public void setZOff(Double d) { this.values[11] = d; }
  public Double getRowScale() { return (Double) this.values[12]; }
  public void setRowScale(Double d) { this.values[12] = d; }
  public Double getColumnScale() { return (Double) this.values[13]; }
  public void setColumnScale(Double d) { this.values[13] = d; }
  public Double getXScale() { return (Double) this.values[14]; }
  public void setXScale(Double d) { this.values[14] = d; }
  public Double getYScale() { return (Double) this.values[15]; }
  public void setYScale(Double d) { this.values[15] = d; }
  public Double getZScale() { return (Double) this.values[16]; }
  public void setZScale(Double d) { this.values[16] = d; }
  public Double getRowRMS() { return (Double) this.values[17]; }
  public void setRowRMS(Double d) { this.values[17] = d; }
  public Double getColumnRMS() { return (Double) this.values[18]; }
  public void setColumnRMS(Double d) { this.values[18] = d; }
  public Double getTotalRMS() { return (Double) this.values[19]; }
  public void setTotalRMS(Double d) { this.values[19] = d; }

  public Double[] getRowNumerator() { return (Double[]) this.values[20]; }
  public void setRowNumerator(Integer x, Integer y, Integer z, Vector coeffs)
      throws GeoRasterException {
    this.values[20] = polynomial(x, y, z, coeffs);
  }

  public Double[] getRowDenominator() { return (Double[]) this.values[21]; }
  public void setRowDenominator(Integer x, Integer y, Integer z, Vector coeffs)
      throws GeoRasterException {
    this.values[21] = polynomial(x, y, z, coeffs);
  }

  public Double[] getColNumerator() { return (Double[]) this.values[22]; }
  public void setColNumerator(Integer x, Integer y, Integer z, Vector coeffs)
      throws GeoRasterException {
    this.values[22] = polynomial(x, y, z, coeffs);
  }

  public Double[] getColDenominator() { return (Double[]) this.values[23]; }
  public void setColDenominator(Integer x, Integer y, Integer z, Vector coeffs)
      throws GeoRasterException {
    this.values[23] = polynomial(x, y, z, coeffs);
  }

  public Double getXRMS() { return (Double) this.values[24]; }
  public void setXRMS(Double d) { this.values[24] = d; }
  public Double getYRMS() { return (Double) this.values[25]; }
  public void setYRMS(Double d) { this.values[25] = d; }
  public Double getZRMS() { return (Double) this.values[26]; }
  public void setZRMS(Double d) { this.values[26] = d; }
  public Double getModelTotalRMS() { return (Double) this.values[27]; }
  public void setModelTotalRMS(Double d) { this.values[27] = d; }

  /** x, y and z are the polynomial's orders and may not be negative. */
  private static Double[] polynomial(Integer x, Integer y, Integer z, Vector coeffs)
      throws GeoRasterException {
    if (x < 0 || y < 0 || z < 0)
      throw new GeoRasterException("Invalid polynomial order: " + x + ", " + y + ", " + z);
    Double[] p = new Double[3 + coeffs.size()];
    p[0] = x.doubleValue();
    p[1] = y.doubleValue();
    p[2] = z.doubleValue();
    for (int i = 0; i < coeffs.size(); i++)
      p[3 + i] = ((Number) coeffs.get(i)).doubleValue();
    return p;
  }
}
