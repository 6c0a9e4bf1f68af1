/*
 * Represents a COLLADA controller carrying morph or skin data. initialize registers it in the
 * element cache by id and fixes a unique name, which getControllerInstanceName then extends for
 * each instance.
 */
package com.interactivemesh.jfx.importer.col;

final class Controller extends AbstractIdElement {

	String name = null;
	Asset asset = null;
	private Morph morph = null; // MorphTargets animation
	private Skin skin = null; // SkinWeights animation
	private int instanceContrlNameExt = 0;

	Controller() {
	}

	/** Sets the unique name and stores the id of this controller to the element cache. */
	@Override
	void initialize(final ElementBase base, ElementCache ec) {
		super.initialize(base, ec);

		if (id != null) {
			ec.putController(id, this);
		}

		// Fallback order for an empty name: the id, then Morph, Skin or Controller by which data
		// was created, so createMorph or createSkin must run before initialize for that choice.
		if (this.name == null || this.name.length() < 1) {
			if (this.id != null && id.length() > 0) {
				this.name = this.id;
			} else {
				if (morph != null) {
					this.name = "Morph";
				} else if (skin != null) {
					this.name = "Skin";
				} else {
					this.name = "Controller";
				}
			}
		}

		name = base.createUniqueName(name);

		if (asset != null) {
			asset.initialize(base, ec);
		}
	}

	Morph createMorph(final String source, final String method) {
		morph = new Morph();
		morph.source = source;

		// A null method keeps the NORMALIZED default from Morph.
		if (method != null) {
			morph.method = method;
		}

		return morph;
	}

	Morph getMorph() {
		return morph;
	}

	Skin createSkin(final String source) {
		skin = new Skin();
		skin.source = source;
		return skin;
	}

	Skin getSkin() {
		return skin;
	}


	/**
	 * The first call returns the name itself and later calls append a counter: for name Skin,
	 * successive calls yield Skin, Skin-1, Skin-2.
	 */
	String getControllerInstanceName() {

		String cins_name = name;
		if (instanceContrlNameExt > 0) {
			cins_name = name + "-" + instanceContrlNameExt;
		}
		instanceContrlNameExt++;
		return cins_name;
	}

	final static class Skin {

		String source = null;
		float[] bindShapeMatrix = null;
		InputU jJointInput = null;
		InputU jInvBindMatrixInput = null;
		int vertexWeightCounts = 0; // vcount, v
		InputS vwJointInput = null;
		InputS vwWeightInput = null;
		int[] vcounts = null;
		int[] vs = null;

		private Skin() {
		}

	}

	final static class Morph {

		String source = null;
		String method = "NORMALIZED";
		InputU targetInput = null;
		InputU weightInput = null;

		private Morph() {
		}
	}

}
