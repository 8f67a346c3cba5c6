/*
 * Checks the JSON form of SdoGeorSrs in both directions. Reading with Jackson fills the SRS
 * object, and writing gives all 28 keys in a fixed order. Written text must read back to the same
 * text. The last test covers inputs that reading refuses, each of which must surface as an
 * IOException whose message names the fault.
 */
package oracle.spatial.georaster.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;

import org.junit.Test;

public class SdoGeorSrsTest {

  private final ObjectMapper mapper = new ObjectMapper();

  @Test
  public void readsSrsFromJson() throws Exception {
    // The unknown key is ignored rather than refused, and keys left out stay null in the object.
    SdoGeorSrs srs = mapper.readValue("{\"isReferenced\": true, \"srid\": 4326,"
        + " \"spatialResolution\": [0.5, 0.25], \"coordLocation\": 1, \"rowOff\": 3,"
        + " \"rowNumerator\": [1, 1, 0, 0.5, 2.0], \"unknown\": 1}", SdoGeorSrs.class);

    assertEquals(Boolean.TRUE, srs.isReferenced());
    assertNull(srs.isRectified());
    assertEquals(Integer.valueOf(4326), srs.getModelSRID());
    // Two resolutions are padded to the four slots with nulls.
    assertArrayEquals(new Double[] { 0.5, 0.25, null, null }, srs.getSpatialResolutions());
    // coordLocation 1 reads as UPPERLEFT.
    assertEquals("UPPERLEFT", srs.getModelCoordinateLocation());
    // The JSON integer 3 is stored as the Double 3.0.
    assertEquals(Double.valueOf(3), srs.getRowOff());
    assertNull(srs.getColumnOff());
    // The first three entries are the orders 1, 1, 0, the rest are coefficients, and all are held
    // as Doubles.
    assertArrayEquals(new Double[] { 1.0, 1.0, 0.0, 0.5, 2.0 }, srs.getRowNumerator());
    assertNull(srs.getColNumerator());
  }

  @Test
  public void writesSrsAsJsonThatReadsBack() throws Exception {
    SdoGeorSrs srs = new SdoGeorSrs();
    srs.setRectified(false);
    srs.setModelSRID(4326);
    // t is null, so the written resolution stops after the third value: [0.5,0.5,1.0].
    srs.setSpatialResolutions(0.5, 0.5, 1.0, null);
    srs.setModelCoordinateLocation("CENTER");
    srs.setXScale(2.0);
    // Orders 1, 0, 0 and one coefficient give the four-entry array checked below.
    srs.setColDenominator(1, 0, 0, new Vector(Arrays.asList(1.5)));
    srs.setModelTotalRMS(0.1);

    String json = mapper.writeValueAsString(srs);
    JsonNode node = mapper.readTree(json);
    // fieldNames keeps the order in which the keys were written, so this fixes the serializer's
    // key order and not just which keys it writes.
    assertEquals("[\"isReferenced\",\"isRectified\",\"isOrthoRectified\",\"srid\","
        + "\"spatialResolution\",\"spatialTolerance\",\"coordLocation\",\"rowOff\",\"columnOff\","
        + "\"xOff\",\"yOff\",\"zOff\",\"rowScale\",\"columnScale\",\"xScale\",\"yScale\",\"zScale\","
        + "\"rowRMS\",\"columnRMS\",\"totalRMS\",\"rowNumerator\",\"rowDenominator\","
        + "\"columnNumerator\",\"columnDenominator\",\"xRMS\",\"yRMS\",\"zRMS\",\"modelTotalRMS\"]",
        mapper.writeValueAsString(node.fieldNames()));
    // isReferenced was never set and appears as null, not as a missing key.
    assertTrue(node.get("isReferenced").isNull());
    assertEquals(false, node.get("isRectified").booleanValue());
    assertEquals("[0.5,0.5,1.0]", node.get("spatialResolution").toString());
    assertEquals(0, node.get("coordLocation").intValue());
    assertEquals("[1.0,0.0,0.0,1.5]", node.get("columnDenominator").toString());

    // Reading the written text and writing it again must give identical text, so the reader and
    // the writer agree on every key and value shape.
    assertEquals(json, mapper.writeValueAsString(mapper.readValue(json, SdoGeorSrs.class)));
  }

  @Test
  public void rejectsInvalidValues() throws Exception {
    // A single value is too few for a resolution.
    assertInvalid("{\"spatialResolution\": [0.5]}", "Invalid Spatial Resolution value");
    // Two entries are too few for the three orders of a polynomial; the same rule is checked for
    // columnDenominator with its own message.
    assertInvalid("{\"rowNumerator\": [1, 1]}", "Invalid Row Numerator");
    assertInvalid("{\"columnDenominator\": [1, 0]}", "Invalid Column Denominator");
    // A negative order is refused by the SRS object and reaches the caller as an IOException.
    assertInvalid("{\"rowDenominator\": [1, -1, 0, 2.0]}", GeoRasterException.class.getName());
  }

  /**
   * Any IOException passes, Jackson's own mapping exceptions included, so only the message text
   * pins down the cause; fail(json) names an input that was accepted.
   */
  private void assertInvalid(String json, String message) throws Exception {
    try {
      mapper.readValue(json, SdoGeorSrs.class);
      fail(json);
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }
}
