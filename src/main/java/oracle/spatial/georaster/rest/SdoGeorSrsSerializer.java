/*
 * Writes an SdoGeorSrs as one flat JSON object whose keys and value shapes are the ones the
 * deserializer reads, so writing and reading back gives the same text, as SdoGeorSrsTest checks.
 * Every value goes through the provider's default serializer for its Java type: Boolean, Integer
 * and Double become JSON literals, Double arrays become arrays, and null becomes null. Only two
 * values change shape on the way: the resolution array loses its unset tail, and the coordinate
 * location string becomes a number.
 */
package oracle.spatial.georaster.rest;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Maps the Java data objects to the SDO_GEORSPATIALREFERENCE attributes
 * of the JSON payload, with the keys that {@link SdoGeorSrsDeserializer}
 * reads.
 *
 */
class SdoGeorSrsSerializer extends StdSerializer<SdoGeorSrs> {

  /**
   * Passes the handled type to StdSerializer, which reports it through handledType().
   */
  SdoGeorSrsSerializer() {
    super(SdoGeorSrs.class);
  }

  /**
   * Writes one object with the keys in the deserializer's order, spatialTolerance after
   * spatialResolution. A value that is not set is written as null.
   */
  @Override
  public void serialize(SdoGeorSrs srs, JsonGenerator gen, SerializerProvider sp)
                           throws IOException {
    gen.writeStartObject();

    // A key is always written, even for an unset value, so the output always has all 28 keys.
    sp.defaultSerializeField("isReferenced", srs.isReferenced(), gen);
    sp.defaultSerializeField("isRectified", srs.isRectified(), gen);
    sp.defaultSerializeField("isOrthoRectified", srs.isOrthoRectified(), gen);
    // The JSON key does not follow the getter name (srid for getModelSRID, columnNumerator for
    // getColNumerator), so renaming a key here also needs the same change on the reading side.
    sp.defaultSerializeField("srid", srs.getModelSRID(), gen);

    // Spatial Resolution
    // Written up to the last resolution that is set, so (0.5, 0.5, null, null) gives [0.5, 0.5].
    Double[] sr = srs.getSpatialResolutions();
    // A null array gives n = 0, and so does an array of only nulls; both are written as
    // "spatialResolution": null.
    int n = sr == null ? 0 : sr.length;
    // Only trailing nulls are dropped, so (0.5, null, 1.0, null) becomes [0.5, null, 1.0]. Testing
    // n > 0 first keeps sr[n - 1] from reaching index -1.
    while (n > 0 && sr[n - 1] == null)
      n--;
    // Arrays.copyOf writes a shortened copy, so the SRS's own four-entry array is left as it is.
    sp.defaultSerializeField("spatialResolution", n == 0 ? null : Arrays.copyOf(sr, n), gen);
    sp.defaultSerializeField("spatialTolerance", srs.getSpatialTolerance(), gen);

    // Coordinate Location
    // 1 stands for UPPERLEFT and 0 for CENTER, as the deserializer reads them.
    String coordLoc = srs.getModelCoordinateLocation();
    // A null location stays null, but any other string that is not UPPERLEFT, not only CENTER, is
    // written as 0.
    Integer loc = null;
    if (coordLoc != null)
      loc = new Integer(coordLoc.equals("UPPERLEFT") ? 1 : 0);
    sp.defaultSerializeField("coordLocation", loc, gen);

    sp.defaultSerializeField("rowOff", srs.getRowOff(), gen);
    sp.defaultSerializeField("columnOff", srs.getColumnOff(), gen);
    sp.defaultSerializeField("xOff", srs.getXOff(), gen);
    sp.defaultSerializeField("yOff", srs.getYOff(), gen);
    sp.defaultSerializeField("zOff", srs.getZOff(), gen);
    sp.defaultSerializeField("rowScale", srs.getRowScale(), gen);
    sp.defaultSerializeField("columnScale", srs.getColumnScale(), gen);
    sp.defaultSerializeField("xScale", srs.getXScale(), gen);
    sp.defaultSerializeField("yScale", srs.getYScale(), gen);
    sp.defaultSerializeField("zScale", srs.getZScale(), gen);
    sp.defaultSerializeField("rowRMS", srs.getRowRMS(), gen);
    sp.defaultSerializeField("columnRMS", srs.getColumnRMS(), gen);
    sp.defaultSerializeField("totalRMS", srs.getTotalRMS(), gen);

    // Polynomials: x, y and z, then the coefficients
    sp.defaultSerializeField("rowNumerator", srs.getRowNumerator(), gen);
    sp.defaultSerializeField("rowDenominator", srs.getRowDenominator(), gen);
    sp.defaultSerializeField("columnNumerator", srs.getColNumerator(), gen);
    sp.defaultSerializeField("columnDenominator", srs.getColDenominator(), gen);

    sp.defaultSerializeField("xRMS", srs.getXRMS(), gen);
    sp.defaultSerializeField("yRMS", srs.getYRMS(), gen);
    sp.defaultSerializeField("zRMS", srs.getZRMS(), gen);
    sp.defaultSerializeField("modelTotalRMS", srs.getModelTotalRMS(), gen);

    // Closes the object that was opened at the start; nothing is written after the last key.
    gen.writeEndObject();
  }
}
