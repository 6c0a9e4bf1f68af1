/*
 * Fills a Sampler from the children of its element: the url of instance_image and the text of
 * source, while extra subtrees go to the null parser; control returns to the parent at the
 * matching end tag.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a sampler element (sampler2D and the other kinds). */
final class SamplerParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private Sampler sampler = null;
	private String returnTag = null;

	SamplerParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Sampler sampler) {
		this.parent = aep;
		this.sampler = sampler;
		// Read at setup, while the reader is on the opening tag, so the end tag of any sampler
		// kind ends this parser.
		this.returnTag = xfp.xR.getLocalName();
	}

	@Override
	void close() {
		parent = null;
		sampler = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (tag.equals("instance_image")) {
			sampler.imageUrl = attr("url");
		} else if (tag.equals("extra")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals(returnTag)) {
			xfp.setParser(parent);
			close();
		} else if (tag.equals("source")) {
			sampler.source = text();
		}
	}
}
