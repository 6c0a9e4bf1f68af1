/*
 * Checks that ColModelImporter turns COLLADA files into JavaFX node trees. Each test reads a test
 * resource, or a temp copy of one with a few edits, then walks the resulting Group tree with the
 * small helpers and checks meshes, materials, transforms, the name maps, asset data and the effect
 * of options. Several tests read again with the same importer after changing a setting, so each
 * later read sees every option and crease angle set before it. The JavaFX toolkit is started once,
 * before any test.
 */
package com.interactivemesh.jfx.importer.col;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.ImportException;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColModelImporterTest {

	/**
	 * Runs once for the class, before any test, so FxToolkit is started before importers build
	 * nodes and images.
	 */
	@BeforeAll
	static void startFx() {
		FxToolkit.start();
	}

	/**
	 * Resolves the name against this class's package on the classpath. A missing resource gives
	 * null, which then makes the read or an assertion fail.
	 */
	static URL res(String name) {
		return ColModelImporterTest.class.getResource(name);
	}

	/**
	 * getImport returns an array. The test fails at once unless there is exactly one top-level
	 * node, and a non-Group root fails on the cast.
	 */
	static Group root(ColModelImporter importer) {
		Node[] nodes = importer.getImport();
		assertEquals(1, nodes.length);
		return (Group) nodes[0];
	}

	/**
	 * Compares by distance with a tolerance of 1e-9, because results of sines and cosines rarely
	 * match a Point3D exactly. The message shows the actual point.
	 */
	static void assertNear(Point3D expected, Point3D actual) {
		assertEquals(0, expected.distance(actual), 1e-9, actual.toString());
	}

	/**
	 * Throws ClassCastException if group is not a Group or child i is not a MeshView, so a tree
	 * shape the test does not expect fails loudly.
	 */
	static MeshView mesh(Node group, int i) {
		return (MeshView) ((Group) group).getChildren().get(i);
	}

	/**
	 * toArray(null) allocates a new array. Faces hold a point index and a texcoord index for each
	 * vertex, so each triangle takes six ints.
	 */
	static int[] faces(MeshView mv) {
		return ((TriangleMesh) mv.getMesh()).getFaces().toArray(null);
	}

	/**
	 * One int per face: the bit mask of its smoothing groups.
	 */
	static int[] groups(MeshView mv) {
		return ((TriangleMesh) mv.getMesh()).getFaceSmoothingGroups().toArray(null);
	}

	@Test
	void importsTwoNodesWithTexturedAndColouredMeshes() {
		ColModelImporter importer = new ColModelImporter();
		importer.read(res("twoNodes.dae"));

		Group root = root(importer);
		assertEquals("Scene", root.getId());
		// Y_UP in centimeters: turned about x and scaled at the root
		Point3D up = root.getTransforms().get(0).transform(0, 1, 0);
		assertEquals(-0.01, up.getY(), 1e-9);
		assertEquals(2, root.getChildren().size());

		Group a = (Group) root.getChildren().get(0);
		assertEquals("A", a.getId());
		Translate t = (Translate) a.getTransforms().get(0);
		assertEquals(new Point3D(1, 2, 3), new Point3D(t.getX(), t.getY(), t.getZ()));
		MeshView quad = mesh(a, 0);
		TriangleMesh qm = (TriangleMesh) quad.getMesh();
		// The four quad corners stay in their given order. Only the faces split the quad.
		assertArrayEquals(new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 }, qm.getPoints().toArray(null));
		assertArrayEquals(new float[] { 0, 1, 1, 1, 1, 0, 0, 0 }, qm.getTexCoords().toArray(null));
		// The quad is fanned from its first vertex into (0,1,2) and (0,2,3). Each point index is
		// paired with the texcoord index of the same number.
		assertArrayEquals(new int[] { 0, 0, 1, 1, 2, 2, 0, 0, 2, 2, 3, 3 }, faces(quad));
		PhongMaterial texMat = (PhongMaterial) quad.getMaterial();
		assertNotNull(texMat.getDiffuseMap());
		assertEquals(Color.color(0.5, 0.5, 0.5), texMat.getSpecularColor());
		assertEquals(20, texMat.getSpecularPower());
		// Image file paths are keyed by the Image instance. Each entry keeps the path as written
		// in the file and the URL resolved next to the .dae resource.
		FilePath path = importer.getImageFilePaths().get(texMat.getDiffuseMap());
		assertEquals("tex.png", path.getImportedPath());
		assertEquals(res("tex.png"), path.getUrl());

		Group b = (Group) root.getChildren().get(1);
		assertEquals(90, ((Rotate) b.getTransforms().get(0)).getAngle());
		assertEquals(2, ((Scale) b.getTransforms().get(1)).getX());
		MeshView tri = mesh(b, 0);
		// Every texcoord index is 0 here, unlike the textured quad.
		assertArrayEquals(new int[] { 0, 0, 1, 0, 2, 0 }, faces(tri));
		PhongMaterial red = (PhongMaterial) tri.getMaterial();
		assertEquals(Color.RED, red.getDiffuseColor());
		assertNull(red.getSpecularColor()); // lambert

		// The name maps return the very instances that sit in the tree, not copies.
		assertSame(a, importer.getNamedNodes().get("A"));
		assertSame(tri, importer.getNamedNodes().get("Tri"));
		assertSame(red, importer.getNamedMaterials().get("Red"));
		assertSame(texMat, importer.getNamedMaterials().get("Textured"));

		ColAsset asset = importer.getAsset();
		assertEquals("1.4.1", asset.getVersion());
		assertEquals("Tester", asset.getContributors()[0].getAuthor());
		assertEquals("vi", asset.getContributors()[0].getAuthoringTool());
		assertEquals("Two nodes", asset.getTitle());
		assertEquals("2024-01-02T03:04:05Z", asset.getCreatedDate());
		assertEquals("centimeter", asset.getUnitName());
		assertEquals(0.01f, asset.getUnitMeter());
		assertEquals(ColAsset.UpAxis.Y_UP, asset.getUpAxis());
		// Getters for content the import did not produce return null, not empty containers.
		assertNull(importer.getCamLights());
		assertNull(importer.getColladaFilePaths());

		// clear drops the results, so the getters return null again until the next read.
		importer.clear();
		assertNull(importer.getImport());
		assertNull(importer.getNamedNodes());
	}

	@Test
	void readsEachPrimitiveKindOfVersion15() {
		ColModelImporter importer = new ColModelImporter();
		importer.read(res("kinds15.dae"));
		Group n1 = (Group) root(importer).getChildren().get(0);

		// polygons (the one with a hole skipped), trifans, tristrips, triangles; lines skipped
		assertEquals(4, n1.getChildren().size());
		// The polygon and the trifan give the same fan, (0,1,2) and (0,2,3). The tristrip and
		// triangles lists show how those kinds are cut into triangles.
		assertArrayEquals(new int[] { 0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0 }, faces(mesh(n1, 0)));
		assertArrayEquals(new int[] { 0, 0, 1, 0, 2, 0, 0, 0, 2, 0, 3, 0 }, faces(mesh(n1, 1)));
		assertArrayEquals(new int[] { 0, 0, 1, 0, 3, 0, 3, 0, 1, 0, 2, 0 }, faces(mesh(n1, 2)));
		assertArrayEquals(new int[] { 0, 0, 1, 0, 4, 0, 1, 0, 2, 0, 4, 0 }, faces(mesh(n1, 3)));

		// the 1.5 image through init_from/ref and the sampler's instance_image
		PhongMaterial tex = (PhongMaterial) mesh(n1, 0).getMaterial();
		assertEquals("tex.png", importer.getImageFilePaths().get(tex.getDiffuseMap()).getImportedPath());
		// The version string comes from the root element, here a 1.5 file rather than the 1.4.1 of
		// twoNodes.dae.
		assertEquals("1.5.0", importer.getAsset().getVersion());
	}

	@Test
	void bindsMaterialsPerInstanceThroughBindMaterial() {
		ColModelImporter importer = new ColModelImporter();
		importer.read(res("kinds15.dae"));
		Group root = root(importer);
		Group n1 = (Group) root.getChildren().get(0);
		// N2 holds the instanced library node
		Group lib = (Group) ((Group) root.getChildren().get(1)).getChildren().get(0);
		assertEquals("Lib", lib.getId());

		MeshView texView = mesh(n1, 3);
		MeshView blueView = mesh(lib, 3);
		// Both views hold one mesh instance. Only the material differs, so bind_material acts on
		// each MeshView, never on the shared mesh.
		assertSame(texView.getMesh(), blueView.getMesh());
		assertNotNull(((PhongMaterial) texView.getMaterial()).getDiffuseMap());
		// constant: the emission colour shows as diffuse colour
		assertEquals(Color.BLUE, ((PhongMaterial) blueView.getMaterial()).getDiffuseColor());
		assertSame(blueView.getMaterial(), importer.getNamedMaterials().get("Blue"));
	}

	@Test
	void turnsZUpIntoJavaFxUp() {
		ColModelImporter importer = new ColModelImporter();
		importer.read(res("kinds15.dae"));
		// With Z_UP, the file's +z becomes JavaFX's up, which is -y, and +y becomes +z, so (0,0,1)
		// maps to (0,-1,0) and (0,1,0) to (0,0,1).
		Point3D up = root(importer).getTransforms().get(0).transform(0, 0, 1);
		assertEquals(new Point3D(0, -1, 0), up);
		Point3D in = root(importer).getTransforms().get(0).transform(0, 1, 0);
		assertEquals(new Point3D(0, 0, 1), in);
	}

	@Test
	void makesMatrixLookatAndSkewTransforms() {
		ColModelImporter importer = new ColModelImporter();
		importer.read(res("fold.dae"));
		// The second child of the root carries the three transforms in file order: matrix, lookat,
		// skew.
		List<Transform> ts = root(importer).getChildren().get(1).getTransforms();
		// row by row
		assertEquals(new Point3D(7, 0, 0), ts.get(0).transform(0, 0, 0));
		// at eye 5 0 0, its -z towards the origin
		assertEquals(new Point3D(4, 0, 0), ts.get(1).transform(0, 0, -1));
		// y turned by 45 degrees towards x
		assertNear(new Point3D(1, 1, 0), ts.get(2).transform(0, 1, 0));
	}

	/**
	 * The copied .dae has no tex.png beside it, so the image can only be found through the
	 * resource base.
	 */
	@Test
	void resolvesImagesAgainstTheResourceBase(@TempDir Path dir) throws Exception {
		// a colon after the leading '/', as in /C:/m/a.dae, still names a local file
		Path copy = Files.createDirectories(dir.resolve("a:b")).resolve("copy.dae");
		Files.writeString(copy, Files.readString(Path.of(res("twoNodes.dae").toURI())));
		ColModelImporter importer = new ColModelImporter();
		// The base is the directory holding the tex.png resource, found by resolving "." against
		// the image's URI.
		importer.setResourceBaseUrl(res("tex.png").toURI().resolve(".").toURL());
		// Read through the String overload, with a plain path whose directory name holds a colon.
		importer.read(copy.toString());
		// The one image entry's URL equals the classpath resource, so the base was used instead of
		// the copy's own directory.
		assertEquals(res("tex.png"), importer.getImageFilePaths().values().iterator().next().getUrl());
	}

	@Test
	void smoothesByGivenNormalsOrByCreaseAngle() {
		ColModelImporter importer = new ColModelImporter();
		// two faces at 90 degrees; the file gives them equal normals under two indices
		importer.read(res("fold.dae"));
		// With the file's normals, equal normals under two indices still put both faces in one
		// group.
		int[] given = groups(mesh(root(importer).getChildren().get(0), 0));
		assertEquals(given[0], given[1]);

		// GENERATE_NORMALS ignores the file's normals. At the default crease angle the 90 degree
		// fold splits the two faces into different groups.
		importer.setOptions(ColImportOption.GENERATE_NORMALS);
		importer.read(res("fold.dae"));
		int[] generated = groups(mesh(root(importer).getChildren().get(0), 0));
		assertNotEquals(generated[0], generated[1]);

		// The options set above stay in force. A 100 degree crease angle exceeds the 90 degree
		// fold, so the faces share a group again.
		importer.setCreaseAngle(100);
		importer.read(res("fold.dae"));
		int[] wide = groups(mesh(root(importer).getChildren().get(0), 0));
		assertEquals(wide[0], wide[1]);
	}

	@Test
	void appliesReverseGeometryAndWritableImageOptions() {
		ColModelImporter importer = new ColModelImporter();
		importer.setOptions(ColImportOption.REVERSE_GEOMETRY, ColImportOption.MAP_WRITABLEIMAGE);
		importer.read(res("twoNodes.dae"));
		MeshView quad = mesh(root(importer).getChildren().get(0), 0);
		// Each triangle's second and third vertices swap: (0,1,2) becomes (0,2,1) and (0,2,3)
		// becomes (0,3,2).
		assertArrayEquals(new int[] { 0, 0, 2, 2, 1, 1, 0, 0, 3, 3, 2, 2 }, faces(quad));
		assertInstanceOf(WritableImage.class, ((PhongMaterial) quad.getMaterial()).getDiffuseMap());
		// getOptions holds both options given to setOptions.
		assertEquals(2, importer.getOptions().size());
		// NONE combined with another option is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> importer.setOptions(ColImportOption.NONE, ColImportOption.IGNORE_LIGHTS));
	}

	@Test
	void failsWithImportException(@TempDir Path dir) throws Exception {
		ColModelImporter importer = new ColModelImporter();
		Path broken = dir.resolve("broken.dae");
		// The library_geometries element is never closed, so the XML is malformed.
		Files.writeString(broken, "<COLLADA version=\"1.4.1\"><library_geometries></COLLADA>");
		assertThrows(ImportException.class, () -> importer.read(broken.toFile()));

		// A COLLADA file of version 1.3.0 is refused.
		Files.writeString(broken, "<COLLADA version=\"1.3.0\"/>");
		assertThrows(ImportException.class, () -> importer.read(broken.toString()));

		Path floats = dir.resolve("floats.dae");
		// A non-numeric token is put into a float list of an otherwise valid file.
		Files.writeString(floats, Files.readString(Path.of(res("twoNodes.dae").toURI())).replace("0 0 1 0 1 1 0 1", "0 0 1 x 1 1 0 1"));
		assertThrows(ImportException.class, () -> importer.read(floats.toUri().toURL()));

		// no reader is made of a bad XML declaration: the parse failure itself reaches the caller
		Path bad = dir.resolve("bad.dae");
		Files.writeString(bad, "<?xml version=\"2.0\"?><COLLADA/>");
		ImportException e = assertThrows(ImportException.class, () -> importer.read(bad.toFile()));
		assertInstanceOf(javax.xml.stream.XMLStreamException.class, e.getCause());

		// A missing file also fails with ImportException rather than an I/O exception.
		assertThrows(ImportException.class, () -> importer.read(new File(dir.toFile(), "missing.dae")));
		// After close the importer refuses any further read, even of a valid resource.
		importer.close();
		assertThrows(ImportException.class, () -> importer.read(res("fold.dae")));
	}

	@Test
	void givesNormalsOfMinusZeroAndZeroOneIndex(@TempDir Path dir) throws Exception {
		// the two faces' normals written 0 0 1 and -0 0 1: one face group, no hard edge
		Path panel = dir.resolve("panel.dae");
		// The fold file's two normals are replaced, so -0 must compare equal to 0 when the
		// importer groups faces by normal.
		Files.writeString(panel, Files.readString(Path.of(res("fold.dae").toURI())).replace("0 0.7 0.7 0 0.7 0.7", "0 0 1 -0 0 1"));
		ColModelImporter importer = new ColModelImporter();
		importer.read(panel.toFile());
		int[] groups = groups(mesh(root(importer).getChildren().get(0), 0));
		assertEquals(groups[0], groups[1]);
	}
}
