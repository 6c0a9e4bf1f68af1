/*
 * Builds 3DS files byte by byte in a temporary folder with the nested Chunk writer and its helpers
 * (main, material, object, node), reads them with TdsModelImporter and checks the JavaFX nodes,
 * meshes, materials and image paths that come back. Each test assembles a chunk tree, serialises
 * it with Chunk.bytes(), writes it through write() and then calls read on the importer. getImport
 * and the named maps are inspected only after read returns. The JavaFX toolkit is started once
 * before all tests.
 */
package com.interactivemesh.jfx.importer.tds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TdsModelImporterTest {

    /**
     * JUnit gives each test a fresh folder. The model and its texture are written side by side
     * here, and the first test checks that the image URL resolves to this same folder.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    @Test
    void importsObjectsMaterialsAndTexture() throws Exception {
        // A blank 2x2 PNG is enough for the image to load; the material "Tex" names it by file
        // name only.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("tex.png").toFile());
        // Each property chunk wraps one value chunk, which is three bytes, three floats or a
        // single short percentage, as the calls below write them.
        Chunk red = material("Red",
                new Chunk(0xA020).add(new Chunk(0x0011).bytes(255, 0, 0)),
                new Chunk(0xA030).add(new Chunk(0x0010).floats(1, 1, 1)),
                new Chunk(0xA041).add(new Chunk(0x0030).shorts(50)),
                new Chunk(0xA050).add(new Chunk(0x0030).shorts(25)));
        // The map chunk holds only a name chunk with the texture's file name.
        Chunk tex = material("Tex", new Chunk(0xA200).add(new Chunk(0xA300).name("tex.png")));
        // the box stands 1 high on 3DS's z axis, its local origin at (5, 6, 7)
        Chunk box = object("Box", new float[] {5,6,7, 6,6,7, 5,6,8}, new int[] {0,1,2},
                new Chunk(0x4130).name("Red").shorts(1, 0),
                new Chunk(0x4160).floats(1,0,0, 0,1,0, 0,0,1, 5,6,7));
        // The plane's extra chunk starts with a count of 3 and then gives the texture coordinates
        // (0,0), (1,0) and (1,0.25).
        Chunk plane = object("Plane", new float[] {0,0,0, 1,0,0, 1,1,0}, new int[] {0,1,2},
                new Chunk(0x4130).name("Tex").shorts(1, 0),
                new Chunk(0x4140).shorts(3).floats(0,0, 1,0, 1,0.25f));
        // Two materials and two objects go into one file.
        URL model = write("model.3ds", main(red, tex, box, plane).bytes());

        TdsModelImporter importer = new TdsModelImporter();
        importer.read(model);
        Node[] nodes = importer.getImport();

        // Materials yield no top nodes: only the two objects appear, in file order.
        assertEquals(2, nodes.length);
        Group boxGroup = (Group) nodes[0];
        MeshView boxView = (MeshView) boxGroup.getChildren().get(0);
        assertEquals("Box", boxGroup.getId());
        // upright: 3DS's up (z) is JavaFX's -y, the points local to the object's origin
        assertPoint(new Point3D(5, -7, 6), boxGroup.localToParent(Point3D.ZERO));
        // Point 2 of the box, (5,6,8) in the file, maps as (x, -z, y) to (5,-8,6) in the scene.
        // That is the same place the file gives it, although the group itself now sits at
        // (5,-7,6).
        assertPoint(new Point3D(5, -8, 6), boxView.localToScene(point(boxView, 2)));
        TriangleMesh boxMesh = (TriangleMesh) boxView.getMesh();
        // The box has no texture-coordinate chunk, so its mesh holds one coordinate pair (size 2,
        // divided by 2, gives 1).
        assertEquals(1, boxMesh.getTexCoords().size() / 2);

        PhongMaterial redMat = (PhongMaterial) boxView.getMaterial();
        // The alpha of 0.75 traces to the percentage 25 in the red material, as 1 - 25/100.
        assertEquals(new Color(1, 0, 0, 0.75), redMat.getDiffuseColor());
        // The brightness of 0.5 matches the percentage 50 given next to the white float colour.
        assertEquals(0.5, redMat.getSpecularColor().getBrightness(), 1e-6);

        MeshView planeView = (MeshView) ((Group) nodes[1]).getChildren().get(0);
        TriangleMesh planeMesh = (TriangleMesh) planeView.getMesh();
        // The v value comes back flipped to 1 - v, so (1,0.25) becomes (1,0.75); JavaFX counts v
        // from the top of the image.
        assertArrayEquals(new float[] {0,1, 1,1, 1,0.75f}, planeMesh.getTexCoords().toArray(null));
        // Each face corner is a point index followed by a texture index. With one coordinate per
        // point they match: 0,0 1,1 2,2.
        assertArrayEquals(new int[] {0,0, 1,1, 2,2}, planeMesh.getFaces().toArray(null));

        // Materials are keyed by the names in their name chunks, and the plane's view holds the
        // very same instance.
        Map<String, PhongMaterial> materials = importer.getNamedMaterials();
        assertEquals(Set.of("Red", "Tex"), materials.keySet());
        assertSame(materials.get("Tex"), planeView.getMaterial());
        // Besides the object names, two further keys join each object's name and its material's
        // name with an underscore.
        assertEquals(Set.of("Box", "Plane", "Box_Red", "Plane_Tex"), importer.getNamedNodes().keySet());

        // The map is keyed by the Image placed in the material. Its FilePath keeps the name as
        // written in the file and the URL resolved against the model's folder.
        Map<Image, FilePath> images = importer.getImageFilePaths();
        Image image = materials.get("Tex").getDiffuseMap();
        assertEquals(1, images.size());
        assertEquals("tex.png", images.get(image).getImportedPath());
        assertEquals(dir.resolve("tex.png").toUri().toURL().toExternalForm(), images.get(image).getUrl().toExternalForm());

        // After clear, both getters return null rather than empty results.
        importer.clear();
        assertNull(importer.getImport());
        assertNull(importer.getNamedNodes());
    }

    @Test
    void smoothingGroupsFromFileOrCreaseAngle() throws Exception {
        // two triangles folded by 90 degrees along their common edge 0-1
        Chunk fold = object("Fold", new float[] {0,0,0, 1,0,0, 0,1,0, 0,0,1}, new int[] {0,1,2, 1,0,3},
                new Chunk(0x4150).ints(0x80000001, 2));
        // The faces lie in the plane z = 0 (points 0,1,2) and the plane y = 0 (points 1,0,3). The
        // chunk that object() routes into the face list stores one smoothing-group int per face.
        URL model = write("fold.3ds", main(fold).bytes());
        TdsModelImporter importer = new TdsModelImporter();

        // Without options the stored groups come back unchanged, high bit of 0x80000001 included.
        assertArrayEquals(new int[] {0x80000001, 2}, smoothingGroups(importer, model));

        // GENERATE_NORMALS replaces the stored groups. At the default crease angle the 90-degree
        // fold puts the faces into different groups. At 100 degrees, wider than the fold, they
        // share one, which the stored values 0x80000001 and 2 never could.
        importer.setOptions(TdsImportOption.GENERATE_NORMALS);
        int[] groups = smoothingGroups(importer, model);
        assertNotEquals(groups[0], groups[1]);
        importer.setCreaseAngle(100);
        groups = smoothingGroups(importer, model);
        assertEquals(groups[0], groups[1]);
    }

    @Test
    void keyframerNestsObjectsAtTheirPivots() throws Exception {
        // Both objects carry local axes with identity rotation, and their origins equal their
        // first points: (10,0,0) and (10,0,5).
        Chunk parent = object("Parent", new float[] {10,0,0, 11,0,0, 10,1,0}, new int[] {0,1,2},
                new Chunk(0x4160).floats(1,0,0, 0,1,0, 0,0,1, 10,0,0));
        Chunk child = object("Child", new float[] {10,0,5, 11,0,5, 10,1,5}, new int[] {0,1,2},
                new Chunk(0x4160).floats(1,0,0, 0,1,0, 0,0,1, 10,0,5));
        // Node 0 is the parent at top level (parent id -1). Node 1 names node 0 as its parent and
        // carries the pivot (1,0,0).
        Chunk keyframer = new Chunk(0xB000).add(
                node(0, "Parent", -1),
                node(1, "Child", 0).add(new Chunk(0xB013).floats(1, 0, 0)));
        URL model = write("nested.3ds", main(parent, child).add(keyframer).bytes());

        TdsModelImporter importer = new TdsModelImporter();
        importer.read(model);
        Node[] nodes = importer.getImport();

        // The keyframer nests Child under Parent, so only one top node remains; the child's group
        // is the second child of the parent's group.
        assertEquals(1, nodes.length);
        Group childGroup = (Group) ((Group) nodes[0]).getChildren().get(1);
        assertEquals("Child", childGroup.getId());
        // the child's origin is its pivot; its points stay where the file has them
        assertPoint(new Point3D(11, -5, 0), childGroup.localToScene(Point3D.ZERO));
        // Relative to the parent group at (10,0,0), the child sits at (1,-5,0).
        assertPoint(new Point3D(1, -5, 0), childGroup.localToParent(Point3D.ZERO));
        MeshView childView = (MeshView) childGroup.getChildren().get(0);
        // Point 2, (10,1,5) in the file, stays at (10,-5,1) in the scene even though the origin
        // moved.
        assertPoint(new Point3D(10, -5, 1), childView.localToScene(point(childView, 2)));
    }

    @Test
    void reverseGeometryReversesWinding() throws Exception {
        // This is a single triangle without a texture-coordinate chunk, so every corner uses
        // texture index 0.
        URL model = write("tri.3ds", main(object("Tri", new float[] {0,0,0, 1,0,0, 0,1,0}, new int[] {0,1,2})).bytes());
        TdsModelImporter importer = new TdsModelImporter();
        importer.setOptions(TdsImportOption.REVERSE_GEOMETRY);
        importer.read(model);

        MeshView view = (MeshView) ((Group) importer.getImport()[0]).getChildren().get(0);
        // REVERSE_GEOMETRY swaps each face's second and third corners, so 0,1,2 becomes 0,2,1.
        assertArrayEquals(new int[] {0,0, 2,0, 1,0}, ((TriangleMesh) view.getMesh()).getFaces().toArray(null));
    }

    @Test
    void failuresGiveImportException() throws Exception {
        byte[] bytes = main(object("Tri", new float[] {0,0,0, 1,0,0, 0,1,0}, new int[] {0,1,2})).bytes();
        // Cutting the last 5 bytes leaves chunk lengths that point past the end of the data.
        URL truncated = write("truncated.3ds", Arrays.copyOf(bytes, bytes.length - 5));
        // This model names a texture that is never written, so reading it must fail. The file is
        // read through its path string below, so the returned URL is not kept.
        write("notex.3ds", main(material("M", new Chunk(0xA200).add(new Chunk(0xA300).name("missing.png")))).bytes());
        TdsModelImporter importer = new TdsModelImporter();

        // The three calls cover the URL, File and String overloads of read.
        assertThrows(ImportException.class, () -> importer.read(truncated));
        assertThrows(ImportException.class, () -> importer.read(dir.resolve("none.3ds").toFile()));
        assertThrows(ImportException.class, () -> importer.read(dir.resolve("notex.3ds").toString()));
    }

    // ---------------- helpers

    private static int[] smoothingGroups(TdsModelImporter importer, URL model) {
        // Re-reads the model with the importer's current options and returns the first object's
        // per-face groups, so one importer serves several reads in a row.
        importer.read(model);
        MeshView view = (MeshView) ((Group) importer.getImport()[0]).getChildren().get(0);
        return ((TriangleMesh) view.getMesh()).getFaceSmoothingGroups().toArray(null);
    }

    private static Point3D point(MeshView view, int i) {
        // Points are stored flat as x,y,z triples, so point i starts at index 3i; for example,
        // point 2 is p[6], p[7], p[8].
        float[] p = ((TriangleMesh) view.getMesh()).getPoints().toArray(null);
        return new Point3D(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
    }

    private static void assertPoint(Point3D expected, Point3D actual) {
        // Compares by distance with a tolerance of 1e-5, so float rounding in the transforms does
        // not fail the test.
        assertEquals(0, expected.distance(actual), 1e-5, expected + " != " + actual);
    }

    private static Chunk main(Chunk... editorChunks) {
        // The root chunk holds a chunk with the int 3, followed by the chunk that gathers all
        // materials and objects.
        return new Chunk(0x4D4D).add(new Chunk(0x0002).ints(3), new Chunk(0x3D3D).add(editorChunks));
    }

    private static Chunk material(String name, Chunk... chunks) {
        // The name chunk comes first, then the property chunks in the order given.
        return new Chunk(0xAFFF).add(new Chunk(0xA000).name(name)).add(chunks);
    }

    /** Face material and smoothing chunks go into the face list, all others into the mesh. */
    private static Chunk object(String name, float[] points, int[] faces, Chunk... chunks) {
        // The face count is written first, then each face as three point indices and a fourth
        // short, 7. bytes() always writes data before sub-chunks, so routed chunks added later
        // follow the face data.
        Chunk faceList = new Chunk(0x4120).shorts(faces.length / 3);
        for (int i = 0; i < faces.length; i += 3) {
            faceList.shorts(faces[i], faces[i + 1], faces[i + 2], 7);
        }
        // The points chunk holds the point count and then the x,y,z floats; the face list follows
        // it inside the mesh chunk.
        Chunk mesh = new Chunk(0x4100).add(new Chunk(0x4110).shorts(points.length / 3).floats(points), faceList);
        for (Chunk chunk : chunks) {
            (chunk.id == 0x4130 || chunk.id == 0x4150 ? faceList : mesh).add(chunk);
        }
        // The object chunk's own data is its zero-terminated name; the mesh chunk follows as a
        // sub-chunk.
        return new Chunk(0x4000).name(name).add(mesh);
    }

    private static Chunk node(int id, String name, int parent) {
        // The last short of the header is the parent's node id. A top node uses -1, which the
        // short cast writes as 0xFFFF.
        return new Chunk(0xB002).add(new Chunk(0xB030).shorts(id),
                new Chunk(0xB010).name(name).shorts(0x4000, 0, parent));
    }

    private URL write(String name, byte[] bytes) throws Exception {
        // Returns a file URL, so tests use the URL overload of read unless they pass a File or a
        // path string.
        return Files.write(dir.resolve(name), bytes).toUri().toURL();
    }

    /** A 3DS chunk: id, little-endian data, then its sub-chunks; the length is counted on writing. */
    private static final class Chunk {
        final int id;
        /**
         * Each chunk's own data is capped at 1024 bytes; writing more throws
         * BufferOverflowException.
         */
        private final ByteBuffer data = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        private final ArrayList<Chunk> subChunks = new ArrayList<>();

        Chunk(int id) {
            this.id = id;
        }

        Chunk bytes(int... values) {
            // The cast keeps only the low 8 bits, so 255 is stored as the byte 0xFF.
            for (int v : values) data.put((byte) v);
            return this;
        }

        Chunk shorts(int... values) {
            // Only the low 16 bits are kept, so -1 becomes 0xFFFF.
            for (int v : values) data.putShort((short) v);
            return this;
        }

        Chunk ints(int... values) {
            for (int v : values) data.putInt(v);
            return this;
        }

        Chunk floats(float... values) {
            for (float v : values) data.putFloat(v);
            return this;
        }

        Chunk name(String name) {
            // Names are written in ISO-8859-1 with a terminating zero byte.
            data.put(name.getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
            return this;
        }

        Chunk add(Chunk... chunks) {
            subChunks.addAll(Arrays.asList(chunks));
            return this;
        }

        byte[] bytes() {
            // Sub-chunks are serialised recursively first, because each length must count
            // everything below it.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(data.array(), 0, data.position());
            for (Chunk chunk : subChunks) {
                body.writeBytes(chunk.bytes());
            }
            // The header is a 2-byte id and a 4-byte length that includes the header itself. For
            // example, a chunk holding one short is 6 + 2 = 8 bytes long.
            ByteBuffer chunk = ByteBuffer.allocate(6 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
            chunk.putShort((short) id).putInt(6 + body.size()).put(body.toByteArray());
            return chunk.array();
        }
    }
}
