package com.interactivemesh.jfx.importer.stl;

import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javafx.scene.shape.TriangleMesh;

/**
 * Reads an STL file, ASCII or binary, into one TriangleMesh: equal vertices welded into shared
 * points, one dummy texture coordinate, the STL z-up axes turned into JavaFX's y-down axes, and
 * face smoothing groups from the crease angle.
 */
public class StlMeshImporter {

    private double creaseAngle = Math.toRadians(45.0);

    private boolean isClosed = false;
    private final Normalizer normalizer = new Normalizer();
    private final MeshSmoother smoother = new MeshSmoother();

    private TriangleMesh meshReturn = null;

    // welded points and their indices, three per triangle, filled while reading
    private final HashMap<Normalizer.Triplef, Integer> pointMap = new HashMap<>();
    private final ArrayList<Normalizer.Triplef> points = new ArrayList<>();
    private int[] triIndices = new int[0];
    private int triSize = 0;

    /**
     * @param creaseAngle the crease angle in degrees, clamped to 0..180
     */
    public void setCreaseAngle(double creaseAngle) {
        this.creaseAngle = Math.toRadians(Math.min(Math.max(creaseAngle, 0.0), 180.0));
    }

    public void read(URL url) {
        if (isClosed) {
            throw new ImportException("StlMeshImporter is closed! Can't be used anymore!");
        }
        else if (url == null) {
            throw new ImportException("StlMeshImporter read(URL url) : url is null !");
        }
        clear();
        TriangleMesh mesh = null;
        try (InputStream istream = url.openConnection().getInputStream()) {
            byte[] data = istream.readAllBytes();
            if (isBinary(data)) {
                readBinary(data);
            }
            else {
                readAscii(new String(data, StandardCharsets.ISO_8859_1));
            }
            mesh = createMesh();
        } catch (IOException | NumberFormatException | NoSuchElementException exc) {
            throw new ImportException("StlMeshImporter read(URL url) : \n" + exc, exc);
        } finally {
            clear(); // drops the welding data
        }
        meshReturn = mesh;
    }

    /**
     * @return the imported mesh, or null if the file holds no triangle
     */
    public TriangleMesh getImport() {
        return meshReturn;
    }

    public void clear() {
        meshReturn = null;
        pointMap.clear();
        points.clear();
        triIndices = new int[0];
        triSize = 0;
    }

    public void close() {
        isClosed = true;
        clear();
        smoother.close();
    }

    // A binary file is 84 bytes plus 50 a triangle; its header may begin with "solid" too.
    private static boolean isBinary(byte[] data) {
        if (data.length >= 84 && 84 + 50 * binaryCount(data) == data.length) {
            return true;
        }
        return !new String(data, 0, Math.min(data.length, 80), StandardCharsets.ISO_8859_1).trim().startsWith("solid");
    }

    private static long binaryCount(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(80) & 0xFFFFFFFFL;
    }

    private void readBinary(byte[] data) {
        if (data.length < 84 || 84 + 50 * binaryCount(data) > data.length) {
            throw new ImportException("StlMeshImporter : binary file truncated, " + data.length + " bytes");
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = (int) binaryCount(data);
        triIndices = new int[count * 3];
        // 12 bytes facet normal, 3 x 12 bytes vertex, 2 bytes attribute
        for (int t = 0; t < count; t++) {
            for (int v = 84 + t * 50 + 12, end = v + 36; v < end; v += 12) {
                addVertex(buf.getFloat(v), buf.getFloat(v + 4), buf.getFloat(v + 8));
            }
        }
    }

    // Only the vertices are read; the facet normals follow from the winding.
    private void readAscii(String text) {
        StringTokenizer tokens = new StringTokenizer(text);
        boolean isEnded = false;
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.equals("vertex")) {
                addVertex(Float.parseFloat(tokens.nextToken()),
                          Float.parseFloat(tokens.nextToken()),
                          Float.parseFloat(tokens.nextToken()));
            }
            else if (token.equals("facet") || token.equals("endsolid")) {
                isEnded = token.equals("endsolid");
            }
        }
        if (!isEnded) {
            throw new ImportException("StlMeshImporter : ASCII file truncated, no 'endsolid'");
        }
    }

    private void addVertex(float x, float y, float z) {
        // z-up to JavaFX: (x, y, z) becomes (x, -z, y); Triplef turns -0 into 0 for welding
        Normalizer.Triplef point = new Normalizer.Triplef(x, -z, y);
        Integer index = pointMap.get(point);
        if (index == null) {
            index = points.size();
            pointMap.put(point, index);
            points.add(point);
        }
        if (triSize == triIndices.length) {
            triIndices = Arrays.copyOf(triIndices, triSize * 2 + 3);
        }
        triIndices[triSize++] = index;
    }

    private TriangleMesh createMesh() {
        int faceCount = triSize / 3;
        if (faceCount == 0) {
            return null;
        }
        int[] tris = Arrays.copyOf(triIndices, faceCount * 3);
        int pointCount = points.size();
        float[] coords = new float[pointCount * 3];
        for (int i = 0; i < pointCount; i++) {
            Normalizer.Triplef p = points.get(i);
            coords[i * 3] = p.x;
            coords[i * 3 + 1] = p.y;
            coords[i * 3 + 2] = p.z;
        }

        int[] smGroups = smoother.createFaceGroups(tris, pointCount,
                normalizer.calcCreaseNormalIndices(coords, tris, creaseAngle));

        // point index and the one texture coordinate index 0 per corner
        int[] faces = new int[tris.length * 2];
        for (int i = 0; i < tris.length; i++) {
            faces[i * 2] = tris[i];
        }
        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().setAll(coords);
        mesh.getTexCoords().setAll(0, 0);
        mesh.getFaces().setAll(faces);
        mesh.getFaceSmoothingGroups().setAll(smGroups);
        return mesh;
    }
}
