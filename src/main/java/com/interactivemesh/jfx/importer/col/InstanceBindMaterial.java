package com.interactivemesh.jfx.importer.col;

import java.util.HashMap;

/**
 * An instance element of a node (instance_geometry, instance_controller, instance_node,
 * instance_camera, instance_light): its URL and the materials its bind_material binds.
 */
final class InstanceBindMaterial {

	final String tag;
	final String url;
	/** symbol to material URL */
	final HashMap<String, String> materials = new HashMap<>();

	InstanceBindMaterial(final AbstractElementParser p, final String tag) {
		this.tag = tag;
		this.url = p.attr("url");
	}
}
