package oracle.spatial.georaster.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorSpatialReference;

import org.junit.Before;
import org.junit.Test;

import standin.GeoRasterDatabase;

public class SdoGeorRestAPITest {

  /**
   * The table name is lower case; buildsCall shows it bound as a parameter (v0_rdt := ?) while the
   * raster id 1 goes into the text as a literal.
   */
  private static final String GEORASTER =
      "\"georaster\": {\"rasterDataTable\": \"rdt_1\", \"rasterID\": 1}";

  private GeoRasterDatabase db;
  private Connection conn;

  @Before
  public void connect() throws Exception {
    db = new GeoRasterDatabase();
    conn = db.connect();
  }

  /**
   * Only constructs the call; because the constructor parses and checks the arguments,
   * assertRefused needs nothing more than this.
   */
  private SdoGeorRestAPI api(String pkg, String routine, String json) throws Exception {
    return new SdoGeorRestAPI(conn, pkg, routine, json);
  }

  /**
   * executeAPI writes to the writer; parsing the text lets tests compare trees instead of exact
   * formatting.
   */
  private JsonNode execute(SdoGeorRestAPI api) throws Exception {
    StringWriter out = new StringWriter();
    api.executeAPI(out);
    return new ObjectMapper().readTree(out.toString());
  }

  /**
   * The check passes on either exception type and only looks for the message as a substring, so a
   * test does not fix which of the two types a refusal raises.
   */
  private void assertRefused(String pkg, String routine, String json, String message)
      throws Exception {
    try {
      api(pkg, routine, json);
      fail(routine + " " + json);
    } catch (GeoRasterException | SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void buildsCall() throws Exception {
    String stmt = api("sdo_geor", "getCellCoordinate", "{" + GEORASTER + ", \"pyramidLevel\": 0,"
        + " \"ptGeom\": {\"type\": \"Point\", \"coordinates\": [1, 2]}}").getStatement();

    // Names are upper-cased and quoted, arguments are passed by name in the order v0, v1, v2, and
    // the function result reaches the caller through the last placeholder, ? := ret.
    assertTrue(stmt, stmt.contains("  v0_rdt := ?; \n  v0_rid := 1; \n  v1 := ?; \n  v2 := ?; \n"));
    assertTrue(stmt, stmt.contains("ret := \"SDO_GEOR\".\"GETCELLCOORDINATE\"("
        + "GEORASTER=>v0, PYRAMIDLEVEL=>v1, PTGEOM=>v2); \n\n  ? := ret; \nEND;"));
  }

  @Test
  public void executesCall() throws Exception {
    SdoGeorRestAPI api = api("SDO_GEOR", "GETCELLCOORDINATE", "{" + GEORASTER
        + ", \"pyramidLevel\": 0, \"ptGeom\": {\"type\": \"Point\", \"coordinates\": [1, 2]}}");
    // Set after construction but before execution; the SDO_NUMBER_ARRAY result comes out as a
    // plain JSON number array.
    db.returns(conn.createArrayOf("MDSYS.SDO_NUMBER_ARRAY",
        new BigDecimal[] { new BigDecimal(118), new BigDecimal(254) }));

    assertEquals(new ObjectMapper().readTree("{\"ReturnStatus\": \"Success\","
        + " \"ReturnValue\": [118, 254]}"), execute(api));
  }

  @Test
  public void refusesRoutinesAndArguments() throws Exception {
    // The routine exists but is refused, and the message names it as PACKAGE.ROUTINE; the second
    // case shows the refusal also covers another package.
    assertRefused("SDO_GEOR", "GETRASTERBLOCKS", "{}", "Unsupported method: SDO_GEOR.GETRASTERBLOCKS");
    assertRefused("SDO_GEOR_UTL", "RENAMERDT", "{}", "Unsupported method");
    // A routine the database does not know gives a different message from a refused one, so the
    // two cases can be told apart.
    assertRefused("SDO_GEOR", "NOSUCHROUTINE", "{}", "SDO_GEOR.NOSUCHROUTINE does not exist");
    // Unknown keys are listed upper-cased in brackets.
    assertRefused("SDO_GEOR", "VALIDATEGEORASTER", "{" + GEORASTER + ", \"colour\": 1}",
        "Invalid or non-exist arguments: [COLOUR]");
    // a value of the wrong kind matches no argument
    assertRefused("SDO_GEOR", "GETCELLVALUE", "{" + GEORASTER + ", \"pyramidLevel\": \"zero\"}",
        "[PYRAMIDLEVEL]");
    // All given arguments are valid, but GETCELLVALUE still needs bands, and the message lists
    // what is missing.
    assertRefused("SDO_GEOR", "GETCELLVALUE", "{" + GEORASTER + ", \"pyramidLevel\": 0,"
        + " \"rowNumber\": 1, \"colNumber\": 1}", "Missing one of the following arguments: [BANDS]");
  }

  @Test
  public void argumentsChooseOverload() throws Exception {
    String stmt = api("SDO_GEOR", "GETCELLCOORDINATE", "{" + GEORASTER
        + ", \"pyramidLevel\": 0, \"modelCoordinate\": [10, 20]}").getStatement();

    // modelCoordinate instead of ptGeom selects the other overload; a JSON number array becomes an
    // SDO_NUMBER_ARRAY constructor with one placeholder per element, here two.
    assertTrue(stmt, stmt.contains("  v2 := SDO_NUMBER_ARRAY(?, ?);\n"));
    assertTrue(stmt, stmt.contains("(GEORASTER=>v0, PYRAMIDLEVEL=>v1, MODELCOORDINATE=>v2)"));

    stmt = api("SDO_GEOR", "GETCELLCOORDINATE", "{" + GEORASTER
        + ", \"pyramidLevel\": 0, \"modelCoordinate\": []}").getStatement();
    // An empty array still selects that overload and builds an empty constructor.
    assertTrue(stmt, stmt.contains("  v2 := SDO_NUMBER_ARRAY();\n"));
  }

  @Test
  public void firstArgumentOfLaterOverloadIsRequired() throws Exception {
    // Without georaster, the overload chosen by modelCoordinate reports its first argument as
    // missing and gives the overload's number in the message.
    assertRefused("SDO_GEOR", "GETCELLCOORDINATE", "{\"pyramidLevel\": 0,"
        + " \"modelCoordinate\": [10, 20]}", "[GEORASTER] for overload 2");
    // The same rule holds in SDO_GEOR_AGGR, where the first argument is GEORASTERS.
    assertRefused("SDO_GEOR_AGGR", "VALIDATEFORMOSAICSUBSET", "{\"resultTable\": \"R\"}",
        "[GEORASTERS] for overload 2");
  }

  @Test
  public void cursorProcedureLoopsOverInGeoRasters() throws Exception {
    SdoGeorRestAPI api = api("SDO_GEOR", "GENERATEPYRAMID", "{\"inGeoRasters\":"
        + " \"select georaster from t\", \"pyramidParams\": \"rLevel=2\"}");
    String stmt = api.getStatement();

    // The inGeoRasters string is a query that is opened as a cursor, and the procedure is called
    // once per fetched row with that row as GEORASTER.
    assertTrue(stmt, stmt.contains("  OPEN v0 FOR v0_stmt ; \n"));
    assertTrue(stmt, stmt.contains("  LOOP \n  FETCH v0 INTO v0_gr; \n  EXIT WHEN v0%NOTFOUND; \n"
        + "  \"SDO_GEOR\".\"GENERATEPYRAMID\"(\"GEORASTER\"=>v0_gr, PYRAMIDPARAMS=>v1); \n"));
    assertTrue(stmt, stmt.endsWith("  END LOOP; \nEND;\n"));
    // Each processed raster is written back by a dynamic update whose owner and table names pass
    // through dbms_assert.enquote_name.
    assertTrue(stmt, stmt.contains("'update ' || sys.dbms_assert.enquote_name(v0_gr_owner) || '.'"
        + " || sys.dbms_assert.enquote_name(v0_gr_tname) || ' t set '"));
    // A procedure has no result, so only ReturnStatus is checked.
    assertEquals("Success", execute(api).get("ReturnStatus").asText());
  }

  @Test
  public void nullArgumentIsPassedAsNull() throws Exception {
    String stmt = api("SDO_GEOR", "GETCELLCOORDINATE", "{" + GEORASTER + ", \"pyramidLevel\": 0,"
        + " \"ptGeom\": {\"type\": \"Point\", \"coordinates\": [1, 2]}, \"height\": null}")
        .getStatement();

    // A JSON null becomes a typed variable set to NULL, not a bind. height gets v4 even though it
    // is the fourth argument given, so the variable number does not count the given arguments.
    assertTrue(stmt, stmt.contains("  v4  NUMBER := NULL; \n"));
    assertTrue(stmt, stmt.contains("PTGEOM=>v2, HEIGHT=>v4)"));
  }

  @Test
  public void unboundReturnTypeEndsInStatus() throws Exception {
    // SDO_GEOR.INIT returns an SDO_GEORASTER, which the code does not bind.
    JsonNode result = execute(api("SDO_GEOR", "INIT",
        "{\"rasterDataTable\": \"RDT_1\", \"rasterID\": 1}"));

    // The execution failure for the unbound result comes back as the ReturnStatus text, with no
    // ReturnValue member, instead of being thrown.
    assertEquals("{\"ReturnStatus\":\"missing IN or OUT parameter at index 3\"}",
        result.toString());
  }

  @Test
  public void writesReturnValues() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // A returned SDO_GEOMETRY, here a 2-D point, is written as a GeoJSON Point with its srid.
    db.returns(JGeometry.storeJS(new JGeometry(2001, 4326, new double[] { 1.5, 2.5 }, null, null),
        conn));
    assertEquals(mapper.readTree("{\"type\": \"Point\", \"coordinates\": [1.5, 2.5],"
        + " \"srid\": 4326}"), execute(api("SDO_GEOR", "GETMODELCOORDINATE", "{" + GEORASTER
        + ", \"pyramidLevel\": 0, \"cellCoordinate\": [3, 4]}")).get("ReturnValue"));

    // A returned SDO_GEOR_SRS is written with the SRS JSON keys; the CENTER location comes out as
    // coordLocation 0.
    GeorSpatialReference srs = new GeorSpatialReference();
    srs.setModelSRID(4326);
    srs.setModelCoordinateLocation("CENTER");
    db.returns(srs.toSTRUCT(conn));
    JsonNode value = execute(api("SDO_GEOR", "GETSRS", "{" + GEORASTER + "}")).get("ReturnValue");
    assertEquals(4326, value.get("srid").intValue());
    assertEquals(0, value.get("coordLocation").intValue());

    // A returned string that holds JSON is put into the answer as JSON, so ReturnValue is the
    // array itself and not a string.
    db.returns("[\n    [\"T\",\"C\"]\n    ]");
    assertEquals(mapper.readTree("[[\"T\", \"C\"]]"),
        execute(api("SDO_GEOR_ADMIN", "LISTGEORASTERCOLUMNS", "{}")).get("ReturnValue"));

    // A returned number keeps its exact decimal value, 42.5.
    db.returns(new BigDecimal("42.5"));
    assertEquals(new BigDecimal("42.5"), execute(api("SDO_GEOR", "GETCELLVALUE", "{" + GEORASTER
        + ", \"pyramidLevel\": 0, \"rowNumber\": 1, \"colNumber\": 1, \"bands\": \"0\"}"))
        .get("ReturnValue").decimalValue());

    // A null result still gives a ReturnValue member, set to null; if the member were missing, get
    // would return null and isNull would throw.
    db.returns((Object) null);
    assertTrue(execute(api("SDO_GEOR", "VALIDATEGEORASTER", "{" + GEORASTER + "}"))
        .get("ReturnValue").isNull());
  }

  @Test
  public void bindsSrsAndProcedureWithoutArguments() throws Exception {
    SdoGeorRestAPI api = api("SDO_GEOR", "SETSRS", "{" + GEORASTER
        + ", \"srs\": {\"isReferenced\": true, \"srid\": 4326}}");
    // SETSRS is also followed by an update of the raster's row, with owner and table names from
    // v0_owner and v0_tname passed through enquote_name.
    assertTrue(api.getStatement(), api.getStatement().contains("'update ' ||"
        + " sys.dbms_assert.enquote_name(v0_owner) || '.' || sys.dbms_assert.enquote_name(v0_tname)"));
    assertEquals("Success", execute(api).get("ReturnStatus").asText());
    api = api("SDO_GEOR_ADMIN", "REGISTERGEORASTERCOLUMNS", "{}");
    // A routine given no arguments is called with empty parentheses.
    assertTrue(api.getStatement().contains("\"SDO_GEOR_ADMIN\".\"REGISTERGEORASTERCOLUMNS\"();"));
    assertEquals("Success", execute(api).get("ReturnStatus").asText());
  }

  @Test
  public void outArgumentsAreAssignedBack() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // an OUT array followed by an input
    db.returns(conn.createArrayOf("MDSYS.SDO_NUMBER_ARRAY", new BigDecimal[] { BigDecimal.ONE }));
    // ReturnValue holds the OUT array as the database set it ([1]), not the [0] that was passed in
    // for it.
    assertEquals(mapper.readTree("{\"ReturnStatus\": \"Success\", \"ReturnValue\": [1]}"),
        execute(api("SDO_GEOR", "OUTARGUMENTS", "{\"cellValues\": [0], \"layerNumber\": 1}")));

    db.returns(new BigDecimal(7));
    // A scalar OUT argument works the same way: cellCount 3 goes in and 7 comes back.
    assertEquals(mapper.readTree("{\"ReturnStatus\": \"Success\", \"ReturnValue\": 7}"),
        execute(api("SDO_GEOR", "OUTARGUMENTS", "{\"layerNumber\": 1, \"cellCount\": 3}")));

    // the elements of an IN OUT range array are inputs, not return values
    assertEquals(mapper.readTree("{\"ReturnStatus\": \"Success\"}"), execute(api("SDO_GEOR",
        "OUTARGUMENTS", "{\"layerNumber\": 1, \"noData\": [{\"lb\": 1, \"ub\": 2}]}")));
  }
}
