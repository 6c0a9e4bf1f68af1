/*
 * Holds the importer settings (resource base, crease angle, options) and runs each X3D import. A
 * read method checks its input, opens a stream and derives a base URL. importFile then clears
 * earlier results, copies the options and crease angle into the shared ElementBase, parses with
 * the main XFileParser, initializes the parsed X3D and keeps its head, top nodes and layer order.
 * Named nodes, materials, image paths, inline paths, viewpoints and cameras/lights are read from
 * the ElementBase. Parsers for inlined files are lent out by getInlineParser and handed back
 * through cacheInlineParser, and after close every read throws.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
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
 * Reads X3D files (.x3d, gzipped .x3dz) and keeps the imported top nodes, head, layer order,<br>
 * named nodes, materials, image paths and inlined X3D file paths.<br>
 */
final class XImporterImpl {

    /**
     * User defined resource base, set as URL or as path.
     */
    private URL baseUrl = null;
    /**
     * Returned unchanged by getResourcePath; at most one of basePath and baseUrl is non-null,
     * since each setter nulls the other.
     */
    private String basePath = null;

    /**
     * True when a non-empty path or a non-null URL was set last; userBaseUrl then holds its
     * directory form, which importFile uses instead of the file's own base.
     */
    private boolean isUserBase = false;
    private BaseURL userBaseUrl = null;

    /**
     * Stored in radians, so the default of 45 degrees is held as about 0.785 and converted back by
     * getCreaseAngle.
     */
    private double creaseAngle = Math.toRadians(45.0);

    /**
     * Starts as NONE alone; the setters replace the whole set and never merge into it.
     */
    private final EnumSet<X3dImportOption> xOpts = EnumSet.of(X3dImportOption.NONE);

    private boolean isClosed = false;
    /**
     * One factory serves the main parser and every inline parser created here.
     */
    private final XMLInputFactory xmlif;
    private final XFileParser xFileParser;
    /**
     * Pool of idle inline parsers; those in the list are cleared with clear and closed with close
     * together with the main parser.
     */
    private final ArrayList<XFileParser> inlineParsers;
    private final ElementBase base;
    private final XUtils xUtils;

    /**
     * These three are null until an import with a scene succeeds, and clear resets them.
     */
    private X3dHead head = null;
    private Node[] importedNodes = null;
    private int[] layerOrder = null;

    private final X3dModelImporter importer;

    XImporterImpl(X3dModelImporter importer) {
        this.importer = importer;

        xUtils = new XUtils();
        base = new ElementBase(xUtils);

        try {
            xmlif = XMLInputFactory.newInstance();
            xmlif.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.TRUE);
            xmlif.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
            // X3D files usually name a DTD; it is neither loaded nor checked.
            xmlif.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
            // Without coalescing, a StAX reader may deliver one text run as several character
            // events.
            xmlif.setProperty("javax.xml.stream.isCoalescing", Boolean.FALSE);
        } catch (FactoryConfigurationError err) {
            throw new ImportException("XImporterImpl : XMLInputFactory.newInstance() failed ! \n" + err.getMessage(), err);
        }

        // The main parser reads every top-level file; it shares base with the inline parsers, so
        // all their results collect in one ElementBase.
        xFileParser = new XFileParser(this, xmlif, base);
        inlineParsers = new ArrayList<>(4);
    }

    /**
     * INTERNAL !<br>
     * Returns a cached parser for an inlined X3D file or creates a new one.
     */
    XFileParser getInlineParser() {
        // Taken off the list, so that an Inline nested in the inlined file gets another instance.
        if (inlineParsers.isEmpty()) {
            return new XFileParser(this, xmlif, base);
        }
        return inlineParsers.remove(inlineParsers.size() - 1);
    }

    /**
     * INTERNAL !<br>
     * Caches a parser for reuse with further inlined X3D files.
     */
    void cacheInlineParser(XFileParser parser) {
        inlineParsers.add(parser);
    }

    /**
     * Returns the crease angle in degrees.
     */
    double getCreaseAngle() {
        // Reports a value in 0..180, because setCreaseAngle clamps the stored radians to 0..π.
        return Math.toDegrees(creaseAngle);
    }

    void setCreaseAngle(double crease) {
        // Clamped to 0..180 degrees.
        double crease_rad = Math.toRadians(crease);
        // Example: -10 degrees is stored as 0, 200 degrees as π; NaN fails both tests and is
        // stored as NaN.
        if (crease_rad < 0.0) {
            crease_rad = 0.0;
        } else if (crease_rad > Math.PI) {
            crease_rad = Math.PI;
        }
        this.creaseAngle = crease_rad;
    }

    String getResourcePath() {
        return basePath;
    }

    void setResourcePath(String path) {
        // Only the last one set of path and URL applies.
        baseUrl = null;
        basePath = path;

        // An empty path counts as no user base, the same as null.
        isUserBase = path != null && path.length() > 0;

        if (isUserBase) {
            // Backslashes become slashes and a trailing '/' makes the path a directory.
            String path_ = path.trim().replace('\\', '/');
            // Example: "C:\models\tex" becomes "C:/models/tex/".
            if (!path_.endsWith("/")) {
                path_ += '/';
            }

            // A null result means the path can't be made absolute; unlike read(String), there is
            // no fallback to user.dir here.
            URL url = xUtils.getUrlForAbsolutPath(path_);
            if (url == null) {
                throw new ImportException("X3dModelImporter setResourcePath : "
                        + "Can't create absolute URL from = " + path_);
            }
            // isFile is false, so the full path is kept, since path_ already names a directory.
            userBaseUrl = createBaseURL(url, false);
        } else {
            userBaseUrl = null;
        }
    }

    URL getResourceUrl() {
        return baseUrl;
    }

    void setResourceUrl(URL url) {
        basePath = null;
        baseUrl = url;

        isUserBase = url != null;

        if (isUserBase) {
            userBaseUrl = createBaseURL(url, false);
            // The URL's whole path is taken as a directory: a path "/models" becomes "/models/".
            if (!userBaseUrl.path.endsWith("/")) {
                userBaseUrl.path += '/';
            }
        } else {
            userBaseUrl = null;
        }
    }

    EnumSet<X3dImportOption> getOptions() {
        // A copy, so changing the returned set leaves the importer's options unchanged.
        return xOpts.clone();
    }

    void setOptions(X3dImportOption... options) {
        // NONE alone is accepted, NONE together with other options is rejected.
        if (options == null || options.length < 1) {
            throw new IllegalArgumentException("options is null || options' length < 1");
        } else if (options.length > 1) {
            // Example: {NONE} is accepted, {GENERATE_NORMALS} too, but {NONE, REVERSE_GEOMETRY}
            // throws; duplicates collapse in the EnumSet.
            for (X3dImportOption option : options) {
                if (option == X3dImportOption.NONE) {
                    throw new IllegalArgumentException("options include X3dImportOption.NONE");
                }
            }
        }

        // The set is emptied only after validation, so a rejected call keeps the previous options.
        xOpts.clear();
        for (X3dImportOption option : options) {
            xOpts.add(option);
        }
    }

    void setOptions(EnumSet<X3dImportOption> options) {
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("options is null || options is empty");
        } else if (options.size() > 1 && options.contains(X3dImportOption.NONE)) {
            throw new IllegalArgumentException("options include X3dImportOption.NONE");
        }

        xOpts.clear();
        xOpts.addAll(options);
    }

    void read(File file) throws ImportException {
        // checkIsClosed throws ImportException after close, so the method goes on only while the
        // importer is open.
        if (checkIsClosed()) {
            return;
        }
        // The checks run in this order and the first failing one throws.
        if (file == null) {
            throw new ImportException("X3dModelImporter read(File file) : file is null !");
        } else if (!file.exists()) {
            throw new ImportException("X3dModelImporter read(File file) : file doesn't exist !");
        } else if (file.isDirectory()) {
            throw new ImportException("X3dModelImporter read(File file) : file is directory !");
        } else if (!file.canRead()) {
            throw new ImportException("X3dModelImporter read(File file) : file can't be read !");
        }

        try {
            // isFile is true, so the base is the directory holding the file and relative resources
            // resolve from there.
            BaseURL baseURL = createBaseURL(file.toURI().toURL(), true);
            importFile(new FileInputStream(file), baseURL);
        } catch (MalformedURLException malExc) {
            throw new ImportException("X3dModelImporter read(File file) : \n" + malExc.getMessage(), malExc);
        } catch (FileNotFoundException fnfExc) {
            throw new ImportException("X3dModelImporter read(File file) : \n" + fnfExc.getMessage(), fnfExc);
        }
    }

    void read(String fileName) throws ImportException {
        if (checkIsClosed()) {
            return;
        } else if (fileName == null || fileName.length() < 1) {
            throw new ImportException("X3dModelImporter read(String fileName) : fileName is null !");
        }

        try {
            // Backslashes become slashes before the path is tested for being absolute.
            fileName = fileName.replace('\\', '/');
            URL url = xUtils.getUrlForAbsolutPath(fileName);

            if (url == null) {
                // A relative name is resolved against user.dir.
                String user_dir = System.getProperty("user.dir");
                // If user.dir is empty, url stays null and the check below throws.
                if (user_dir.length() > 0) {
                    user_dir = user_dir.replace('\\', '/');

                    // Example: user.dir "C:\work" becomes "/C:/work/", which normalizePath then
                    // joins with a relative name such as "models/a.x3d".
                    if (user_dir.charAt(0) != '/') {
                        user_dir = '/' + user_dir;
                    }
                    if (user_dir.charAt(user_dir.length() - 1) != '/') {
                        user_dir += '/';
                    }

                    url = new URL("file", null, xUtils.normalizePath(user_dir, fileName));
                }
            }

            if (url == null) {
                throw new ImportException("X3dModelImporter read(String fileName) : "
                        + "Can't create URL for = \n" + fileName);
            }

            // The file name is stripped from the URL's path to form the base for relative
            // resources.
            importFile(url.openConnection().getInputStream(), createBaseURL(url, true));
        } catch (SecurityException secExc) {
            throw new ImportException("X3dModelImporter read(String fileName) : \n" + secExc.getMessage(), secExc);
        } catch (IOException ioExc) {
            throw new ImportException("X3dModelImporter read(String fileName) : \n" + ioExc.getMessage(), ioExc);
        }
    }

    void read(URL url) throws ImportException {
        if (checkIsClosed()) {
            return;
        } else if (url == null) {
            throw new ImportException("X3dModelImporter read(URL url) : url is null !");
        }

        try {
            importFile(url.openConnection().getInputStream(), createBaseURL(url, true));
        } catch (IOException ioExc) {
            throw new ImportException("X3dModelImporter read(URL url) : \n" + ioExc.getMessage(), ioExc);
        }
    }

    /**
     * INTERNAL!<br>
     * Notifies the importer that a file has been imported.<br>
     */
    void onFileImported() {
        // Called from importFile only after initialize has finished without throwing.
        importer.onFileImported();
    }

    X3dHead getHead() {
        return head;
    }

    Node[] getImportedNodes() {
        return importedNodes;
    }

    int[] getLayerOrder() {
        return layerOrder;
    }

    /**
     * These getters delegate to base, so they show the last import's results until clear empties
     * them.
     */
    Map<String, Node> getNamedNodes() {
        return base.getNamedNodes();
    }

    Map<String, PhongMaterial> getNamedMaterials() {
        return base.getNamedMaterials();
    }

    IdentityHashMap<Image, FilePath> getImagePaths() {
        return base.getImagePaths();
    }

    Map<Group, FilePath> getInlinedX3DFilePaths() {
        return base.getInlinePaths();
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
        // The image factory is cleared apart from base.clear().
        base.imgFactory.clear();
        xFileParser.clear();
        for (XFileParser parser : inlineParsers) {
            parser.clear();
        }
        head = null;
        importedNodes = null;
        layerOrder = null;
    }

    /**
     * INTERNAL!<br>
     * Clears all data and closes the parsers. The instance can't be used anymore afterwards.<br>
     */
    void close() {
        isClosed = true;

        // Results are cleared first, then each part is closed; the pool is emptied so no closed
        // parser can be lent out again.
        clear();
        base.close();
        xFileParser.close();
        for (XFileParser parser : inlineParsers) {
            parser.close();
        }
        inlineParsers.clear();
        xUtils.close();
    }

    private boolean checkIsClosed() {
        if (isClosed) {
            throw new ImportException("X3dModelImporter is closed! Can't be used anymore!");
        }
        // Only reached while open, so this always returns false.
        return isClosed;
    }

    private void importFile(InputStream istream, BaseURL baseURL) {
        // Each read discards the previous results.
        clear();

        // Options are copied into base at every import; with only NONE set, all flags are false.
        base.isGenerateNormals = xOpts.contains(X3dImportOption.GENERATE_NORMALS);
        base.isReverse = xOpts.contains(X3dImportOption.REVERSE_GEOMETRY);
        base.isWritableImage = xOpts.contains(X3dImportOption.MAP_WRITABLEIMAGE);
        base.isIgnoreCameras = xOpts.contains(X3dImportOption.IGNORE_CAMERAS);
        base.isIgnoreLights = xOpts.contains(X3dImportOption.IGNORE_LIGHTS);

        // Passed on in radians.
        base.creaseAngle = creaseAngle;

        // A user-set base overrides the imported file's own directory for relative resources.
        base.baseUrlMain = isUserBase ? userBaseUrl : baseURL;

        // A fresh ElementCache is made for every import with the chosen base, so DEF names
        // registered there don't carry over to the next read; exceptions from parse propagate
        // unwrapped because parse sits outside the try.
        X3D x3d = xFileParser.parse(istream, new ElementCache(base.baseUrlMain));
        try {
            x3d.initialize();

            head = x3d.getHead();
            SceneX scene = x3d.getScene();
            // Without a scene, importedNodes and layerOrder stay null as set by clear.
            if (scene != null) {
                importedNodes = scene.getTopNodes();
                layerOrder = scene.getLayerOrder();
            }
        } catch (ImportException ie) {
            // An ImportException is rethrown as it is, so its message isn't wrapped a second time.
            throw ie;
        } catch (RuntimeException e) {
            // e.g. an index past the end of the given points or texture coordinates
            throw new ImportException("X3dModelImporter : building the scene failed : \n" + e, e);
        }

        onFileImported();
    }

    /**
     * The base of a url: its directory part including the last '/' if isFile, else the url's path.
     */
    private static BaseURL createBaseURL(URL url, boolean isFile) {
        BaseURL baseURL = new BaseURL();
        baseURL.protocol = url.getProtocol();
        baseURL.host = url.getHost();
        baseURL.port = url.getPort();
        baseURL.path = url.getPath();

        if (isFile) {
            // Example: "/models/car.x3d" gives "/models/"; a path without any '/' gives "/".
            int index = baseURL.path.lastIndexOf('/');
            baseURL.path = (index >= 0) ? baseURL.path.substring(0, index + 1) : "/";
        }
        return baseURL;
    }

    /**
     * The parts of a URL used for resolving relative resources; path is a plain field, so
     * setResourceUrl can append the '/'.
     */
    static final class BaseURL {

        String protocol = null;
        String host = null;
        /**
         * -1 is what URL.getPort returns when the URL names no port.
         */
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
