/*
 * Collects the symbol and target pairs of each instance_material into the InstanceBindMaterial
 * given to setup, skipping technique and extra subtrees.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a bind_material element: the instance_material symbols and targets. */
final class BindMaterialParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private InstanceBindMaterial bindMaterial = null;

	BindMaterialParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final InstanceBindMaterial bindMaterial) {
		this.parent = aep;
		this.bindMaterial = bindMaterial;
	}

	@Override
	void close() {
		parent = null;
		bindMaterial = null;
	}

	@Override
	void startElement(final String tag) {
		if (tag.equals("instance_material")) {
			bindMaterial.materials.put(attr("symbol"), attr("target"));
		} else if (tag.equals("technique") || tag.equals("extra")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("bind_material")) {
			// Control is handed back before close clears parent.
			xfp.setParser(parent);
			close();
		}
	}
}
