/*
 * Reads X3D test resources with X3dModelImporter and checks the JavaFX tree, materials,
 * viewpoints, lights, inlines and header it builds. It also checks how import options change that
 * result, and that failures reach the caller as ImportException. Each test makes its own importer,
 * sets options before read, and inspects getImport and the named-node map afterwards. res resolves
 * resource names against this class's package. The toolkit is started once before all tests.
 */
package com.interactivemesh.jfx.importer.x3d;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Affine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X3dModelImporterTest {

    @BeforeAll
    static void startToolkit() {
        FxToolkit.start();
    }

    private static URL res(String name) {
        // Resolves relative to this test's package and returns null for a missing resource.
        return X3dModelImporterTest.class.getResource(name);
    }

    private static int[] faces(Node meshView) {
        // Face arrays hold two ints per corner: a point index, then a texture index.
        return ((TriangleMesh) ((MeshView) meshView).getMesh()).getFaces().toArray(null);
    }

    @Test
    void importsSceneAsTheBrowserDoes() {
        X3dModelImporter importer = new X3dModelImporter();
        importer.read(res("scene.x3d"));

        Node[] nodes = importer.getImport();
        // Eight top-level nodes in file order, each checked by index below.
        assertEquals(8, nodes.length);
        Map<String, Node> named = importer.getNamedNodes();

        // Transform T1 with the textured IndexedFaceSet (a quad as two triangles) and a camera
        Group t1 = (Group) named.get("T1");
        assertSame(nodes[0], t1);
        // All of T1's transforms are composed into one Affine, so the check holds however the
        // importer splits them.
        Affine tr = new Affine();
        t1.getTransforms().forEach(tr::append);
        assertEquals(-2, tr.getTy(), 1e-6);
        MeshView s1 = (MeshView) named.get("S1");
        assertSame(t1, s1.getParent());
        // The 12 ints are 2 triangles × 3 corners × 2 indices: the quad split into two triangles.
        assertEquals(12, faces(s1).length);
        assertEquals(CullFace.NONE, s1.getCullFace());
        PhongMaterial m1 = (PhongMaterial) s1.getMaterial();
        assertEquals(Color.color(1, 0, 0), m1.getDiffuseColor());
        Image image = m1.getDiffuseMap();
        FilePath imagePath = importer.getImageFilePaths().get(image);
        assertEquals("tex.png", imagePath.getImportedPath());
        assertEquals(res("tex.png"), imagePath.getUrl());
        // The material DEF'd as A1 is keyed by that name and is the same instance the shape uses.
        assertSame(m1, importer.getNamedMaterials().get("A1"));

        // the viewpoint's transform includes the Transform around its Group, y and z negated
        Viewpoint[] vps = importer.getViewpoints();
        assertEquals(1, vps.length);
        Affine vpTr = vps[0].getTransform();
        assertArrayEquals(new double[] {1, -2, -13}, new double[] {vpTr.getTx(), vpTr.getTy(), vpTr.getTz()}, 1e-6);
        // The viewpoint's name is also a key in the named-node map, bound there to a
        // PerspectiveCamera.
        assertInstanceOf(PerspectiveCamera.class, named.get(vps[0].getName()));

        // USE'd shape: a clone sharing mesh and material; the IndexedTriangleSet's 5 points welded
        Group g1 = (Group) nodes[1];
        MeshView s1Clone = (MeshView) g1.getChildren().get(0);
        // The USE yields a new MeshView, since a JavaFX node can have only one parent, but the
        // clone shares the original's mesh and material.
        assertNotSame(s1, s1Clone);
        assertSame(s1.getMesh(), s1Clone.getMesh());
        assertSame(m1, s1Clone.getMaterial());
        TriangleMesh its = (TriangleMesh) ((MeshView) g1.getChildren().get(1)).getMesh();
        // 12 floats are 4 points of three floats each, one fewer than the 5 in the file.
        assertEquals(12, its.getPoints().size());
        // Unlike S1, this shape keeps back-face culling.
        assertEquals(CullFace.BACK, ((MeshView) g1.getChildren().get(1)).getCullFace());

        Box box = (Box) nodes[2];
        assertArrayEquals(new double[] {1, 2, 3}, new double[] {box.getWidth(), box.getHeight(), box.getDepth()});
        // the cone: side and bottom, with its apex up (-y in JavaFX)
        MeshView cone = (MeshView) nodes[3];
        assertEquals(-1, cone.getBoundsInLocal().getMinY(), 1e-6);
        // 2 * 32 * 6 is 384 ints, which is 64 triangles at six ints each, for the side and bottom
        // together.
        assertEquals(2 * 32 * 6, faces(cone).length);
        assertEquals(0.5, ((Cylinder) nodes[4]).getRadius());
        Sphere sphere = (Sphere) nodes[5];
        assertEquals(2, sphere.getRadius());
        // The sphere reuses material A1 as the same instance.
        assertSame(m1, sphere.getMaterial());

        PointLight light = (PointLight) nodes[6];
        // The light's placement is read from its first transform, a y translation of -5.
        assertEquals(-5, light.getTransforms().get(0).getTy(), 1e-6);
        assertEquals(2, importer.getCamLights().length);

        Group inline = (Group) nodes[7];
        // The inline's Group maps to the FilePath of the inlined file, and the inlined node InBox
        // hangs directly under that Group.
        assertEquals(res("inline.x3d"), importer.getInlinedX3DFilePaths().get(inline).getUrl());
        assertSame(inline, named.get("InBox").getParent());

        assertEquals("3.2", importer.getHead().getVersion());
        assertEquals("Immersive", importer.getHead().getProfile());

        importer.clear();
        assertNull(importer.getImport());
        // After close, a further read fails with ImportException.
        importer.close();
        assertThrows(ImportException.class, () -> importer.read(res("scene.x3d")));
    }

    @Test
    void optionsIgnoreCamerasAndLightsAndReverseGeometry() {
        X3dModelImporter importer = new X3dModelImporter();
        importer.setOptions(X3dImportOption.IGNORE_CAMERAS, X3dImportOption.IGNORE_LIGHTS, X3dImportOption.REVERSE_GEOMETRY);
        importer.read(res("scene.x3d"));

        // With both ignore options, getCamLights is null rather than empty, and there are seven
        // top nodes instead of eight.
        assertNull(importer.getCamLights());
        assertEquals(7, importer.getImport().length);
        // VG keeps no children once cameras and lights are ignored.
        assertEquals(0, ((Group) importer.getNamedNodes().get("VG")).getChildren().size());
        // generated texture coordinates share the point indices: each face is reversed once
        assertArrayEquals(new int[] {0, 0, 2, 2, 1, 1, 0, 0, 3, 3, 2, 2}, faces(importer.getNamedNodes().get("S1")));
        // ITS has no texture coordinates, so every texture index is 0 and only the point order
        // 0,2,1 and 0,3,2 shows the reversal.
        assertArrayEquals(new int[] {0, 0, 2, 0, 1, 0, 0, 0, 3, 0, 2, 0}, faces(importer.getNamedNodes().get("ITS")));

        // Newly set options replace the earlier ones: with NONE, cameras and lights return and the
        // winding is back to the file's order.
        importer.setOptions(X3dImportOption.NONE);
        importer.read(res("scene.x3d"));
        assertEquals(2, importer.getCamLights().length);
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 0, 0, 2, 2, 3, 3}, faces(importer.getNamedNodes().get("S1")));
    }

    @Test
    void slipsOfTheFirstReadingAreMended() throws Exception {
        X3dModelImporter importer = new X3dModelImporter();
        // REVERSE_GEOMETRY is set so the TEX check below also shows that texture indices are
        // reversed along with the points, 0,1,2 becoming 0,2,1 in both.
        importer.setOptions(X3dImportOption.REVERSE_GEOMETRY);
        // the OrthoViewpoint's four-value fieldOfView
        importer.read(res("slips.x3d"));
        assertFalse(importer.getViewpoints()[0].isPerspective());

        // CADLayer visible="true false"
        Map<String, Node> named = importer.getNamedNodes();
        assertTrue(named.get("GA").isVisible());
        assertFalse(named.get("GB").isVisible());

        // texture coordinates without texCoordIndex share the point indices
        assertArrayEquals(new int[] {0, 0, 2, 2, 1, 1}, faces(named.get("TEX")));
    }

    @Test
    void readsLayerSetReversedNormalsEscapedQuotesAndMetadataUses() {
        X3dModelImporter importer = new X3dModelImporter();
        importer.setOptions(X3dImportOption.REVERSE_GEOMETRY);
        // a USE'd value and a USE'd nested set after a MetadataSet, a MetadataBoolean without value
        importer.read(res("finds.x3d"));
        Map<String, Node> named = importer.getNamedNodes();

        // the Group holding a LayerSet ends, and the nodes after it, the last one too, are top nodes
        assertEquals(4, importer.getImport().length);
        // LAST is the fourth and final top node.
        assertSame(named.get("LAST"), importer.getImport()[3]);

        // normal indices reversed with the points: the two faces share point 1 and its normal
        assertArrayEquals(new int[] {1, 1}, ((TriangleMesh) ((MeshView) named.get("RS")).getMesh()).getFaceSmoothingGroups().toArray(null));

        // an escaped quote inside the first url
        Image image = ((PhongMaterial) ((Box) named.get("QS")).getMaterial()).getDiffuseMap();
        // The imported path is plain tex.png, with no quote or escape left in it.
        assertEquals("tex.png", importer.getImageFilePaths().get(image).getImportedPath());
    }

    @Test
    void metadataBooleanReadsAsBoolean() throws Exception {
        // the importer keeps no metadata after a read, so its parser is asked
        ElementCache cache = new ElementCache(null);
        // Runs only the importer's inline parser over the file; the ElementCache it fills holds
        // the metadata by DEF name.
        new XImporterImpl(new X3dModelImporter()).getInlineParser().parse(res("finds.x3d").openStream(), cache);
        assertTrue(((MetaDataValue) cache.getMetaData("MB")).getBoolean());
    }

    @Test
    void weldsMinusZeroAndZeroIntoOnePoint(@TempDir Path dir) throws Exception {
        // a colon after the leading '/', as in /C:/m/a.x3d, still names a local file
        Path file = Files.createDirectories(dir.resolve("a:b")).resolve("zero.x3d");
        // Point 3 is -0 -0 -0, which compares equal to point 0, so welding leaves 3 points (9
        // floats), and both triangles end up on the same corners.
        Files.writeString(file, "<X3D><Scene><Shape DEF='Z'><IndexedTriangleSet index='0 1 2 3 1 2'>"
                + "<Coordinate point='0 0 0 1 0 0 0 1 0 -0 -0 -0'/></IndexedTriangleSet></Shape></Scene></X3D>");
        X3dModelImporter importer = new X3dModelImporter();
        // The path is passed as a string, not a URL, so the colon in the folder name reaches the
        // importer's own path handling.
        importer.read(file.toString());
        assertEquals(3 * 3, ((TriangleMesh) ((MeshView) importer.getNamedNodes().get("Z")).getMesh()).getPoints().size());
    }

    @Test
    void readsGzippedX3dz() throws Exception {
        X3dModelImporter importer = new X3dModelImporter();
        // The gzipped resource is read through the File overload of read.
        importer.read(new File(res("scene.x3dz").toURI()));
        assertInstanceOf(Box.class, importer.getNamedNodes().get("ZBox"));
    }

    @Test
    void failuresReachTheCallerAsImportException() {
        X3dModelImporter importer = new X3dModelImporter();
        // malformed XML, a point index past the points, a missing file
        assertThrows(ImportException.class, () -> importer.read(res("malformed.x3d")));
        assertThrows(ImportException.class, () -> importer.read(res("badindex.x3d")));
        // A relative name that does not exist fails in the same way as the two broken resources.
        assertThrows(ImportException.class, () -> importer.read("missing.x3d"));
    }
}
