/*
 * Turns a JGeoRaster into JSON object text by appending five keys in a fixed order: rasterType,
 * spatialExtent, rasterDataTable, rasterID and metadata. Each key is written even when its source
 * value is absent, as a JSON null in that case, so the shape of the output never varies.
 */
package oracle.spatial.georaster.rest;

import java.io.IOException;
import java.sql.SQLException;

import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.NUMBER;

/**
 * Builds the JSON representation of a GeoRaster object for the REST API.
 *
 */
public class SdoGeorJSON {

  /**
   * Reads each attribute once from the JGeoRaster and appends it as it goes. Exceptions from the
   * geometry, ID or metadata accessors propagate unchanged.
   */
  public static String toGeorJson(JGeoRaster geoRaster) throws IOException,
                                                 SQLException,
                                                 GeoRasterException {
    StringBuilder jsonBuilder = new StringBuilder();
    
    int rt = geoRaster.getRasterType();
    // A raster type of 0 is written as null rather than as the number 0.
    if (rt == 0)
      jsonBuilder.append("{\n\"rasterType\":null");
    else
      jsonBuilder.append("{\n\"rasterType\":").append(rt);
 
    JGeometry footprint = geoRaster.getSpatialExtent();
    if (footprint != null) {
      // The nested geometry JSON is built with an Rsid made from the extent's own SRID.
      jsonBuilder.append(",\n\"spatialExtent\":").append(
           SdoGeomJSON.toSdoGeomJson(footprint,
                     new Rsid(footprint.getSRID())));
    } else {
      jsonBuilder.append(",\n\"spatialExtent\":null");
    }

    String rdt = geoRaster.getRasterDataTable();
    if (rdt != null)
      jsonBuilder.append(",\n\"rasterDataTable\":\"").append(rdt).append("\"");
    else
      jsonBuilder.append(",\n\"rasterDataTable\":null");

    NUMBER id = geoRaster.getRasterID();
    if (id != null)
      jsonBuilder.append(",\n\"rasterID\":").append(id.longValue());
    else
      jsonBuilder.append(",\n\"rasterID\":null");

    JGeoRasterMeta meta = geoRaster.getMetadataObject();
    if (meta != null)
      jsonBuilder.append(",\n\"metadata\":").append(meta.getJSONString(103));
    else
      jsonBuilder.append(",\n\"metadata\":null");

    jsonBuilder.append("\n}\n");
  
    return jsonBuilder.toString();
  }
}
