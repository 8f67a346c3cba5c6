/*
 * Checks the JSON that SdoGeorJSON.toGeorJson writes for a JGeoRaster by parsing it into a tree
 * and comparing members. One test uses a full raster object and the other a raster object with
 * every value unset. A single mapper parses the output for both tests.
 */
package oracle.spatial.georaster.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;

import org.junit.Test;

public class SdoGeorJSONTest {

  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void writesRasterObject() throws Exception {
    // Four positions whose last one repeats the first make one closed ring; the expected JSON
    // below lists the same four positions in one ring.
    JGeometry extent = new JGeometry(2003, 4326, null, new int[] { 1, 1003, 1 },
        new double[] { 0, 0, 10, 0, 10, 10, 0, 0 });
    JGeoRasterMeta meta = new JGeoRasterMeta(
        "<georasterMetadata><objectInfo><rasterType>21001</rasterType></objectInfo></georasterMetadata>");
    JsonNode json = mapper.readTree(SdoGeorJSON.toGeorJson(
        new JGeoRaster(21001, extent, "RDT_1", new NUMBER(7), meta)));

    assertEquals(21001, json.get("rasterType").asInt());
    // JsonNode trees are compared, so key order and spacing do not matter, but number kinds do:
    // the expected 0.0 values require the coordinates to be written as doubles.
    assertEquals(mapper.readTree("{\"type\": \"Polygon\", \"coordinates\":"
        + " [[[0.0, 0.0], [10.0, 0.0], [10.0, 10.0], [0.0, 0.0]]], \"srid\": 4326}"),
        json.get("spatialExtent"));
    assertEquals("RDT_1", json.get("rasterDataTable").asText());
    assertEquals(7, json.get("rasterID").asLong());
    // The metadata XML comes out as nested objects, and element text stays a JSON string ("21001")
    // rather than becoming a number.
    assertEquals("21001", json.at("/metadata/objectInfo/rasterType").asText());
  }

  @Test
  public void writesUnsetValuesAsNull() throws Exception {
    // A raster type of 0 also comes out as null, so 0 counts as unset just like the null
    // arguments.
    JsonNode json = mapper.readTree(SdoGeorJSON.toGeorJson(
        new JGeoRaster(0, null, null, null, null)));

    for (String key : new String[] { "rasterType", "spatialExtent", "rasterDataTable", "rasterID",
        "metadata" })
      assertTrue(key, json.get(key).isNull());
  }
}
