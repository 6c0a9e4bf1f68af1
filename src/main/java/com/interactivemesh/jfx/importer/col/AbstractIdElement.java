package com.interactivemesh.jfx.importer.col;

/**
 * A COLLADA element with an id. initialize is called once after the file is parsed; it keeps the
 * import base and the cache of the element's own file, against which its URLs resolve.
 */
abstract class AbstractIdElement {

	String id = null;
	ElementBase base = null;
	ElementCache cache = null;

	void initialize(final ElementBase base, ElementCache ec) {
		this.base = base;
		this.cache = ec;
	}
}
