/*
 * Takes over start and end events for one effect from its parent parser, hands newparam and image
 * subtrees to their own parsers through xfp, and gives control back to the parent at the effect
 * end tag. The channel field holds the tag of the latest value element, such as diffuse or
 * transparent. A later color, float or texture child is stored under that key, so a channel tag
 * must come before its value.
 */
package com.interactivemesh.jfx.importer.col;

/**
 * Reads an effect element: its newparams, images and the profile_COMMON technique. Other profiles
 * are skipped.
 */
final class EffectParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private COLLADA collada = null;
	private Effect effect = null;
	private String channel = null;

	EffectParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Effect effect, final COLLADA collada) {
		this.parent = aep;
		this.effect = effect;
		this.collada = collada;
		effect.id = attr("id");
	}

	@Override
	void close() {
		parent = null;
		collada = null;
		effect = null;
	}

	@Override
	void startElement(final String tag) {
		// Clearing charSize at every start tag means the color and float handlers read only their
		// own text.
		charSize = 0;
		switch (tag) {
		case "profile_COMMON":
		case "technique":
		case "color":
		case "float":
		case "param":
			break;
		case "newparam":
			final ParamFX param = new ParamFX();
			effect.params.add(param);
			xfp.setNSParamParser(this, param);
			break;
		case "image":
			final ImageC image = new ImageC();
			collada.elements.add(image);
			xfp.setImageParser(this, image);
			break;
		case "constant":
		case "lambert":
		case "phong":
		case "blinn":
			effect.shading = tag;
			break;
		case "texture":
			// The texture goes under the channel opened before it, and its children are skipped.
			effect.textures.put(channel, attr("texture"));
			xfp.setNullParser(this, tag);
			break;
		case "transparent":
			// Without an opaque attribute the effect's existing opaque value stays.
			if (attr("opaque") != null) {
				effect.opaque = attr("opaque");
			}
			channel = tag;
			break;
		default:
			if (tag.startsWith("profile_") || tag.equals("asset") || tag.equals("extra") || tag.equals("annotate")) {
				xfp.setNullParser(this, tag);
			} else {
				// Any other tag, for example diffuse or shininess, becomes the key for the values
				// that follow.
				channel = tag;
			}
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("effect")) {
			xfp.setParser(parent);
			close();
		} else if (tag.equals("color")) {
			// The array starts as opaque black before the parsed numbers are written in.
			final float[] color = { 0, 0, 0, 1 };
			xfp.base.cUtils.splitFloatIntoA(chars, charSize, color);
			effect.values.put(channel, color);
		} else if (tag.equals("float")) {
			effect.values.put(channel, floats(1));
		}
	}
}
