/*
 * Turns a JSON object of named arguments into an anonymous PL/SQL block that calls one procedure
 * or function of a GeoRaster package, then runs that block and writes a JSON result. The
 * constructor first loads every overload's argument list from all_arguments into m_args and
 * m_signatures. It then parses the JSON and, for each field, writes declarations, input
 * assignments, pre-call GeoRaster loads, named call arguments and post-call output assignments
 * into separate buffers. Each '?' placeholder gets a BindParam, so the order of m_bindParams must
 * follow the final text. executeAPI binds those parameters, executes m_stmt and reports
 * ReturnStatus plus any ReturnValue fields.
 */
package oracle.spatial.georaster.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.spatial.dep3prt.sdojson.CoordTree;
import oracle.spatial.dep3prt.sdojson.Geometry;
import oracle.spatial.dep3prt.sdojson.Rsid;
import oracle.spatial.dep3prt.sdojson.SdoGeomJSON;
import oracle.spatial.esapi.DataValidator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorSpatialReference;
import oracle.spatial.util.Util;

/**
 * The utility class to convert a JSON string to PLSQL GeoRaster package call (procedure or function)
 */
public class SdoGeorRestAPI
{

  /**
   * Used both to read argument metadata and later to prepare and run the generated block; this
   * class never closes it.
   */
  private Connection                 m_conn;
  /**
   * Package and procedure names are upper-cased in the constructor so they match all_arguments
   * rows and the name checks against the constant sets.
   */
  private String                     m_pkg_name;
  private String                     m_func_name;
  /**
   * Set when the chosen overload has an unnamed argument, which is the function's return value; it
   * adds 'ret :=' to the call and a trailing return bind.
   */
  private boolean                    m_isFunction     = false;
  /**
   * Set by getArguments when any argument row is a BLOB passed IN OUT.
   */
  private boolean                    m_outBLOB        = false;

  /**
   * The complete anonymous block, assigned at the end of processParameters; executeAPI writes
   * nothing while it is null.
   */
  private String                     m_stmt           = null;
  /**
   * Required (non-defaulted) argument names per overload; entry k-1 belongs to overload k,
   * matching the numeric suffix used in m_args keys.
   */
  private ArrayList<HashSet>         m_signatures     = new ArrayList<HashSet>();
  /**
   * Keyed by argument name plus overload number, e.g. RASTERID1; a function's return value is
   * keyed by the overload number alone, e.g. 1.
   */
  private HashMap<String, Argument>  m_args           = new HashMap<String, Argument>();
  /**
   * One entry per '?' in m_stmt, in textual order; executeAPI binds entry i to placeholder i+1, so
   * any new placeholder must add its entry at the matching point.
   */
  private ArrayList<BindParam>       m_bindParams     = new ArrayList<BindParam>();
  /**
   * Output binds collected during parsing. Their placeholders sit in the post-call section, so
   * they are appended to m_bindParams only after all input binds.
   */
  private ArrayList<BindParam>       m_outBindParams  = new ArrayList<BindParam>();

  /**
   * Sorting by overload and then position lets getArguments close one overload's signature set as
   * soon as the overload number rises.
   */
  private final static String        queryStmtStr     =
      "select argument_name, position, data_type, type_name, in_out, overload, "
          + "defaulted from all_arguments where package_name=? and object_name = ? "
          + "order by to_number(overload), position";

  /**
   * Indentation shared by every generated PL/SQL line.
   */
  private static String              indent           = "  ";

  // BindParam type
  private final static int           TYPE_NONE        = 0;
  /**
   * Kinds for BindParam.m_dataType; they pick the JDBC setter in executeAPI and the registered
   * output type. The string array kinds are registered as VARCHAR because the block returns them
   * as text.
   */
  private final static int           TYPE_NUMBER      = 1;
  private final static int           TYPE_VARCHAR2    = 2;
  private final static int           TYPE_VARCHAR2_ARRAY = 3;
  private final static int           TYPE_VARCHAR2_ARRAYSET = 4;
  private final static int           TYPE_NUMBER_ARRAY   = 5;
  private final static int           TYPE_GEOMETRY    = 6;
  private final static int           TYPE_SRS         = 7;
  private final static int           TYPE_UNSUPPORTED = 8;

  // Argument in_out type
  private final static byte          TYPE_IN          = 0;
  /**
   * Modes read from all_arguments: OUT and IN map directly, and any other value maps to
   * TYPE_INOUT.
   */
  private final static byte          TYPE_OUT         = 1;
  private final static byte          TYPE_INOUT       = 2;

  /**
   * When true, parsing steps and the final statement are printed to standard output.
   */
  private static boolean             _debug           = false;

  /**
   * Procedures whose INGEORASTERS string value is opened as a cursor query, so the procedure is
   * called once per fetched GeoRaster.
   */
  public static final String[]       CURSOR_PROCEDURES =
                                           { "ADDNODATA", "DELETENODATA",
      "DELETEPYRAMID", "GENERATEPYRAMID", "GENERATESTATISTICS"             };

  public static final Set<String>    CURSOR_PROC_SET   =
                                           new HashSet<String>(
                                               Arrays
                                                   .asList(CURSOR_PROCEDURES));

  /**
   * Only these GET/SET names pass the constructor's check; any other name starting with GET or SET
   * is rejected.
   */
  public static final String[]       SUPPORTED_GETTER_SETTERS =
                                           { "GETBITMAPMASK",
      "GETBITMAPMASKVALUE", "GETBITMAPMASKVALUES", "GETCELLCOORDINATE",
      "GETCELLVALUE", "GETCELLVALUES", "GETJP2TILESIZE", "GETMODELCOORDINATE",
      "GETSRS", "HASBITMAPMASK", "SETBITMAPMASK", "SETRASTERTYPE", "SETSRS" };

  public static final Set<String>    SUPPORTED_GET_SET =
                                           new HashSet<String>(
                                               Arrays
                                                   .asList(SUPPORTED_GETTER_SETTERS));

  /**
   * Names the constructor always rejects.
   */
  public static final String[]       UNSUPPORTED_PROCEDURES = 
                                           { "GENERATEBITMAPPYRAMID",
      "IMPORTFROM", "EXPORT"};

  public static final Set<String>    UNSUPPORTED_PROC_SET = 
                                           new HashSet<String>(
                                               Arrays
                                                   .asList(UNSUPPORTED_PROCEDURES));
 
  /**
   * Static helpers that each write one named JSON field; they must be called while a JSON object
   * is open, since each writes a field name first.
   */
  static class RESTUtil
  {
    /**
     * Writes an object with rel and href string fields; both go through the sanitizing writeJSON.
     */
    static void writeLink( JsonGenerator generator, String rel, String href )
                                                                            throws JsonGenerationException,
                                                                            IOException
    {
      generator.writeStartObject();

      writeJSON( generator, "rel", rel );
      writeJSON( generator, "href", href );

      generator.writeEndObject();
    }

    /**
     * A null value becomes JSON null; otherwise the text passes through DataValidator.sanitize
     * before the generator quotes and escapes it.
     */
    static void writeJSON( JsonGenerator generator, String name,
                                   String value ) throws JsonGenerationException,
                                   IOException
    {
      generator.writeFieldName( name );
      if ( value == null )
        generator.writeNull();
      else
        generator.writeString( DataValidator.sanitize( value, true ) );
    }

    static void writeJSON( JsonGenerator generator, String name,
                                   int value ) throws JsonGenerationException,
                                   IOException
    {
      generator.writeFieldName( name );
      generator.writeNumber( value );
    }

    static void writeJSON( JsonGenerator generator, String name,
                                   long value ) throws JsonGenerationException,
                                   IOException
    {
      generator.writeFieldName( name );
      generator.writeNumber( value );
    }

    static void writeJSON( JsonGenerator generator, String name,
                                   boolean value )
                                                  throws JsonGenerationException,
                                                  IOException
    {
      generator.writeFieldName( name );
      generator.writeBoolean( value );
    }

    /**
     * The sanitized text is inserted as an already serialized value, so it must itself be valid
     * JSON, such as a geometry or SRS document.
     */
    static void writeRawValue( JsonGenerator generator, String name,
                                       String value ) throws JsonGenerationException,
                                       IOException
    {
      generator.writeFieldName( name );
      generator.writeRawValue( DataValidator.sanitize( value, true ) );
    }

    /**
     * writeRaw bypasses Jackson's value handling, so no name/value separator is emitted; callers
     * put it in the text themselves, as executeAPI does with ' : '.
     */
    static void writeRaw( JsonGenerator generator, String name,
                                  String value ) throws JsonGenerationException,
                                  IOException
    {
      generator.writeFieldName( name );
      generator.writeRaw( DataValidator.sanitize( value, true ) );
    }

  }

  /**
   * One row of all_arguments: m_inout holds TYPE_IN, TYPE_OUT or TYPE_INOUT, and m_overload is a
   * decimal string, '1' when the database reports none.
   */
  private class Argument
  {
    String   m_name;
    int      m_position;
    String   m_dataType;
    String   m_typeName;
    int      m_inout;
    String   m_overload;
  }

  /**
   * Target type for Jackson when reading SDO_RANGE_ARRAY elements through its setters; bounds stay
   * strings and become BigDecimal later, and an absent bound is bound as SQL NULL.
   */
  private static class SdoRange
  {
    String lb;
    String ub;

    public void setLB( String lb )
    {
      this.lb = lb;
    }

    public String getLB()
    {
      return this.lb;
    }

    public void setUB( String ub )
    {
      this.ub = ub;
    }

    public String getUB()
    {
      return this.ub;
    }
  }

  /**
   * A value for one placeholder: m_inout decides whether it is set, registered as output, or both,
   * and m_param is null for outputs and for SQL NULL inputs.
   */
  private class BindParam
  {
    int    m_inout;
    int    m_dataType;
    Object m_param;

    BindParam( int inout, int dataType, Object param )
    {
      m_inout = inout;
      m_dataType=dataType;
      m_param = param;
    }
  }

  /**
   * Joins values with a delimiter, wrapped in a prefix and an optional suffix.
   * toString returns the prefix and suffix alone when nothing has been added.
   */
  private class StringJoiner
  {

    /**
     * Created lazily on the first add, so toString can tell an empty join from one that has
     * values.
     */
    StringBuilder m_sb        = null;
    String        m_delimiter = null;
    String        m_prefix    = null;
    String        m_suffix    = null;

    StringJoiner( String delimiter, String prefix, String suffix )
    {
      m_delimiter = delimiter;
      m_prefix = prefix;
      m_suffix = suffix;
    }

    public StringJoiner add( double val )
    {
      StringBuilder sb = prepareSB();
      sb.append( val );
      return this;
    }

    public StringJoiner add( String val )
    {
      StringBuilder sb = prepareSB();
      sb.append( val );
      return this;
    }

    /**
     * The first call starts the buffer with the prefix, and later calls add the delimiter before
     * the next value; prefix 'A(' and delimiter ', ' with two '?' adds give 'A(?, ?'.
     */
    private StringBuilder prepareSB()
    {
      if ( null == m_sb )
        m_sb = new StringBuilder( m_prefix );
      else
        m_sb.append( m_delimiter );

      return m_sb;
    }

    public String toString()
    {
      if ( null == m_sb )
        return ( null == m_suffix ) ? m_prefix : m_prefix + m_suffix;

      if ( null == m_suffix || m_suffix.equals( "" ) )
        return m_sb.toString();

      // The suffix is appended only for the returned string and then cut off again, so later add
      // calls keep joining correctly and repeated toString calls don't stack suffixes.
      int origLen = m_sb.length();
      String toret = m_sb.append( m_suffix ).toString();
      m_sb.setLength( origLen );
      return toret;
    }

  }

  /**
   * Order matters: getArguments must fill m_args and m_signatures before processParameters can
   * match JSON fields against them. A failure in either throws out of the constructor, so no
   * object with a partial statement is returned.
   */
  public SdoGeorRestAPI( Connection conn, String pkg_name, String func_name,
      BufferedReader jsonReaderInput ) throws SQLException, GeoRasterException,
      IOException
  {
    m_conn = conn;
    m_pkg_name = pkg_name.toUpperCase();
    m_func_name = func_name.toUpperCase();

    // Before touching the database, this rejects the SDO_GEOR_UTL package outright, any GET/SET
    // name outside SUPPORTED_GET_SET, and every name in UNSUPPORTED_PROC_SET.
    if (m_pkg_name.equals("SDO_GEOR_UTL") 
        || (m_func_name.matches("^GET.*|^SET.*") && !SUPPORTED_GET_SET.contains(m_func_name))
        || UNSUPPORTED_PROC_SET.contains(m_func_name))
      throw new GeoRasterException( "Unsupported method: "+ m_pkg_name + "." + m_func_name );

    getArguments( conn, m_pkg_name, m_func_name );

    processParameters( jsonReaderInput );
  }

  public SdoGeorRestAPI( Connection conn, String pkg_name, String func_name,
      String jsonInput ) throws SQLException, GeoRasterException, IOException
  {
    // Wraps the string in a reader; a null string becomes a null reader passed on to the main
    // constructor.
    this(
        conn,
        pkg_name,
        func_name,
        jsonInput == null
            ? null
            : new BufferedReader( new StringReader( jsonInput ) ) );

  }

  public String getStatement()
  {
    return m_stmt;
  }

  /**
   * Writes one JSON object to writer. ReturnStatus is 'Success' after execution, or the
   * SQLException message if preparing, binding, running or reading results fails. Outputs are
   * written as ReturnValue fields.
   */
  public void executeAPI( Writer writer ) throws IOException,
      GeoRasterException
  {
    if ( m_stmt == null )
      return;

    boolean hasOutput = false;
    // Create the json generator
    JsonFactory f = new JsonFactory();
    // The generator writes to the caller's writer; pretty printing only changes layout.
    JsonGenerator generator = f.createGenerator( writer );
    generator.useDefaultPrettyPrinter();

    generator.writeStartObject();

    try
    {
      CallableStatement stmt = m_conn.prepareCall( m_stmt );
      // Together with the catch and finally below, this closes the statement the way
      // try-with-resources would: a close failure after an earlier error is attached as suppressed
      // instead of replacing it.
      Throwable primaryExc = null;
      try
      {
        // Bind parameters
        for ( int i = 0; i < m_bindParams.size(); i++ )
        {
          // JDBC placeholders are 1-based and numbered in m_bindParams order.
          int bindvnum = i + 1;
          BindParam b = m_bindParams.get( i );
          // IN and IN OUT values are set here; an IN OUT entry is also registered as an output in
          // the next block.
          if ( b.m_inout == TYPE_IN || b.m_inout == TYPE_INOUT )
          {
            switch ( b.m_dataType )
            {
              case TYPE_NUMBER:
                if ( b.m_param != null )
                  stmt.setBigDecimal( bindvnum, (BigDecimal) b.m_param );
                else
                  stmt.setNull( bindvnum, Types.DECIMAL );
                break;

              case TYPE_VARCHAR2:
                if ( b.m_param != null )
                  stmt.setString( bindvnum, (String) b.m_param );
                else
                  stmt.setNull( bindvnum, Types.VARCHAR );
                break;

              // The geometry is converted to a database object through the connection; a null is
              // bound as a typed NULL of MDSYS.SDO_GEOMETRY.
              case TYPE_GEOMETRY:
                if (b.m_param != null)
                  stmt.setObject(bindvnum, 
                      JGeometry.storeJS( (JGeometry) b.m_param, m_conn));
                else
                  stmt.setNull(bindvnum, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
                break;

              case TYPE_SRS:
                if (b.m_param != null)
                  stmt.setObject(bindvnum, ((GeorSpatialReference) b.m_param).toSTRUCT(m_conn));
                else
                  stmt.setNull(bindvnum, Types.STRUCT, "MDSYS.SDO_GEOR_SRS");
                break;
                
              // Array kinds and TYPE_UNSUPPORTED cannot be inputs; arrays reach the block as
              // separate scalar binds instead.
              default:
                throw new GeoRasterException("Not Supported Bind Type:" 
                    + b.m_dataType);
            }
          }

          if ( b.m_inout == TYPE_OUT || b.m_inout == TYPE_INOUT )
          {
            switch ( b.m_dataType )
            {
              case TYPE_NUMBER:
                stmt.registerOutParameter( bindvnum, Types.NUMERIC );
                break;
              case TYPE_VARCHAR2:
                stmt.registerOutParameter( bindvnum, Types.VARCHAR );
                break;
              // String arrays come back as the JSON text ret_str built inside the block, so a
              // VARCHAR output is enough.
              case TYPE_VARCHAR2_ARRAY: 
              case TYPE_VARCHAR2_ARRAYSET:
                stmt.registerOutParameter( bindvnum, Types.VARCHAR);
                break;
              case TYPE_NUMBER_ARRAY:
                stmt.registerOutParameter( bindvnum, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
                break;
              case TYPE_GEOMETRY:
                stmt.registerOutParameter( bindvnum, Types.STRUCT, "MDSYS.SDO_GEOMETRY" );
                break;
              case TYPE_SRS:
                stmt.registerOutParameter( bindvnum, Types.STRUCT, "MDSYS.SDO_GEOR_SRS" );
                break;
            }
            hasOutput = true;
          }
        }

        stmt.execute();

        // Written only after execute returns without a SQLException.
        generator.writeStringField( "ReturnStatus", "Success" );

        if ( hasOutput )
        {
          // gather output results
          for ( int i = 0; i < m_bindParams.size(); i++ )
          {
            int bindvnum = i + 1;
            BindParam b = m_bindParams.get( i );
            // Each OUT and IN OUT entry writes its own ReturnValue field, in bind order.
            if ( b.m_inout != TYPE_IN )
            {
              switch ( b.m_dataType )
              {
                case TYPE_NUMBER:
                  generator.writeNumberField( "ReturnValue",  
                      stmt.getBigDecimal( bindvnum ) );
                  break;
                case TYPE_VARCHAR2:
                  RESTUtil.writeJSON( generator, "ReturnValue",
                      stmt.getString( bindvnum ) );
                  break;
                // The text is already an array literal built by the block; it goes out raw after a
                // ' : ' separator so it appears as the field's value.
                case TYPE_VARCHAR2_ARRAY:
                case TYPE_VARCHAR2_ARRAYSET:
                  String str = stmt.getString( bindvnum ) ;
                  if (str==null) 
                    generator.writeNullField( "ReturnValue");
                  else
                    RESTUtil.writeRaw( generator, "ReturnValue", " : " + str );
                  break;
                case TYPE_NUMBER_ARRAY:
                  Array arr = stmt.getArray( bindvnum );
                  if ( arr == null )
                    generator.writeNullField( "ReturnValue");
                  else
                  {
                    // The SDO_NUMBER_ARRAY elements are read as BigDecimal and written one by one
                    // into a JSON array.
                    BigDecimal[] bds = (BigDecimal[]) arr.getArray();
                    generator.writeArrayFieldStart( "ReturnValue");
                    for(int i1 = 0; i1 < bds.length; i1++)
                    {
                      generator.writeNumber( bds[i1] );
                    }
                    generator.writeEndArray();
                  }
                  break;
                case TYPE_GEOMETRY:
                  Struct s = (Struct) stmt.getObject( bindvnum );
                  if ( s == null )
                  {
                    generator.writeNullField( "ReturnValue" );
                  }
                  else
                  {
                    // The geometry is loaded from the returned object, converted to SDO JSON text
                    // using its own SRID, and inserted as a raw value.
                    JGeometry geom = JGeometry.loadJS( s );
                    RESTUtil.writeRawValue( generator, "ReturnValue",
                        SdoGeomJSON.toSdoGeomJson(geom, new Rsid(geom.getSRID())) );
                  }
                  break;

                case TYPE_SRS:
                  s = (Struct) stmt.getObject( bindvnum );
                  if ( s == null )
                  {
                    generator.writeNullField( "ReturnValue" );
                  }
                  else
                  {
                    // The SRS object is wrapped in SdoGeorSrs and serialized by a plain
                    // ObjectMapper before insertion as a raw value.
                    GeorSpatialReference gsrs = GeorSpatialReference.loadJS( s );
                    SdoGeorSrs rsrs = new SdoGeorSrs();
                    rsrs.setSRS( gsrs );
                    ObjectMapper objMapper = new ObjectMapper( );
                    RESTUtil.writeRawValue( generator, "ReturnValue", objMapper.writeValueAsString(rsrs) );
                  }
                  break;

              }
            }
          }
        }
      }
      catch ( Throwable exc )
      {
        primaryExc = exc;
        throw exc;
      }
      finally
      {
        if ( stmt != null )
          if ( primaryExc != null )
            try
            {
              stmt.close();
            }
            catch ( Throwable closeExc )
            {
              primaryExc.addSuppressed( closeExc );
            }
          else
            stmt.close();
      }
    }
    catch ( SQLException e )
    {
      // Database failures become the ReturnStatus text instead of an exception; IOException and
      // GeoRasterException still propagate to the caller.
      generator.writeStringField( "ReturnStatus", e.getMessage() );
    }

    generator.writeEndObject();
    // Under Jackson's default AUTO_CLOSE_TARGET setting, closing the generator also closes the
    // caller's writer.
    generator.close();
  }

  /**
   * Builds m_stmt from five buffers: declSQL (the DECLARE section), bindSQL (assignments from
   * '?'), preSQL (loading stored GeoRasters), bodySQL (the name=>variable call list) and postSQL
   * (write-back and output binds). After parsing, it picks the overload, adds explicit null
   * arguments and the function return, and joins everything in a fixed order.
   */
  private void processParameters( BufferedReader jsonReaderInput )
      throws GeoRasterException, IOException, SQLException
  {
    if ( _debug )
      System.out.println( "Parsing the parameters" );

    StringBuilder bindSQL = new StringBuilder();
    StringBuilder declSQL = new StringBuilder();
    StringBuilder bodySQL = new StringBuilder();
    StringBuilder preSQL = new StringBuilder();
    StringBuilder postSQL = new StringBuilder();
    
    // num counts every field seen, matched or not, so variable names v0, v1, … are distinct but
    // may skip numbers. lastOverload ends as the highest overload at which some field matched.
    int num = 0;
    int lastOverload = 1;
    // argNamesFound holds names that satisfy a signature, whether matched or given as explicit
    // null; invalidNames holds fields no overload accepted.
    HashSet<String> argNamesFound = new HashSet<String>();
    HashSet<String> nullArgs = new HashSet<String>();
    HashSet<String> invalidNames = new HashSet<String>();
    boolean hasCursor = false;
    String loopSQL = null;

    JsonFactory f = new JsonFactory();
    JsonParser jp = f.createParser( jsonReaderInput );

    ObjectMapper mapper = new ObjectMapper();

    // set up object codec
    SimpleModule  cbSimpleModule = new SimpleModule();
    cbSimpleModule.addSerializer( CoordTree.class, new CoordTree.CoordinatesSerializer());
    cbSimpleModule.addSerializer( CoordTree.CoordTreeInternal.class, new CoordTree.CoordinatesSerializer());
    cbSimpleModule.addSerializer( CoordTree.CoordTreeArray.class, new CoordTree.CoordinatesSerializer());

    mapper.registerModule(cbSimpleModule);
    mapper.configure( SerializationFeature.INDENT_OUTPUT, true);
    jp.setCodec( mapper );


    // Only FIELD_NAME tokens are acted on. A value is consumed right after its name, and a nested
    // value is consumed whole when a branch reads it with readValueAs or readValueAsTree.
    while ( !jp.isClosed() )
    {
      JsonToken jToken = jp.nextToken();

      if ( JsonToken.FIELD_NAME.equals( jToken ) )
      {
        // Upper-casing makes JSON keys match argument names regardless of case.
        String argName = jp.getCurrentName().toUpperCase();
        if ( _debug )
          System.out.println( "key = " + argName );

        JsonToken jToken2 = jp.nextToken();

        // A JSON null skips type matching; it is resolved after the overload is known.
        if ( !JsonToken.VALUE_NULL.equals( jToken2 ) )
        {
          String varName = "v" + num;
          Argument a;
          boolean found = false;
          // Overloads are tried in order 1..n. The field binds at the first overload where its
          // name exists and the JSON token fits the argument's type; otherwise it ends in
          // invalidNames.
          for ( int i = 1; i <= m_signatures.size(); i++ )
          {
            String argnameov = argName + i;
            a = m_args.get( argnameov );

            if ( a == null )
            {
              // For cursor procedures, an INGEORASTERS string that no overload names as an
              // argument is turned into a cursor over GeoRaster rows.
              if ( argName.equals( "INGEORASTERS" ) && JsonToken.VALUE_STRING.equals( jToken2 )
                  && CURSOR_PROC_SET.contains( m_func_name ) )
              {
                // cursor parameter
                if ( _debug )
                  System.out.println( "Cursor procedure" );

                // The query string is bound into v<n>_stmt and used to OPEN the cursor. The call
                // is wrapped in a LOOP that fetches each GeoRaster into v<n>_gr. END LOOP comes
                // after the post-call section, so the call and its write-back run once per row.
                String stmt = jp.getValueAsString();

                String strvar = varName + "_stmt";
                declSQL.append( indent ).append( strvar ).append( "  " ).append( "VARCHAR2(" ).append(
                    stmt.length() + 1 ).append( "); \n" );
                bindSQL.append( indent ).append( strvar ).append( " := ?; \n" );
                m_bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2,stmt ) );

                declSQL.append( indent ).append( varName ).append( "  SYS_REFCURSOR; \n" );
                bindSQL.append( indent ).append( "OPEN " ).append( varName ).append(
                    " FOR " ).append( strvar ).append( " ; \n" );

                String georaster = varName + "_gr";
                declSQL.append( indent ).append( georaster ).append(
                    "  SDO_GEORASTER := NULL; \n" );

                loopSQL = "LOOP \n" + indent + "FETCH " + varName + " INTO " + georaster + "; \n" + indent
                    + "EXIT WHEN " + varName + "%NOTFOUND; \n";

                // Each fetched GeoRaster is written back to its own table row after the call.
                updateGeoRasterObject( georaster, postSQL, declSQL );

                hasCursor = true;

                if ( bodySQL.length() > 0 )
                  bodySQL.append( ", " );

                bodySQL.append( "\"GEORASTER\"=>" ).append( georaster );

                if ( i > lastOverload )
                  lastOverload = i;

                // The call argument is named GEORASTER, so that name, not INGEORASTERS, is
                // recorded for the signature check.
                argNamesFound.add( "GEORASTER" );
                found = true;
                break;
              }
              // Name not present in this overload: try the next one.
              continue;
            }
            if ( _debug )
              System.out.println( "found " + argnameov + " with type: "
                  + a.m_dataType );

            switch ( a.m_dataType )
            {
              // Numeric tokens are bound as NUMBER; a non-numeric token leaves found false, so the
              // next overload is tried.
              case "BINARY_INTEGER":
                if ( !jToken2.isNumeric() )
                  break;

                int sv = jp.getIntValue();
                
                declSQL.append( indent ).append( varName ).append( "  " ).append(
                    "NUMBER; \n" );

                bindSQL.append( indent ).append( varName ).append(
                    " := ?; \n" );
                m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, new BigDecimal(sv) ) );
                // bindOut adds a post-call output placeholder only when the argument is OUT or IN
                // OUT.
                bindOut( a, varName, TYPE_NUMBER, postSQL );

                found = true;
                break;

              case "NUMBER":
                if ( !jToken2.isNumeric() )
                  break;

                // The value is read as double and bound through BigDecimal.valueOf, e.g. 2.5
                // becomes 2.5 and 3 becomes 3.0.
                double dv = jp.getDoubleValue();
                declSQL.append( indent ).append( varName ).append( "  " ).append(
                    "NUMBER; \n" );

                bindSQL.append( indent ).append( varName ).append(
                    " := ?; \n" );
                m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, BigDecimal.valueOf( dv ) ) );
                bindOut( a, varName, TYPE_NUMBER, postSQL );

                found = true;
                break;

              case "VARCHAR2":
                if ( !JsonToken.VALUE_STRING.equals( jToken2 ) )
                  break;

                String vs = jp.getValueAsString();
                // The variable is sized to the value's length plus one, e.g. 'abc' gives
                // VARCHAR2(4).
                declSQL.append( indent ).append( varName ).append( "  " ).append(
                    "VARCHAR2(" ).append( vs.length() + 1 ).append( "); \n" );

                bindSQL.append( indent ).append( varName ).append(
                    " := ?; \n" );
                m_bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2, vs ) );
                bindOut( a, varName, TYPE_VARCHAR2, postSQL );

                found = true;
                break;

              // Each element gets its own '?' inside a constructor call: [1,2] for
              // SDO_NUMBER_ARRAY yields 'v0 := SDO_NUMBER_ARRAY(?, ?);' with two NUMBER binds
              // added in the same order.
              case "VARRAY":
                if ( !JsonToken.START_ARRAY.equals( jToken2 ) )
                  break;

                StringJoiner sj;
                double[] arrd;
                switch ( a.m_typeName )
                {
                  case "SDO_NUMBER_ARRAY":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_NUMBER_ARRAY(", ");\n" );
                    arrd = jp.readValueAs( double[].class );
                    for ( int k = 0; k < arrd.length; k++ )
                    {
                      sj.add( "?" );
                      m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, BigDecimal.valueOf( arrd[k] ) ) );
                    }
                    
                    // Among the collection types, only SDO_NUMBER_ARRAY is also registered as an
                    // output when the argument is OUT or IN OUT.
                    bindOut( a, varName, TYPE_NUMBER_ARRAY, postSQL );
                    
                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_NUMBER_ARRAY := null; \n" );
                    found = true;
                    break;

                  case "SDO_NUMBER_ARRAYSET":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_NUMBER_ARRAYSET(", ");\n" );
                    // Nested arrays build nested constructors in row order: [[1,2],[3]] gives
                    // SDO_NUMBER_ARRAYSET(SDO_NUMBER_ARRAY(?, ?), SDO_NUMBER_ARRAY(?)) with three
                    // NUMBER binds.
                    double[][] arrdd = jp.readValueAs( double[][].class );

                    for ( int k = 0; k < arrdd.length; k++ )
                    {
                      StringJoiner sj1 = new StringJoiner( ", ",
                          "SDO_NUMBER_ARRAY(", ")" );
                      for ( int j = 0; j < arrdd[k].length; j++ )
                      {
                        sj1.add( "?" );
                        m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, BigDecimal.valueOf( arrdd[k][j] ) ) );
                      }
                      sj.add( sj1.toString() );
                    }
                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_NUMBER_ARRAYSET := null; \n" );
                    found = true;
                    break;

                  case "SDO_RANGE_ARRAY":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_RANGE_ARRAY(", ");\n" );
                    SdoRange[] arrs = null;
                    try
                    {
                      // Each element binds two NUMBERs, lower bound then upper bound, matching its
                      // SDO_RANGE(?,?); a missing bound is bound as NULL.
                      arrs = jp.readValueAs( SdoRange[].class );

                      for ( int k = 0; k < arrs.length; k++ )
                      {
                        if ( arrs[k].lb == null )
                          m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, null ) );
                        else
                          m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, new BigDecimal( arrs[k].lb ) ) );

                        if ( arrs[k].ub == null )
                          m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, null ) );
                        else
                          m_bindParams.add( new BindParam( TYPE_IN, TYPE_NUMBER, new BigDecimal( arrs[k].ub ) ) );

                        sj.add( "SDO_RANGE(?,?)" );
                      }
                    }
                    catch ( JsonMappingException ee )
                    {
                      // Any JSON that Jackson can't map to SdoRange[] is reported as an invalid
                      // SDO_RANGE_ARRAY.
                      throw new GeoRasterException( "Invalid SDO_RANGE_ARRAY value");
                    }

                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_RANGE_ARRAY := null; \n" );
                    found = true;
                    break;

                  case "SDO_STRING_ARRAY":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_STRING_ARRAY(", "); \n" );
                    // Each string element gets its own VARCHAR2 bind, in array order.
                    String[] arrS = jp.readValueAs( String[].class );

                    for ( int k = 0; k < arrS.length; k++ )
                    {
                      sj.add( "?" );
                      m_bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2, arrS[k] ) );
                    }

                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_STRING_ARRAY := null; \n" );
                    found = true;
                    break;

                  case "SDO_STRING2_ARRAY":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_STRING2_ARRAY(", "); \n" );
                    String[] arrSS2 = jp.readValueAs( String[].class );

                    for ( int k = 0; k < arrSS2.length; k++ )
                    {
                      sj.add( "?" );
                      m_bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2, arrSS2[k] ) );
                    }

                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_STRING2_ARRAY := null; \n" );
                    found = true;
                    break;

                  case "SDO_STRING2_ARRAYSET":
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_STRING2_ARRAYSET(", "); \n" );
                    // As with the number array set, each inner array becomes an
                    // SDO_STRING2_ARRAY(...) with one bind per string, in row order.
                    String[][] arrSS2S = jp.readValueAs( String[][].class );

                    for ( int k = 0; k < arrSS2S.length; k++ )
                    {
                      StringJoiner sj1 = new StringJoiner( ", ",
                          "SDO_STRING2_ARRAY(", ")" );
                      for ( int j = 0; j < arrSS2S[k].length; j++ )
                      {
                        sj1.add( "?" );

                        m_bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2, arrSS2S[k][j] ) );
                      }
                      sj.add( sj1.toString() );
                    }

                    bindSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_STRING2_ARRAYSET := null; \n" );
                    found = true;
                    break;

                  case "SDO_GEORASTER_ARRAY":
                    // Each element must be a stored GeoRaster reference; element k loads into
                    // variable v<n>k. The array constructor goes into preSQL so it runs after
                    // those loads.
                    JsonNode argNode = jp.readValueAsTree();

                    if ( argNode == null || !argNode.isArray() )
                      throw new GeoRasterException( "Invalid GeoRasterArray" );

                    ArrayNode argArrNode = (ArrayNode) argNode;
                    sj = new StringJoiner( ", ", indent + varName
                        + " := SDO_GEORASTER_ARRAY(", "); \n" );

                    for ( int k = 0; k < argArrNode.size(); k++ )
                    {
                      String s2 = getGeoRasterObject( argArrNode.get( k ),
                          varName + k, false, bindSQL, preSQL, postSQL, declSQL, m_bindParams );

                      // A non-null result is an error message from getGeoRasterObject and aborts
                      // parsing.
                      if ( s2 != null )
                        throw new GeoRasterException( s2 );

                      sj.add( varName + k );
                    }

                    preSQL.append( sj.toString() );
                    declSQL.append( indent ).append( varName ).append(
                        "  SDO_GEORASTER_ARRAY := null; \n" );
                    found = true;
                    break;
                    
                  // not supported
                  case "SDO_GEOR_HISTOGRAM_ARRAY":
                  // These types, and any other collection type, leave found false.
                  case "SDO_GEOR_GCP_COLLECTION":
                  default:
                    break;
                }
                break;

              case "OBJECT":
                if ( !JsonToken.START_OBJECT.equals( jToken2 ) )
                  break;

                String s2;
                switch ( a.m_typeName )
                {
                  // not supported
                  case "SDO_GEOR_HISTOGRAM":
                  case "SDO_GEOR_GRAYSCALE":
                  case "SDO_GEOR_COLORMAP":                    
                  case "SDO_GEOR_GCPGEOREFTYPE":                   
                  case "SDO_GEOR_GCP":
                    break;

                  case "SDO_GEOMETRY":
                    // The JSON is mapped to a Geometry and then converted; any conversion failure
                    // leaves found false, so later overloads are tried or the field is reported as
                    // invalid.
                    Geometry geom = jp.readValueAs( Geometry.class );
                    JGeometry jgeom;
                    try {
                      jgeom = SdoGeomJSON.toJGeometry(geom);
                      declSQL.append( indent ).append( varName ).append( "  SDO_GEOMETRY := null; \n" );
                      bindSQL.append( indent ).append( varName ).append( " := ?; \n" );
                      m_bindParams.add( new BindParam( TYPE_IN, TYPE_GEOMETRY, jgeom) );  
                      bindOut( a, varName, TYPE_GEOMETRY, postSQL );
                      found = true;          
                    } catch(Exception e) {
                      break;
                    }

                    break;
                    
                  case "SDO_GEOR_SRS":
                    // The SRS JSON is read through SdoGeorSrs and bound as an SDO_GEOR_SRS object.
                    SdoGeorSrs sdoGsrs = jp.readValueAs( SdoGeorSrs.class );
                    GeorSpatialReference gSRS = sdoGsrs.getSRS(); 
                    declSQL.append( indent ).append( varName ).append( "  SDO_GEOR_SRS := null; \n" );
                    bindSQL.append( indent ).append( varName ).append( " := ?; \n" );
                    m_bindParams.add( new BindParam( TYPE_IN, TYPE_SRS, gSRS) );  
                    bindOut( a, varName, TYPE_SRS, postSQL );
                    found = true;
                    break;

                  case "SDO_GEORASTER":
                    // forupdate is passed for IN OUT arguments, so the row is locked when loaded
                    // and the changed object is written back after the call.
                    JsonNode argNode = jp.readValueAsTree();

                    if ( argNode == null )
                      throw new GeoRasterException( "GeoRater object cannot be null" );

                    s2 = getGeoRasterObject( argNode, varName,
                        a.m_inout == TYPE_INOUT, bindSQL, preSQL, postSQL, declSQL, m_bindParams );

                    if ( s2 != null )
                      throw new GeoRasterException( s2 );

                    found = true;
                    break;
                }

                break;

              case "REF CURSOR":
                if ( !JsonToken.VALUE_STRING.equals( jToken2 ) )
                  break;

                // The string is bound, then opened as the query of a SYS_REFCURSOR that is passed
                // to the call; its bind keeps the argument's own in_out mode.
                String strcursor = jp.getValueAsString();

                String strcurvar = varName + "_stmt";
                declSQL.append( indent ).append( strcurvar ).append( "  " ).append( "VARCHAR2(" ).append( strcursor.length() + 1 ).append( "); \n" );
                bindSQL.append( indent ).append( strcurvar ).append( " := ?; \n" );
                m_bindParams.add( new BindParam( a.m_inout, TYPE_VARCHAR2, strcursor ) );

                declSQL.append( indent ).append( varName ).append( "  SYS_REFCURSOR; \n" );
                bindSQL.append( indent ).append( "OPEN " ).append( varName ).append( " FOR " ).append( strcurvar ).append( "; \n" );

                found = true;
                break;
                
              // not supported
              case "TIMESTAMP WITH TIME ZONE":
                break;
            }          
            
            // A match appends name=>variable to the call list, raises lastOverload if needed and
            // stops the overload search.
            if (found) {
              // Add to bodySQL
              if ( bodySQL.length() > 0 )
                bodySQL.append( ", " );

              bodySQL.append( a.m_name ).append( "=>" ).append( varName );

              if ( i > lastOverload )
                lastOverload = i;
              
              if (_debug)
                System.out.println( "found key " + argName + "for param " + num );
              argNamesFound.add( argName );
              break;
            }
          }

          // No overload accepted the field by name and type.
          if ( !found )
            invalidNames.add( argName );
        }
        else 
        {
          // getText on a VALUE_NULL token returns 'null', so explicit nulls count as present for
          // the signature check and are declared later.
          String value = jp.getText();
          if ( value.equalsIgnoreCase( "null" ) )
          {   
            nullArgs.add( argName );
            argNamesFound.add( argName );
          }
        }
        
        num++;
      } // Field name
    }

    // the out binds' placeholders are in postSQL, after those of bindSQL and preSQL
    m_bindParams.addAll( m_outBindParams );

    // Unknown or mistyped fields are reported before the signature check.
    if (invalidNames.size() > 0)
      throw new GeoRasterException( "Invalid or non-exist arguments: " + invalidNames.toString() );
    
    StringBuilder sb = new StringBuilder( "Missing one of the following arguments: ");
    boolean isMissing = true;
    // Starting from the highest overload used, the first overload whose required names are all
    // present is chosen. If fields matched at overloads 1 and 2, the search starts at 2. If
    // overload 2 needs {A,B} and only A was given, the message gains '[B] for overload 2 or ' and
    // overload 3 is tried.
    for (int i=lastOverload; i<=m_signatures.size(); i++) 
    {
      HashSet<String> sig = m_signatures.get( i - 1 );
      if (sig == null)
        throw new GeoRasterException( "Cannot find the signature" );
      
      HashSet<String> diffNames = new HashSet<String>();
      for (String s : sig) 
      {
        if ( !argNamesFound.contains( s ) )
          diffNames.add( s );
      } 
      
      if (diffNames.size() == 0) {
        lastOverload = i;
        isMissing = false;
        break;
      } else {
        sb.append( diffNames.toString() + " for overload " + i + " or ");
      }
    }

    if (isMissing) {      
      sb.setLength( sb.length()-4 ); //cut the ending ' or '
      throw new GeoRasterException( sb.toString() );
    }
    
    // Explicit nulls are declared with the chosen overload's type, set to NULL and passed by name.
    // A null for a name absent from that overload is dropped.
    Iterator<String> it = nullArgs.iterator();
    while (it.hasNext()) 
    {
      String nvarName = "v" + num;
      String n = it.next();
      Argument a = m_args.get( n + lastOverload );
      if (a == null) continue;
      switch (a.m_dataType)
      {
        case "VARCHAR2":          
          // A NULL needs no real length, so one character suffices.
          declSQL.append( indent ).append( nvarName ).append( "  " ).append("VARCHAR2(1) := NULL; \n");
          break;
          
        case "BINARY_INTEGER":
        case "NUMBER":
          declSQL.append( indent ).append( nvarName ).append( "  " ).append(a.m_dataType + " := NULL; \n");
          break;
          
        case "OBJECT":
        case "VARRAY":
          declSQL.append( indent ).append( nvarName ).append( "  " ).append(a.m_typeName + " := NULL; \n");
          break;
      }
      
      if (bodySQL.length() > 0)
        bodySQL.append( ", "  );
        
      bodySQL.append( a.m_name).append( "=>" ).append(nvarName);
      num++;
    }
    
    if ( _debug )
      System.out.println( "Checking if it is function for: " + lastOverload );
    // The return value row is keyed by overload number alone; finding it marks the call as a
    // function.
    Argument func = m_args.get( "" + lastOverload );
  
    int funcreturnType = TYPE_UNSUPPORTED;
    
    if ( func != null )
    {
      if ( _debug )
        System.out.println( "It is a function!" );

      m_isFunction = true;

      // Maps the return type to the local ret variable and to the kind used for its trailing
      // output bind; unsupported return types keep TYPE_UNSUPPORTED.
      switch ( func.m_dataType )
      {
        case "BINARY_INTEGER":
        case "NUMBER":
          declSQL.append( "  ret  NUMBER := NULL; \n" );
          funcreturnType = TYPE_NUMBER;
          break;
  
        case "VARCHAR2":
          declSQL.append( "  ret  VARCHAR2(256) := NULL; \n" );
          funcreturnType = TYPE_VARCHAR2;
          break;
  
        case "VARRAY":        
          if (func.m_typeName.equals( "SDO_NUMBER_ARRAY" )) 
          {
            funcreturnType = TYPE_NUMBER_ARRAY;
            declSQL.append( "  ret " + func.m_typeName + " := NULL; \n" );
          }
          else if (func.m_typeName.equals( "SDO_STRING2_ARRAY" )) 
          {
            funcreturnType = TYPE_VARCHAR2_ARRAY;
            declSQL.append( "  ret  " + func.m_typeName + " := NULL; \n" );
            // String array returns are converted to JSON text in ret_str after the call, so
            // ret_str is what gets bound out.
            declSQL.append( "  ret_str  VARCHAR2(2000) := NULL; \n" );
          }
          else if (func.m_typeName.equals( "SDO_STRING2_ARRAYSET" )) 
          {
            funcreturnType = TYPE_VARCHAR2_ARRAYSET;
            
            declSQL.append( "  ret  " + func.m_typeName + " := NULL; \n" );
            declSQL.append( "  ret_str  VARCHAR2(2000) := NULL; \n" );
          }
        
          break;
        
        case "OBJECT":
          if (func.m_typeName.equals( "SDO_GEOMETRY" )) 
          {
            funcreturnType = TYPE_GEOMETRY;
          } 
          else
          if (func.m_typeName.equals( "SDO_GEOR_SRS" ))
          {
            funcreturnType = TYPE_SRS;
          }

          declSQL.append( "  ret  " + func.m_typeName + " := NULL; \n" );
        case "TABLE":
          break;
      }
      // Added last because its '? :=' placeholder is the final one in the block, after all
      // post-call output binds.
      m_bindParams.add( new BindParam( func.m_inout, funcreturnType, null ) );
    }

    StringBuilder sqlStmt = new StringBuilder();

    // Layout: DECLARE with declarations, BEGIN, input assignments, GeoRaster loads, optional
    // cursor LOOP header, the call, the post-call section, return extraction, optional END LOOP,
    // END.
    sqlStmt.append( "DECLARE \n" ).append( declSQL.toString() ).append(
        "BEGIN \n" ).append( bindSQL.toString() ).append(
        preSQL.toString() ).append( indent );

    if ( hasCursor )
      sqlStmt.append( loopSQL ).append( indent );

    if ( m_isFunction )
    {
      sqlStmt.append( "ret := " );
    }

    // Package and procedure names go through Util.enquoteNameSQLName before being spliced in.
    // Arguments are passed by name, so their order in bodySQL doesn't matter.
    sqlStmt.append( Util.enquoteNameSQLName( m_conn, m_pkg_name ) ).append( "." )
        .append( Util.enquoteNameSQLName( m_conn, m_func_name ) ).append( "(" )
        .append( bodySQL.toString() ).append( "); \n\n" ).append(
            postSQL.toString() );
    
    //extracting return value if function
    if (m_isFunction) {
      if (funcreturnType==TYPE_VARCHAR2_ARRAY) {
        // Turns the string array into JSON-style text: null stays null, an empty array gives [],
        // and ('a','b') gives ["a","b"].
        sqlStmt.append("  if ret is null then" +
                       "\n    ret_str := null;"+
                       "\n  elsif ret.count = 0 then"+ 
                       "\n    ret_str := '[]';" +
                       "\n  else \n    ret_str := '[';" +
                       "\n    for ii in 1..ret.count loop"+
                       "\n      if ii > 1 then \n        ret_str := ret_str || ',';"+
                       "\n      end if; \n      ret_str := ret_str || '\"' || ret(ii) || '\"';" +
                       "\n    end loop;"+
                       "\n    ret_str := ret_str || ']';" + 
                       "\n  end if;\n"); 

        sqlStmt.append( "  ? := ret_str; \n" );
      }
      else if (funcreturnType == TYPE_VARCHAR2_ARRAYSET) {
        // Same idea for the array set, with each inner array in brackets on its own line, e.g.
        // (('a'),('b','c')) gives ["a"] and ["b","c"] as separate lines inside outer brackets.
        sqlStmt.append("  if ret is null then"+
            "\n    ret_str := null;"+
            "\n  elsif ret.count = 0 then"+ 
            "\n    ret_str := '[]';" +
            "\n  else \n    ret_str := '[' || chr(10);" +
            "\n    for ii in 1..ret.count loop"+
            "\n      if ii > 1 then \n        ret_str := ret_str || ',' || chr(10);" +
            "\n      end if; \n      ret_str := ret_str || '    [';" +
            "\n      for jj in 1..ret(ii).count loop"+
            "\n        if jj > 1 then \n          ret_str := ret_str || ','; "+
            "\n        end if; \n        ret_str := ret_str||'\"'||ret(ii)(jj)||'\"';" +
            "\n      end loop;"+
            "\n      ret_str := ret_str || ']';" +
            "\n    end loop;"+
            "\n    ret_str := ret_str || chr(10) || '    ]';" + 
            "\n  end if;\n");
        sqlStmt.append( "  ? := ret_str; \n" );
      
      }
      else {
        sqlStmt.append( "  ? := ret; \n" );
      }
    }
    
    if (hasCursor)
    {
      // Closes the cursor loop, so return extraction and out binds also run inside it.
      sqlStmt.append(indent).append("END LOOP; \n");
    }
    sqlStmt.append("END;\n");
    
    m_stmt = sqlStmt.toString();

    if (_debug) 
      System.out.println( "final statement: " + sqlStmt.toString() );
    
  }

  /**
   * Loads argument metadata for package.func. Rows arrive sorted by overload and position; each
   * becomes an Argument in m_args, and names of arguments without defaults gather into one set per
   * overload in m_signatures. Overload 1 rows A (required) and B (defaulted) plus overload 2 rows
   * A and C (required) give keys A1, B1, A2, C2 and signatures [{A},{A,C}].
   */
  private void getArguments( Connection conn, String pkg_name,
      String func_name ) throws java.sql.SQLException
  {
    PreparedStatement pstmt = conn.prepareStatement( queryStmtStr );
    Throwable primaryExc = null;
    try
    {
      pstmt.setString( 1, pkg_name );
      pstmt.setString( 2, func_name );
      
      ResultSet rs = pstmt.executeQuery();
      String defaulted = "Y";
      HashSet<String> curSig = new HashSet<String>();
      int lastOverload = 1;

      while ( rs.next() )
      {
        Argument a = new Argument();

        // Names and types pass through Util.checkSQLName with limits of 128 and 30 before being
        // stored, since they are later spliced into generated PL/SQL.
        a.m_name = Util.checkSQLName(rs.getString( 1 ),128);
        a.m_position = rs.getInt( 2 );
        a.m_dataType = Util.checkSQLName(rs.getString( 3 ),30 ,Util.CheckType.SQLType);
        a.m_typeName = Util.checkSQLName(rs.getString( 4 ),128);

        String in_out = rs.getString( 5 );
        if ( in_out.equals( "OUT" ) )
          a.m_inout = TYPE_OUT;
        else if ( in_out.equals( "IN" ) )
          a.m_inout = TYPE_IN;
        else
          a.m_inout = TYPE_INOUT;

        // A missing overload defaults to '1', so key suffixes and Integer.parseInt below still
        // work.
        a.m_overload = rs.getString( 6 );
        if ( a.m_overload == null )
          a.m_overload = "1";

        defaulted = rs.getString( 7 );

        if ( a.m_dataType.equals( "BLOB" ) && a.m_inout == TYPE_INOUT )
          m_outBLOB = true;

        // The unnamed row is the function's return value; it is kept out of the signature sets.
        if ( a.m_name == null )
        {
          // unnamed argument: the function return value
          m_args.put( "" + a.m_overload, a );
        }
        else
        {
          m_args.put( a.m_name + a.m_overload, a );

          // When the overload number rises, the finished set is stored and a new one started;
          // lastOverload steps by one each time.
          if ( Integer.parseInt( a.m_overload ) > lastOverload )
          {
            m_signatures.add( curSig );
            curSig = new HashSet<String>();
            lastOverload++;
          }
          if ( defaulted.equals( "N" ) )
          {
            curSig.add( a.m_name );
          }
        }

        if ( _debug )
          System.out.println( "arg =" + a.m_name + a.m_overload );
      }

      // The last set is added after the loop, so m_signatures has at least one entry even when no
      // rows came back.
      m_signatures.add( curSig );

      if ( _debug )
        System.out.println( "signtures: " + m_signatures.size() );

      rs.close();
      pstmt.close();
    }
    catch ( Throwable exc )
    {
      primaryExc = exc;
      throw exc;
    }
    finally
    {
      if ( pstmt != null )
        if ( primaryExc != null )
          try
          {
            pstmt.close();
          }
          catch ( Throwable closeExc )
          {
            primaryExc.addSuppressed( closeExc );
          }
        else
          pstmt.close();
    }
    // No argument rows means the routine doesn't exist, except for the two REGISTER procedures
    // named here.
    if ( m_args.size() == 0 && !func_name.equals("REGISTERGEORASTERCOLUMNS") 
        && !func_name.equals("REGISTERGEORASTEROBJECTS"))
    {
      throw new SQLException( "Function/Procedure " + pkg_name + "." + func_name + " does not exist!" );
    }
  }

  /**
   * An OUT or IN OUT argument's variable is assigned to a placeholder after the call.
   */
  private void bindOut( Argument a, String varName, int dataType, StringBuilder postSQL )
  {
    // IN arguments need nothing after the call. Otherwise a '? := v<n>;' line goes into postSQL
    // and a matching TYPE_OUT bind into m_outBindParams; an IN OUT NUMBER v3 thus gets both its
    // input bind and this output bind.
    if ( a.m_inout == TYPE_IN )
      return;
    postSQL.append( indent ).append( "? := " ).append( varName ).append( "; \n" );
    m_outBindParams.add( new BindParam( TYPE_OUT, dataType, null ) );
  }

  /**
   * Used for cursor procedures: after each call it finds the owner, table and column of the
   * fetched GeoRaster in all_sdo_geor_sysdata and writes the object back to that row. Identifiers
   * pass through sys.dbms_assert.enquote_name before being concatenated into the dynamic UPDATE,
   * and values are passed with USING.
   */
  private void updateGeoRasterObject( String georaster, StringBuilder postSQL,
      StringBuilder declSQL )
  {
    String ownerVar = georaster + "_owner";
    String tableVar = georaster + "_tname";
    String colVar = georaster + "_cname";

    declSQL.append( indent ).append( ownerVar ).append( indent )
        .append( "VARCHAR2(128);\n" );
    declSQL.append( indent ).append( tableVar ).append( indent )
        .append( "VARCHAR2(128);\n" );
    declSQL.append( indent ).append( colVar ).append( indent )
        .append( "VARCHAR2(128);\n" );

    postSQL.append( indent )
        .append(
            "EXECUTE IMMEDIATE 'select owner, table_name, column_name from all_sdo_geor_sysdata where rdt_table_name=:1 and raster_id = :2' into "
                + ownerVar
                + ","
                + tableVar
                + ","
                + colVar
                + " USING "
                + georaster
                + ".rasterDataTable, " + georaster + ".rasterid;\n" );

    postSQL
        .append( indent )
        .append( "EXECUTE IMMEDIATE 'update ' || sys.dbms_assert.enquote_name("
            + ownerVar + ") || '.' || sys.dbms_assert.enquote_name("
            + tableVar
            + ") || ' t set ' || sys.dbms_assert.enquote_name("
            + colVar
            + ") || '= :1  where t.' || sys.dbms_assert.enquote_name("
            + colVar
            + ")||'.rasterdatatable=:2 and t.'|| sys.dbms_assert.enquote_name("
            + colVar + ")||'.rasterid=:3 ' USING " + georaster + ", "
            + georaster + ".rasterDataTable, " + georaster + ".rasterid;\n\n" );
  }

  /**
   * Declares a GeoRaster variable and emits code that loads it from the row named by
   * rasterDataTable and rasterID. Returns null on success or an error message, which callers
   * throw.
   */
  private String getGeoRasterObject( JsonNode gro, String georaster,
      boolean forupdate, StringBuilder bindSQL, StringBuilder preSQL, StringBuilder postSQL, 
      StringBuilder declSQL, ArrayList<BindParam> bindParams )
  {
    if ( gro == null )
      return "Null object encountered";

    declSQL.append( indent ).append( georaster ).append(
        "  SDO_GEORASTER := null; \n" );

    // Both keys must be present; anything else is rejected.
    if ( gro.has( "rasterDataTable" ) && gro.has( "rasterID" ) )
    {
      String rdt = gro.get( "rasterDataTable" ).asText();
      if (rdt.equals( "" ))
        return "Invalid rasterDataTable value";
      
      // asLong yields a number, so only numeric text reaches the inline assignment below; Jackson
      // gives 0 for non-numeric text.
      long rid = gro.get( "rasterID" ).asLong();

      String ownerVar = georaster + "_owner";
      String tableVar = georaster + "_tname";
      String colVar = georaster + "_cname";
      String rdtVar = georaster + "_rdt";
      String ridVar = georaster + "_rid";

      declSQL.append( indent ).append( ownerVar ).append( indent )
          .append( "VARCHAR2(128);\n" );
      declSQL.append( indent ).append( tableVar ).append( indent )
          .append( "VARCHAR2(128);\n" );
      declSQL.append( indent ).append( colVar ).append( indent )
          .append( "VARCHAR2(128);\n" );
      declSQL.append( indent ).append( rdtVar ).append( indent )
          .append( "VARCHAR2(128);\n" );
      declSQL.append( indent ).append( ridVar ).append( indent )
          .append( "NUMBER;\n" );

      bindSQL.append( indent).append( rdtVar + " := ?; \n" );
      // The table name is upper-cased before binding, so it matches the stored table name in
      // all_sdo_geor_sysdata.
      bindParams.add( new BindParam( TYPE_IN, TYPE_VARCHAR2,  rdt.toUpperCase()) );

      bindSQL.append( indent).append( ridVar + " := " + rid + "; \n" );

      // This runs after bindSQL, so the _rdt and _rid variables already hold their values when the
      // lookup and load execute.
      preSQL
          .append( indent )
          .append(
              "EXECUTE IMMEDIATE 'select owner, table_name, column_name from all_sdo_geor_sysdata where rdt_table_name=:1 "
                  + "and raster_id = :2' into " + ownerVar + "," + tableVar + "," + colVar
                  + " USING " + rdtVar + ", " + ridVar + ";\n" );

      preSQL.append(indent).append(
          "EXECUTE IMMEDIATE 'select t.' || sys.dbms_assert.enquote_name("
              + colVar
              + ") ||' FROM '|| sys.dbms_assert.enquote_name("
              + ownerVar
              + ") || '.' || sys.dbms_assert.enquote_name("
              + tableVar
              + ") ||' t WHERE t.'|| sys.dbms_assert.enquote_name("
              + colVar
              + ")||'.rasterdatatable=:1 and t.'|| sys.dbms_assert.enquote_name("
              + colVar + ") || '.rasterid=:2 '" );

      // For IN OUT arguments the SELECT gains FOR UPDATE to lock the row, and the changed
      // GeoRaster is written back after the call.
      if ( forupdate )
      {
        preSQL.append( "||' for update '" );
        postSQL.append( indent ).append(
            "EXECUTE IMMEDIATE 'update ' || sys.dbms_assert.enquote_name("
                + ownerVar + ") || '.' || sys.dbms_assert.enquote_name("
                + tableVar + ") || ' t set ' || sys.dbms_assert.enquote_name("
                + colVar + ") || '= :1  where t.' || sys.dbms_assert.enquote_name("
                + colVar + ")||'.rasterdatatable=:2 and t.'|| sys.dbms_assert.enquote_name("
                + colVar + ")||'.rasterid=:3 ' USING " + georaster + ", "
                + rdtVar + ", " + ridVar + ";\n\n" );
      }

      // Completes the dynamic SELECT; it must come after the optional FOR UPDATE text, which is
      // concatenated into the same query string.
      preSQL.append( " INTO " + georaster + " USING " + rdtVar + ", "
          + ridVar + ";\n\n" );

      return null;
    }

    return "Invalid specification of GeoRaster Object";
  }

  
}
