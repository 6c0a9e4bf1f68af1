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
			}
		}
		return group;
	}
}
