package com.interactivemesh.jfx.importer.col;

/** A shared input of a primitive: its offset into each vertex's indices and its set. */
final class InputS extends InputU {

	int offset = 0;
	int set = 0;

	InputS(final AbstractElementParser p) {
		super(p);
		offset = p.intAttr("offset", 0);
		set = p.intAttr("set", 0);
	}
}
