/*
 * Collects the path of one image and returns control to the parent at the image end tag. Every
 * other child subtree goes to the null parser.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads an image element: the path of init_from (1.4.1) or of init_from/ref (1.5). */
final class ImageCParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private ImageC image = null;

	ImageCParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final ImageC image) {
		this.parent = aep;
		this.image = image;
		image.id = attr("id");
	}

	@Override
	void close() {
		parent = null;
		image = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (!tag.equals("init_from") && !tag.equals("ref")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("image")) {
			xfp.setParser(parent);
			close();
		} else {
			// Both init_from and ref set path at their end tags, so the one ending last wins.
			image.path = text();
		}
	}
}
