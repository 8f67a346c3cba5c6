/*
 * Replacement, written for this project, for the geometry JSON library's CoordTree: the
 * coordinates of a GeoJSON geometry, a tree of positions written as nested JSON arrays.
 */
package oracle.spatial.dep3prt.sdojson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class CoordTree {

  abstract void write(JsonGenerator gen) throws IOException;

  /** A list of child trees. */
  public static class CoordTreeInternal extends CoordTree {

    private final List<CoordTree> children = new ArrayList<CoordTree>();

    public CoordTreeInternal add(CoordTree child) {
      this.children.add(child);
      return this;
    }

    void write(JsonGenerator gen) throws IOException {
      gen.writeStartArray();
      for (CoordTree child : this.children)
        child.write(gen);
      gen.writeEndArray();
    }
  }

  /** One position. */
  public static class CoordTreeArray extends CoordTree {

    private final double[] position;

    public CoordTreeArray(double[] position) {
      this.position = position;
    }

    void write(JsonGenerator gen) throws IOException {
      gen.writeArray(this.position, 0, this.position.length);
    }
  }

  /** Writes either kind of tree as nested JSON arrays. */
  public static class CoordinatesSerializer extends StdSerializer<CoordTree> {

    public CoordinatesSerializer() {
      super(CoordTree.class);
    }

    @Override
    public void serialize(CoordTree tree, JsonGenerator gen, SerializerProvider provider)
        throws IOException {
      tree.write(gen);
    }
  }
}
