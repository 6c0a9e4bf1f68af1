package com.interactivemesh.jfx.importer.col;

/** A sampler: the sid of its surface (1.4.1) or the URL of its image (1.5). */
final class Sampler {

	String source = null;
	String imageUrl = null;
}
