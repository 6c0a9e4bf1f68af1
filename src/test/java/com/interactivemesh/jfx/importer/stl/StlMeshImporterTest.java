/*
 * Checks that StlMeshImporter reads ASCII and binary STL into one TriangleMesh. Shapes are held as
 * flat float arrays, nine floats per triangle: cube() expands the index tables below, and
 * sphere(n) samples a UV sphere. writeBinary packs such an array into a binary STL file,
 * optionally cut short at the end. writeAscii prefixes a body with a solid and facet header. The
 * tests check that points are welded, that z-up becomes JavaFX y-down, that smoothing groups
 * follow the crease angle, and that every failure reaches the caller as ImportException.
 */
package com.interactivemesh.jfx.importer.stl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.importer.ImportException;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StlMeshImporterTest {

    // unit cube as in cube.stl, z-up, two triangles a side, sides -z, +z, -y, +y, -x, +x
    static final float[] CUBE_POINTS = {0,0,0, 1,0,0, 1,1,0, 0,1,0, 0,0,1, 1,0,1, 1,1,1, 0,1,1};
    /**
     * Index triples into CUBE_POINTS. Triangles 2a and 2a+1 make side a, and sides 2k and 2k+1
     * face each other, which assertUprightFlatCube relies on.
     */
    static final int[] CUBE_TRIS = {0,2,1, 0,3,2, 4,5,6, 4,6,7, 0,1,5, 0,5,4, 3,6,2, 3,7,6, 0,4,7, 0,7,3, 1,2,6, 1,6,5};

    @TempDir
    Path dir;

    @Test
    void asciiAndBinaryCubeGiveEightWeldedPointsAndTwelveFlatFaces() throws IOException {
        StlMeshImporter importer = new StlMeshImporter();
        // 28 degrees is far below the cube's 90 degree edges, so each side keeps its own group.
        importer.setCreaseAngle(28);
        importer.read(getClass().getResource("cube.stl"));
        assertUprightFlatCube(importer.getImport());

        // The same importer reads the binary form of the cube, uncut.
        importer.read(writeBinary("cube", cube(), 0));
        assertUprightFlatCube(importer.getImport());

        importer.clear();
        assertNull(importer.getImport());
        importer.close();
    }

    @Test
    void creaseAngleDecidesSmoothAgainstFlat() throws IOException {
        URL sphere = writeBinary("sphere", sphere(12), 0); // 15 degrees between neighbouring faces
        StlMeshImporter importer = new StlMeshImporter();

        // The angle between neighbouring faces is 15 degrees, so 28 smooths the whole sphere into
        // one group, while 10 splits it.
        importer.setCreaseAngle(28);
        importer.read(sphere);
        assertEquals(1, groups(importer.getImport()).size());

        importer.setCreaseAngle(10);
        importer.read(sphere);
        assertNotEquals(1, groups(importer.getImport()).size());
    }

    @Test
    void binaryHeaderBeginningWithSolidIsReadAsBinary() throws IOException {
        StlMeshImporter importer = new StlMeshImporter();
        // The header starts with "solid", yet the file is still parsed as binary: 8 points of 3
        // floats and 12 faces of 6 ints.
        importer.read(writeBinary("solid cube", cube(), 0));
        assertEquals(8 * 3, importer.getImport().getPoints().size());
        assertEquals(12 * 6, importer.getImport().getFaces().size());
    }

    @Test
    void failuresReachTheCallerAsImportException() throws IOException {
        StlMeshImporter importer = new StlMeshImporter();
        assertThrows(ImportException.class, () -> importer.read(dir.resolve("missing.stl").toUri().toURL()));
        // truncated binary, detected as binary and as ASCII by its header
        assertThrows(ImportException.class, () -> importer.read(writeBinary("cube", cube(), 10)));
        assertThrows(ImportException.class, () -> importer.read(writeBinary("solid cube", cube(), 10)));
        // bad number, and a vertex cut short
        assertThrows(ImportException.class, () -> importer.read(writeAscii("vertex 0 x 0\nendsolid")));
        assertThrows(ImportException.class, () -> importer.read(writeAscii("vertex 0 1")));

        importer.close();
        // After close, even a valid resource fails to read.
        assertThrows(ImportException.class, () -> importer.read(getClass().getResource("cube.stl")));
    }

    private static void assertUprightFlatCube(TriangleMesh mesh) {
        assertEquals(8 * 3, mesh.getPoints().size());
        assertEquals(12 * 6, mesh.getFaces().size());
        // Two floats: a single default texture coordinate.
        assertEquals(2, mesh.getTexCoords().size());
        // z-up turned into JavaFX's y-down: y = -z, z = y
        for (int i = 0; i < 24; i += 3) {
            float y = mesh.getPoints().get(i + 1);
            float z = mesh.getPoints().get(i + 2);
            assertTrue((y == 0 || y == -1) && (z == 0 || z == 1), y + " " + z);
        }
        // both triangles of a side share a group, sides touching each other differ
        int[] groups = mesh.getFaceSmoothingGroups().toArray(null);
        // a ^ 1 pairs sides 0-1, 2-3 and 4-5, the opposite sides that never touch. Every other
        // pair shares an edge and must differ.
        for (int a = 0; a < 6; a++) {
            assertEquals(groups[a * 2], groups[a * 2 + 1]);
            for (int b = a + 1; b < 6; b++) {
                if (b != (a ^ 1)) assertNotEquals(groups[a * 2], groups[b * 2], a + "/" + b);
            }
        }
    }

    /**
     * The distinct smoothing group values, so a sphere smoothed as one piece gives a set of size
     * 1.
     */
    private static HashSet<Integer> groups(TriangleMesh mesh) {
        HashSet<Integer> set = new HashSet<>();
        for (int g : mesh.getFaceSmoothingGroups().toArray(null)) set.add(g);
        return set;
    }

    /**
     * Copies three coordinates for each index: 36 indices give 108 floats, which is 12 triangles.
     */
    private static float[] cube() {
        float[] tris = new float[CUBE_TRIS.length * 3];
        for (int i = 0; i < CUBE_TRIS.length; i++) {
            System.arraycopy(CUBE_POINTS, CUBE_TRIS[i] * 3, tris, i * 3, 3);
        }
        return tris;
    }

    // UV sphere of n rings and 2n segments, poles as triangle fans
    private static float[] sphere(int n) {
        // Each of the 2n segments gets two triangles per band, except one in each polar band:
        // 2n(2n-2) triangles. For n = 12 that is 528 triangles, or 4752 floats.
        float[] tris = new float[(2 * n) * (2 * n - 2) * 9];
        int t = 0;
        for (int r = 0; r < n; r++) {
            for (int s = 0; s < 2 * n; s++) {
                float[] a = spherePoint(r, s, n), b = spherePoint(r + 1, s, n);
                float[] c = spherePoint(r + 1, s + 1, n), d = spherePoint(r, s + 1, n);
                for (float[][] tri : new float[][][] {{a, b, d}, {b, c, d}}) {
                    // In the top band a and d are both the north pole, and in the bottom band b
                    // and c are both the south pole. The reference check skips the triangle that
                    // would collapse to a line.
                    if ((tri[0] == a && r == 0) || (tri[0] == b && r == n - 1)) continue;
                    for (float[] p : tri) {
                        System.arraycopy(p, 0, tris, t, 3);
                        t += 3;
                    }
                }
            }
        }
        return tris;
    }

    private static float[] spherePoint(int r, int s, int n) {
        if (r == 0 || r == n) return new float[] {0, 0, r == 0 ? 1 : -1};
        // s % (2n) maps segment 2n back to 0, so the seam's points are bitwise equal and can weld.
        // Rings and segments step by pi/n, which is 15 degrees for n = 12.
        double theta = Math.PI * r / n, phi = Math.PI * (s % (2 * n)) / n;
        return new float[] {(float) (Math.sin(theta) * Math.cos(phi)),
                            (float) (Math.sin(theta) * Math.sin(phi)), (float) Math.cos(theta)};
    }

    // 80-byte header, triangle count, per triangle a zero normal, three vertices, attribute bytes
    private URL writeBinary(String header, float[] tris, int cut) throws IOException {
        // An 80-byte header and a 4-byte count come first. Each triangle then takes 50 bytes: a
        // 12-byte normal, 36 bytes of vertices and 2 attribute bytes. The cube needs 84 + 12 * 50
        // = 684 bytes.
        ByteBuffer buf = ByteBuffer.allocate(84 + tris.length / 9 * 50).order(ByteOrder.LITTLE_ENDIAN);
        // Arrays.copyOf pads the header with zero bytes up to 80. The count is tris.length / 9.
        buf.put(Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), 80)).putInt(tris.length / 9);
        for (int i = 0; i < tris.length; i += 9) {
            // The normal's 12 bytes are skipped, which leaves them as zeros.
            buf.position(buf.position() + 12);
            for (int j = 0; j < 9; j++) buf.putFloat(tris[i + j]);
            buf.putShort((short) 0);
        }
        // The file name joins the header and the cut, so each variant gets its own file. The last
        // cut bytes are dropped.
        Path file = Files.write(dir.resolve(header + cut + ".stl"), Arrays.copyOf(buf.array(), buf.capacity() - cut));
        return file.toUri().toURL();
    }

    /**
     * Always writes ascii.stl. The body supplies the rest of the facet, so the tests can end the
     * file anywhere inside it.
     */
    private URL writeAscii(String body) throws IOException {
        return Files.writeString(dir.resolve("ascii.stl"), "solid t\nfacet normal 0 0 1\nouter loop\n" + body)
                .toUri().toURL();
    }
}
