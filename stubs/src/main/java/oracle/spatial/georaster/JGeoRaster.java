/*
 * Replacement, written for this project, for the raster client library's JGeoRaster: holds the
 * values of a raster object. Only the members this project calls.
 */
package oracle.spatial.georaster;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;

public class JGeoRaster {

  private final int rasterType;
  private final JGeometry spatialExtent;
  private final String rasterDataTable;
  private final NUMBER rasterID;
  private final JGeoRasterMeta metadata;

  public JGeoRaster(int rasterType, JGeometry spatialExtent, String rasterDataTable,
                    NUMBER rasterID, JGeoRasterMeta metadata) {
    this.rasterType = rasterType;
    this.spatialExtent = spatialExtent;
    this.rasterDataTable = rasterDataTable;
    this.rasterID = rasterID;
    this.metadata = metadata;
  }

  public int getRasterType() { return this.rasterType; }
  public JGeometry getSpatialExtent() { return this.spatialExtent; }
  public String getRasterDataTable() { return this.rasterDataTable; }
  public NUMBER getRasterID() { return this.rasterID; }
  public JGeoRasterMeta getMetadataObject() { return this.metadata; }
}
