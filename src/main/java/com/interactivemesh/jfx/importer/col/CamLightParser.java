/*
 * Reads a camera or light element into a CamLight. The type element inside technique_common sets
 * type, and each leaf element is stored as three floats under its tag name. returnTag records
 * whether a camera or a light started this scope, so that its end tag returns control to the
 * parent.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a camera or a light element: its technique_common type and values. */
final class CamLightParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private CamLight camLight = null;
	private String returnTag = null;
	/** The element started last, while no other has started in it. */
	private String leaf = null;

	CamLightParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final CamLight camLight) {
		this.parent = aep;
		this.camLight = camLight;
		// setup must run while the reader is still at the camera or light start tag.
		this.returnTag = xfp.xR.getLocalName();
		camLight.id = attr("id");
		camLight.name = attr("name");
	}

	@Override
	void close() {
		parent = null;
		camLight = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		leaf = tag;
		switch (tag) {
		case "perspective":
		case "orthographic":
		case "ambient":
		case "directional":
		case "point":
		case "spot":
			camLight.type = tag;
			break;
		case "imager":
		case "technique":
		case "extra":
		case "asset":
			xfp.setNullParser(this, tag);
			break;
		default:
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals(returnTag)) {
			xfp.setParser(parent);
			close();
		} else if (tag.equals(leaf)) {
			// For example, a znear of 0.1 is stored as {0.1, 0, 0}, and a color of 1 0.5 0 keeps
			// all three numbers.
			camLight.values.put(tag, floats(3));
		}
		// Clearing leaf at every end tag means an element that contained others is never stored as
		// a value.
		leaf = null;
	}
}
