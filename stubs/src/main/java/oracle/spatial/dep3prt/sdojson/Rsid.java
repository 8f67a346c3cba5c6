/*
 * Replacement, written for this project, for the geometry JSON library's Rsid: the spatial
 * reference id written with a geometry.
 */
package oracle.spatial.dep3prt.sdojson;

public class Rsid {

  private final int srid;

  public Rsid(int srid) {
    this.srid = srid;
  }

  public int getSrid() {
    return this.srid;
  }
}
