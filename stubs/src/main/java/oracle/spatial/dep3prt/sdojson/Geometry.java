/*
 * Replacement, written for this project, for the geometry JSON library's Geometry: a GeoJSON
 * geometry object (RFC 7946) with an optional "srid" member, as Jackson reads it.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.databind.JsonNode;

public class Geometry {

  public String type;

  public JsonNode coordinates;

  public Integer srid;
}
