/*
 * Holds one GeorSpatialReference and forwards each property getter and setter to it, giving
 * Jackson a single type to bind. The class annotations make Jackson read through
 * SdoGeorSrsDeserializer and write through SdoGeorSrsSerializer instead of default bean mapping,
 * so these accessors are the surface those classes call. All state lives in the wrapped object,
 * and the wrapper adds no checks or conversion of its own.
 */
package oracle.spatial.georaster.rest;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorSpatialReference;

/**
 * Wraps a GeorSpatialReference and exposes the members that
 * {@link SdoGeorSrsSerializer} and {@link SdoGeorSrsDeserializer}
 * are interfacing with.
 *
 */
@JsonDeserialize(using = SdoGeorSrsDeserializer.class)
@JsonSerialize(using = SdoGeorSrsSerializer.class)
public class SdoGeorSrs {
  
  /**
   * Created eagerly so that a freshly constructed wrapper can be filled property by property, as
   * the deserializer does, without first calling setSRS. Every accessor dereferences this field.
   */
  private GeorSpatialReference srs = new GeorSpatialReference();

  /**
   * No-argument constructor used by the deserializer, which then fills each property through the
   * setters.
   */
  public SdoGeorSrs () {}
  
  /**
   * Boxed types let each flag be null, which the deserializer passes when the JSON value is absent
   * or null.
   */
  public Boolean isRectified() {
    return this.srs.isRectified();
  }

  public void setRectified(Boolean rectified) {
    this.srs.setRectified(rectified);
  }

  public Boolean isReferenced() {
    return this.srs.isReferenced();
  }

  public void setReferenced(Boolean referenced) {
    this.srs.setReferenced(referenced);
  }

  public Boolean isOrthoRectified() {
    return this.srs.isOrthoRectified();
  }

  public void setOrthoRectified(Boolean orthoRectified) {
    this.srs.setOrthoRectified(orthoRectified);
  }

  /**
   * The deserializer stores UPPERLEFT or CENTER here, derived from a numeric coordLocation.
   */
  public String getModelCoordinateLocation() {
    return this.srs.getModelCoordinateLocation();
  }
  
  public void setModelCoordinateLocation(String coordLoc) {
    this.srs.setModelCoordinateLocation(coordLoc);
  }
  
  public Integer getModelSRID() {
    return this.srs.getModelSRID();
  }
  
  public void setModelSRID(Integer srid) {
    this.srs.setModelSRID(srid);
  }
  
  public Double getSpatialTolerance() {
    return this.srs.getSpatialTolerance();
  }
  
  public void setSpatialTolerance(Double t) {
    this.srs.setSpatialTolerance(t);
  }

  /**
   * Takes up to four resolution components at once. The deserializer passes null for any component
   * the JSON array does not supply, so [0.5, 0.5] gives (0.5, 0.5, null, null).
   */
  public void setSpatialResolutions(Double x, Double y, Double z, Double t) {
    this.srs.setSpatialResolutions(x, y, z, t);
  }
  
  /**
   * Returns whatever array the wrapped object returns; the wrapper makes no copy of its own.
   */
  public Double[] getSpatialResolutions() {
    return this.srs.getSpatialResolutions();
  }
  
  public Double getRowOff() {
    return this.srs.getRowOff();
  }
  
  public void setRowOff(Double o) {
    this.srs.setRowOff(o);
  }
  
  public Double getColumnOff() {
    return this.srs.getColumnOff();
  }

  public void setColumnOff(Double o) {
    this.srs.setColumnOff(o);
  }
  
  public Double getXOff() {
    return this.srs.getXOff();
  }

  public void setXOff(Double o) {
    this.srs.setXOff(o);
  }
  
  public Double getYOff() {
    return this.srs.getYOff();
  }

  public void setYOff(Double o) {
    this.srs.setYOff(o);
  }
  
  public Double getZOff() {
    return this.srs.getZOff();
  }

  public void setZOff(Double o) {
    this.srs.setZOff(o);
  }
  
  public Double getRowScale() {
    return this.srs.getRowScale();
  }
  
  public void setRowScale(Double s) {
    this.srs.setRowScale(s);
  }
  
  public Double getColumnScale() {
    return this.srs.getColumnScale();
  }

  public void setColumnScale(Double s) {
    this.srs.setColumnScale(s);
  }
  
  public Double getXScale() {
    return this.srs.getXScale();
  }

  public void setXScale(Double s) {
    this.srs.setXScale(s);
  }
  
  public Double getYScale() {
    return this.srs.getYScale();
  }

  public void setYScale(Double s) {
    this.srs.setYScale(s);
  }
  
  public Double getZScale() {
    return this.srs.getZScale();
  }

  public void setZScale(Double s) {
    this.srs.setZScale(s);
  }
  
  public Double getRowRMS() {
    return this.srs.getRowRMS();
  }
  
  public void setRowRMS(Double rms) {
    this.srs.setRowRMS(rms);
  }
  
  public Double getColumnRMS() {
    return this.srs.getColumnRMS();
  }

  public void setColumnRMS(Double rms) {
    this.srs.setColumnRMS(rms);
  }
  
  public Double getTotalRMS() {
    return this.srs.getTotalRMS();
  }

  public void setTotalRMS(Double rms) {
    this.srs.setTotalRMS(rms);
  }
  
  public Double[] getRowNumerator() {
    return this.srs.getRowNumerator();
  }

  /**
   * Each polynomial setter takes three integer values followed by a Vector of coefficients,
   * matching how the deserializer splits a JSON array. A GeoRasterException from the wrapped
   * object propagates, and the deserializer rethrows it as an IOException.
   */
  public void setRowNumerator(Integer x, Integer y, Integer z, Vector coeffs) throws GeoRasterException {
    this.srs.setRowNumerator(x, y, z, coeffs);
  }

  public Double[] getColNumerator() {
    return this.srs.getColNumerator();
  }

  public void setColNumerator(Integer x, Integer y, Integer z, Vector coeffs) throws GeoRasterException {
    this.srs.setColNumerator(x, y, z, coeffs);
  }

  public Double[] getRowDenominator() {
    return this.srs.getRowDenominator();
  }

  public void setRowDenominator(Integer x, Integer y, Integer z, Vector coeffs) throws GeoRasterException {
    this.srs.setRowDenominator(x, y, z, coeffs);
  }

  public Double[] getColDenominator() {
    return this.srs.getColDenominator();
  }

  public void setColDenominator(Integer x, Integer y, Integer z, Vector coeffs) throws GeoRasterException {
    this.srs.setColDenominator(x, y, z, coeffs);
  }

  public Double getXRMS() {
    return this.srs.getXRMS();
  }

  public void setXRMS(Double rms) {
    this.srs.setXRMS(rms);
  }

  public Double getYRMS() {
    return this.srs.getYRMS();
  }

  public void setYRMS(Double rms) {
    this.srs.setYRMS(rms);
  }

  public Double getZRMS() {
    return this.srs.getZRMS();
  }

  public void setZRMS(Double rms) {
    this.srs.setZRMS(rms);
  }
  
  public Double getModelTotalRMS() {
    return this.srs.getModelTotalRMS();
  }

  public void setModelTotalRMS(Double rms) {
    this.srs.setModelTotalRMS(rms);
  }
  
  /**
   * Replaces the wrapped object outright, so later getters and setters act on the passed instance,
   * and values set earlier on the previous instance are no longer visible here.
   */
  public void setSRS(GeorSpatialReference srs) {
    this.srs = srs;
  }
  
  /**
   * Returns the live wrapped instance, not a copy, so changes made through it show up in this
   * wrapper's getters.
   */
  public GeorSpatialReference getSRS() {
    return this.srs;
  }
}
