package com.interactivemesh.jfx.importer.col;

/** A surface (1.4.1): the id of the image it is made from. */
final class Surface {

	String initFrom = null;
}
