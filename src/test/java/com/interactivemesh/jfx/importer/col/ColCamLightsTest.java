/*
 * Reads Collada test files with ColModelImporter and checks the imported cameras, lights,
 * viewpoints, skinned and morphed meshes, material opacity, a referenced second file and a zipped
 * archive. The shared helpers read part2.dae with optional import options and walk the scene graph
 * by child indices, so each assertion names a node by its position under the first imported node.
 */
package com.interactivemesh.jfx.importer.col;

import static com.interactivemesh.jfx.importer.col.ColModelImporterTest.assertNear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.interactivemesh.jfx.FxToolkit;
import com.interactivemesh.jfx.importer.FilePath;
import com.interactivemesh.jfx.importer.Viewpoint;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Affine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColCamLightsTest {

	/**
	 * Image and scene nodes need the JavaFX toolkit, which FxToolkit starts once for all tests.
	 */
	@BeforeAll
	static void startFx() {
		FxToolkit.start();
	}

	/**
	 * Starts at the first imported node and follows one child index per step; every node on the
	 * way but the last must be a Group, or the cast fails.
	 */
	static Node child(ColModelImporter importer, int... path) {
		Node node = importer.getImport()[0];
		for (int i : path) {
			node = ((Group) node).getChildren().get(i);
		}
		return node;
	}

	static ColModelImporter read(ColImportOption... options) {
		ColModelImporter importer = new ColModelImporter();
		// Options are set only when given, so read() keeps the importer's defaults.
		if (options.length > 0) {
			importer.setOptions(options);
		}
		importer.read(ColModelImporterTest.res("part2.dae"));
		return importer;
	}

	@Test
	void importsCameraAndLightsUnderTransformedNodes() {
		ColModelImporter importer = read();
		Node[] camLights = importer.getCamLights();
		// One camera followed by four lights, in the order asserted below.
		assertEquals(5, camLights.length);

		PerspectiveCamera cam = (PerspectiveCamera) camLights[0];
		assertSame(child(importer, 0, 0), cam);
		assertEquals("camNode", cam.getParent().getId());
		assertEquals(40, cam.getFieldOfView());
		assertEquals(500, cam.getFarClip());

		Viewpoint vp = importer.getViewpoints()[0];
		assertEquals("Cam", vp.getName());
		assertEquals(40, vp.getFieldOfView());
		assertTrue(vp.isVerticalFieldOfView());
		assertEquals(0.5, vp.getNearClip());
		// at z 10 looking down -z in the Y_UP file: at -10 looking along +z in JavaFX, y up
		assertNear(new Point3D(0, 0, -10), vp.getTransform().transform(0, 0, 0));
		// The forward axis +z and the JavaFX up direction -y stay unchanged, so the camera is only
		// moved, not turned.
		assertNear(new Point3D(0, 0, 1), vp.getTransform().deltaTransform(0, 0, 1));
		assertNear(new Point3D(0, -1, 0), vp.getTransform().deltaTransform(0, -1, 0));

		// directional, spot and point lights become PointLights as in the X3D importer, placed by
		// their node, with their colours and without attenuation
		PointLight sun = (PointLight) camLights[1];
		assertInstanceOf(Group.class, sun.getParent());
		assertEquals("lightNode", sun.getParent().getId());
		assertEquals(Color.color(1, 1, 0.5), sun.getColor());
		PointLight lamp = (PointLight) camLights[2];
		// Compares the exact class rather than using instanceof, so a subclass of PointLight would
		// fail here.
		assertEquals(PointLight.class, lamp.getClass());
		assertEquals(Color.LIME, lamp.getColor());
		assertEquals(0, lamp.getLinearAttenuation());
		assertEquals(Color.color(0.2, 0.2, 0.2), ((AmbientLight) camLights[3]).getColor());
		PointLight bulb = (PointLight) camLights[4];
		assertEquals(Color.RED, bulb.getColor());
		assertEquals(0, bulb.getQuadraticAttenuation());
	}

	@Test
	void ignoresCamerasOrLights() {
		ColModelImporter noCams = read(ColImportOption.IGNORE_CAMERAS);
		// Dropping the camera leaves the four lights; viewpoints become null rather than empty,
		// and the camera's group stays with no children.
		assertEquals(4, noCams.getCamLights().length);
		assertNull(noCams.getViewpoints());
		assertEquals(0, ((Group) child(noCams, 0)).getChildren().size());

		ColModelImporter noLights = read(ColImportOption.IGNORE_LIGHTS);
		// Without lights only the camera remains, still with its single viewpoint.
		assertEquals(1, noLights.getCamLights().length);
		assertInstanceOf(PerspectiveCamera.class, noLights.getCamLights()[0]);
		assertEquals(1, noLights.getViewpoints().length);
	}

	@Test
	void showsSkinnedAndMorphedSourceMeshesWithTheirMaterials() {
		ColModelImporter importer = read();
		Group skin = (Group) child(importer, 2, 0);
		assertEquals("Skin", skin.getId());
		assertEquals(5, ((Affine) skin.getTransforms().get(0)).getTx());
		MeshView skinned = (MeshView) skin.getChildren().get(0);
		assertSame(importer.getNamedMaterials().get("AOne"), skinned.getMaterial());

		Group morph = (Group) child(importer, 3, 0);
		assertEquals("morphC", morph.getId());
		MeshView morphed = (MeshView) morph.getChildren().get(0);
		// Skin and morph show the same source mesh object, differing only in material.
		assertSame(skinned.getMesh(), morphed.getMesh());
		assertSame(importer.getNamedMaterials().get("RgbZero"), morphed.getMaterial());
	}

	@Test
	void invertsTransparencyWithReverseTransparency() {
		ColModelImporter importer = read();
		assertEquals(0.25, importer.getNamedMaterials().get("AOne").getDiffuseColor().getOpacity(), 0.01);
		assertEquals(0.6, importer.getNamedMaterials().get("RgbZero").getDiffuseColor().getOpacity(), 0.01);

		importer = read(ColImportOption.REVERSE_TRANSPARENCY);
		// REVERSE_TRANSPARENCY yields one minus the default opacity: 0.25 becomes 0.75 and 0.6
		// becomes 0.4, within 0.01.
		assertEquals(0.75, importer.getNamedMaterials().get("AOne").getDiffuseColor().getOpacity(), 0.01);
		assertEquals(0.4, importer.getNamedMaterials().get("RgbZero").getDiffuseColor().getOpacity(), 0.01);
	}

	@Test
	void readsTheNodeOfASecondFile() {
		ColModelImporter importer = read();
		Group ext = (Group) child(importer, 4, 0);
		assertEquals("Ext", ext.getId());
		// second.dae instances the geometry of the first file again, which is not read twice
		assertInstanceOf(MeshView.class, ext.getChildren().get(0));
		FilePath[] paths = importer.getColladaFilePaths();
		// One extra file was read; its imported path is kept as written in the file, while its URL
		// is resolved next to the test resources.
		assertEquals(1, paths.length);
		assertEquals("second.dae", paths[0].getImportedPath());
		assertEquals(ColModelImporterTest.res("second.dae"), paths[0].getUrl());
	}

	@Test
	void readsTheRootDaeOfAZaeArchive(@TempDir Path dir) throws Exception {
		// The manifest names the root document inside the archive, and tex.png sits beside it in
		// m/, so the document's texture is found within the archive.
		Path zae = dir.resolve("model.zae");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zae))) {
			put(zip, "manifest.xml", "<dae_root>./m/model.dae</dae_root>".getBytes());
			put(zip, "m/model.dae", ColModelImporterTest.res("twoNodes.dae").openStream().readAllBytes());
			put(zip, "m/tex.png", ColModelImporterTest.res("tex.png").openStream().readAllBytes());
		}
		ColModelImporter importer = new ColModelImporter();
		importer.read(zae.toFile());

		assertEquals(2, ((Group) importer.getImport()[0]).getChildren().size());
		MeshView quad = (MeshView) child(importer, 0, 0);
		FilePath path = importer.getImageFilePaths().get(((PhongMaterial) quad.getMaterial()).getDiffuseMap());
		// The texture's URL is a jar: URL of the archive with the entry path after "!/".
		assertEquals("jar:" + zae.toUri().toURL() + "!/m/tex.png", path.getUrl().toString());
	}

	/**
	 * Each entry is closed before the next one is started.
	 */
	static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}
}
