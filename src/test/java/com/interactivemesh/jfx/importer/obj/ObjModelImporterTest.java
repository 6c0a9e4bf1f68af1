/*
 * Checks that ObjModelImporter builds MeshViews from Wavefront OBJ text. The first test reads the
 * house.obj resource. The rest write small OBJ texts into the temp directory through write, read
 * them with a fresh importer through read or groups, and check the first mesh: face index forms,
 * negative indices, the default texture coordinate, smoothing groups from s lines, normals or
 * crease angle, reverse winding, the material lookup through the resource base, and failures.
 * Every file written is model.obj in the same directory, so each write replaces the last.
 */
package com.interactivemesh.jfx.importer.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjModelImporterTest {

    /**
     * JUnit gives each test its own empty directory. Material and image files that a test writes
     * sit next to model.obj there.
     */
    @TempDir
    Path dir;

    /**
     * Runs once for the class, before any test, so FxToolkit is started before the importer
     * creates images.
     */
    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    @Test
    void texturedTwoGroupModel() {
        ObjModelImporter importer = new ObjModelImporter();
        importer.read(getClass().getResource("house.obj"));
        // Each group of the file becomes one MeshView, in file order.
        MeshView[] views = importer.getImport();
        Map<Image, FilePath> imagePaths = importer.getImageFilePaths();

        assertEquals(2, views.length);
        assertEquals("wall", views[0].getId());
        assertEquals("roof", views[1].getId());
        assertSame(views[1], importer.getNamedMeshViews().get("roof"));

        // the quad fanned into two triangles, y and z negated, texture v flipped
        TriangleMesh wall = (TriangleMesh) views[0].getMesh();
        assertArrayEquals(new float[] {0,0,0, 1,0,0, 1,-1,0, 0,-1,0}, wall.getPoints().toArray(null), 1e-6f);
        assertArrayEquals(new float[] {0,1, 1,1, 1,0, 0,0}, wall.getTexCoords().toArray(null), 1e-6f);
        assertArrayEquals(new int[] {0,0, 1,1, 2,2, 0,0, 2,2, 3,3}, wall.getFaces().toArray(null));
        // without vt one default texture coordinate
        TriangleMesh roof = (TriangleMesh) views[1].getMesh();
        assertArrayEquals(new float[] {0,-1,0, 1,-1,0, 0.5f,-2,0}, roof.getPoints().toArray(null), 1e-6f);
        // Two floats: one (u,v) pair that every vertex of the roof uses.
        assertEquals(2, roof.getTexCoords().size());
        assertArrayEquals(new int[] {0,0, 1,0, 2,0}, roof.getFaces().toArray(null));

        PhongMaterial brick = (PhongMaterial) views[0].getMaterial();
        PhongMaterial tile = (PhongMaterial) views[1].getMaterial();
        assertSame(tile, importer.getNamedMaterials().get("tile"));
        // The diffuse colour carries an opacity of 0.5 in its alpha.
        assertEquals(Color.color(0.8, 0.2, 0.1, 0.5), tile.getDiffuseColor());
        assertEquals(Color.color(0.5, 0.5, 0.5), tile.getSpecularColor());
        assertEquals(20, tile.getSpecularPower());

        Image map = brick.getDiffuseMap();
        // The loaded image is 2 pixels wide, and one image path is recorded for it.
        assertEquals(2, map.getWidth());
        assertEquals(1, imagePaths.size());
        assertEquals("tex.png", imagePaths.get(map).getImportedPath());
        assertEquals(getClass().getResource("tex.png"), imagePaths.get(map).getUrl());
        importer.close();
    }

    @Test
    void faceFormsAndNegativeIndices() throws IOException {
        // Five faces in the forms v, v/vt, v//vn, v/vt/vn and negative. Negative indices count
        // back from the end: with four v, -4 is vertex 1 and -1 is vertex 4; with two vt, -2 is vt
        // 1.
        TriangleMesh mesh = mesh(read("v 0 0 0\nv 1 0 0\nv 0 1 0\nv 1 1 0\nvt 0 0\nvt 1 1\nvn 0 0 1\n"
                + "f 1 2 3\nf 1/1 2/2 3/1\nf 1//1 2//1 3//1\nf 1/1/1 2/2/1 3/2/1\nf -4/-2/-1 -3/-1/-1 -1/-1/-1\n"));

        // the default texture coordinate comes first, as the first face uses it first
        assertArrayEquals(new float[] {0,0, 0,1, 1,0}, mesh.getTexCoords().toArray(null), 1e-6f);
        // A file's vt k lands at texcoord index k, after the default at 0. The last face, -4/-2,
        // -3/-1, -1/-1, becomes (0,1), (1,2), (3,2).
        assertArrayEquals(new int[] {0,0, 1,0, 2,0,  0,1, 1,2, 2,1,  0,0, 1,0, 2,0,  0,1, 1,2, 2,2,  0,1, 1,2, 3,2},
                mesh.getFaces().toArray(null));
    }

    @Test
    void smoothingGroups() throws IOException {
        // two triangles folded by 90 degrees along their common edge
        String fold = "v 0 0 0\nv 1 0 0\nv 0 1 0\nv 0 0 1\nvn 0 0 1\nvn 0 1 0\n";

        // s numbers become group bits, off and faces before any s no group
        assertArrayEquals(new int[] {0, 4, 0, 1},
                groups(fold + "f 1 2 3\ns 3\nf 2 1 4\ns off\nf 1 3 4\ns 1\nf 2 3 4\n", 45));

        // vn indices: shared normals make one group, others two
        int[] shared = groups(fold + "f 1//1 2//1 3//1\nf 2//1 1//1 4//1\n", 45);
        assertEquals(shared[0], shared[1]);
        int[] split = groups(fold + "f 1//1 2//1 3//1\nf 2//2 1//2 4//2\n", 45);
        assertNotEquals(split[0], split[1]);

        // neither: the crease angle decides
        int[] sharp = groups(fold + "f 1 2 3\nf 2 1 4\n", 45);
        assertNotEquals(sharp[0], sharp[1]);
        int[] smooth = groups(fold + "f 1 2 3\nf 2 1 4\n", 100);
        assertEquals(smooth[0], smooth[1]);

        // GENERATE_NORMALS: the crease angle, not the file's normals or s
        int[] generated = groups(fold + "s 1\nf 1//1 2//1 3//1\nf 2//1 1//1 4//1\n", 45, ObjImportOption.GENERATE_NORMALS);
        assertNotEquals(generated[0], generated[1]);
    }

    @Test
    void reverseGeometry() throws IOException {
        String tri = "v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 0 1\nf 1/1 2/2 3/3\n";
        assertArrayEquals(new int[] {0,0, 1,1, 2,2}, mesh(read(tri)).getFaces().toArray(null));
        // Reversing swaps each triangle's second and third vertices, texcoord indices included.
        assertArrayEquals(new int[] {0,0, 2,2, 1,1},
                mesh(read(tri, ObjImportOption.REVERSE_GEOMETRY)).getFaces().toArray(null));
    }

    @Test
    void materialsFromResourceBase() throws IOException {
        Path res = Files.createDirectories(dir.resolve("res"));
        // The material library sits in the res subdirectory, not next to model.obj.
        Files.writeString(res.resolve("m.mtl"), "newmtl red\nKd 1 0 0\n");
        File obj = write("mtllib m.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\nusemtl red\nf 1 2 3\n");

        ObjModelImporter importer = new ObjModelImporter();
        // The first read cannot find m.mtl next to the file and fails. With the base set, the same
        // file reads, and Kd 1 0 0 gives Color.RED.
        assertThrows(ImportException.class, () -> importer.read(obj));
        importer.setResourceBasePath(res.toString());
        importer.read(obj.getPath());
        assertEquals(Color.RED, ((PhongMaterial) importer.getImport()[0].getMaterial()).getDiffuseColor());
    }

    @Test
    void brokenFilesGiveImportException() throws IOException {
        // Written next to model.obj, so mtllib noimage.mtl finds it and only its image is missing.
        Files.writeString(dir.resolve("noimage.mtl"), "newmtl a\nmap_Kd none.png\n");
        // A non-numeric coordinate, faces naming vertices that do not exist, malformed or
        // out-of-range indices, a missing material library, and a library whose image is missing.
        for (String broken : List.of("v 0 x 0\n", "v 0 0 0\nf 1 2 3\n", "v 0 0 0\nf 1/ -2 1\n", "mtllib none.mtl\n",
                "mtllib noimage.mtl\n")) {
            assertThrows(ImportException.class, () -> read(broken), broken);
        }
        assertThrows(ImportException.class, () -> new ObjModelImporter().read(dir.resolve("none.obj").toFile()));
    }

    /**
     * Always writes model.obj, so each call replaces the file that the previous call wrote.
     */
    private File write(String text) throws IOException {
        return Files.writeString(dir.resolve("model.obj"), text).toFile();
    }

    /**
     * setOptions is called only when options are given. The file is read through its URL.
     */
    private ObjModelImporter read(String text, ObjImportOption... options) throws IOException {
        ObjModelImporter importer = new ObjModelImporter();
        if (options.length > 0) importer.setOptions(options);
        importer.read(write(text).toURI().toURL());
        return importer;
    }

    /**
     * The first MeshView's mesh. The test texts hold one group.
     */
    private static TriangleMesh mesh(ObjModelImporter importer) {
        return (TriangleMesh) importer.getImport()[0].getMesh();
    }

    /**
     * Sets the crease angle before any options and reads through the File overload. Returns the
     * first mesh's smoothing groups, one int per face.
     */
    private int[] groups(String text, double creaseAngle, ObjImportOption... options) throws IOException {
        ObjModelImporter importer = new ObjModelImporter();
        importer.setCreaseAngle(creaseAngle);
        if (options.length > 0) importer.setOptions(options);
        importer.read(write(text));
        return mesh(importer).getFaceSmoothingGroups().toArray(null);
    }
}
