/*
 * Turns X3D attribute text into numbers, strings, resource URLs and JavaFX transforms for the
 * importer. The splitFloats*, splitPosIntegers and splitPosIntegersSep methods split text on
 * whitespace and commas into three grow-only buffers held by this instance, and they return only a
 * count. A caller must therefore read getFloatValues, getIntValues or getPolygonLengths right
 * after the call, before the next split overwrites the buffer. The
 * splitInteger/splitFloat/splitDouble family and the get*Array wrappers return freshly allocated
 * arrays instead. Path methods first try a string as an absolute URL and otherwise resolve it
 * against a base URL, and createAndAddTransforms parses transform fields through splitFloats and
 * appends the resulting chain to a node.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.ImportException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.transform.NonInvertibleTransformException;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

final class XUtils {
    /**
     * Shared output buffer for every float split method. It starts with room for 200000 values, is
     * grown by adjustFloatValues and is never shrunk, so its length is usually larger than the
     * valid count returned by the last split.
     */
    private float[] floatValues = new float[50000 * 4];
    /**
     * Shared output for splitPosIntegers and splitPosIntegersSep, holding the parsed indices in
     * order; it starts with 1200000 entries.
     */
    private int[] intValues = new int[50000 * 24];
    /**
     * Per-polygon index counts written by splitPosIntegersSep. Entry k tells how many consecutive
     * entries of intValues belong to polygon k.
     */
    private int[] polygonLengths = new int[50000 * 8];

    /**
     * Drops the float and int buffers so their memory can be reclaimed once parsing is over. The
     * float and integer split methods dereference these fields, so they are not called after this.
     */
    void close() {
        floatValues = null;
        intValues = null;
    }

    //---------------------------------------------------------------------------------------------
    //
    // Provide float- and integer-arrays with variable size

    private void adjustFloatValues(int n, int minlength) {
        // Grows only when the requested minimum exceeds the current length, to whichever is
        // larger: that minimum or 1.5 times the current length. A 200000 buffer asked for 250000
        // becomes 300000. Only the first n entries are carried over, so n = 0 at the start of a
        // parse skips the copy because the old values are about to be overwritten.
        if (minlength > floatValues.length) {
            int newLength = Math.max(minlength, (int) (floatValues.length * 1.5f));
            float[] oldData;
            if (n > 0) {
                oldData = floatValues;
                floatValues = new float[newLength];
                System.arraycopy(oldData, 0, floatValues, 0, n);
            } else {
                floatValues = new float[newLength];
            }
        }
    }

    /**
     * Same growth rule as adjustFloatValues, applied to intValues.
     */
    private void adjustIntValues(int n, int minlength) {
        if (minlength > intValues.length) {
            int newLength = Math.max(minlength, (int) (intValues.length * 1.5f));
            int[] oldData;
            if (n > 0) {
                oldData = intValues;
                intValues = new int[newLength];
                System.arraycopy(oldData, 0, intValues, 0, n);
            } else {
                intValues = new int[newLength];
            }
        }
    }

    /**
     * Same growth rule for polygonLengths; callers pass the number of lengths already written as n
     * so those survive the reallocation.
     */
    private void adjustPolygonLengths(int n, int minlength) {
        if (minlength > polygonLengths.length) {
            int newLength = Math.max(minlength, (int) (polygonLengths.length * 1.5f));
            int[] oldData;
            if (n > 0) {
                oldData = polygonLengths;
                polygonLengths = new int[newLength];
                System.arraycopy(oldData, 0, polygonLengths, 0, n);
            } else {
                polygonLengths = new int[newLength];
            }
        }
    }

    /**
     * Returns the live buffer itself. Only indices below the count from the last float split are
     * meaningful, and the next float split rewrites it.
     */
    float[] getFloatValues() {
        return floatValues;
    }

    /**
     * Live buffer filled by the last integer split; its valid length is the count that split
     * returned.
     */
    int[] getIntValues() {
        return intValues;
    }

    /**
     * Live buffer of polygon sizes; its valid length is the second element returned by
     * splitPosIntegersSep.
     */
    int[] getPolygonLengths() {
        return polygonLengths;
    }

    //---------------------------------------------------------------------------------------------
    //
    // String to values. Values are separated by whitespace or commas.

    int splitFloats(String text) {
        // Parses each run of characters that are above ' ' and not a comma as one float into
        // floatValues, and returns the count: "1.5, 2 3" stores 1.5, 2.0, 3.0 and returns 3. The
        // text needs at least one character, because the first charAt comes before any length
        // test.
        char c;
        int dataCount = 0;
        int i = 0;
        int textLen = text.length();
        int startPos = 0;
        // Pre-sizes for about one value per 8 characters of text; since the buffer never shrinks,
        // this usually keeps the earlier allocation.
        adjustFloatValues(0, (int) (textLen / 8.0f));
        try {
            while (true) {
                c = text.charAt(i);
                // Any char at or below ' ' (space, tab, newline and other control characters) and
                // the comma act as separators, and runs of separators produce no empty values.
                if (c > ' ' && c != ',') {
                    startPos = i;
                    i++;
                    while (i < textLen) {
                        c = text.charAt(i);
                        if (c > ' ' && c != ',') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    // When the estimate was too low, the buffer grows to hold the values read so
                    // far plus one value per 7 remaining characters, keeping the dataCount values
                    // already parsed.
                    if (dataCount >= floatValues.length) {
                        adjustFloatValues(dataCount, dataCount + 1 + ((textLen - i) / 7));
                    }
                    // A token Float.parseFloat rejects, such as "abc", ends the whole parse
                    // through the ImportException thrown below.
                    floatValues[dataCount++] = Float.parseFloat(text.substring(startPos, i));
                }
                // Steps past the separator that ended the token, or past a leading separator; the
                // loop ends once the index reaches the text length.
                i++;
                if (i >= textLen)
                    break;
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split float : " + e.getMessage(), e);
        }
        return dataCount;
    }

    /**
     * Splits text exactly as splitFloats does, but treats the values as x y z triples and negates
     * the second and third value of each: "1 2 3 4 0 6" yields 1, -2, -3, 4, 0, -6.
     */
    int splitFloatsCoordFlippedYZ(String text) {
        char c;
        int dataCount = 0;
        int i = 0;
        int textLen = text.length();
        int startPos = 0;
        // fz is the position inside the current triple: 0 for x, 1 for y and 2 for z, wrapping
        // back to 0 after z. The triples line up only when the first value is an x.
        int fz = 0;
        float val = 0;
        adjustFloatValues(0, (int) (textLen / 8.0f));
        try {
            while (true) {
                c = text.charAt(i);
                if (c > ' ' && c != ',') {
                    startPos = i;
                    i++;
                    while (i < textLen) {
                        c = text.charAt(i);
                        if (c > ' ' && c != ',') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    if (dataCount >= floatValues.length) {
                        adjustFloatValues(dataCount, dataCount + 1 + ((textLen - i) / 7));
                    }
                    val = (Float.parseFloat(text.substring(startPos, i)));
                    if (fz == 0) {
                        fz = 1;
                    } else {
                        // Zero is left unnegated so the buffer holds +0.0f rather than -0.0f.
                        if (val != 0) val = -val;
                        if (fz == 1) {
                            fz = 2;
                        } else {
                            fz = 0;
                        }
                    }
                    floatValues[dataCount++] = val;
                }
                i++;
                if (i >= textLen)
                    break;
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split float : " + e.getMessage(), e);
        }
        return dataCount;
    }

    // replaces every second value by (1 - val)
    int splitFloatsTexCoord2DFlippedY(String text) {
        // fy toggles on every value, so each (u, v) pair keeps u and stores 1 - v: "0.25 0.75"
        // gives 0.25, 0.25.
        char c;
        int dataCount = 0;
        int i = 0;
        int textLen = text.length();
        int startPos = 0;
        int fy = 0;
        adjustFloatValues(0, (int) (textLen / 8.0f));
        try {
            while (true) {
                c = text.charAt(i);
                if (c > ' ' && c != ',') {
                    startPos = i;
                    i++;
                    while (i < textLen) {
                        c = text.charAt(i);
                        if (c > ' ' && c != ',') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    if (dataCount >= floatValues.length) {
                        adjustFloatValues(dataCount, dataCount + 1 + ((textLen - i) / 7));
                    }
                    if (fy != 0) {
                        floatValues[dataCount++] = 1.0f - (Float.parseFloat(text.substring(startPos, i)));
                    } else {
                        floatValues[dataCount++] = (Float.parseFloat(text.substring(startPos, i)));
                    }
                    fy = (fy == 0) ? 1 : 0;
                }
                i++;
                if (i >= textLen)
                    break;
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split float : " + e.getMessage(), e);
        }

        return dataCount;
    }

    /**
     * Negates Y and Z as splitFloatsCoordFlippedYZ does, but parses each token with
     * Double.parseDouble and then rounds it to float when narrowing.
     */
    int splitDoublesCoordFlippedYZ(String text) {
        char c;
        int dataCount = 0;
        int i = 0;
        int textLen = text.length();
        int startPos = 0;
        int fz = 0;
        float val = 0;
        // The size estimates assume longer tokens than splitFloats does: one value per 12
        // characters up front and one per 10 remaining characters when growing.
        adjustFloatValues(0, (int) (textLen / 12.0f));
        try {
            while (true) {
                c = text.charAt(i);
                if (c > ' ' && c != ',') {
                    startPos = i;
                    i++;
                    while (i < textLen) {
                        c = text.charAt(i);
                        if (c > ' ' && c != ',') {
                            i++;
                        } else {
                            break;
                        }
                    }
                    if (dataCount >= floatValues.length) {
                        adjustFloatValues(dataCount, dataCount + 1 + ((textLen - i) / 10));
                    }
                    val = ((float) Double.parseDouble(text.substring(startPos, i)));
                    if (fz == 0) {
                        fz = 1;
                    } else {
                        if (val != 0) val = -val;
                        if (fz == 1) {
                            fz = 2;
                        } else {
                            fz = 0;
                        }
                    }
                    floatValues[dataCount++] = val;
                }
                i++;
                if (i >= textLen)
                    break;
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split double : " + e.getMessage(), e);
        }

        return dataCount;
    }

    /**
     * Parses unsigned decimal integers into intValues by adding up each character's offset from
     * '0', without Integer.parseInt: "12 7" stores 12 then 7 and returns 2. Tokens are expected to
     * hold only the digits 0-9.
     */
    int splitPosIntegers(String text) {
        char c;
        int dataCount = 0;
        int i = 0;
        int textLen = text.length();
        int value = 0;
        // Pre-sizes for one index per 5 characters of text.
        adjustIntValues(0, (int) (textLen / 5.0f));
        while (true) {
            c = text.charAt(i);
            if (c > ' ' && c != ',') {
                value = 0;
                while (true) {
                    // Each digit shifts the running value one decimal place: for "345" the value
                    // goes 3, 34, 345.
                    value = (value * 10) + (c - '0'); // c - 48
                    if (++i < textLen) {
                        c = text.charAt(i);
                        if (c > ' ' && c != ',')
                            continue;
                    }
                    break;
                }
                if (dataCount >= intValues.length) {
                    adjustIntValues(dataCount, dataCount + 1 + ((int) ((textLen - i) / 5.0f)));
                }
                intValues[dataCount++] = value;
            }
            // The pre-increment skips the separator that ended the token; the loop exits at the
            // end of the text.
            if (++i >= textLen)
                break;
        }
        return dataCount;
    }

    /**
     * Reads an index list in which "-1" closes a polygon. It fills intValues with the indices and
     * polygonLengths with each polygon's count, and returns {index count, polygon count}. "0 1 2
     * -1 2 3 4 5 -1" gives indices 0 1 2 2 3 4 5, lengths 3 and 4, and the result {7, 2}.
     */
    int[] splitPosIntegersSep(String text) {
        char c;
        int dataCount = 0;
        int pDataCount = 0;
        int i = 0;
        int textLen = text.length();
        int value = 0;
        int pDataLen = 0;
        adjustIntValues(0, (int) (textLen / 5.0f));
        // Lengths are pre-sized to one entry per three indices, which is the polygon count for a
        // list made only of triangles.
        adjustPolygonLengths(0, intValues.length / 3);
        while (true) {
            c = text.charAt(i);
            if (c > ' ' && c != ',') {
                // A token starting with '-' is taken as the polygon separator without reading its
                // digits; any other token is an index.
                if (c != '-') {
                    value = 0;
                    while (true) {
                        value = (value * 10) + (c - '0'); // c - 48;
                        if (++i < textLen) {
                            c = text.charAt(i);
                            if (c > ' ' && c != ',')
                                continue;
                        }
                        break;
                    }
                    if (dataCount >= intValues.length) {
                        adjustIntValues(dataCount, dataCount + 1 + ((int) ((textLen - i) / 5.0f)));
                    }
                    intValues[dataCount++] = value;
                    pDataLen++;
                } else {
                    // skip the digit of the "-1" separator
                    i++;
                    // When full, the lengths buffer grows to 1.3 times the index buffer's length,
                    // keeping the pDataCount lengths already stored.
                    if (pDataCount >= polygonLengths.length) {
                        adjustPolygonLengths(pDataCount, (int) (intValues.length * 1.3f));
                    }
                    // Records the vertex count of the polygon just closed and starts counting the
                    // next one from zero.
                    polygonLengths[pDataCount++] = pDataLen;
                    pDataLen = 0;
                }
            }
            if (++i >= textLen)
                break;
        }
        // A final polygon with no trailing "-1" is still recorded: "0 1 2" gives lengths [3] and
        // returns {3, 1}.
        if (pDataLen != 0) {
            polygonLengths[pDataCount++] = pDataLen;
        }
        return new int[]{dataCount, pDataCount};
    }

    //---------------------------------------------------------------------------------------------

    int[] splitInteger(String text, int[] data) {
        // Splits text like splitFloats but writes into a new local array sized from data[0], with
        // a floor of 16. data[0] is the caller's capacity hint on entry and the count of values
        // found on return. The returned array may be longer than that count.
        int[] destValues;
        int pos = 0;
        int numFound = 0;
        int startPos = 0;
        int endPos = -1;
        int textLen = text.length();
        int valuesLen = Math.max(16, data[0]);
        destValues = new int[valuesLen];
        char c = ' ';
        try {
            while (pos < textLen) {
                // A token that ends at a separator is parsed there. A token that runs to the end
                // of the text leaves the inner loop unparsed and is handled after the outer loop.
                if ((c = text.charAt(pos)) > ' ' && c != ',') {
                    startPos = pos++;
                    while (pos < textLen) {
                        if ((c = text.charAt(pos)) > ' ' && c != ',') {
                            pos++;
                        } else {
                            endPos = pos;
                            // When the array is full it grows to 1.5 times the count found; since
                            // the length starts at 16 or more, the first growth gives at least 24.
                            if (valuesLen == numFound) {
                                int[] oldData = destValues;
                                valuesLen = (int) (numFound * 1.5);
                                destValues = new int[valuesLen];
                                System.arraycopy(oldData, 0, destValues, 0, numFound);
                            }
                            destValues[numFound++] = Integer.parseInt(text.substring(startPos, endPos), 10);
                            pos++;
                            break;
                        }
                    }
                } else {
                    pos++;
                }
            }
            // startPos beyond endPos means the last token began after the last closed one and ran
            // to the end of the text. For "1 2 3", token "3" starts at 4 while endPos is still 3,
            // so it is parsed here. Text ending in a separator leaves endPos past startPos, and
            // nothing more is added.
            if (startPos > endPos) {
                // This grow step adds just one slot, enough for the single trailing value.
                if (valuesLen == numFound) {
                    int[] oldData = destValues;
                    destValues = new int[oldData.length + 1];
                    System.arraycopy(oldData, 0, destValues, 0, numFound);
                }
                destValues[numFound++] = Integer.parseInt(text.substring(startPos, textLen), 10);
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split integer: ", e);
        }
        // The count goes back through the in-out array because the return value is the array
        // itself.
        data[0] = numFound;
        return destValues;
    }

    // ---------------------------------------------------------------------------------------------

    float[] splitFloat(String text, int[] data) {
        // Float counterpart of splitInteger, with the same in-out use of data[0], the same growth
        // and the same trailing-token handling.
        float[] destValues;
        int pos = 0;
        int numFound = 0;
        int startPos = 0;
        int endPos = -1;
        int textLen = text.length();
        int valuesLen = Math.max(16, data[0]);
        destValues = new float[valuesLen];
        char c = ' ';
        try {
            while (pos < textLen) {
                if ((c = text.charAt(pos)) > ' ' && c != ',') {
                    startPos = pos++;
                    while (pos < textLen) {
                        if ((c = text.charAt(pos)) > ' ' && c != ',') {
                            pos++;
                        } else {
                            endPos = pos;
                            if (valuesLen == numFound) {
                                float[] oldData = destValues;
                                valuesLen = (int) (numFound * 1.5);
                                destValues = new float[valuesLen];
                                System.arraycopy(oldData, 0, destValues, 0, numFound);
                            }
                            destValues[numFound++] = Float.parseFloat(text.substring(startPos, endPos));
                            pos++;
                            break;
                        }
                    }
                } else {
                    pos++;
                }
            }
            if (startPos > endPos) {
                if (valuesLen == numFound) {
                    float[] oldData = destValues;
                    destValues = new float[oldData.length + 1];
                    System.arraycopy(oldData, 0, destValues, 0, numFound);
                }
                destValues[numFound++] = Float.parseFloat(text.substring(startPos, textLen));
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split float: ", e);
        }
        data[0] = numFound;
        return destValues;
    }

    // ---------------------------------------------------------------------------------------------

    double[] splitDouble(String text, int[] data) {
        // Double counterpart of splitInteger; values keep full double precision.
        double[] destValues;
        int pos = 0;
        int numFound = 0;
        int startPos = 0;
        int endPos = -1;
        int textLen = text.length();
        int valuesLen = Math.max(16, data[0]);
        destValues = new double[valuesLen];
        char c = ' ';
        try {
            while (pos < textLen) {
                if ((c = text.charAt(pos)) > ' ' && c != ',') {
                    startPos = pos++;
                    while (pos < textLen) {
                        if ((c = text.charAt(pos)) > ' ' && c != ',') {
                            pos++;
                        } else {
                            endPos = pos;
                            if (valuesLen == numFound) {
                                double[] oldData = destValues;
                                valuesLen = (int) (numFound * 1.5);
                                destValues = new double[valuesLen];
                                System.arraycopy(oldData, 0, destValues, 0, numFound);
                            }
                            destValues[numFound++] = Double.parseDouble(text.substring(startPos, endPos));
                            pos++;
                            break;
                        }
                    }
                } else {
                    pos++;
                }
            }
            if (startPos > endPos) {
                if (valuesLen == numFound) {
                    double[] oldData = destValues;
                    destValues = new double[oldData.length + 1];
                    System.arraycopy(oldData, 0, destValues, 0, numFound);
                }
                destValues[numFound++] = Double.parseDouble(text.substring(startPos, textLen));
            }
        }
        catch (NumberFormatException e) {
            throw new ImportException("split double: ", e);
        }
        data[0] = numFound;
        return destValues;
    }

    //---------------------------------------------------------------------------------------------

    ArrayList<String> splitString(String text, int size) {
        ArrayList<String> list;
        // Splits on the same separators as the numeric parsers and keeps each token as a
        // substring. size only sets the list's initial capacity, raised to 4 when smaller.
        list = new ArrayList<>(Math.max(4, size));
        char c = ' ';
        int i = 0;
        int startPos = 0;
        int endPos = -1;
        int textLen = text.length();
        while (i < textLen) {
            if ((c = text.charAt(i)) > ' ' && c != ',') {
                startPos = i++;
                while (i < textLen) {
                    if ((c = text.charAt(i)) > ' ' && c != ',') {
                        i++;
                    } else {
                        endPos = i;
                        list.add(text.substring(startPos, endPos));
                        i++;
                        break;
                    }
                }
            } else {
                i++;
            }
        }
        // Adds a token that runs to the end of the text, using the same startPos/endPos test as
        // splitInteger.
        if (startPos > endPos)
            list.add(text.substring(startPos, textLen));
        return list;
    }

//---------------------------------------------------------------------------------------------
//
// Get a single kind of data

    int getInteger(String text) {
        // Trims surrounding whitespace first. Blank text returns Integer.MIN_VALUE as a no-value
        // marker instead of failing, while non-numeric text throws ImportException.
        text = text.trim();
        if (text == null || text.length() < 1)
            return Integer.MIN_VALUE;
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            throw new ImportException("get integer: ", e);
        }
    }

    float getFloat(String text) {
        // Blank text returns NaN as the no-value marker; testing for it needs Float.isNaN, because
        // NaN compares unequal to itself.
        text = text.trim();
        if (text == null || text.length() < 1)
            return Float.NaN;
        try {
            return Float.parseFloat(text);
        }
        catch (NumberFormatException e) {
            throw new ImportException("get float: ", e);
        }
    }

    // ---------------------------------------------------------------------------------------------

    int[] getIntArray(String text) {
        // Guesses one integer per 4 characters as splitInteger's starting capacity, then copies
        // the counted values into an array of exactly that length. Returns null when no value is
        // found.
        int valLen = text.length() / 4;
        int[] bufData = new int[]{valLen};
        int[] bufVal = splitInteger(text, bufData);
        valLen = bufData[0];
        if (bufVal == null || valLen < 1)
            return null;
        int[] data = new int[valLen];
        // Both branches copy the same valLen values; System.arraycopy is used for the longer runs.
        if (valLen > 16)
            System.arraycopy(bufVal, 0, data, 0, valLen);
        else {
            for (int i = 0; i < valLen; ++i)
                data[i] = bufVal[i];
        }
        return data;
    }

    float[] getFloatArray(String text) {
        // Float version of getIntArray, with a capacity guess of one value per 9 characters.
        int valLen = text.length() / 9;
        int[] bufData = new int[]{valLen};
        float[] bufVal = splitFloat(text, bufData);
        valLen = bufData[0];
        if (bufVal == null || valLen < 1)
            return null;
        float[] data = new float[valLen];
        if (valLen > 16)
            System.arraycopy(bufVal, 0, data, 0, valLen);
        else {
            for (int i = 0; i < valLen; ++i)
                data[i] = bufVal[i];
        }
        return data;
    }

    double[] getDoubleArray(String text) {
        // Double version, with a guess of one value per 14 characters; it copies element by
        // element at every length.
        int valueLen = text.length() / 14;
        int[] bufData = new int[]{valueLen};
        double[] bufVal = splitDouble(text, bufData);
        valueLen = bufData[0];
        if (bufVal == null || valueLen < 1)
            return null;
        double[] data = new double[valueLen];
        for (int i = 0; i < valueLen; ++i)
            data[i] = bufVal[i];
        return data;
    }

    String[] getStrings(String text) {
        // Returns the whitespace- or comma-separated tokens as an exact-length array, or null when
        // there are none; 10 is only the list's initial capacity.
        ArrayList<String> list = splitString(text, 10);
        int valLen;
        if (list != null && (valLen = list.size()) >= 1) {
            String[] data = new String[valLen];
            for (int i = 0; i < valLen; ++i)
                data[i] = list.get(i);

            return data;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    ArrayList<String> getMFStrings(String mfString, boolean withBlank) {
        // Every '"' is recorded, except an escaped one after a backslash, which stays in its part,
        // and quotes are paired in order of appearance. The text between the 1st and 2nd, the 3rd
        // and 4th, and so on forms one part; text between pairs and after a last unpaired quote is
        // dropped. With fewer than two quotes, the whole trimmed string is the only part. Parts
        // are trimmed, and withBlank keeps empty ones: "a" " " "b" gives [a, , b] with it and
        // [a, b] without.
        ArrayList<String> parts;
        ArrayList<Integer> search = new ArrayList<>(10);
        int sPos = -1;
        int len = mfString.length();
        for (int i = 0; i < len; ++i) {
            // The i == 0 test keeps charAt(i - 1) from reading before the start of the string, so
            // a quote at index 0 is always recorded.
            if (mfString.charAt(i) == '"' && (i == 0 || mfString.charAt(i - 1) != '\\'))
                search.add(i);
        }
        int searchSize = search.size();
        if (searchSize > 1) {
            parts = new ArrayList<>(searchSize / 2);
            // Steps two quotes at a time, so n recorded quotes yield n / 2 parts before blank
            // filtering.
            for (int i = 0; i + 1 < searchSize; i+=2) {
                String part = mfString.substring(search.get(i) + 1, search.get(i + 1));
                part = trimString(part);
                if (withBlank)
                    parts.add(part);
                else if (part != null && part.length() > 0)
                    parts.add(part);
            }
        } else {
            parts = new ArrayList<>(1);
            String part = trimString(mfString);
            if (withBlank)
                parts.add(part);
            else if (part != null && part.length() > 0)
                parts.add(part);

        }
        return parts;
    }

    // ---------------------------------------------------------------------------------------------
    private String trimString(String text) {
        // Finds the first and the last char above ' ' and returns the text between them, both
        // included. Unlike a space-only trim, this also strips tabs, newlines and other control
        // characters. All-blank text returns "" before the backward scan, so that scan always
        // finds a char.
        int e = -1;
        int a = -1;
        char c = ' ';
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            c = text.charAt(i);
            if (c > ' ') {
                a = i;
                break;
            }
        }
        if (a < 0) {
            return "";
        }
        for (int i = len - 1; i >= 0; --i) {
            c = text.charAt(i);
            if (c > ' ') {
                e = i;
                break;
            }
        }
        return text.substring(a, e + 1);
    }

    //---------------------------------------------------------------------------------------------
    //
    // Building of URL's from a given base URL
    //
    // Build a ArrayList of URL from a ArrayList of paths

    ArrayList<URL> getResourceUrlsFor(ArrayList<String> pathStrings, XImporterImpl.BaseURL baseUrl, String nodeType, String DEF) {
        // Each path has its backslashes turned into slashes and is tried as an absolute path; if
        // that gives null, it is resolved against baseUrl. Paths that produce no URL are skipped.
        // Throws when the list is null or empty, or when no path produced a URL, naming nodeType
        // and DEF in the message.
        if (pathStrings == null || pathStrings.isEmpty()) {
            throw new ImportException(nodeType + ": No readable string for URL !  DEF = " + DEF + " !");
        }
        ArrayList<URL> urls = new ArrayList<>(pathStrings.size());
        Iterator<String> iter = pathStrings.iterator();
        while (iter.hasNext()) {
            String s = iter.next();
            s = s.replace('\\', '/');
            URL url = getUrlForAbsolutPath(s);
            if (url == null)
                url = getUrlForRelativePath(baseUrl, s);
            if (url != null)
                urls.add(url);
        }
        if (urls.isEmpty())
            throw new ImportException(nodeType + ": Can't create any URL for DEF = " + DEF + " !");
        return urls;
    }

    // Build the URL of a given path and base URL
    URL getResourceUrlFor(String path, XImporterImpl.BaseURL base, String nodeType, String DEF) {
        // Single-path form of getResourceUrlsFor: it returns the result directly instead of
        // throwing when nothing was built.
        path = path.replace('\\', '/');
        URL url = getUrlForAbsolutPath(path);
        if (url == null) url = getUrlForRelativePath(base, path);
        return url;
    }

    // ---------------------------------------------------------------------------------------------

    URL getUrlForAbsolutPath(String path) {
        URL url = null;
        // A colon after the first character marks either a URL scheme or a drive letter. No colon,
        // or a colon at index 0, falls through to the leading-slash test.
        int pos = path.indexOf(":");
        try {
            if (pos > 0) {
                String protocol = path.substring(0, pos).toLowerCase(Locale.ENGLISH);
                // Prefix matching also lets "https" through as a full URL, built via URI parsing.
                // Any other prefix, such as "c" from "C:/m/a.png", is taken as a local file and
                // gets a leading slash, giving file:/C:/m/a.png.
                if (protocol.startsWith("jar") || protocol.startsWith("http") || protocol.startsWith("file") || protocol.startsWith("ftp")) {
                    // Full URL
                    url = new URI(path).toURL();
                } else {
                    // Local file
                    if (path.charAt(0) != '/')
                        url = new URL("file", null, "/" + path);
                    else
                        url = new URL("file", null, path);
                }
            } else if (path.charAt(0) == '/') {
                // Absolute local file
                url = new URL("file", null, path);
            }
        }
        catch (URISyntaxException e) {
            throw new ImportException("Can't create URI !\nPath = " + path + "<!");
        }
        catch (MalformedURLException e) {
            throw new ImportException("Can't create URL !\nPath = " + path + "<!");
        }

        // Null here means the path is relative (no listed scheme, no drive-style prefix and no
        // leading slash), which tells callers to resolve it against a base URL.
        return url;
    }

    // ---------------------------------------------------------------------------------------------

    URL getUrlForRelativePath(XImporterImpl.BaseURL baseUrl, String resString) {
        // Keeps the base URL's protocol, host and port, and replaces only its path with the base
        // path joined to the relative one by normalizePath.
        String relativePath = resString.replace('\\', '/');
        URL resUrl = null;
        try {
            resUrl = new URL(baseUrl.protocol, baseUrl.host, baseUrl.port,
                    normalizePath(baseUrl.path, relativePath));
        }
        catch (MalformedURLException e) {
            throw new ImportException("\nCan't build URL for resource relative to file." +
                    "\nprotocol = " + baseUrl.protocol + ", host = " + baseUrl.host + ", port = " + baseUrl.port +
                    "\npath = " + baseUrl.path + "\nrelativeP path = " + relativePath);
        }
        return resUrl;
    }

    // ---------------------------------------------------------------------------------------------

    String normalizePath(String base, String child) {
        // A leading "./" is dropped and the rest is appended to base, which is expected to end
        // with '/'.
        if (child.indexOf("./") == 0)
            return base + child.substring(2);
        int lastBaseIndex;
        // The depth comes from the position of the last "../", assuming the "../" steps sit
        // together at the start: "../../x.png" has its last one at index 3, so depth is 3 / 3 + 1
        // = 2.
        int lastChildIndex = child.lastIndexOf("../");
        int depth = 0;
        if (lastChildIndex >= 0) {
            depth = lastChildIndex / 3 + 1;
        }
        if (depth > 0) {
            // Starting the search at length - 2 skips base's trailing slash, so this finds the
            // slash that ends the parent folder; for base "/a/b/c/" that is index 4, one level up.
            lastBaseIndex = base.lastIndexOf('/', base.length() - 2);
            if (lastBaseIndex < 0) {
                throw new ImportException("normalizePath : lastBaseIndex < 0 ! \nbase = " +
                        base + " child = " + child);
            }
            // Each further level moves back to the previous slash. For depth 2 this reaches index
            // 2, and the result is "/a/" plus "x.png", that is "/a/x.png". Climbing above the
            // first slash throws.
            for (--depth; depth > 0; --depth) {
                lastBaseIndex = base.lastIndexOf('/', lastBaseIndex - 1);
                if (lastBaseIndex < 0) {
                    throw new ImportException("normalizePath : lastBaseIndex < 0 ! \nbase = " +
                            base + " child = " + child);
                }
            }
            return base.substring(0, lastBaseIndex + 1) + child.substring(lastChildIndex + 3);
        }
        // With no "../" and no leading "./", the child is appended unchanged.
        return base + child;
    }

    void createAndAddTransforms(ObservableList<Transform> nodeTransforms, String center,
                                String rotation, String scale, String scaleOrientation, String translation) {
        // Builds the X3D Transform chain from the node's field strings. Each field is parsed by
        // splitFloats into the shared buffer and read at once through getFloatValues, before the
        // next parse overwrites it. Null fields add nothing, and a wrong component count throws
        // ImportException.
        Translate centerT = null;
        Translate centerNT = null;
        Rotate rotationT = null;
        Rotate scaleOrientationNT = null;
        Transform scaleOrientationT = null;
        Scale scaleT = null;
        Translate translationT = null;
        int len = -1;
        float[] t;
        if (center != null) {
            len = splitFloats(center);
            if (len != 3)
                throw new ImportException("TransformNode center : length != 3. Is >" + center + "<");
            t = getFloatValues();
            // Y and Z are negated as in splitFloatsCoordFlippedYZ, skipping zeros so no -0.0
            // appears. The inverse translation is kept to undo the center shift at the end of the
            // chain.
            if (t[1] != 0) t[1] = -t[1];
            if (t[2] != 0) t[2] = -t[2];
            centerNT = new Translate(t[0], t[1], t[2]);
            centerT = centerNT.createInverse();
        }
        if (rotation != null) {
            len = splitFloats(rotation);
            if (len != 4)
                throw new ImportException("TransformNode rotation : length != 4. Is >" + rotation + "<");
            t = getFloatValues();
            if (t[1] != 0) t[1] = -t[1];
            if (t[2] != 0) t[2] = -t[2];
            // The axis gets the same Y/Z flip; the fourth value, an angle in radians, is converted
            // to degrees for Rotate.
            rotationT = new Rotate(Math.toDegrees(t[3]),
                    new Point3D(t[0], t[1], t[2]));
        }
        if (scaleOrientation != null) {
            len = splitFloats(scaleOrientation);
            if (len != 4)
                throw new ImportException("TransformNode scaleOrientation : length != 4. Is >" + scaleOrientation + "<");
            t = getFloatValues();
            if (t[1] != 0) t[1] = -t[1];
            if (t[2] != 0) t[2] = -t[2];
            scaleOrientationNT = new Rotate(Math.toDegrees(t[3]),
                    new Point3D(t[0], t[1], t[2]));
            try {
                // The inverse of the scale orientation rotation wraps the scale on the other side.
                // Rotate.createInverse declares NonInvertibleTransformException, which is rethrown
                // as ImportException.
                scaleOrientationT = scaleOrientationNT.createInverse();
            }
            catch (NonInvertibleTransformException e) {
                throw new ImportException("TransformNode : " + e.getMessage(), e);
            }
        }
        if (scale != null) {
            len = splitFloats(scale);
            if (len != 3)
                throw new ImportException("TransformNode scale : length != 3. Is >" + scale + "<");
            t = getFloatValues();
            // Scale factors are magnitudes along each axis, so they are not negated.
            scaleT = new Scale(t[0], t[1], t[2]);
        }
        if (translation != null) {
            len = splitFloats(translation);
            if (len != 3)
                throw new ImportException("TransformNode translation : length != 3. Is >" + translation + "<");
            t = getFloatValues();
            if (t[1] != 0) t[1] = -t[1];
            if (t[2] != 0) t[2] = -t[2];
            translationT = new Translate(t[0], t[1], t[2]);
        }
        // JavaFX applies a node's transform list with the first entry outermost, so appending T,
        // C, R, SR, S, -SR, -C gives P' = T·C·R·SR·S·-SR·-C·P. A point is first shifted by
        // -center, scaled in the oriented frame, rotated, shifted back and then translated;
        // reordering these additions changes the result.
        if (translationT != null)
            nodeTransforms.add(translationT);
        if (centerNT != null)
            nodeTransforms.add(centerNT);
        if (rotationT != null)
            nodeTransforms.add(rotationT);
        if (scaleOrientationNT != null)
            nodeTransforms.add(scaleOrientationNT);
        if (scaleT != null)
            nodeTransforms.add(scaleT);
        if (scaleOrientationT != null)
            nodeTransforms.add(scaleOrientationT);
        if (centerT != null)
            nodeTransforms.add(centerT);

    }

}
