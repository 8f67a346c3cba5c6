/*
 * Replacement, written for this project, for the geometry JSON library's SdoGeomJSON: converts
 * between a GeoJSON geometry (Point, LineString, Polygon with holes; optional "srid" member) and
 * a JGeometry. Only the members this project calls.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;

public class SdoGeomJSON {

  public static JGeometry toJGeometry(Geometry geom) throws GeoRasterException {
    int srid = geom.srid == null ? 0 : geom.srid;
    JsonNode c = geom.coordinates;
    if ("Point".equals(geom.type)) {
      double[] p = position(c);
      return new JGeometry(p.length * 1000 + 1, srid, p, null, null);
    }

    // A LineString is one run of positions; a Polygon is an outer ring and then its holes.
    boolean line = "LineString".equals(geom.type);
    if (!line && !"Polygon".equals(geom.type))
      throw new GeoRasterException("Unsupported geometry type: " + geom.type);
    List<JsonNode> parts = new ArrayList<JsonNode>();
    if (line)
      parts.add(c);
    else if (c != null)
      c.forEach(parts::add);
    if (parts.isEmpty())
      throw new GeoRasterException("Invalid coordinates");

    int[] elemInfo = new int[3 * parts.size()];
    List<Double> ordinates = new ArrayList<Double>();
    int dims = 0;
    for (int k = 0; k < parts.size(); k++) {
      JsonNode part = parts.get(k);
      if (part == null || !part.isArray() || part.size() == 0)
        throw new GeoRasterException("Invalid coordinates");
      elemInfo[3 * k] = ordinates.size() + 1;
      elemInfo[3 * k + 1] = line ? 2 : (k == 0 ? 1003 : 2003);
      elemInfo[3 * k + 2] = 1;
      for (JsonNode pos : part) {
        double[] p = position(pos);
        if (dims != 0 && p.length != dims)
          throw new GeoRasterException("Invalid coordinates");
        dims = p.length;
        for (double d : p)
          ordinates.add(d);
      }
    }
    double[] ords = new double[ordinates.size()];
    for (int i = 0; i < ords.length; i++)
      ords[i] = ordinates.get(i);
    return new JGeometry(dims * 1000 + (line ? 2 : 3), srid, null, elemInfo, ords);
  }

  public static String toSdoGeomJson(JGeometry geom, Rsid rsid)
      throws IOException, GeoRasterException {
    int dims = geom.getType() / 1000;
    double[] ords = geom.getOrdinatesArray();
    Map<String, Object> json = new LinkedHashMap<String, Object>();
    switch (geom.getType() % 100) {
      case 1:
        json.put("type", "Point");
        json.put("coordinates", new CoordTree.CoordTreeArray(geom.getPoint()));
        break;
      case 2:
        json.put("type", "LineString");
        json.put("coordinates", positions(ords, 0, ords.length, dims));
        break;
      case 3:
        json.put("type", "Polygon");
        CoordTree.CoordTreeInternal rings = new CoordTree.CoordTreeInternal();
        int[] ei = geom.getElemInfo();
        for (int k = 0; k < ei.length; k += 3) {
          int end = k + 3 < ei.length ? ei[k + 3] - 1 : ords.length;
          rings.add(positions(ords, ei[k] - 1, end, dims));
        }
        json.put("coordinates", rings);
        break;
      default:
        throw new GeoRasterException("Unsupported geometry type: " + geom.getType());
    }
    if (rsid.getSrid() != 0)
      json.put("srid", rsid.getSrid());

    SimpleModule module = new SimpleModule();
    module.addSerializer(CoordTree.class, new CoordTree.CoordinatesSerializer());
    return new ObjectMapper().registerModule(module).writeValueAsString(json);
  }

  private static double[] position(JsonNode pos) throws GeoRasterException {
    if (pos == null || !pos.isArray() || pos.size() < 2 || pos.size() > 3)
      throw new GeoRasterException("Invalid position: " + pos);
    double[] p = new double[pos.size()];
    for (int i = 0; i < p.length; i++) {
      if (!pos.get(i).isNumber())
        throw new GeoRasterException("Invalid position: " + pos);
      p[i] = pos.get(i).asDouble();
    }
    return p;
  }

  private static CoordTree positions(double[] ords, int start, int end, int dims) {
    CoordTree.CoordTreeInternal tree = new CoordTree.CoordTreeInternal();
    for (int i = start; i < end; i += dims)
      tree.add(new CoordTree.CoordTreeArray(Arrays.copyOfRange(ords, i, i + dims)));
    return tree;
  }
}
