package com.interactivemesh.jfx.importer.col;

/** An unshared input: semantic and source URL. */
class InputU {

	String semantic = null;
	String source = null;

	InputU(final AbstractElementParser p) {
		semantic = p.attr("semantic");
		source = p.attr("source");
	}
}
