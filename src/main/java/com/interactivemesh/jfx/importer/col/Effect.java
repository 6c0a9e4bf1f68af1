package com.interactivemesh.jfx.importer.col;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;

/**
 * An effect's profile_COMMON technique: its shading (phong, blinn, lambert or constant) and, by
 * channel name (emission, diffuse, specular, shininess, transparent, transparency ...), a colour or
 * float value or the sampler of a texture.
 */
final class Effect extends AbstractIdElement {

	String shading = "phong";
	/** The opaque mode of transparent: A_ONE, A_ZERO, RGB_ONE or RGB_ZERO. */
	String opaque = "A_ONE";
	final ArrayList<ParamFX> params = new ArrayList<>();
	final HashMap<String, float[]> values = new HashMap<>();
	final HashMap<String, String> textures = new HashMap<>();

	PhongMaterial createMaterial() {
		final PhongMaterial material = new PhongMaterial();
		final boolean isConstant = shading.equals("constant");
		// JavaFX has no emissive colour: a constant effect shows its emission as diffuse colour
		final String diffuse = isConstant ? "emission" : "diffuse";
		final Image diffuseMap = image(textures.get(diffuse));
		final float[] color = values.get(diffuse);
		if (diffuseMap != null || color == null) {
			material.setDiffuseMap(diffuseMap);
			material.setDiffuseColor(color(new float[] { 1, 1, 1 }, opacity()));
		} else {
			material.setDiffuseColor(color(color, opacity()));
		}
		if (!isConstant) {
			material.setSelfIlluminationMap(image(textures.get("emission")));
		}
		if (shading.equals("phong") || shading.equals("blinn")) {
			material.setSpecularMap(image(textures.get("specular")));
			if (values.containsKey("specular")) {
				material.setSpecularColor(color(values.get("specular"), 1));
			}
			if (values.containsKey("shininess")) {
				material.setSpecularPower(values.get("shininess")[0]);
			}
		}
		return material;
	}

	/**
	 * The opacity that transparent and transparency give in the opaque mode; 1 without transparent.
	 * REVERSE_TRANSPARENCY inverts it.
	 */
	private double opacity() {
		final float[] transparent = values.get("transparent");
		if (transparent == null) {
			return 1;
		}
		final float[] transparency = values.get("transparency");
		final double a = opaque.startsWith("A_") ? transparent[3]
				: transparent[0] * 0.212671 + transparent[1] * 0.715160 + transparent[2] * 0.072169;
		final double f = a * (transparency == null ? 1 : transparency[0]);
		final double opacity = opaque.endsWith("_ONE") ? f : 1 - f;
		return base.isReverseTransparency ? 1 - opacity : opacity;
	}

	static Color color(final float[] c, final double opacity) {
		return Color.color(clamp(c[0]), clamp(c[1]), clamp(c[2]), clamp(opacity));
	}

	private static double clamp(final double v) {
		return Math.min(1, Math.max(0, v));
	}

	private ParamFX param(final String sid) {
		for (ParamFX param : params) {
			if (param.sid != null && param.sid.equals(sid)) {
				return param;
			}
		}
		return null;
	}

	/**
	 * The image of a texture: through its sampler to the sampler's image (1.5) or to the sampler's
	 * surface and its image (1.4.1); without a sampler the texture names the image itself.
	 */
	private Image image(final String texture) {
		if (texture == null) {
			return null;
		}
		String imageUrl = texture;
		final ParamFX sampler = param(texture);
		if (sampler != null && sampler.sampler != null) {
			imageUrl = sampler.sampler.imageUrl;
			final ParamFX surface = param(sampler.sampler.source);
			if (surface != null && surface.surface != null) {
				imageUrl = surface.surface.initFrom;
			}
		}
		final ImageC image = cache.get(imageUrl, ImageC.class);
		return image == null ? null : image.getImage();
	}
}
