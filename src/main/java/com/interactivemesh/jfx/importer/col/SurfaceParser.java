/*
 * Stores into a Surface the text of its init_from child; every other child subtree is handed to
 * the null parser, and the surface end tag returns control to the parent.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a surface element. */
final class SurfaceParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private Surface surface = null;

	SurfaceParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Surface surface) {
		this.parent = aep;
		this.surface = surface;
	}

	@Override
	void close() {
		parent = null;
		surface = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (!tag.equals("init_from")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("surface")) {
			xfp.setParser(parent);
			close();
		} else {
			surface.initFrom = text();
		}
	}
}
