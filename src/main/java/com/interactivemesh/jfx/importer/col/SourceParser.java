/*
 * Fills a Source from a source element: the float_array text is read into floats, using the count
 * of its array element, and the accessor's count, offset and stride are stored. Technique and
 * asset subtrees are skipped, and control returns to the parent at the source end tag.
 */
package com.interactivemesh.jfx.importer.col;

/** Reads a source element: its float array and the accessor. */
final class SourceParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private Source source = null;
	private int count = 0;

	SourceParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Source source) {
		this.parent = aep;
		this.source = source;
		source.id = attr("id");
	}

	@Override
	void close() {
		parent = null;
		source = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (tag.endsWith("_array")) {
			// Any element ending in _array sets the count, but only float_array reads it at its
			// end tag.
			count = intAttr("count", 0);
		} else if (tag.equals("accessor")) {
			source.count = intAttr("count", 0);
			source.offset = intAttr("offset", 0);
			source.stride = intAttr("stride", 1);
		} else if (tag.equals("technique") || tag.equals("asset")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.equals("source")) {
			xfp.setParser(parent);
			close();
		} else if (tag.equals("float_array")) {
			source.floats = floats(count);
		}
	}
}
