/*
 * Checks that FxmlModelImporter rebuilds JavaFX scenes from FXML files. Each test reads a resource
 * or a temp file, casts the single Node that getImport returns, and checks the tree, shared meshes
 * and materials, image and include file paths, the name maps, cameras and lights, viewpoints,
 * options and failures. Options set on one importer stay in force for its later reads until
 * setOptions replaces them. The JavaFX toolkit is started once, before any test.
 */
package com.interactivemesh.jfx.importer.fxml;

import static org.junit.jupiter.api.Assertions.*;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FxmlModelImporterTest {

    /**
     * Runs once for the class, before any test, so FxToolkit is started before the importer builds
     * nodes and images.
     */
    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /**
     * Looks the name up next to this class on the classpath. A missing resource gives null.
     */
    private static URL res(String name) {
        return FxmlModelImporterTest.class.getResource(name);
    }

    /** An exported scene, read as the browser does: tree, sharing, image path, lights, viewpoint. */
    @Test
    void readsExportedScene() {
        FxmlModelImporter importer = new FxmlModelImporter();
        importer.read(res("scene.fxml"));

        // Unlike the COLLADA importer, getImport here returns one node, not an array.
        Group root = (Group) importer.getImport();
        assertEquals("root", root.getId());
        // The returned root is not attached to any parent.
        assertNull(root.getParent());
        assertEquals(2, root.getTransforms().size());
        assertEquals(new Point3D(0, 1, 0), ((javafx.scene.transform.Rotate) root.getTransforms().get(1)).getAxis());
        // The four children are the inner group, b, and the light and camera that getCamLights
        // later reports as children of the root. With both ignore options the count drops to two.
        assertEquals(4, root.getChildren().size());

        Group inner = (Group) root.getChildren().get(0);
        assertFalse(inner.isVisible());
        assertEquals(2.0, ((javafx.scene.transform.Scale) inner.getTransforms().get(0)).getX());
        MeshView a = (MeshView) inner.getChildren().get(0);
        MeshView b = (MeshView) root.getChildren().get(1);
        assertEquals(CullFace.NONE, a.getCullFace());
        assertEquals(DrawMode.LINE, a.getDrawMode());
        assertEquals(5.0, b.getTransforms().get(0).getTx());
        // Sharing is kept: both views hold the same mesh and material instances, not equal copies.
        assertSame(a.getMesh(), b.getMesh());
        assertSame(a.getMaterial(), b.getMaterial());

        TriangleMesh mesh = (TriangleMesh) a.getMesh();
        assertArrayEquals(new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0}, mesh.getPoints().toArray(null));
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 0, 1, 0, 3, 1, 2, 0}, mesh.getFaces().toArray(null));
        // 1 << 31 sets the sign bit, so the first face carries the highest and lowest smoothing
        // groups; the value is -2147483647 as an int.
        assertArrayEquals(new int[] {(1 << 31) | 1, 3}, mesh.getFaceSmoothingGroups().toArray(null));

        PhongMaterial mat = (PhongMaterial) a.getMaterial();
        assertEquals(20.0, mat.getSpecularPower());
        assertEquals(Color.color(1, 0.5, 0), mat.getDiffuseColor());
        assertNotNull(mat.getDiffuseMap());
        // Diffuse and specular maps are one Image instance, and the path map has one entry, so the
        // image file is loaded once.
        assertSame(mat.getDiffuseMap(), mat.getSpecularMap());
        Map<Image, FilePath> paths = importer.getImageFilePaths();
        assertEquals(1, paths.size());
        assertEquals("tex.png", paths.get(mat.getDiffuseMap()).getImportedPath());
        assertEquals(res("tex.png"), paths.get(mat.getDiffuseMap()).getUrl());
        // The material is registered under the key PmFxId_1, and node b under its id.
        assertSame(mat, importer.getNamedMaterials().get("PmFxId_1"));
        assertSame(b, importer.getNamedNodes().get("b"));

        Node[] camLights = importer.getCamLights();
        assertEquals(2, camLights.length);
        // getCamLights lists the light first and the camera second. Both stay in the scene under
        // the root.
        PointLight lamp = (PointLight) camLights[0];
        assertSame(root, lamp.getParent());
        assertFalse(lamp.isLightOn());
        assertEquals(Color.BLUE, lamp.getColor());
        PerspectiveCamera cam = (PerspectiveCamera) camLights[1];
        assertSame(root, cam.getParent());

        Viewpoint[] vps = importer.getViewpoints();
        assertEquals(1, vps.length);
        assertEquals("cam", vps[0].getName());
        assertEquals(40.0, vps[0].getFieldOfView());
        assertFalse(vps[0].isVerticalFieldOfView());
        assertEquals(0.5, vps[0].getNearClip());
        assertEquals(500.0, vps[0].getFarClip());
        // Translate(1,2,3) · Rotate(90, y) · Translate(0,0,-10): the camera sits at (-9, 2, 3)
        Point3D eye = vps[0].getTransform().transform(Point3D.ZERO);
        assertEquals(-9.0, eye.getX(), 1e-9);
        assertEquals(2.0, eye.getY(), 1e-9);
        assertEquals(3.0, eye.getZ(), 1e-9);

        // clear empties the results. close then makes every later read fail.
        importer.clear();
        assertNull(importer.getImport());
        assertNull(importer.getCamLights());
        importer.close();
        assertThrows(ImportException.class, () -> importer.read(res("scene.fxml")));
    }

    /** fx:include with its own base, a Sphere by property elements and a primitive. */
    @Test
    void includesFileWithSphere() throws Exception {
        FxmlModelImporter importer = new FxmlModelImporter();
        // Read through the File overload, so the include is resolved against the file's location.
        importer.read(new File(res("include.fxml").toURI()));

        Group main = (Group) importer.getImport();
        Sphere ball = (Sphere) main.getChildren().get(0);
        assertEquals("ball", ball.getId());
        assertEquals(2.5, ball.getRadius());
        assertEquals(8, ball.getDivisions());
        assertEquals(4.0, ball.getTransforms().get(0).getTx());
        Image bump = ((PhongMaterial) ball.getMaterial()).getBumpMap();
        // The bump map's entry resolves to the tex.png resource.
        assertEquals(res("tex.png"), importer.getImageFilePaths().get(bump).getUrl());

        // Included files are keyed by the node the include produced. The imported path is kept as
        // written in the including file.
        Map<Node, FilePath> included = importer.getIncludedFxmlFilePaths();
        assertEquals("inc/sphere.fxml", included.get(ball).getImportedPath());
        assertEquals(res("inc/sphere.fxml"), included.get(ball).getUrl());
    }

    @Test
    void optionsChangeTheImport() {
        FxmlModelImporter importer = new FxmlModelImporter();
        // Both camera and light elements are dropped, which leaves two root children and null
        // getters.
        importer.setOptions(FxmlImportOption.IGNORE_CAMERAS, FxmlImportOption.IGNORE_LIGHTS);
        importer.read(res("scene.fxml"));
        Group root = (Group) importer.getImport();
        assertEquals(2, root.getChildren().size());
        assertNull(importer.getCamLights());
        assertNull(importer.getViewpoints());

        // setOptions replaces the earlier set, so cameras come back while lights stay ignored. The
        // only entry in getCamLights is then the camera.
        importer.setOptions(FxmlImportOption.IGNORE_LIGHTS, FxmlImportOption.MAP_WRITABLEIMAGE);
        importer.read(res("scene.fxml"));
        assertTrue(importer.getCamLights()[0] instanceof PerspectiveCamera);
        assertEquals(1, importer.getViewpoints().length);
        Image map = importer.getImageFilePaths().keySet().iterator().next();
        // With MAP_WRITABLEIMAGE the loaded image is a WritableImage.
        assertTrue(map instanceof WritableImage);
    }

    @Test
    void generatesNormalsAndReversesGeometry() {
        FxmlModelImporter importer = new FxmlModelImporter();
        importer.setOptions(FxmlImportOption.GENERATE_NORMALS);
        importer.setCreaseAngle(45);
        importer.read(res("fold.fxml"));
        int[] groups = ((TriangleMesh) ((MeshView) importer.getImport()).getMesh()).getFaceSmoothingGroups().toArray(null);
        assertEquals(2, groups.length);
        // Nonzero groups with no common bit mean no smoothing across the 90 degree fold at a 45
        // degree crease angle.
        assertTrue(groups[0] != 0 && groups[1] != 0 && (groups[0] & groups[1]) == 0, "faces at 90 degrees stay apart");

        // The options stay in force. Only the angle changes, and 120 exceeds the fold's 90
        // degrees.
        importer.setCreaseAngle(120);
        importer.read(res("fold.fxml"));
        groups = ((TriangleMesh) ((MeshView) importer.getImport()).getMesh()).getFaceSmoothingGroups().toArray(null);
        assertTrue(groups[0] != 0 && groups[0] == groups[1], "faces within the crease angle are smoothed together");

        // This replaces GENERATE_NORMALS, so the read keeps the 120 degree angle but no longer
        // generates normals.
        importer.setOptions(FxmlImportOption.REVERSE_GEOMETRY);
        importer.read(res("fold.fxml"));
        TriangleMesh mesh = (TriangleMesh) ((MeshView) importer.getImport()).getMesh();
        assertArrayEquals(new int[] {0, 0, 2, 0, 1, 0, 0, 0, 1, 0, 3, 0}, mesh.getFaces().toArray(null));
        assertArrayEquals(new int[] {5, 5}, mesh.getFaceSmoothingGroups().toArray(null));
    }

    /** A colon after the leading '/', as in /C:/m/a.fxml, still names a local file. */
    @Test
    void readsAbsolutePathWithColon(@TempDir Path dir) throws Exception {
        // The directory name holds a colon, and read gets the absolute path as a string.
        Path file = Files.createDirectories(dir.resolve("a:b")).resolve("fold.fxml");
        Files.copy(Path.of(res("fold.fxml").toURI()), file);
        FxmlModelImporter importer = new FxmlModelImporter();
        importer.read(file.toString());
        assertInstanceOf(MeshView.class, importer.getImport());
    }

    @Test
    void failuresGiveImportException(@TempDir Path dir) throws Exception {
        FxmlModelImporter importer = new FxmlModelImporter();
        // An unclosed MeshView element, a non-numeric point, and a reference to an unknown source.
        String[] broken = {
            "<Group><children><MeshView></children></Group>",
            "<MeshView><mesh><TriangleMesh><points>0 x 1</points></TriangleMesh></mesh></MeshView>",
            "<MeshView xmlns:fx=\"http://javafx.com/fxml\"><mesh><fx:reference source=\"none\"/></mesh></MeshView>",
        };
        for (String text : broken) {
            // Each case overwrites the same file. The text is passed as the assertion message so a
            // failure names its case.
            Path file = dir.resolve("broken.fxml");
            Files.writeString(file, text);
            assertThrows(ImportException.class, () -> importer.read(file.toString()), text);
        }
        // The image is looked up under the resource base, where it is missing.
        importer.setResourceBasePath(dir.toString());
        assertThrows(ImportException.class, () -> importer.read(res("scene.fxml")));
    }
}
