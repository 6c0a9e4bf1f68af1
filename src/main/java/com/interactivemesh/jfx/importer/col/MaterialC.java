package com.interactivemesh.jfx.importer.col;

import javafx.scene.paint.PhongMaterial;

/** A material: its effect made into a PhongMaterial on first use, named by name or id. */
final class MaterialC extends AbstractIdElement {

	String name = null;
	String effectUrl = null;
	private PhongMaterial material = null;

	PhongMaterial getMaterial() {
		if (material == null) {
			final Effect effect = cache.get(effectUrl, Effect.class);
			material = effect != null ? effect.createMaterial() : new PhongMaterial();
			base.putNamedMaterial(name != null ? name : id, material);
		}
		return material;
	}
}
