/*
 * Fills one ParamFX with its sid and hands a surface or sampler child to its own parser, which
 * returns control here. Other children are skipped whole, and control goes back to the parent at
 * the newparam or setparam end tag.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a newparam or setparam element; its surface or sampler goes to its own parser. */
final class NewSetParamParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private ParamFX param = null;

	NewSetParamParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final ParamFX param) {
		this.parent = aep;
		this.param = param;
		param.sid = attr("sid");
	}

	@Override
	void close() {
		parent = null;
		param = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (tag.equals("surface")) {
			param.surface = new Surface();
			xfp.setSurfaceParser(this, param.surface);
		} else if (tag.startsWith("sampler")) {
			param.sampler = new Sampler();
			xfp.setSamplerParser(this, param.sampler);
		} else {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("newparam") || tag.equals("setparam")) {
			xfp.setParser(parent);
			close();
		}
	}
}
