package com.interactivemesh.jfx.importer.col;

import java.util.HashMap;

import javafx.scene.AmbientLight;
import javafx.scene.Camera;
import javafx.scene.LightBase;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.transform.Rotate;

/**
 * A camera (perspective, orthographic) or a light (ambient, directional, point, spot) of
 * technique_common, with its values by element name (xfov, yfov, znear, zfar, color ...).
 */
final class CamLight extends AbstractIdElement {

	String name = null;
	String type = null;
	final HashMap<String, float[]> values = new HashMap<>();

	/**
	 * A new JavaFX camera or light, entered in the cameras and lights. COLLADA's cameras and lights
	 * look along -z with y up, JavaFX's cameras along z with y down.
	 */
	Node create() {
		final Node node;
		if (type.equals("perspective") || type.equals("orthographic")) {
			final Camera camera;
			if (type.equals("perspective")) {
				final PerspectiveCamera perspective = new PerspectiveCamera(true);
				if (values.containsKey("yfov")) {
					perspective.setFieldOfView(values.get("yfov")[0]);
				} else if (values.containsKey("xfov")) {
					perspective.setFieldOfView(values.get("xfov")[0]);
					perspective.setVerticalFieldOfView(false);
				}
				camera = perspective;
			} else {
				camera = new ParallelCamera();
			}
			if (values.containsKey("znear")) {
				camera.setNearClip(values.get("znear")[0]);
			}
			if (values.containsKey("zfar")) {
				camera.setFarClip(values.get("zfar")[0]);
			}
			camera.getTransforms().add(new Rotate(180, Rotate.X_AXIS));
			node = camera;
		} else {
			// Directional and spot lights also become a PointLight, as in the X3D importer; no direction
			// and no attenuation are applied.
			final LightBase light = type.equals("ambient") ? new AmbientLight() : new PointLight();
			if (values.containsKey("color")) {
				light.setColor(Effect.color(values.get("color"), 1));
			}
			node = light;
		}
		base.nameNode(node, name != null ? name : id, type.substring(0, 1).toUpperCase() + type.substring(1));
		base.addCamLight(node);
		return node;
	}
}
