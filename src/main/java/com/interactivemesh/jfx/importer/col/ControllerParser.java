/*
 * Fills a Controller from a controller element, creating its skin or morph at their start tags.
 * Each source becomes a Source element of the collada and is handed to the source parser. Inputs
 * are attached by semantic, depending on which of joints, vertex_weights or targets was opened
 * last. The numeric leaves bind_shape_matrix, vcount and v are read at their end tags, and any
 * child not listed, such as extra, is skipped with a null parser.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a controller element with its skin or morph. */
final class ControllerParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private COLLADA collada = null;
	private Controller controller = null;
	private Controller.Skin skin = null;
	private Controller.Morph morph = null;
	/** joints, vertex_weights or targets */
	private String inputs = null;

	ControllerParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Controller controller, final COLLADA collada) {
		this.parent = aep;
		this.controller = controller;
		this.collada = collada;
		controller.id = attr("id");
		controller.name = attr("name");
	}

	@Override
	void close() {
		parent = null;
		collada = null;
		controller = null;
		skin = null;
		morph = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		switch (tag) {
		case "skin":
			skin = controller.createSkin(attr("source"));
			break;
		case "morph":
			morph = controller.createMorph(attr("source"), attr("method"));
			break;
		case "asset":
			controller.asset = new Asset();
			xfp.setAssetParser(this, controller.asset);
			break;
		case "source":
			final Source source = new Source();
			collada.elements.add(source);
			xfp.setSourceParser(this, source);
			break;
		case "vertex_weights":
			// The count defaults to 0 when the attribute is absent.
			skin.vertexWeightCounts = intAttr("count", 0);
			inputs = tag;
			break;
		case "joints":
		case "targets":
			inputs = tag;
			break;
		case "input":
			input(attr("semantic"));
			break;
		case "bind_shape_matrix":
		case "vcount":
		case "v":
			// These leaves hold only text, which their end tags read, so no parser is switched.
			break;
		default:
			xfp.setNullParser(this, tag);
		}
	}

	/**
	 * vertex_weights inputs become InputS and the others become InputU. Outside vertex_weights,
	 * JOINT and INV_BIND_MATRIX go to the skin and the MORPH_ semantics to the morph, whichever of
	 * joints or targets is open; any other semantic is ignored.
	 */
	private void input(final String semantic) {
		if (inputs.equals("vertex_weights")) {
			if (semantic.equals("JOINT")) {
				skin.vwJointInput = new InputS(this);
			} else if (semantic.equals("WEIGHT")) {
				skin.vwWeightInput = new InputS(this);
			}
		} else if (semantic.equals("JOINT")) {
			skin.jJointInput = new InputU(this);
		} else if (semantic.equals("INV_BIND_MATRIX")) {
			skin.jInvBindMatrixInput = new InputU(this);
		} else if (semantic.equals("MORPH_TARGET")) {
			morph.targetInput = new InputU(this);
		} else if (semantic.equals("MORPH_WEIGHT")) {
			morph.weightInput = new InputU(this);
		}
	}

	@Override
	void endElement(final String tag) {
		switch (tag) {
		case "controller":
			xfp.setParser(parent);
			close();
			break;
		case "bind_shape_matrix":
			// Sixteen floats of a 4x4 matrix; numbers missing from the text stay 0.
			skin.bindShapeMatrix = floats(16);
			break;
		case "vcount":
			// ints keeps every integer of the text in order, so a vcount of 2 1 3 gives {2, 1, 3}.
			skin.vcounts = ints();
			break;
		case "v":
			skin.vs = ints();
			break;
		default:
		}
	}
}
