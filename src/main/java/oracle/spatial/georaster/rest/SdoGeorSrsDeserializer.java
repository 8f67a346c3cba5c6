/*
 * Reads a JSON object into a new SdoGeorSrs by looking up fixed keys one at a time and calling the
 * matching setter. Scalar keys that are absent or JSON null produce a null argument, while present
 * values are coerced with Jackson's asBoolean, asInt or asDouble. Array keys are checked for
 * length before use. A bad length, or a GeoRasterException from a polynomial setter, aborts the
 * whole call with an IOException. The setters run in source order, so an exception part way
 * through leaves an object that is only partly filled, and it is never returned.
 */
package oracle.spatial.georaster.rest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Maps the SDO_GEORSPATIALREFERENCE attributes found on the JSON
 * payload to the Java data objects.
 *
 */
class SdoGeorSrsDeserializer extends StdDeserializer<SdoGeorSrs> {

  /**
   * Registers SdoGeorSrs as the handled type. The annotation on SdoGeorSrs makes Jackson use this
   * deserializer for that type.
   */
  SdoGeorSrsDeserializer() {
    super(SdoGeorSrs.class);
  }

  @Override
  public SdoGeorSrs deserialize(JsonParser parser, DeserializationContext dc)
                                    throws IOException, JsonProcessingException {

    // The parser's codec is cast to ObjectMapper to read the whole object into a tree. Keys can
    // then be looked up in any order, whatever their order in the input.
    ObjectMapper mapper = (ObjectMapper) parser.getCodec();
    JsonNode node = mapper.readTree(parser);
        
    // Starts from the wrapper's default GeorSpatialReference. Properties not set below keep
    // whatever that default holds.
    SdoGeorSrs sdoGeorSrs = new SdoGeorSrs();

    // Referenced
    JsonNode jsonNode = node.get("isReferenced");
    // Every scalar key below follows this pattern. A missing key (get returns null) and an
    // explicit JSON null both become a null setter argument, so the wrapped value is cleared
    // rather than left at its default.
    Boolean referenced = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      // Values Jackson cannot read as a boolean give false rather than an error.
      referenced = new Boolean(jsonNode.asBoolean());
    }
    sdoGeorSrs.setReferenced(referenced);
    
    // Rectified
    jsonNode = node.get("isRectified");
    Boolean rectified = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      rectified = new Boolean(jsonNode.asBoolean());
    }
    sdoGeorSrs.setRectified(rectified);

    // OrthoRectified
    jsonNode = node.get("isOrthoRectified");
    Boolean orthoRectified = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      orthoRectified = new Boolean(jsonNode.asBoolean());
    }
    sdoGeorSrs.setOrthoRectified(orthoRectified);
 
    // SRID
    jsonNode = node.get("srid");
    Integer srid = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      // asInt returns 0 for text that is not a number, so a malformed srid becomes 0 instead of
      // failing.
      srid = new Integer(jsonNode.asInt());
    }
    sdoGeorSrs.setModelSRID(srid);
    
    // Spatial Resolution
    jsonNode = node.get("spatialResolution");
    // Only an array is accepted. Any other present value, such as a single number, is treated the
    // same as absent and clears all four components.
    if (jsonNode != null && !jsonNode.isNull() && jsonNode.isArray()) {
      ArrayNode spatialResolutionNodes = (ArrayNode) jsonNode;
      // Two to four entries are allowed. For example, [1.0, 1.0, 2.0] passes and leaves the fourth
      // component null, because slots of sr past the input are never assigned.
      if (spatialResolutionNodes.size() < 2 || spatialResolutionNodes.size() > 4)
        throw new IOException("Invalid Spatial Resolution value");
      Double[] sr = new Double[4];
      for (int t = 0; t < spatialResolutionNodes.size(); t++) {
        sr[t] = new Double(spatialResolutionNodes.get(t).asDouble());
      }
      sdoGeorSrs.setSpatialResolutions(sr[0], sr[1], sr[2], sr[3]);
    } else {
      sdoGeorSrs.setSpatialResolutions(null, null, null, null);
    }

    // Coordinate Location
    jsonNode = node.get("coordLocation");
    String coordLoc = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      // Code 1 maps to UPPERLEFT. Every other present value, including 0 or non-numeric text, maps
      // to CENTER.
      if (jsonNode.asInt() == 1)
        coordLoc = "UPPERLEFT";
      else
        coordLoc = "CENTER";
    }
    sdoGeorSrs.setModelCoordinateLocation(coordLoc);

    // Row Offset
    jsonNode = node.get("rowOff");
    Double rowOff = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      rowOff = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setRowOff(rowOff);
    
    // Column Offset
    jsonNode = node.get("columnOff");
    Double colOff = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      colOff = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setColumnOff(colOff);
    
    // X Offset
    jsonNode = node.get("xOff");
    Double xOff = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      xOff = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setXOff(xOff);
    
    // Y Offset
    jsonNode = node.get("yOff");
    Double yOff = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      yOff = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setYOff(yOff);
    
    // Z Offset
    jsonNode = node.get("zOff");
    Double zOff = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      zOff = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setZOff(zOff);
    


    // Row Scale
    jsonNode = node.get("rowScale");
    Double rowScale = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      rowScale = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setRowScale(rowScale);
    
    // Column Scale
    jsonNode = node.get("columnScale");
    Double colScale = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      colScale = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setColumnScale(colScale);
    
    // X Scale
    jsonNode = node.get("xScale");
    Double xScale = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      xScale = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setXScale(xScale);
    
    // Y Scale
    jsonNode = node.get("yScale");
    Double yScale = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      yScale = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setYScale(yScale);
    
    // Z Scale
    jsonNode = node.get("zScale");
    Double zScale = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      zScale = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setZScale(zScale);

    
    // Row RMS
    jsonNode = node.get("rowRMS");
    Double rowRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      rowRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setRowRMS(rowRMS);
    
    // Column RMS
    jsonNode = node.get("columnRMS");
    Double colRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      colRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setColumnRMS(colRMS);
    
    // Total RMS
    jsonNode = node.get("totalRMS");
    Double totalRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      totalRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setTotalRMS(totalRMS);

    // Row Numerator
    jsonNode = node.get("rowNumerator");
    // Unlike the scalar keys, an absent or non-array polynomial leaves its setter uncalled, so the
    // wrapped object keeps its default instead of being cleared.
    if (jsonNode != null && !jsonNode.isNull() && jsonNode.isArray()) {
      ArrayNode numeratorNodes = (ArrayNode) jsonNode;
      // The first three entries are read as integers x, y and z, and the rest as coefficients. For
      // example, [1, 2, 0, 0.5, 1.5] gives x=1, y=2, z=0 and coefficients 0.5 and 1.5. Exactly
      // three entries gives an empty coefficient Vector.
      if (numeratorNodes.size() < 3)
        throw new IOException("Invalid Row Numerator");
      Vector coeffsVector = new Vector();
      Integer x = new Integer(numeratorNodes.get(0).asInt());
      Integer y = new Integer(numeratorNodes.get(1).asInt());
      Integer z = new Integer(numeratorNodes.get(2).asInt());
      for (int t = 3; t < numeratorNodes.size(); t++) {
        coeffsVector.add(new Double(numeratorNodes.get(t).asDouble()));
      }
      try {
        // GeoRasterException is wrapped because deserialize may only throw IOException or
        // JsonProcessingException.
        sdoGeorSrs.setRowNumerator(x, y, z, coeffsVector);
        } catch (GeoRasterException gre) {
          throw new IOException(gre);
      }
    }

    // Row Denominator
    jsonNode = node.get("rowDenominator");
    if (jsonNode != null && !jsonNode.isNull() && jsonNode.isArray()) {
      ArrayNode denominatorNodes = (ArrayNode) jsonNode;
      // Uses the same layout and length rule as the row numerator.
      if (denominatorNodes.size() < 3)
        throw new IOException("Invalid Row Denominator");
      Vector coeffsVector = new Vector();
      Integer x = new Integer(denominatorNodes.get(0).asInt());
      Integer y = new Integer(denominatorNodes.get(1).asInt());
      Integer z = new Integer(denominatorNodes.get(2).asInt());
      for (int t = 3; t < denominatorNodes.size(); t++) {
        coeffsVector.add(new Double(denominatorNodes.get(t).asDouble()));
      }
      try {
        sdoGeorSrs.setRowDenominator(x, y, z, coeffsVector);
        } catch (GeoRasterException gre) {
          throw new IOException(gre);
      }
    }
    
    // Column Numerator
    jsonNode = node.get("columnNumerator");
    // Read from the key columnNumerator but stored through setColNumerator.
    if (jsonNode != null && !jsonNode.isNull() && jsonNode.isArray()) {
      ArrayNode numeratorNodes = (ArrayNode) jsonNode;
      if (numeratorNodes.size() < 3)
        throw new IOException("Invalid Column Numerator");
      Vector coeffsVector = new Vector();
      Integer x = new Integer(numeratorNodes.get(0).asInt());
      Integer y = new Integer(numeratorNodes.get(1).asInt());
      Integer z = new Integer(numeratorNodes.get(2).asInt());
      for (int t = 3; t < numeratorNodes.size(); t++) {
        coeffsVector.add(new Double(numeratorNodes.get(t).asDouble()));
      }
      try {
        sdoGeorSrs.setColNumerator(x, y, z, coeffsVector);
        } catch (GeoRasterException gre) {
          throw new IOException(gre);
      }
    }
    
    // Column Denominator
    jsonNode = node.get("columnDenominator");
    if (jsonNode != null && !jsonNode.isNull() && jsonNode.isArray()) {
      ArrayNode denominatorNodes = (ArrayNode) jsonNode;
      if (denominatorNodes.size() < 3)
        throw new IOException("Invalid Column Denominator");
      Vector coeffsVector = new Vector();
      Integer x = new Integer(denominatorNodes.get(0).asInt());
      Integer y = new Integer(denominatorNodes.get(1).asInt());
      Integer z = new Integer(denominatorNodes.get(2).asInt());
      for (int t = 3; t < denominatorNodes.size(); t++) {
        coeffsVector.add(new Double(denominatorNodes.get(t).asDouble()));
      }
      try {
        sdoGeorSrs.setColDenominator(x, y, z, coeffsVector);
        } catch (GeoRasterException gre) {
          throw new IOException(gre);
      }
    }

    // X RMS
    jsonNode = node.get("xRMS");
    Double xRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      xRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setXRMS(xRMS);

    // Y RMS
    jsonNode = node.get("yRMS");
    Double yRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      yRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setYRMS(yRMS);

    // Z RMS
    jsonNode = node.get("zRMS");
    Double zRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      zRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setZRMS(zRMS);

    // Model Total RMS
    jsonNode = node.get("modelTotalRMS");
    Double modelTotalRMS = null;
    if (jsonNode != null && !jsonNode.isNull()) {
      modelTotalRMS = new Double(jsonNode.asDouble());
    }
    sdoGeorSrs.setModelTotalRMS(modelTotalRMS);

    // Returned only after every check above has passed. No further check of how the values fit
    // together is done here.
    return sdoGeorSrs;
  }
}
