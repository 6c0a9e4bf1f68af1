package com.interactivemesh.jfx.importer.col;

import java.util.Arrays;

import javax.xml.stream.XMLStreamReader;

/**
 * Handles the parse events of one element scope. A parser hands control on with one of the
 * set*Parser methods of ColladaFileParser and takes it back through setParser. The text of an
 * element is collected in chars: each startElement empties it, so at a leaf's end it holds the
 * leaf's text.
 */
abstract class AbstractElementParser {

	final ColladaFileParser xfp;

	char[] chars = new char[256];
	int charSize = 0;

	AbstractElementParser(final ColladaFileParser xfp) {
		this.xfp = xfp;
	}

	abstract void close();

	abstract void startElement(String tag);

	abstract void endElement(String tag);

	/** Appends one piece of text; the reader does not coalesce, so text may come in pieces. */
	void characters() {
		final XMLStreamReader xR = xfp.xR;
		final int length = xR.getTextLength();
		if (charSize + length > chars.length) {
			chars = Arrays.copyOf(chars, Math.max(chars.length * 2, charSize + length));
		}
		System.arraycopy(xR.getTextCharacters(), xR.getTextStart(), chars, charSize, length);
		charSize += length;
	}

	String attr(final String name) {
		return xfp.xR.getAttributeValue(null, name);
	}

	int intAttr(final String name, final int defaultValue) {
		final String value = attr(name);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	String text() {
		return xfp.base.cUtils.trimString(chars, charSize);
	}

	/** The first count numbers of the text; missing ones stay 0. */
	float[] floats(final int count) {
		final float[] values = new float[count];
		if (charSize > 0) {
			xfp.base.cUtils.splitFloatIntoA(chars, charSize, values);
		}
		return values;
	}

	/** All unsigned integers of the text. */
	int[] ints() {
		final int[] bufferParas = { 0 };
		final int[] values = xfp.base.cUtils.splitAndAddIntegerInto(chars, charSize, new int[16], bufferParas);
		return Arrays.copyOf(values, bufferParas[0]);
	}
}
