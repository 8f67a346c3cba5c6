/*
 * Replacement, written for this project, for the raster client library's JGeoRasterMeta: holds a
 * raster's metadata XML document. Only the members this project calls.
 */
package oracle.spatial.georaster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

public class JGeoRasterMeta {

  private final String xml;

  public JGeoRasterMeta(String xml) {
    this.xml = xml;
  }

  /**
   * Returns the document as JSON text. format is the caller's format code; this replacement has
   * one JSON form.
   */
  public String getJSONString(int format) throws IOException {
    return new ObjectMapper().writeValueAsString(new XmlMapper().readTree(this.xml));
  }
}
