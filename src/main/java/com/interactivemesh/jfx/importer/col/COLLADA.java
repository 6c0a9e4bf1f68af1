package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.ArrayList;

import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Affine;

/** The parsed content of one COLLADA file. */
final class COLLADA {

	String version = null;
	final Asset asset = new Asset();
	/** The URL of scene/instance_visual_scene. */
	String sceneUrl = null;
	/** Every element with an id: library elements, nodes, sources, images. */
	final ArrayList<AbstractIdElement> elements = new ArrayList<>();
	final ArrayList<Controller> controllers = new ArrayList<>();
	ElementBase base = null;
	ElementCache cache = null;

	/** Enters each element by its id in ec, the cache of this file. */
	void initialize(final ElementBase base, final ElementCache ec) {
		this.base = base;
		cache = ec;
		asset.colAsset.version = version;
		for (AbstractIdElement element : elements) {
			element.initialize(base, ec);
			ec.put(element.id, element);
		}
		for (Controller controller : controllers) {
			controller.initialize(base, ec);
		}
	}

	/**
	 * The instanced visual scene as one Group, whose first transform turns the up axis into
	 * JavaFX's -y and scales by the unit; null without a scene.
	 */
	Node[] createScene() {
		final NodeC scene = cache.get(sceneUrl, NodeC.class);
		if (scene == null) {
			return null;
		}
		final Group root = scene.createGroup();
		final double m = asset.colAsset.unitMeter;
		final Affine axes;
		switch (asset.colAsset.upAxis) {
		case X_UP:
			// x up, -y right, z to the viewer: (x, y, z) -> (-y, -x, -z)
			axes = new Affine(0, -m, 0, 0, -m, 0, 0, 0, 0, 0, -m, 0);
			break;
		case Z_UP:
			// -y to the viewer: (x, y, z) -> (x, -z, y)
			axes = new Affine(m, 0, 0, 0, 0, 0, -m, 0, 0, m, 0, 0);
			break;
		default:
			// a 180 degree turn about x: (x, y, z) -> (x, -y, -z)
			axes = new Affine(m, 0, 0, 0, 0, -m, 0, 0, 0, 0, -m, 0);
		}
		root.getTransforms().add(0, axes);

		// each camera is a viewpoint with its transform to the root
		for (Node node : base.camLights()) {
			if (node instanceof Camera) {
				final Camera camera = (Camera) node;
				final Viewpoint vp = new Viewpoint();
				vp.setName(camera.getId());
				vp.setPerspectiveProjection(camera instanceof PerspectiveCamera);
				if (camera instanceof PerspectiveCamera) {
					vp.setFieldOfView(((PerspectiveCamera) camera).getFieldOfView());
					vp.setVerticalFieldOfView(((PerspectiveCamera) camera).isVerticalFieldOfView());
				}
				vp.setNearClip(camera.getNearClip());
				vp.setFarClip(camera.getFarClip());
				vp.setTransform(new Affine(camera.getLocalToSceneTransform()));
				base.addViewpoint(vp);
			}
		}
		return new Node[] { root };
	}
}
