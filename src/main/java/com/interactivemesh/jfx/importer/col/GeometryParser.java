/*
 * Builds one Geometry from parse events. Source subtrees go to a source parser and into the file's
 * elements, input tags go to the vertex inputs or to the open primitive, and p and vcount text
 * fills that primitive. The primitive field is set only between a primitive's start and end tags,
 * which is how an input decides where it belongs. Control returns to the parent at the geometry
 * end tag.
 */
package com.interactivemesh.jfx.importer.col;

/**
 * Reads a geometry element with its mesh: sources, vertices and the primitives triangles,
 * polylist, polygons, trifans and tristrips. Other geometry kinds, lines and polygons with holes
 * are skipped.
 */
final class GeometryParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private COLLADA collada = null;
	private Geometry geometry = null;
	private Geometry.Primitive primitive = null;

	GeometryParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Geometry geometry, final COLLADA collada) {
		this.parent = aep;
		this.geometry = geometry;
		this.collada = collada;
		geometry.id = attr("id");
		geometry.name = attr("name");
	}

	@Override
	void close() {
		parent = null;
		collada = null;
		geometry = null;
		primitive = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		switch (tag) {
		case "mesh":
		case "vertices":
		case "p":
		case "vcount":
			break;
		case "source":
			final Source source = new Source();
			collada.elements.add(source);
			xfp.setSourceParser(this, source);
			break;
		case "input":
			// Inputs inside vertices come while no primitive is open, because endElement resets
			// primitive at each primitive's end.
			if (primitive == null) {
				geometry.vertexInputs.add(new InputU(this));
			} else {
				primitive.inputs.add(new InputS(this));
			}
			break;
		case "triangles":
		case "polylist":
		case "polygons":
		case "trifans":
		case "tristrips":
			primitive = new Geometry.Primitive(tag, attr("material"));
			geometry.primitives.add(primitive);
			break;
		default:
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		switch (tag) {
		case "geometry":
			xfp.setParser(parent);
			close();
			break;
		case "p":
			primitive.ps.add(ints());
			break;
		case "vcount":
			primitive.vcount = ints();
			break;
		case "triangles":
		case "polylist":
		case "polygons":
		case "trifans":
		case "tristrips":
			primitive = null;
			break;
		default:
		}
	}
}
