package example;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.rest.SdoGeorJSON;
import oracle.spatial.georaster.rest.SdoGeorRestAPI;
import oracle.spatial.georaster.rest.SdoGeorSrs;
import oracle.sql.NUMBER;

import standin.GeoRasterDatabase;

/**
 * Plays the caller's part against the stand-in database in stubs/: builds and runs a call of
 * SDO_GEOR.GETCELLCOORDINATE, writes a raster object as JSON, and reads and writes an SRS.
 */
public class GeoRasterRestExample {

  public static void main(String[] args) throws Exception {
    GeoRasterDatabase db = new GeoRasterDatabase();
    Connection conn = db.connect();

    // The JSON keys name the routine's arguments: georaster is a table name plus raster id, and
    // ptGeom is a GeoJSON point carrying its srid. The constructor already checks these against
    // the routine, so a bad name or argument throws here and not at execution.
    SdoGeorRestAPI api = new SdoGeorRestAPI(conn, "SDO_GEOR", "getCellCoordinate",
        "{\"georaster\": {\"rasterDataTable\": \"RDT_1\", \"rasterID\": 1},"
        + " \"pyramidLevel\": 0,"
        + " \"ptGeom\": {\"type\": \"Point\", \"coordinates\": [-71.06, 42.35], \"srid\": 4326}}");
    // Prints the PL/SQL block with one variable per argument; as SdoGeorRestAPITest shows, the
    // string table name becomes a bind while the numeric raster id is written into the text.
    System.out.println(api.getStatement());

    // The stand-in runs no PL/SQL: the server's answer, the cell's row and column, is given here.
    db.returns(conn.createArrayOf("MDSYS.SDO_NUMBER_ARRAY",
        new BigDecimal[] { new BigDecimal(118), new BigDecimal(254) }));
    StringWriter out = new StringWriter();
    // For this array the written text is {"ReturnStatus": "Success", "ReturnValue": [118, 254]},
    // the same answer the executesCall test checks.
    api.executeAPI(out);
    System.out.println(out);

    // A 2-D polygon (gtype 2003) with one outer ring (element info 1, 1003, 1: starts at ordinate
    // 1, straight sides) of five positions, the last repeating the first to close the rectangle.
    JGeometry extent = new JGeometry(2003, 4326, null, new int[] { 1, 1003, 1 },
        new double[] { -71.1, 42.3, -71.0, 42.3, -71.0, 42.4, -71.1, 42.4, -71.1, 42.3 });
    // The metadata repeats the raster type that is passed to the JGeoRaster below.
    JGeoRasterMeta meta = new JGeoRasterMeta("<georasterMetadata><objectInfo>"
        + "<rasterType>21001</rasterType><isBlank>false</isBlank></objectInfo>"
        + "</georasterMetadata>");
    // Prints an object with rasterType, the extent as a GeoJSON Polygon with srid 4326,
    // rasterDataTable, rasterID and the metadata XML as nested JSON, the members SdoGeorJSONTest
    // checks.
    System.out.println(SdoGeorJSON.toGeorJson(
        new JGeoRaster(21001, extent, "RDT_1", new NUMBER(1), meta)));

    ObjectMapper mapper = new ObjectMapper();
    // coordLocation 1 reads as UPPERLEFT, the two resolutions are padded with nulls to four, and
    // rowNumerator holds orders 1, 1, 0 followed by three coefficients.
    SdoGeorSrs srs = mapper.readValue("{\"isReferenced\": true, \"isRectified\": true,"
        + " \"srid\": 4326, \"spatialResolution\": [0.5, 0.5], \"coordLocation\": 1,"
        + " \"rowOff\": 0, \"columnOff\": 0, \"xOff\": -71.1, \"yOff\": 42.4,"
        + " \"rowScale\": -0.001, \"columnScale\": 0.001,"
        + " \"rowNumerator\": [1, 1, 0, 0.0, 0.0, 1.0]}", SdoGeorSrs.class);
    // Writes all 28 keys in the serializer's order; keys left out of the input come out as null,
    // and the resolution is trimmed back to [0.5, 0.5].
    System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(srs));
  }
}
