/*
 * Imports a Wavefront OBJ model, with the MTL files it names, into JavaFX MeshViews,
 * PhongMaterials and image paths kept for the public importer. Each read clears the previous
 * results and takes the current options. parseObj then reads the lines: vertex and texture arrays
 * are shared, and faces are collected into one Part per group and material. An mtllib line calls
 * readMtl at once, filling namedMaterials, so a material must be loaded before the first face
 * using it. Afterwards createMesh builds one TriangleMesh per Part with its own compacted points,
 * and each becomes a uniquely named MeshView. After close every read throws.
 */
package com.interactivemesh.jfx.importer.obj;

import com.interactivemesh.jfx.image.ImageFactory;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * Reads Wavefront OBJ files with their MTL files and keeps the imported mesh views,<br>
 * named mesh views, materials and image paths.<br>
 */
final class ObjModelImporterImpl {

    /**
     * User defined resource base, set as URL or as path; userBaseUrl is its directory URL.
     */
    private URL baseUrl = null;
    private String basePath = null;
    /**
     * The directory URL, ending in '/', against which the mtllib names are resolved; null means
     * the OBJ file's own directory.
     */
    private URL userBaseUrl = null;

    /**
     * Kept in radians; the getter and setter convert from and to degrees.
     */
    private double creaseAngle = Math.toRadians(45.0);

    /**
     * Starts as NONE; importFile reads it only at the start of a read.
     */
    private final EnumSet<ObjImportOption> objOpts = EnumSet.of(ObjImportOption.NONE);
    private boolean isGenerateNormals = false;
    private boolean isReverse = false;
    /**
     * Copied from objOpts at the start of each read, so changing options during a read has no
     * effect on it.
     */
    private boolean isWritableImage = false;

    private boolean isClosed = false;

    private final Normalizer normalizer = new Normalizer();
    private final MeshSmoother smoother = new MeshSmoother();
    private final ImageFactory imageFactory = new ImageFactory();

    private final ArrayList<MeshView> meshViews = new ArrayList<>();
    /**
     * Keeps the Parts' order; its keys are the unique ids that parseObj sets on the mesh views.
     */
    private final LinkedHashMap<String, MeshView> namedMeshViews = new LinkedHashMap<>();
    private final HashMap<String, PhongMaterial> namedMaterials = new HashMap<>();
    /**
     * Keyed by Image identity, so two equal images loaded from different maps keep separate
     * entries.
     */
    private final IdentityHashMap<Image, FilePath> imagePaths = new IdentityHashMap<>();

    private final ObjModelImporter importer;

    ObjModelImporterImpl(ObjModelImporter importer) {
        this.importer = importer;
    }

    /**
     * Returns the crease angle in degrees.
     */
    double getCreaseAngle() {
        return Math.toDegrees(creaseAngle);
    }

    /**
     * Example: 200 gives π, which getCreaseAngle reports as 180; -5 gives 0.
     */
    void setCreaseAngle(double crease) {
        // Clamped to 0..180 degrees, kept in radians.
        creaseAngle = Math.min(Math.max(Math.toRadians(crease), 0.0), Math.PI);
    }

    String getResourcePath() {
        return basePath;
    }

    void setResourcePath(String path) {
        // Setting a path clears the URL, and setResourceUrl clears the path. Only the last one set
        // applies; null or an empty string means no user base.
        baseUrl = null;
        basePath = path;
        // Only the URL uses the trimmed path; a path of blanks trims to the empty string and so
        // resolves to the working directory.
        userBaseUrl = (path != null && path.length() > 0) ? toUrl(path.trim(), true) : null;
    }

    URL getResourceUrl() {
        return baseUrl;
    }

    void setResourceUrl(URL url) {
        basePath = null;
        baseUrl = url;
        userBaseUrl = (url != null) ? toUrl(url.toExternalForm(), true) : null;
    }

    EnumSet<ObjImportOption> getOptions() {
        // A copy, so a caller cannot change the options behind this object.
        return objOpts.clone();
    }

    void setOptions(ObjImportOption... options) {
        if (options == null || options.length < 1) {
            throw new IllegalArgumentException("options is null || options' length < 1");
        }
        // Duplicate options collapse into one entry of the set.
        setOptions(EnumSet.copyOf(Arrays.asList(options)));
    }

    void setOptions(EnumSet<ObjImportOption> options) {
        // NONE alone is accepted, but NONE together with other options is rejected.
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("options is null || options is empty");
        }
        else if (options.size() > 1 && options.contains(ObjImportOption.NONE)) {
            throw new IllegalArgumentException("options include ObjImportOption.NONE");
        }
        // Reached only after both checks, so a rejected set keeps the previous options.
        objOpts.clear();
        objOpts.addAll(options);
    }

    void read(File file) {
        checkIsClosed();
        if (file == null) {
            throw new ImportException("ObjModelImporter read(File file) : file is null !");
        }
        importFile(toUrl(file.getPath(), false));
    }

    void read(String fileName) {
        checkIsClosed();
        // An empty name is rejected like null.
        if (fileName == null || fileName.length() < 1) {
            throw new ImportException("ObjModelImporter read(String fileName) : fileName is null !");
        }
        importFile(toUrl(fileName, false));
    }

    void read(URL url) {
        checkIsClosed();
        if (url == null) {
            throw new ImportException("ObjModelImporter read(URL url) : url is null !");
        }
        importFile(url);
    }

    MeshView[] getImport() {
        // A new array on each call; empty after clear or before the first read.
        return meshViews.toArray(new MeshView[0]);
    }

    /**
     * The getters below return a copy, or null when nothing was imported.
     */
    Map<String, MeshView> getNamedMeshViews() {
        // Also a copy, so a caller's changes never reach the stored results.
        return namedMeshViews.isEmpty() ? null : new LinkedHashMap<>(namedMeshViews);
    }

    Map<String, PhongMaterial> getNamedMaterials() {
        return namedMaterials.isEmpty() ? null : new HashMap<>(namedMaterials);
    }

    Map<Image, FilePath> getImagePaths() {
        return imagePaths.isEmpty() ? null : new IdentityHashMap<>(imagePaths);
    }

    void clear() {
        meshViews.clear();
        namedMeshViews.clear();
        namedMaterials.clear();
        imagePaths.clear();
        imageFactory.clear();
    }

    /**
     * Clears all data; the instance can't be used anymore afterwards.
     */
    void close() {
        // Set first, so every later read fails in checkIsClosed even though clear still works.
        isClosed = true;
        clear();
        imageFactory.close();
        smoother.close();
    }

    private void checkIsClosed() {
        if (isClosed) {
            throw new ImportException("ObjModelImporter is closed! Can't be used anymore!");
        }
    }

    /**
     * A path with a protocol becomes its URL, any other a file URL, relative ones against
     * user.dir. A directory URL ends with '/'.
     */
    private static URL toUrl(String path, boolean isDirectory) {
        try {
            // A ':' after the second character marks a protocol; a drive letter such as
            // "C:\m\a.obj" has it at index 1 and is taken as a file, while "file:/m/a.obj" has it
            // at 4 and is parsed as a URL.
            URL url = (path.indexOf(':') > 1) ? new URL(path) : new File(path).getAbsoluteFile().toURI().toURL();
            // Without the trailing '/', new URL(base, name) would replace the directory's last
            // segment instead of resolving inside it.
            return (isDirectory && !url.getPath().endsWith("/")) ? new URL(url.toExternalForm() + '/') : url;
        } catch (MalformedURLException malExc) {
            throw new ImportException("ObjModelImporter : Can't create URL for = " + path + "\n" + malExc.getMessage(), malExc);
        }
    }

    private void importFile(URL url) {
        // Each read discards the previous results; options apply from the next read on.
        clear();
        isGenerateNormals = objOpts.contains(ObjImportOption.GENERATE_NORMALS);
        isReverse = objOpts.contains(ObjImportOption.REVERSE_GEOMETRY);
        isWritableImage = objOpts.contains(ObjImportOption.MAP_WRITABLEIMAGE);

        try {
            // Without a user base the OBJ URL itself is the base, and new URL(url, name) replaces
            // its file name, which puts MTL files in the OBJ's directory.
            parseObj(url, (userBaseUrl != null) ? userBaseUrl : url);
        } catch (ImportException impExc) {
            // Already in the caller's exception type, so it is passed on without a second wrapper.
            throw impExc;
        } catch (IOException | RuntimeException exc) {
            // Bad numbers, bad indices, missing files: the caller gets all as ImportException.
            throw new ImportException("ObjModelImporter read failed : " + url + "\n" + exc, exc);
        }

        // Reached only after a successful parse; a failed read notifies nothing.
        importer.onFileImported();
    }

    private static BufferedReader reader(URL url) throws IOException {
        return new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
    }

    /**
     * OBJ indices count from 1; negative ones count back from the last element read so far.
     */
    private static int index(String s, int count) {
        // Example: with 10 vertices read, "3" gives 2 and "-1" gives 9, the last vertex; a
        // non-number throws NumberFormatException, which importFile wraps.
        int i = Integer.parseInt(s);
        return (i < 0) ? count + i : i - 1;
    }

    /**
     * The faces of one group with one material: point, texture and normal index per corner
     * (-1 if not given), three corners per triangle, and the s value per triangle.
     */
    private static final class Part {
        final String group;
        /**
         * Null when no usemtl preceded the faces or the name was not defined in a loaded MTL file.
         */
        final PhongMaterial material;
        final ObservableIntegerArray corners = FXCollections.observableIntegerArray();
        /**
         * One entry per triangle; -1 for faces that came before any s statement.
         */
        final ObservableIntegerArray smGroups = FXCollections.observableIntegerArray();
        /**
         * Set once any face of this part followed an s statement, "s off" included.
         */
        boolean isSmGroups = false;

        Part(String group, PhongMaterial material) {
            this.group = group;
            this.material = material;
        }
    }

    private void parseObj(URL url, URL base) throws IOException {
        final ObservableFloatArray coords = FXCollections.observableFloatArray();
        final ObservableFloatArray texCoords = FXCollections.observableFloatArray();
        int normalCount = 0;
        final LinkedHashMap<String, Part> parts = new LinkedHashMap<>();
        String group = "default";
        String mtlName = null;
        // "s off" and "s 0" both give 0, which differs from this -1 only in whether isSmGroups is
        // set.
        int smGroup = -1; // no s statement yet
        // Kept while consecutive faces share group and material; o, g and usemtl reset it so that
        // the next face looks up its Part again.
        Part part = null;

        try (BufferedReader reader = reader(url)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // An empty line gives [""] and falls to default; a line with too few numbers
                // throws ArrayIndexOutOfBoundsException, which importFile wraps.
                String[] t = line.split("\\s+");
                // Everything after the keyword, so group and material names with blanks stay
                // whole.
                String rest = line.substring(t[0].length()).trim();
                switch (t[0]) {
                    case "v":
                        // y and z negated: a 180 degree turn about x turns the y-up model
                        // into JavaFX's y-down axes
                        coords.addAll(Float.parseFloat(t[1]), -Float.parseFloat(t[2]), -Float.parseFloat(t[3]));
                        break;
                    case "vt":
                        // JavaFX's texture origin is the image's upper left corner
                        texCoords.addAll(Float.parseFloat(t[1]), 1 - Float.parseFloat(t[2]));
                        break;
                    case "vn":
                        // Only the normal indices are used, to find the smoothing groups.
                        normalCount++;
                        break;
                    case "o":
                    case "g":
                        // o and g both start a group; several names after g form one group name.
                        group = rest.isEmpty() ? "default" : rest;
                        part = null;
                        break;
                    case "usemtl":
                        mtlName = rest;
                        part = null;
                        break;
                    case "mtllib":
                        for (int i = 1; i < t.length; i++) {
                            // Read right away, so its materials exist for the faces that follow;
                            // backslashes become slashes so Windows-style names resolve as URL
                            // paths.
                            readMtl(new URL(base, t[i].replace('\\', '/')));
                        }
                        break;
                    case "s":
                        smGroup = t[1].equals("off") ? 0 : Integer.parseInt(t[1]);
                        break;
                    case "f":
                        if (part == null) {
                            // Group and material joined by a newline, which a trimmed,
                            // whitespace-split line cannot contain; without usemtl the key ends in
                            // "null". Faces of one pair met in separate runs share a Part.
                            String key = group + '\n' + mtlName;
                            part = parts.get(key);
                            if (part == null) {
                                part = new Part(group, namedMaterials.get(mtlName));
                                parts.put(key, part);
                            }
                        }
                        // forms v, v/t, v//n, v/t/n
                        int[] corners = new int[(t.length - 1) * 3];
                        for (int i = 1, k = 0; i < t.length; i++) {
                            String[] c = t[i].split("/");
                            // The counts are taken as read so far, so a negative index refers to
                            // elements defined before this face.
                            corners[k++] = index(c[0], coords.size() / 3);
                            // "v//n" splits into an empty texture field, which gives -1 like "v".
                            corners[k++] = (c.length > 1 && c[1].length() > 0) ? index(c[1], texCoords.size() / 2) : -1;
                            corners[k++] = (c.length > 2) ? index(c[2], normalCount) : -1;
                        }
                        // the polygon fanned into triangles
                        for (int k = 3; k + 6 <= corners.length; k += 3) {
                            part.corners.addAll(corners, 0, 3);
                            part.corners.addAll(corners, k, 6);
                            part.smGroups.addAll(smGroup);
                        }
                        part.isSmGroups |= smGroup >= 0;
                        break;
                    default:
                        break;
                }
            }
        }

        // default texture coordinate at the end, for corners without one
        texCoords.addAll(0f, 0f);

        for (Part p : parts.values()) {
            MeshView meshView = new MeshView(createMesh(p, coords, texCoords));
            meshView.setMaterial(p.material);
            String id = p.group;
            // Example: group "body" with two materials gives "body" and "body_1"; a third becomes
            // "body_2".
            for (int n = 1; namedMeshViews.containsKey(id); n++) {
                id = p.group + "_" + n;
            }
            meshView.setId(id);
            namedMeshViews.put(id, meshView);
            meshViews.add(meshView);
        }
    }

    private TriangleMesh createMesh(Part p, ObservableFloatArray coords, ObservableFloatArray texCoords) {
        final TriangleMesh mesh = new TriangleMesh();
        // Three ints per corner, three corners per triangle.
        final int numCorners = p.corners.size() / 3;
        final int numFaces = numCorners / 3;

        // only the points and texture coordinates this part uses, in their first order
        final int[] pointMap = new int[coords.size() / 3];
        final int[] texMap = new int[texCoords.size() / 2];
        Arrays.fill(pointMap, -1);
        Arrays.fill(texMap, -1);

        final int[] points = new int[numCorners];
        final int[] texes = new int[numCorners];
        int[] normals = new int[numCorners];
        boolean isNormals = true;

        for (int i = 0; i < numCorners; i++) {
            int v = p.corners.get(i * 3);
            int t = p.corners.get(i * 3 + 1);
            if (t == -1) {
                t = texMap.length - 1;
            }
            if (pointMap[v] < 0) {
                // Example: corners using global vertices 7, 3, 7 give mesh points 0 and 1 and
                // corner indices 0, 1, 0.
                pointMap[v] = mesh.getPoints().size() / 3;
                mesh.getPoints().addAll(coords, v * 3, 3);
            }
            if (texMap[t] < 0) {
                texMap[t] = mesh.getTexCoords().size() / 2;
                mesh.getTexCoords().addAll(texCoords, t * 2, 2);
            }
            points[i] = pointMap[v];
            texes[i] = texMap[t];
            // Normal indices stay global; only their equality matters when the smoothing groups
            // are formed.
            normals[i] = p.corners.get(i * 3 + 2);
            // A single corner without a normal index rules out the file's normals for the whole
            // part.
            isNormals &= normals[i] >= 0;
        }

        // FACE SMOOTHING GROUPS: from s, else from the vn indices, else from the crease angle
        final int pointCount = mesh.getPoints().size() / 3;
        int[] faceSmoothingGroups = new int[numFaces];
        if (p.isSmGroups && !isGenerateNormals) {
            for (int f = 0; f < numFaces; f++) {
                int s = p.smGroups.get(f);
                // Example: s 1 gives bit 0, s 3 gives bit 2, s 33 wraps to bit 0 again; 0, "off",
                // and faces before any s get no group.
                faceSmoothingGroups[f] = (s > 0) ? 1 << ((s - 1) % 32) : 0;
            }
        }
        else {
            if (isGenerateNormals || !isNormals) {
                // Computed from the compacted points, which the entries of points index.
                normals = normalizer.calcCreaseNormalIndices(mesh.getPoints().toArray(null), points, creaseAngle);
            }
            // Faces sharing a point with equal normal indices get a common group, as far as the
            // smoother works that way.
            faceSmoothingGroups = smoother.createFaceGroups(points, pointCount, normals);
        }

        // JavaFX faces hold p0,t0,p1,t1,p2,t2; REVERSE_GEOMETRY swaps each triangle's second
        // and third corner.
        final int[] faces = new int[numCorners * 2];
        for (int i = 0; i < numCorners; i++) {
            // Example with reversal: corners 3, 4, 5 are read from 3, 5, 4, which flips the
            // triangle's winding.
            int k = (!isReverse || i % 3 == 0) ? i : (i % 3 == 1) ? i + 1 : i - 1;
            faces[i * 2] = points[k];
            faces[i * 2 + 1] = texes[k];
        }
        mesh.getFaces().addAll(faces);
        mesh.getFaceSmoothingGroups().addAll(faceSmoothingGroups);
        return mesh;
    }

    private void readMtl(URL mtlUrl) throws IOException {
        // Null until the first newmtl, so a property before it throws NullPointerException, which
        // importFile wraps.
        PhongMaterial mat = null;
        try (BufferedReader reader = reader(mtlUrl)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                String[] t = line.split("\\s+");
                String rest = line.substring(t[0].length()).trim();
                // Keys compare in lower case, so "Kd" and "map_Kd" match.
                String key = t[0].toLowerCase(Locale.ENGLISH);
                switch (key) {
                    case "newmtl":
                        mat = new PhongMaterial();
                        // A repeated name, also from another MTL file, replaces the earlier
                        // material for faces whose Part is created later.
                        namedMaterials.put(rest, mat);
                        break;
                    case "kd":
                        // Keeps the current alpha, so a d line before Kd is not lost.
                        mat.setDiffuseColor(color(t, mat.getDiffuseColor().getOpacity()));
                        break;
                    case "ks":
                        mat.setSpecularColor(color(t, 1));
                        break;
                    case "ns":
                        mat.setSpecularPower(Double.parseDouble(t[1]));
                        break;
                    case "d":
                    case "tr":
                        // the opacity goes into the diffuse colour's alpha; Tr is 1 - d
                        double d = Double.parseDouble(t[1]);
                        Color c = mat.getDiffuseColor();
                        // Example: "Tr 0.25" gives alpha 0.75, "d 0.25" gives 0.25.
                        mat.setDiffuseColor(Color.color(c.getRed(), c.getGreen(), c.getBlue(), key.equals("d") ? d : 1 - d));
                        break;
                    case "map_kd":
                        mat.setDiffuseMap(loadImage(mtlUrl, rest));
                        break;
                    case "map_ks":
                        mat.setSpecularMap(loadImage(mtlUrl, rest));
                        break;
                    case "bump":
                    case "map_bump":
                        mat.setBumpMap(loadImage(mtlUrl, rest));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static Color color(String[] t, double opacity) {
        // Values above 1 are capped; negative values make Color.color throw
        // IllegalArgumentException, which importFile wraps.
        return Color.color(Math.min(1, Double.parseDouble(t[1])), Math.min(1, Double.parseDouble(t[2])),
                Math.min(1, Double.parseDouble(t[3])), opacity);
    }

    /**
     * Loads a map's image relative to the .mtl file; map options ("-bm 0.5 ...") precede the
     * file name.
     */
    private Image loadImage(URL mtlUrl, String rest) throws MalformedURLException {
        // Example: "-bm 0.5 bricks.png" gives "bricks.png"; after options, only the part behind
        // the last blank is taken as the name.
        String path = rest.startsWith("-") ? rest.substring(rest.lastIndexOf(' ') + 1) : rest;
        // Resolved against the MTL file, not the user base or the OBJ file.
        URL url = new URL(mtlUrl, path.replace('\\', '/'));
        Image image = imageFactory.getImage(url, isWritableImage);
        imagePaths.put(image, new FilePath(path, url));
        return image;
    }
}
