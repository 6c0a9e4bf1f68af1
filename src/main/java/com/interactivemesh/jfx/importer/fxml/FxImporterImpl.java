/*
 * Holds the import settings (crease angle, options and an optional user resource base) and runs
 * one FXML import at a time. Each read overload checks its input and derives a BaseURL (protocol,
 * host, port, and the directory path ending in '/'). It then opens a stream and calls importFile,
 * which resets the previous results, copies the settings into the shared ElementBase and parses
 * with the main FxFileParser. Included FXML files come back through parseIncludedFxmlFile, which
 * borrows a pooled parser and records each include's root node and path. Results stay readable
 * until the next read, clear or close; after close, every read throws.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;

/**
 * Reads FXML files and keeps the imported scene node,<br>
 * named nodes, materials, image paths and included FXML file paths.<br>
 */
final class FxImporterImpl {

  /**
   * User defined resource base, set as URL or as path.
   */
  private URL baseUrl = null;
  /**
   * baseUrl and basePath exclude each other: each setter nulls the other field, so only the most
   * recently set one is returned by its getter.
   */
  private String basePath = null;
  
  /**
   * True after a non-empty path or a non-null URL was set; userBaseUrl then holds that base and
   * replaces the file's own directory as the main resource base in importFile.
   */
  private boolean isUserBase = false;
  private BaseURL userBaseUrl = null;

  /**
   * Stored in radians; setCreaseAngle clamps to 0..π, and getCreaseAngle converts back to degrees.
   */
  private double creaseAngle = Math.toRadians(45.0);

  /**
   * Never empty, because both setters reject empty input and clear only after validating.
   */
  private final EnumSet<FxmlImportOption> fxOpts = EnumSet.of(FxmlImportOption.NONE);

  private boolean isClosed = false;
  private final XMLInputFactory xmlif;
  private final FxFileParser fxFileParser;
  private final ArrayList<FxFileParser> includeParsers;
  private final ElementBase base;
  private final FxUtils fxUtils;
  
  private Node sceneNodeReturn = null;
  /**
   * Root nodes of included FXML files and their file paths.<br>
   */
  private final IdentityHashMap< Node, FilePath> fxmlFileReturnMap;
  
  private final FxmlModelImporter importer;

  FxImporterImpl( FxmlModelImporter importer ) {
    this.importer = importer;

    fxUtils = new FxUtils();
    base = new ElementBase( fxUtils );

    try {
      xmlif = XMLInputFactory.newInstance();
      // Internal entity references are replaced by their text, external entities are not loaded,
      // and adjacent text is not merged into a single event.
      xmlif.setProperty( XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE );
      xmlif.setProperty( XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE );
      xmlif.setProperty( XMLInputFactory.IS_COALESCING, Boolean.FALSE );
    } catch ( FactoryConfigurationError err ) {
      // FactoryConfigurationError is an Error, so it is wrapped here with its cause rather than
      // caught by callers as an exception.
      throw new ImportException( "FxImporterImpl : XMLInputFactory.newInstance() failed ! \n" + err.getMessage(), err );
    }

    // Every parser, including those for included files, shares the single ElementBase, so named
    // nodes, materials and image paths from includes collect into the same results.
    fxFileParser = new FxFileParser( this, xmlif, base );
    includeParsers = new ArrayList<>( 4 );
    fxmlFileReturnMap = new IdentityHashMap<>( 4 );
  }
  
  /**
   * INTERNAL !<br>
   * Returns a cached parser for an included FXML file<br>
   * or creates a new one.
   *
   * @return FxFileParser
   */
  FxFileParser getInlineParser() {
    // The pool acts as a stack and a parser is removed while in use, so an include nested inside
    // another include gets a separate parser; an empty pool just creates a new one.
    if ( includeParsers.isEmpty() ) {
      return new FxFileParser( this, xmlif, base );
    }
    return includeParsers.remove( includeParsers.size() - 1 );
  }

  /**
   * INTERNAL !<br>
   * Caches a parser for reuse with further included FXML files.<br>
   *
   * @param parser FxFileParser
   */
  void cacheInlineParser( FxFileParser parser ) {
    // Called after an included file's parse so that later includes reuse the parser instead of
    // creating one.
    includeParsers.add( parser );
  }

  /**
   * Returns the crease angle in degrees.
   *
   * @return double
   */
  double getCreaseAngle() {
    return Math.toDegrees( creaseAngle );
  }

  void setCreaseAngle( double crease ) {
    // Example: 200 degrees gives about 3.49 rad, clamped to π, so getCreaseAngle returns 180; -10
    // becomes 0.
    double crease_rad = Math.toRadians( crease );
    if ( crease_rad < 0.0 ) {
      crease_rad = 0.0;
    }
    else if ( crease_rad > Math.PI ) {
      crease_rad = Math.PI;
    }

    this.creaseAngle = crease_rad;
  }

  String getResourcePath() {
    return basePath;
  }

  void setResourcePath( String path ) {
    baseUrl = null;
    basePath = path;

    // An empty string counts as no user base, the same as null.
    isUserBase = path != null && path.length() > 0;

    if ( isUserBase ) {
      // Only the URL uses the trimmed, slash-normalized form; getResourcePath returns the path as
      // passed. For example, "C:\models" becomes "C:/models/", which getUrlForAbsolutPath turns
      // into the file URL "/C:/models/".
      path = path.trim();
      String path_ = path.replace( '\\', '/' );
      if ( !path_.endsWith( "/" ) ) {
        path_ += '/';
      }

      URL url = fxUtils.getUrlForAbsolutPath( path_ );
      // A relative path without a colon and without a leading '/', e.g. "models", yields null and
      // is rejected here.
      if ( url == null ) {
        throw new ImportException( "FxmlModelImporter setResourcePath : "
                + "Can't create absolute URL from = " + path_ );
      }

      // Only protocol, host, port and path are kept; a query or user info of the URL is not part
      // of the base.
      userBaseUrl = new BaseURL();
      userBaseUrl.protocol = url.getProtocol();
      userBaseUrl.host = url.getHost();
      userBaseUrl.port = url.getPort();
      userBaseUrl.path = url.getPath();
    }
    else {
      userBaseUrl = null;
    }
  }

  URL getResourceUrl() {
    return baseUrl;
  }

  void setResourceUrl( URL url ) {
    basePath = null;
    baseUrl = url;

    isUserBase = url != null;

    if ( isUserBase ) {
      userBaseUrl = new BaseURL();
      userBaseUrl.protocol = url.getProtocol();
      userBaseUrl.host = url.getHost();
      userBaseUrl.port = url.getPort();
      userBaseUrl.path = url.getPath();
      // The trailing '/' makes relative resources resolve inside that directory, e.g. "/res"
      // becomes "/res/".
      if ( !userBaseUrl.path.endsWith( "/" ) ) {
        userBaseUrl.path += '/';
      }
    }
    else {
      userBaseUrl = null;
    }
  }

  EnumSet<FxmlImportOption> getOptions() {
    // Returns a copy, so changes by the caller do not reach the stored options.
    return fxOpts.clone();
  }

  void setOptions( FxmlImportOption... options ) {
    // A single NONE is accepted, but NONE combined with any other value throws, e.g. (NONE,
    // GENERATE_NORMALS); (NONE, NONE) also throws because length is 2.
    if ( options == null || options.length < 1 ) {
      throw new IllegalArgumentException( "options is null || options' length < 1" );
    }
    else if ( options.length > 1 ) {
      for ( FxmlImportOption option : options ) {
        if ( option == FxmlImportOption.NONE ) {
          throw new IllegalArgumentException( "options include FxmlImportOption.NONE" );
        }
      }
    }

    // Cleared only after validation, so a rejected call leaves the previous options in place.
    fxOpts.clear();
    for ( FxmlImportOption option : options ) {
      fxOpts.add( option );
    }
  }

  void setOptions( EnumSet<FxmlImportOption> options ) {
    if ( options == null || options.isEmpty() ) {
      throw new IllegalArgumentException( "options is null || options is empty" );
    }
    else if ( options.size() > 1 ) {
      for ( FxmlImportOption option : options ) {
        if ( option == FxmlImportOption.NONE ) {
          throw new IllegalArgumentException( "options include FxmlImportOption.NONE" );
        }
      }
    }

    fxOpts.clear();
    fxOpts.addAll( options );
  }

  void read( File file ) throws ImportException {
    // checkIsClosed throws when closed, so this return is never taken with a closed instance.
    if ( checkIsClosed() ) {
      return;
    }
    if ( file == null ) {
      throw new ImportException( "FxmlModelImporter read(File file) : file is null !" );
    }
    else if ( !file.exists() ) {
      throw new ImportException( "FxmlModelImporter read(File file) : file doesn't exist !" );
    }
    else if ( file.isDirectory() ) {
      throw new ImportException( "FxmlModelImporter read(File file) : file is directory !" );
    }
    else if ( !file.canRead() ) {
      throw new ImportException( "FxmlModelImporter read(File file) : file can't be read !" );
    }

    try {
      URL url = file.toURI().toURL();

      BaseURL baseURL = new BaseURL();
      baseURL.protocol = url.getProtocol();
      baseURL.host = url.getHost();
      baseURL.port = url.getPort();
      baseURL.path = url.getPath();

      // Keeps the directory including its trailing '/', e.g. "/data/scene.fxml" gives "/data/"; a
      // path without '/' falls back to "/".
      int index = baseURL.path.lastIndexOf( '/' );

      if ( index >= 0 ) {
        baseURL.path = baseURL.path.substring( 0, index + 1 );
      }
      else if ( index < 0 ) {
        baseURL.path = Character.toString( '/' );
      }

      InputStream istream = new FileInputStream( file );

      importFile( istream, baseURL );
    } catch ( MalformedURLException malExc ) {
      throw new ImportException( "FxmlModelImporter read(File file) : \n" + malExc.getMessage(), malExc );
    } catch ( FileNotFoundException fnfexc ) {
      throw new ImportException( "FxmlModelImporter read(File file) : \n" + fnfexc.getMessage(), fnfexc );
    }
  }

  void read( String fileName ) throws ImportException {
    if ( checkIsClosed() ) {
      return;
    }
    else if ( fileName == null || fileName.length() < 1 ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : fileName is null !" );
    }

    try {
      // Names without a colon or leading '/' get no URL and are resolved against user.dir. For
      // example, with user.dir "C:\work", "models/a.fxml" becomes "/C:/work/models/a.fxml" and
      // "../a.fxml" becomes "/C:/a.fxml" via normalizePath.
      fileName = fileName.replace( '\\', '/' );
      URL url = fxUtils.getUrlForAbsolutPath( fileName );

      if ( url == null ) {
        String user_dir = System.getProperty( "user.dir" );
        if ( user_dir.length() > 0 ) {
          user_dir = user_dir.replace( '\\', '/' );

          if ( user_dir.charAt( 0 ) != '/' ) {
            user_dir = '/' + user_dir;
          }
          if ( user_dir.charAt( user_dir.length() - 1 ) != '/' ) {
            user_dir += '/';
          }

          url = new URL( "file", null, fxUtils.normalizePath( user_dir, fileName ) );
        }
      }

      // Still null only when user.dir is empty and the name was not absolute.
      if ( url == null ) {
        throw new ImportException( "FxmlModelImporter read(String fileName) : "
                + "Can' create URL f0r = \n" + fileName );
      }

      BaseURL baseURL = new BaseURL();
      baseURL.protocol = url.getProtocol();
      baseURL.host = url.getHost();
      baseURL.port = url.getPort();
      baseURL.path = url.getPath();

      int index = baseURL.path.lastIndexOf( '/' );

      if ( index >= 0 ) {
        baseURL.path = baseURL.path.substring( 0, index + 1 );
      }
      else if ( index < 0 ) {
        baseURL.path = Character.toString( '/' );
      }

      URLConnection conn = url.openConnection();
      InputStream istream = conn.getInputStream();

      importFile( istream, baseURL );
    } catch ( SecurityException secExc ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : \n" + secExc.getMessage(), secExc );
    } catch ( MalformedURLException malExc ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : \n" + malExc.getMessage(), malExc );
    } catch ( FileNotFoundException fnfExc ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : \n" + fnfExc.getMessage(), fnfExc );
    } catch ( UnsupportedEncodingException ueExc ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : \n" + ueExc.getMessage(), ueExc );
    } catch ( IOException ioExc ) {
      throw new ImportException( "FxmlModelImporter read(String fileName) : \n" + ioExc.getMessage(), ioExc );
    }
  }

  void read( URL url ) throws ImportException {
    if ( checkIsClosed() ) {
      return;
    }
    else if ( url == null ) {
      throw new ImportException( "FxmlModelImporter read(URL url) : url is null !" );
    }

    BaseURL baseURL = new BaseURL();
    baseURL.protocol = url.getProtocol();
    baseURL.host = url.getHost();
    baseURL.port = url.getPort();
    baseURL.path = url.getPath();

    int index = baseURL.path.lastIndexOf( '/' );

    if ( index >= 0 ) {
      baseURL.path = baseURL.path.substring( 0, index + 1 );
    }
    else {
      baseURL.path = Character.toString( '/' );
    }

    try {
      URLConnection conn = url.openConnection();
      InputStream istream = conn.getInputStream();

      importFile( istream, baseURL );
    } catch ( FileNotFoundException fnfExc ) {
      throw new ImportException( "FxmlModelImporter read(URL url) : \n" + fnfExc.getMessage(), fnfExc );
    } catch ( UnsupportedEncodingException ueExc ) {
      throw new ImportException( "FxmlModelImporter read(URL url) : \n" + ueExc.getMessage(), ueExc );
    } catch ( IOException ioExc ) {
      throw new ImportException( "FxmlModelImporter read(URL url) : \n" + ioExc.getMessage(), ioExc );
    }
  }

  /**
   * INTERNAL!<br>
   * Notifies the importer that a file has been imported.<br>
   */
  void onFileImported() {
    // Called once per main import after parsing, whether or not a Node root was produced.
    importer.onFileImported();
  }

  Node getImportedNode() {
    return sceneNodeReturn;
  }

  Map<String, Node> getNamedNodes() {
    return base.getNamedNodes();
  }

  Map<String, PhongMaterial> getNamedMaterials() {
    return base.getNamedMaterials();
  }

  IdentityHashMap< Image, FilePath> getImagePaths() {
    return base.getImagePaths();
  }

  Map< Node, FilePath > getIncludedFxmlFilePaths() {
    // Returns a copy keyed by node identity, or null (not an empty map) when no include was
    // parsed.
    if ( fxmlFileReturnMap.size() > 0 ) {
      IdentityHashMap< Node, FilePath> map = new IdentityHashMap< > ( fxmlFileReturnMap.size() );
      map.putAll( fxmlFileReturnMap );
      return map;
    }
    return null;
  }

  Viewpoint[] getViewpoints() {
    return base.getViewpoints();
  }

  Node[] getCamLights() {
    return base.getCamLights();
  }

  /**
   * INTERNAL!<br>
   * Clears all import results and resets the parsers.
   */
  void clear() {
    base.clear();
    fxFileParser.clear();
    // Pooled parsers are reset but kept in the pool for reuse by the next import.
    if ( !includeParsers.isEmpty() ) {
      for ( FxFileParser parser : includeParsers ) {
        parser.clear();
      }
    }
    fxmlFileReturnMap.clear();
    sceneNodeReturn = null;
  }

  /**
   * INTERNAL!<br>
   * Clears all data and closes the parsers.<br>
   * The instance can't be used anymore afterwards.<br>
   */
  void close() {
    // The flag is set before cleanup, so every later read throws; unlike clear, the parser pool is
    // emptied.
    isClosed = true;

    clear();
    base.close();
    fxFileParser.close();
    if ( !includeParsers.isEmpty() ) {
      for ( FxFileParser parser : includeParsers ) {
        parser.close();
      }
      includeParsers.clear();
    }
  }

  private void clearForNextImport() {
    // clear() also resets the main parser and pooled parsers, so nothing from a previous import
    // leaks into the next one.
    clear(); // reset fxFileParser included
  }

  private boolean checkIsClosed() {
    if ( isClosed ) {
      throw new ImportException( "FxmlModelImporter is closed! Can't be used anymore!" );
    }
    // Reached only when not closed, so the result is always false.
    return isClosed;
  }

  private void importFile( InputStream istream, BaseURL baseURL ) {
    clearForNextImport();

    // update options
    if ( fxOpts != null && !fxOpts.isEmpty() ) {
      base.isGenerateNormals = fxOpts.contains( FxmlImportOption.GENERATE_NORMALS );
      base.isReverse = fxOpts.contains( FxmlImportOption.REVERSE_GEOMETRY );
      base.isWritableImage = fxOpts.contains( FxmlImportOption.MAP_WRITABLEIMAGE );
      base.isIgnoreCameras = fxOpts.contains( FxmlImportOption.IGNORE_CAMERAS );
      base.isIgnoreLights = fxOpts.contains( FxmlImportOption.IGNORE_LIGHTS );
    }

    base.creaseAngle = creaseAngle;
    
    // A user base overrides the file's directory for resolving the main file's resources.
    if ( isUserBase ) {
      base.baseUrlMain = userBaseUrl;
    }
    else {
      base.baseUrlMain = baseURL;
    }

    ElementCache sharedSrcs = new ElementCache( base.baseUrlMain );
    // The main file is parsed with a null group, unlike included files, which receive the caller's
    // group.
    Object obj = fxFileParser.parse( istream, sharedSrcs, null);

    // A root that is not a Node leaves sceneNodeReturn null, as clearForNextImport already reset
    // it.
    if ( obj != null && obj instanceof Node) {
      sceneNodeReturn = (Node) obj;
    }

    onFileImported();
  }

  Node parseIncludedFxmlFile( URL fxmlUrl, String sourcePath, Group jfx ) {
    try {
      URLConnection fxmlConn = fxmlUrl.openConnection();
      InputStream fxmlStream = fxmlConn.getInputStream();
      
      BaseURL incBaseUrl = new BaseURL();
      incBaseUrl.protocol = fxmlUrl.getProtocol();
      incBaseUrl.host = fxmlUrl.getHost();
      incBaseUrl.port = fxmlUrl.getPort();
      incBaseUrl.path = fxmlUrl.getPath();

      // An included file always resolves its resources against its own directory, even when a user
      // base is set for the main file.
      int index = incBaseUrl.path.lastIndexOf( '/' );
      if ( index >= 0 ) {
        incBaseUrl.path = incBaseUrl.path.substring( 0, index + 1 );
      }
      else {
        incBaseUrl.path = Character.toString( '/' );
      }
      
      ElementCache incSrcs = new ElementCache( incBaseUrl );
      FxFileParser fxmlParser = getInlineParser();
      
      Object obj = fxmlParser.parse( fxmlStream, incSrcs, jfx );
      
      // The parser goes back into the pool only after a parse returns, so it is never handed out
      // twice at once.
      cacheInlineParser( fxmlParser );
      
      if ( obj == null || !(obj instanceof Node) ) {
        return null;
      }
      
      Node fxmlRoot = (Node) obj;
      
      // Identity keys keep separate entries for distinct root nodes even if they would compare
      // equal.
      fxmlFileReturnMap.put( fxmlRoot, new FilePath(sourcePath, fxmlUrl) );
      
      return fxmlRoot;
      
    } catch ( FileNotFoundException fnfExc ) {
      throw new ImportException( "FxmlModelImporter URLConnection of included FXML file failed : "
              + "\nurl = " + fxmlUrl.toExternalForm() + " \n"
              + fnfExc.getMessage(), fnfExc );
    } catch ( UnsupportedEncodingException ueExc ) {
      throw new ImportException( "FxmlModelImporter URLConnection of included FXML file failed : "
              + "\nurl = " + fxmlUrl.toExternalForm() + " \n"
              + ueExc.getMessage(), ueExc );
    } catch ( IOException ioExc ) {
      throw new ImportException( "FxmlModelImporter URLConnection of included FXML file failed : "
              + "\nurl = " + fxmlUrl.toExternalForm() + " \n"
              + ioExc.getMessage(), ioExc );
    }
  }

  /**
   * Plain mutable holder of URL parts; port -1 means no explicit port, as returned by URL.getPort,
   * and path is a directory ending in '/' when built here.
   */
  static final class BaseURL {

    String protocol = null;
    String host = null;
    int port = -1;
    String path = null;

    @Override
    public String toString() {
      return "protocol = " + protocol
              + ", host = " + host
              + ", port = " + port
              + ", path = " + path;
    }
  }
}
