package com.interactivemesh.jfx.importer.col;

/**
 * Skips an element and its whole subtree. level counts nested elements with the same tag, so that
 * only the matching end tag returns control to the parent parser.
 */
final class NullParser extends AbstractElementParser {

	private AbstractElementParser parentParser = null;
	private String returnTag = null;
	private int level = 0;

	NullParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser parent, final String tag) {
		parentParser = parent;
		returnTag = tag;
		level = 0;
	}

	@Override
	void close() {
		parentParser = null;
	}

	/** Ignored text is not collected. */
	@Override
	void characters() {
	}

	@Override
	void startElement(final String tag) {
		if (tag.equals(returnTag)) {
			++level;
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals(returnTag)) {
			if (level == 0) {
				xfp.setParser(parentParser);
				parentParser = null;
				returnTag = null;
			} else {
				--level;
			}
		}
	}
}
