/*
 * Turns a 3D Studio binary file into JavaFX groups of mesh views, and keeps the result, its named
 * nodes, materials and texture paths until the next read or clear. The read methods check their
 * input and build a URL, then importFile loads all bytes into a little-endian buffer and walks the
 * chunk tree: materials, triangle-mesh objects and keyframer nodes go into per-read maps.
 * createNodes then moves each object's points into its local frame, builds one Group per object
 * with one MeshView per face material, and nests the groups by keyframer parent. The chunkId field
 * is shared: each reader checks it right after calling readChunkHeader. After close, every read
 * throws.
 */
package com.interactivemesh.jfx.importer.tds;

import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;
import javafx.scene.transform.NonInvertibleTransformException;

/**
 * Reads 3D Studio files (.3ds) and keeps the imported object groups,<br>
 * named nodes, materials and image paths.<br>
 * The binary file is a tree of little-endian chunks: id (ushort), length (uint, header included),
 * data, sub-chunks. Unknown chunks are skipped by their length.
 */
final class TdsModelImporterImpl {

    /**
     * Chunk ids the reader acts on; a chunk with any other id is passed over by its length.
     */
    private static final int MAIN = 0x4D4D;
    private static final int EDITOR = 0x3D3D;
    private static final int OBJECT = 0x4000;
    private static final int TRI_MESH = 0x4100;
    private static final int VERTICES = 0x4110;
    private static final int FACES = 0x4120;
    private static final int FACE_MATERIAL = 0x4130;
    private static final int TEX_COORDS = 0x4140;
    private static final int SMOOTH_GROUPS = 0x4150;
    private static final int MESH_MATRIX = 0x4160;
    private static final int MATERIAL = 0xAFFF;
    private static final int MAT_NAME = 0xA000;
    private static final int MAT_DIFFUSE = 0xA020;
    private static final int MAT_SPECULAR = 0xA030;
    private static final int MAT_SHININESS = 0xA040;
    private static final int MAT_SHIN_STRENGTH = 0xA041;
    private static final int MAT_TRANSPARENCY = 0xA050;
    private static final int MAT_TEXMAP = 0xA200;
    private static final int MAP_NAME = 0xA300;
    private static final int KEYFRAMER = 0xB000;
    private static final int OBJECT_NODE = 0xB002;
    private static final int NODE_HEADER = 0xB010;
    private static final int INSTANCE_NAME = 0xB011;
    private static final int PIVOT = 0xB013;
    private static final int NODE_ID = 0xB030;
    /**
     * Object name of a keyframer node that only groups its children; its instance name, if any,
     * names the new group.
     */
    private static final String DUMMY = "$$$DUMMY";

    /**
     * User defined resource base, set as URL or as path.
     */
    private URL baseUrl = null;
    /**
     * Kept only for the getter; userBaseUrl is what resolves textures.
     */
    private String basePath = null;

    /**
     * Both are derived by the two resource setters; userBaseUrl always ends in '/', so names
     * resolve inside that directory.
     */
    private boolean isUserBase = false;
    private URL userBaseUrl = null;

    /**
     * Held in radians; the getter and setter convert from and to degrees.
     */
    private double creaseAngle = Math.toRadians(45.0);

    /**
     * Starts as NONE alone, which setOptions also accepts by itself.
     */
    private final EnumSet<TdsImportOption> tdsOpts = EnumSet.of(TdsImportOption.NONE);
    /**
     * Copied from tdsOpts at the start of each import.
     */
    private boolean isGenerateNormals = false;
    private boolean isReverse = false;
    private boolean isWritableImage = false;

    private boolean isClosed = false;
    private final Normalizer normalizer = new Normalizer();
    private final MeshSmoother smoother = new MeshSmoother();
    private final ImageFactory imgFactory = new ImageFactory();

    /**
     * Root groups of the last successful import; null before one and after clear.
     */
    private Node[] importReturn = null;
    private final HashMap<String, Node> namedNodes = new HashMap<>();
    private final HashMap<String, PhongMaterial> namedMaterials = new HashMap<>();
    /**
     * Keyed by identity, so each Image instance maps to the file name and URL it was loaded from.
     */
    private final IdentityHashMap<Image, FilePath> imagePaths = new IdentityHashMap<>();

    // State of the current read: the file, the resolving base, and objects, materials and
    // keyframer nodes by their names and ids in the file.
    private ByteBuffer buf = null;
    /**
     * Set by readChunkHeader and read by its caller before the next header read overwrites it.
     */
    private int chunkId = 0;
    private URL resourceBase = null;
    /**
     * Every object in file order, dummies included; createNodes builds one group for each.
     */
    private final ArrayList<TdsObject> objects = new ArrayList<>();
    /**
     * First object of each name; keyframer nodes find their object here by name.
     */
    private final HashMap<String, TdsObject> fileObjects = new HashMap<>();
    private final HashMap<String, PhongMaterial> fileMaterials = new HashMap<>();
    /**
     * Keyframer node id to object; a node whose name matches no object maps to null.
     */
    private final HashMap<Integer, TdsObject> fileNodes = new HashMap<>();

    /**
     * Notified once an import has finished without error.
     */
    private final TdsModelImporter importer;

    TdsModelImporterImpl(TdsModelImporter importer) {
        this.importer = importer;
    }

    /**
     * Returns the crease angle in degrees.
     *
     * @return double
     */
    double getCreaseAngle() {
        return Math.toDegrees(creaseAngle);
    }

    /**
     * For example, 200 is stored as 180 degrees, i.e. pi radians, and -5 as 0.
     */
    void setCreaseAngle(double crease) {
        // Clamped to 0..180 degrees.
        this.creaseAngle = Math.toRadians(Math.max(0.0, Math.min(180.0, crease)));
    }

    String getResourcePath() {
        return basePath;
    }

    void setResourcePath(String path) {
        // Setting a path clears the URL, and setResourceUrl clears the path. Only the last one set
        // applies.
        baseUrl = null;
        basePath = path;

        isUserBase = path != null && path.length() > 0;

        if (isUserBase) {
            // Backslashes become slashes and a trailing '/' is added so the path is a directory.
            String path_ = path.trim().replace('\\', '/');
            if (!path_.endsWith("/")) {
                path_ += '/';
            }
            userBaseUrl = getUrlForAbsolutPath(path_);
            if (userBaseUrl == null) {
                throw new ImportException("TdsModelImporter setResourcePath : "
                        + "Can't create absolute URL from = " + path_);
            }
        }
        else {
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
        userBaseUrl = url;

        if (isUserBase && !url.getPath().endsWith("/")) {
            try {
                userBaseUrl = new URL(url, url.getPath() + '/');
            } catch (MalformedURLException malExc) {
                throw new ImportException("TdsModelImporter setResourceUrl : \n" + malExc.getMessage(), malExc);
            }
        }
    }

    EnumSet<TdsImportOption> getOptions() {
        // A copy, so callers can't change the internal set.
        return tdsOpts.clone();
    }

    void setOptions(TdsImportOption... options) {
        if (options == null || options.length < 1) {
            throw new IllegalArgumentException("options is null || options' length < 1");
        }
        // EnumSet.of takes the first option plus the whole array, which repeats it; a set holds it
        // only once.
        setOptions(EnumSet.of(options[0], options));
    }

    void setOptions(EnumSet<TdsImportOption> options) {
        // NONE alone is accepted, but NONE together with other options is rejected.
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("options is null || options is empty");
        }
        else if (options.size() > 1 && options.contains(TdsImportOption.NONE)) {
            throw new IllegalArgumentException("options include TdsImportOption.NONE");
        }

        tdsOpts.clear();
        tdsOpts.addAll(options);
    }

    void read(File file) throws ImportException {
        if (checkIsClosed()) {
            return;
        }
        if (file == null) {
            throw new ImportException("TdsModelImporter read(File file) : file is null !");
        }
        else if (!file.exists()) {
            throw new ImportException("TdsModelImporter read(File file) : file doesn't exist !");
        }
        else if (file.isDirectory()) {
            throw new ImportException("TdsModelImporter read(File file) : file is directory !");
        }
        else if (!file.canRead()) {
            throw new ImportException("TdsModelImporter read(File file) : file can't be read !");
        }

        try {
            importFile(file.toURI().toURL());
        } catch (MalformedURLException malExc) {
            throw new ImportException("TdsModelImporter read(File file) : \n" + malExc.getMessage(), malExc);
        }
    }

    void read(String fileName) throws ImportException {
        if (checkIsClosed()) {
            return;
        }
        else if (fileName == null || fileName.length() < 1) {
            throw new ImportException("TdsModelImporter read(String fileName) : fileName is null !");
        }

        // A name starting with '/', a drive letter or a protocol becomes a URL directly.
        fileName = fileName.replace('\\', '/');
        URL url = getUrlForAbsolutPath(fileName);
        try {
            // A relative name is resolved against user.dir.
            importFile(url != null ? url : new File(fileName).getAbsoluteFile().toURI().toURL());
        } catch (MalformedURLException malExc) {
            throw new ImportException("TdsModelImporter read(String fileName) : \n" + malExc.getMessage(), malExc);
        }
    }

    void read(URL url) throws ImportException {
        if (checkIsClosed()) {
            return;
        }
        else if (url == null) {
            throw new ImportException("TdsModelImporter read(URL url) : url is null !");
        }
        importFile(url);
    }

    Node[] getImport() {
        return importReturn;
    }

    /**
     * The getters return null rather than an empty map, otherwise a copy.
     */
    Map<String, Node> getNamedNodes() {
        return namedNodes.isEmpty() ? null : new HashMap<>(namedNodes);
    }

    Map<String, PhongMaterial> getNamedMaterials() {
        return namedMaterials.isEmpty() ? null : new HashMap<>(namedMaterials);
    }

    Map<Image, FilePath> getImagePaths() {
        return imagePaths.isEmpty() ? null : new IdentityHashMap<>(imagePaths);
    }

    /**
     * INTERNAL!<br>
     * Clears all import results.
     */
    void clear() {
        importReturn = null;
        namedNodes.clear();
        namedMaterials.clear();
        imagePaths.clear();
        imgFactory.clear();
        clearFileState();
    }

    /**
     * INTERNAL!<br>
     * Clears all data. The instance can't be used anymore afterwards.<br>
     */
    void close() {
        // Set first so that any read after close fails in checkIsClosed.
        isClosed = true;

        clear();
        imgFactory.close();
        smoother.close();
    }

    private void clearFileState() {
        buf = null;
        resourceBase = null;
        objects.clear();
        fileObjects.clear();
        fileMaterials.clear();
        fileNodes.clear();
    }

    private boolean checkIsClosed() {
        if (isClosed) {
            throw new ImportException("TdsModelImporter is closed! Can't be used anymore!");
        }
        return isClosed;
    }

    /**
     * Returns the URL of an absolute path or of a URL string, null for a relative path.
     */
    private static URL getUrlForAbsolutPath(String path) {
        int index_prot = path.indexOf(':');
        try {
            if (path.startsWith("/")) {
                return new URL("file", null, path);
            }
            // Windows = C:/...
            else if (index_prot == 1) {
                return new URL("file", null, '/' + path);
            }
            // protocol, e.g. file:, http:, jar:
            else if (index_prot > 1) {
                return new URL(path);
            }
            return null;
        } catch (MalformedURLException malExc) {
            throw new ImportException("TdsModelImporter : Can't create URL from = " + path + "\n"
                    + malExc.getMessage(), malExc);
        }
    }

    private void importFile(URL url) {
        // Each read discards the previous results.
        clear();

        // Options are read at every import, so setOptions only affects later reads.
        isGenerateNormals = tdsOpts.contains(TdsImportOption.GENERATE_NORMALS);
        isReverse = tdsOpts.contains(TdsImportOption.REVERSE_GEOMETRY);
        isWritableImage = tdsOpts.contains(TdsImportOption.MAP_WRITABLEIMAGE);

        // A user-set base overrides the model's own folder for resolving texture files.
        resourceBase = isUserBase ? userBaseUrl : url;

        try (InputStream istream = url.openStream()) {
            // The whole file is held in memory; every reader below moves through this one buffer.
            buf = ByteBuffer.wrap(istream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);

            // The file's size bounds the first chunk, which must be the main chunk.
            int end = readChunkHeader(buf.limit());
            if (chunkId != MAIN) {
                throw new ImportException("TdsModelImporter : no 3DS file : " + url);
            }
            // Only the main chunk's content is read; bytes after its end are ignored.
            readContainer(end);
            importReturn = createNodes();
        } catch (IOException ioExc) {
            throw new ImportException("TdsModelImporter read : " + url + "\n" + ioExc.getMessage(), ioExc);
        } catch (ImportException impExc) {
            // Caught before RuntimeException, so the importer's own errors pass through without
            // being wrapped again.
            throw impExc;
        } catch (RuntimeException rtExc) {
            // BufferUnderflow, IndexOutOfBounds, IllegalArgument of a damaged file
            throw new ImportException("TdsModelImporter read : " + url + "\n" + rtExc, rtExc);
        } finally {
            // Frees the buffer and per-read maps on success and failure alike; the named results
            // stay.
            clearFileState();
        }

        // Reached only if no exception was thrown.
        importer.onFileImported();
    }

    // ---------------- chunks

    /**
     * Reads the header of the next chunk, sets chunkId and returns the chunk's end.
     */
    private int readChunkHeader(int parentEnd) {
        int start = buf.position();
        // The id is masked to read it as unsigned.
        chunkId = buf.getShort() & 0xFFFF;
        // The length is masked into a long so that lengths of 2^31 and more don't turn negative; a
        // chunk at 100 with length 20 ends at 120.
        long end = start + (buf.getInt() & 0xFFFFFFFFL);
        // A chunk reaching beyond its parent or the file is truncated.
        if (end > parentEnd || end < start + 6) {
            throw new ImportException("TdsModelImporter : truncated chunk 0x" + Integer.toHexString(chunkId)
                    + " at " + start);
        }
        return (int) end;
    }

    /**
     * Main, editor and keyframer chunks.
     */
    private void readContainer(int end) {
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            switch (chunkId) {
                case EDITOR:
                case KEYFRAMER:
                    readContainer(chunkEnd);
                    break;
                case MATERIAL:
                    readMaterial(chunkEnd);
                    break;
                case OBJECT:
                    readObject(chunkEnd);
                    break;
                case OBJECT_NODE:
                    readObjectNode(chunkEnd);
                    break;
            }
            // Jumps to the chunk's end whether or not its reader used all of it, so skipped and
            // partly read chunks keep the walk aligned.
            buf.position(chunkEnd);
        }
    }

    /**
     * Values not found in the file keep these defaults: white diffuse, black specular, full
     * strength, opaque.
     */
    private void readMaterial(int end) {
        PhongMaterial material = new PhongMaterial();
        String name = "Material";
        String mapName = null;
        Color diffuse = Color.WHITE;
        Color specular = Color.BLACK;
        double shinStrength = 1.0;
        double transparency = 0.0;

        // The ambient colour is skipped: PhongMaterial has none.
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            switch (chunkId) {
                case MAT_NAME:
                    name = readName();
                    break;
                case MAT_DIFFUSE:
                    diffuse = readColor(chunkEnd);
                    break;
                case MAT_SPECULAR:
                    specular = readColor(chunkEnd);
                    break;
                case MAT_SHININESS:
                    // Shininess 0..1 is scaled to a specular power of 0..128; 50 % gives 64.
                    material.setSpecularPower(readPercent(chunkEnd) * 128.0);
                    break;
                case MAT_SHIN_STRENGTH:
                    shinStrength = readPercent(chunkEnd);
                    break;
                case MAT_TRANSPARENCY:
                    transparency = readPercent(chunkEnd);
                    break;
                case MAT_TEXMAP:
                    // Only the map's file name is taken from the texture map's sub-chunks.
                    while (buf.position() < chunkEnd) {
                        int mapEnd = readChunkHeader(chunkEnd);
                        if (chunkId == MAP_NAME) {
                            mapName = readName();
                        }
                        buf.position(mapEnd);
                    }
                    break;
            }
            buf.position(chunkEnd);
        }

        // Transparency becomes the diffuse alpha: 0.25 gives an opacity of 0.75.
        material.setDiffuseColor(new Color(diffuse.getRed(), diffuse.getGreen(), diffuse.getBlue(), 1.0 - transparency));
        // The shine strength scales the specular brightness; 0.5 halves it.
        material.setSpecularColor(specular.deriveColor(0, 1, shinStrength, 1));

        if (mapName != null) {
            URL url;
            try {
                // Resolved against the model's URL or the user base; with "file:/m/model.3ds" the
                // name "tex\wood.jpg" gives "file:/m/tex/wood.jpg".
                url = new URL(resourceBase, mapName.replace('\\', '/'));
            } catch (MalformedURLException malExc) {
                throw new ImportException("TdsModelImporter : Can't create URL of texture = " + mapName, malExc);
            }
            Image image = imgFactory.getImage(url, isWritableImage);
            material.setDiffuseMap(image);
            imagePaths.put(image, new FilePath(mapName, url));
        }

        // Meshes use the first material of a name, while every material is listed under a unique
        // name: a second "Steel" becomes "Steel_1".
        fileMaterials.putIfAbsent(name, material);
        namedMaterials.put(uniqueName(name, namedMaterials), material);
    }

    /**
     * Colour chunk with float (0x0010, 0x0013) or byte (0x0011, 0x0012) sub-chunks; the last one
     * read wins.
     */
    private Color readColor(int end) {
        // Black is returned if no colour sub-chunk is present.
        Color color = Color.BLACK;
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            if (chunkId == 0x0010 || chunkId == 0x0013) {
                color = Color.color(buf.getFloat(), buf.getFloat(), buf.getFloat());
            }
            else if (chunkId == 0x0011 || chunkId == 0x0012) {
                // Bytes are masked to 0..255 before Color.rgb.
                color = Color.rgb(buf.get() & 0xFF, buf.get() & 0xFF, buf.get() & 0xFF);
            }
            buf.position(chunkEnd);
        }
        return color;
    }

    /**
     * Percentage chunk with a short 0..100 (0x0030) or a float 0..1 (0x0031) sub-chunk, as 0..1.
     */
    private double readPercent(int end) {
        double percent = 0.0;
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            if (chunkId == 0x0030) {
                // For example, 50 gives 0.5.
                percent = buf.getShort() / 100.0;
            }
            else if (chunkId == 0x0031) {
                percent = buf.getFloat();
            }
            buf.position(chunkEnd);
        }
        return percent;
    }

    private void readObject(int end) {
        // The object's name comes before its sub-chunks.
        String name = readName();
        // Cameras and lights are skipped, only triangle meshes are objects.
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            // Each triangle mesh of an object becomes its own object under the same name.
            if (chunkId == TRI_MESH) {
                TdsObject obj = new TdsObject(name);
                readTriMesh(obj, chunkEnd);
                objects.add(obj);
                fileObjects.putIfAbsent(name, obj);
            }
            buf.position(chunkEnd);
        }
    }

    private void readTriMesh(TdsObject obj, int end) {
        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            switch (chunkId) {
                case VERTICES:
                    // Count of points, unsigned up to 65535, each read as three floats.
                    obj.points = new float[(buf.getShort() & 0xFFFF) * 3];
                    for (int i = 0; i < obj.points.length; i += 3) {
                        readPoint(obj.points, i);
                    }
                    break;
                case TEX_COORDS:
                    obj.texCoords = new float[(buf.getShort() & 0xFFFF) * 2];
                    for (int i = 0; i < obj.texCoords.length; i += 2) {
                        obj.texCoords[i] = buf.getFloat();
                        // 3DS's v goes up, JavaFX's down
                        obj.texCoords[i + 1] = 1.0f - buf.getFloat();
                    }
                    break;
                case FACES:
                    readFaces(obj, chunkEnd);
                    break;
                case MESH_MATRIX:
                    // the object's x, y, z axes and origin in world coordinates
                    float[] m = new float[12];
                    for (int i = 0; i < 12; i += 3) {
                        readPoint(m, i);
                    }
                    // turned like the points: JavaFX's y axis is 3DS's -z axis, its z axis 3DS's y axis
                    obj.matrix = new Affine(m[0], -m[6], m[3], m[9],
                                            m[1], -m[7], m[4], m[10],
                                            m[2], -m[8], m[5], m[11]);
                    break;
            }
            buf.position(chunkEnd);
        }
    }

    /**
     * The index and flag block comes first, then the material and smoothing sub-chunks up to the
     * end.
     */
    private void readFaces(TdsObject obj, int end) {
        int numFaces = buf.getShort() & 0xFFFF;
        obj.faces = new int[numFaces * 3];
        obj.smGroups = new int[numFaces];
        for (int i = 0; i < obj.faces.length; i += 3) {
            obj.faces[i] = buf.getShort() & 0xFFFF;
            obj.faces[i + 1] = buf.getShort() & 0xFFFF;
            obj.faces[i + 2] = buf.getShort() & 0xFFFF;
            // Four shorts per face: three point indices and one that is read past.
            buf.getShort(); // edge flags
        }

        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            if (chunkId == FACE_MATERIAL) {
                // The name and its face list are added together, so matNames and matFaces stay
                // parallel by index.
                obj.matNames.add(readName());
                int[] matFaces = new int[buf.getShort() & 0xFFFF];
                for (int i = 0; i < matFaces.length; i++) {
                    matFaces[i] = buf.getShort() & 0xFFFF;
                }
                obj.matFaces.add(matFaces);
            }
            else if (chunkId == SMOOTH_GROUPS) {
                // One int per face, as many as the face count read above.
                for (int i = 0; i < numFaces; i++) {
                    obj.smGroups[i] = buf.getInt();
                }
            }
            buf.position(chunkEnd);
        }
    }

    /**
     * Keyframer object node: its id, the object's name, the parent's id and the pivot.
     */
    private void readObjectNode(int end) {
        // Without a NODE_ID chunk, the node's position among the nodes read so far is its id.
        int id = fileNodes.size();
        int parentId = -1;
        String name = null;
        String instanceName = null;
        float[] pivot = null;

        while (buf.position() < end) {
            int chunkEnd = readChunkHeader(end);
            switch (chunkId) {
                case NODE_ID:
                    id = buf.getShort();
                    break;
                case NODE_HEADER:
                    name = readName();
                    buf.getInt(); // flags
                    // Read as a signed short, so 0xFFFF gives -1, which createNodes treats as no
                    // parent.
                    parentId = buf.getShort();
                    break;
                case INSTANCE_NAME:
                    instanceName = readName();
                    break;
                case PIVOT:
                    pivot = new float[3];
                    readPoint(pivot, 0);
                    break;
            }
            buf.position(chunkEnd);
        }

        // A name matching no object leaves obj null; the id still maps to null, so children of it
        // become roots.
        TdsObject obj = fileObjects.get(name);
        // A dummy groups its children only.
        if (DUMMY.equals(name)) {
            obj = new TdsObject(instanceName != null ? instanceName : name);
            objects.add(obj);
        }
        // A further instance of an object is not built again.
        if (obj != null && !obj.isNode) {
            obj.isNode = true;
            obj.parentId = parentId;
            obj.pivot = pivot;
        }
        fileNodes.put(id, obj);
    }

    /**
     * Reads x, y, z turned into JavaFX's axes: 3DS is z-up, JavaFX y-down.
     */
    private void readPoint(float[] array, int i) {
        // 3DS (x, y, z) becomes (x, -z, y); for example (1, 2, 3) becomes (1, -3, 2).
        array[i] = buf.getFloat();
        float y = buf.getFloat();
        array[i + 1] = 0.0f - buf.getFloat();
        array[i + 2] = y;
    }

    private String readName() {
        int start = buf.position();
        // Moves past the terminating zero byte.
        while (buf.get() != 0) {
        }
        // The length leaves out that zero byte; ISO-8859-1 turns each byte into one character.
        return new String(buf.array(), start, buf.position() - start - 1, StandardCharsets.ISO_8859_1);
    }

    // ---------------- nodes

    private Node[] createNodes() {
        for (TdsObject obj : objects) {
            // The node's frame is the mesh matrix moved to the pivot; the points become local to it.
            if (obj.pivot != null) {
                // The frame becomes matrix times a translation by the pivot, so the pivot is the
                // group's origin.
                obj.matrix.appendTranslation(obj.pivot[0], obj.pivot[1], obj.pivot[2]);
            }
            try {
                obj.inverse = obj.matrix.createInverse();
            } catch (NonInvertibleTransformException ntExc) {
                // A matrix without inverse falls back to identity, and the points stay as read.
                obj.matrix = new Affine();
                obj.inverse = obj.matrix;
            }
            float[] points = obj.points;
            // Points were read in world coordinates; the inverse makes them relative to the
            // group's frame.
            for (int i = 0; i < points.length; i += 3) {
                Point3D p = obj.inverse.transform(points[i], points[i + 1], points[i + 2]);
                points[i] = (float) p.getX();
                points[i + 1] = (float) p.getY();
                points[i + 2] = (float) p.getZ();
            }
            createGroup(obj);
        }

        // Nested as in the keyframer, each transform relative to its parent's.
        ArrayList<Node> roots = new ArrayList<>();
        for (TdsObject obj : objects) {
            // A keyframer parent id selects the parent group; the matrix is then made relative to
            // the parent's frame, which includes its pivot.
            TdsObject parent = obj.parentId != -1 ? fileNodes.get(obj.parentId) : null;
            if (parent != null && parent != obj) {
                // Parent frame times this transform gives back obj.matrix, so the world position
                // is unchanged by nesting.
                obj.group.getTransforms().add(parent.inverse.createConcatenation(obj.matrix));
                parent.group.getChildren().add(obj.group);
            }
            else {
                obj.group.getTransforms().add(obj.matrix);
                roots.add(obj.group);
            }
        }
        return roots.toArray(new Node[roots.size()]);
    }

    /**
     * One Group per object, one MeshView per material of its faces.
     */
    private void createGroup(TdsObject obj) {
        // Changed in place: reversal swaps the second and third index, so (a, b, c) becomes (a, c,
        // b).
        int[] faces = obj.faces;
        if (isReverse) {
            for (int i = 0; i < faces.length; i += 3) {
                int p = faces[i + 1];
                faces[i + 1] = faces[i + 2];
                faces[i + 2] = p;
            }
        }
        // after any reversal, so the normals follow the final winding
        int[] smGroups = isGenerateNormals ? generateSmoothingGroups(obj.points, faces) : obj.smGroups;

        obj.group = new Group();
        // The group's id is the object's name, made unique among all named nodes.
        putNamedNode(obj.name, obj.group);

        // The faces in no material group come last, with the default material.
        int numFaces = faces.length / 3;
        boolean[] isUsed = new boolean[numFaces];
        // One pass per material group plus a last pass for faces that no group listed.
        for (int m = 0; m <= obj.matNames.size(); m++) {
            String matName = null;
            int[] matFaces;
            if (m < obj.matNames.size()) {
                matName = obj.matNames.get(m);
                matFaces = obj.matFaces.get(m);
                for (int f : matFaces) {
                    isUsed[f] = true;
                }
            }
            else {
                matFaces = new int[numFaces];
                int count = 0;
                for (int f = 0; f < numFaces; f++) {
                    if (!isUsed[f]) {
                        matFaces[count++] = f;
                    }
                }
                // For example, 10 faces with only 0, 1 and 2 in a material group leave 7 default
                // faces.
                matFaces = Arrays.copyOf(matFaces, count);
            }
            // A group with no faces, as a dummy has, gets no mesh view.
            if (matFaces.length == 0) {
                continue;
            }

            // Each face vertex uses its point index as its texture index; without tex coords all
            // use index 0 of one (0, 0) pair.
            boolean hasTexCoords = obj.texCoords.length > 0;
            int[] meshFaces = new int[matFaces.length * 6];
            int[] meshGroups = new int[matFaces.length];
            for (int i = 0; i < matFaces.length; i++) {
                for (int c = 0; c < 3; c++) {
                    int p = faces[matFaces[i] * 3 + c];
                    meshFaces[i * 6 + c * 2] = p;
                    meshFaces[i * 6 + c * 2 + 1] = hasTexCoords ? p : 0;
                }
                meshGroups[i] = smGroups[matFaces[i]];
            }

            TriangleMesh mesh = new TriangleMesh();
            // Every mesh of an object holds all its points, even those no face of that material
            // uses.
            mesh.getPoints().setAll(obj.points);
            if (hasTexCoords) {
                mesh.getTexCoords().setAll(obj.texCoords);
            }
            else {
                mesh.getTexCoords().setAll(0, 0);
            }
            mesh.getFaces().setAll(meshFaces);
            mesh.getFaceSmoothingGroups().setAll(meshGroups);

            MeshView meshView = new MeshView(mesh);
            // The default faces look up a null name, which finds no material, so JavaFX's default
            // material is used.
            meshView.setMaterial(fileMaterials.get(matName));
            // Named after object and material, e.g. "Box_Steel" or "Box_Default".
            putNamedNode(obj.name + '_' + (matName != null ? matName : "Default"), meshView);
            obj.group.getChildren().add(meshView);
        }
    }

    private int[] generateSmoothingGroups(float[] points, int[] faces) {
        // The crease angle decides which faces share normals; the smoother turns that into face
        // groups.
        return smoother.createFaceGroups(faces, points.length / 3,
                normalizer.calcCreaseNormalIndices(points, faces, creaseAngle));
    }

    private void putNamedNode(String name, Node node) {
        name = uniqueName(name, namedNodes);
        // The unique name also becomes the node's id.
        node.setId(name);
        namedNodes.put(name, node);
    }

    /**
     * Returns the name, or the name plus the first free "_n" suffix.
     */
    private static String uniqueName(String name, Map<String, ?> names) {
        String uniqueName = name;
        // With "Box" and "Box_1" taken, "Box_2" is returned.
        for (int n = 1; names.containsKey(uniqueName); n++) {
            uniqueName = name + "_" + n;
        }
        return uniqueName;
    }

    /**
     * A named triangle mesh object of the file, or a keyframer dummy.
     */
    private static final class TdsObject {

        final String name;
        /**
         * x, y, z triples, already turned into JavaFX axes.
         */
        float[] points = new float[0];
        float[] texCoords = new float[0];
        /**
         * Three point indices per face; smGroups holds one value per face.
         */
        int[] faces = new int[0];
        int[] smGroups = new int[0];
        /**
         * Material names and their face index lists, parallel by index.
         */
        final ArrayList<String> matNames = new ArrayList<>();
        final ArrayList<int[]> matFaces = new ArrayList<>();
        /**
         * Identity unless the file gives a mesh matrix; inverse is set in createNodes.
         */
        Affine matrix = new Affine();
        Affine inverse = null;

        /**
         * Set by the first keyframer node naming this object; parentId stays -1 for a root.
         */
        boolean isNode = false;
        int parentId = -1;
        float[] pivot = null;

        /**
         * Built in createGroup and nested in createNodes.
         */
        Group group = null;

        TdsObject(String name) {
            this.name = name;
        }
    }
}
