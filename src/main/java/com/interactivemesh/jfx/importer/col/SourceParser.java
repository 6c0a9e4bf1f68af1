package com.interactivemesh.jfx.importer.col;

/** Reads a source element: float, int, Name, IDREF and bool arrays and the accessor. */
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
		source.name = attr("name");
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
		} else if (tag.equals("int_array")) {
			source.ints = new int[count];
			if (count > 0) {
				xfp.base.cUtils.splitPosNegIntsInto(chars, charSize, source.ints);
			}
		} else if (tag.equals("Name_array") || tag.equals("IDREF_array")) {
			source.names = xfp.base.cUtils.splitString(text()).toArray(new String[0]);
		} else if (tag.equals("bool_array")) {
			final String[] bools = xfp.base.cUtils.splitString(text()).toArray(new String[0]);
			source.bools = new boolean[bools.length];
			for (int i = 0; i < bools.length; i++) {
				source.bools[i] = bools[i].equals("true") || bools[i].equals("1");
			}
		}
	}
}
