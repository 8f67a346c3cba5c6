/*
 * Replacement, written for this project, for the raster client library's GeoRasterException: a
 * checked exception with a message.
 */
package oracle.spatial.georaster;

public class GeoRasterException extends Exception {

  public GeoRasterException(String message) {
    super(message);
  }
}
