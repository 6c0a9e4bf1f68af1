package com.interactivemesh.jfx.importer.col;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Transform;

/**
 * A node or a visual scene: its transforms in document order and its children in document order,
 * each a child NodeC or an instance. Each createGroup builds new JavaFX nodes, so a node may be
 * instanced more than once.
 */
final class NodeC extends AbstractIdElement {

	String name = null;
	final ArrayList<Transform> transforms = new ArrayList<>();
	final ArrayList<Object> children = new ArrayList<>();

	Group createGroup() {
		final Group group = new Group();
		base.nameNode(group, name != null ? name : id, "Node");
		group.getTransforms().setAll(transforms);
		final List<Node> nodes = group.getChildren();
		for (Object child : children) {
			if (child instanceof NodeC) {
				nodes.add(((NodeC) child).createGroup());
				continue;
			}
			final InstanceBindMaterial instance = (InstanceBindMaterial) child;
			if (instance.tag.equals("instance_geometry")) {
				final Geometry geometry = cache.get(instance.url, Geometry.class);
				if (geometry != null) {
					geometry.addMeshViews(instance, cache, nodes);
				}
			} else if (instance.tag.equals("instance_node")) {
				final NodeC node = cache.get(instance.url, NodeC.class);
				if (node != null) {
					nodes.add(node.createGroup());
				}
			} else if (instance.tag.equals("instance_controller")) {
				final Controller controller = cache.getController(instance.url);
				if (controller != null) {
					nodes.add(createControllerGroup(controller, instance));
				}
			} else if (instance.tag.equals("instance_camera") && !base.isIgnoreCameras || instance.tag.equals("instance_light") && !base.isIgnoreLights) {
				final CamLight camLight = cache.get(instance.url, CamLight.class);
				if (camLight != null) {
					nodes.add(camLight.create());
				}
			}
		}
		return group;
	}

	/**
	 * The source of a controller, a geometry or another controller, in its bind shape: a skin's
	 * bind shape matrix is the transform of the Group; the materials are those the instance binds.
	 */
	private Group createControllerGroup(final Controller controller, final InstanceBindMaterial instance) {
		final Group group = new Group();
		// the controller's name is unique already, its instances count on from it
		group.setId(controller.getControllerInstanceName());
		base.putNamedNode(group);
		final String source;
		if (controller.getSkin() != null) {
			source = controller.getSkin().source;
			if (controller.getSkin().bindShapeMatrix != null) {
				group.getTransforms().add(NodeParser.affine(controller.getSkin().bindShapeMatrix));
			}
		} else {
			source = controller.getMorph().source;
		}
		final Controller sourceController = controller.cache.getController(source);
		if (sourceController != null) {
			group.getChildren().add(createControllerGroup(sourceController, instance));
		} else {
			final Geometry geometry = controller.cache.get(source, Geometry.class);
			if (geometry != null) {
				geometry.addMeshViews(instance, cache, group.getChildren());
			}
		}
		return group;
	}
}
