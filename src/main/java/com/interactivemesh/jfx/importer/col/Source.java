package com.interactivemesh.jfx.importer.col;

/** A source: its float array and the accessor's count, offset and stride. */
final class Source extends AbstractIdElement {

	float[] floats = null;
	int count = 0;
	int offset = 0;
	int stride = 1;

	/** The first width floats of each of the count elements, packed. */
	float[] values(final int width) {
		if (stride == width && offset == 0 && floats.length == count * width) {
			return floats;
		}
		final float[] values = new float[count * width];
		for (int i = 0; i < count; i++) {
			System.arraycopy(floats, offset + i * stride, values, i * width, Math.min(width, stride));
		}
		return values;
	}
}
