package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.Normalizer;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Welds equal value triples (points, normals) or pairs (texture coordinates) into unique values
 * and indices. The non-indexed forms keep their results for getRFValues and getRFIndices until
 * the next call or clear().
 */
final class XIndexer {

    private float[] rfValues = null;
    private int[] rfIndices = null;

    /**
     * @return the unique triples; inds, indices of triples in values, now index them
     */
    float[] createRFTriplesAndInds(float[] values, int length, int[] inds) {
        return weldIndexed(values, length, 3, inds);
    }

    /**
     * @return the unique pairs; inds, indices of pairs in values, now index them
     */
    float[] createRFTuplesAndInds(float[] values, int length, int[] inds) {
        return weldIndexed(values, length, 2, inds);
    }

    /**
     * Each triple of values is one vertex: its index in the unique triples goes to getRFIndices.
     */
    void createRFTriplesAndInds(float[] values) {
        weld(values, values.length, 3);
    }

    void createRFTuplesAndInds(float[] values) {
        weld(values, values.length, 2);
    }

    float[] getRFValues() {
        return rfValues;
    }

    int[] getRFIndices() {
        return rfIndices;
    }

    void clear() {
        rfValues = null;
        rfIndices = null;
    }

    void close() {
        clear();
    }

    private float[] weldIndexed(float[] values, int length, int size, int[] inds) {
        weld(values, length, size);
        for (int i = 0; i < inds.length; i++) {
            inds[i] = rfIndices[inds[i]];
        }
        float[] unique = rfValues;
        clear();
        return unique;
    }

    private void weld(float[] values, int length, int size) {
        int count = length / size;
        HashMap<Normalizer.Triplef, Integer> map = new HashMap<>(count * 2);
        float[] unique = new float[count * size];
        rfIndices = new int[count];
        int numUnique = 0;
        for (int i = 0, p = 0; i < count; i++, p += size) {
            Normalizer.Triplef key = new Normalizer.Triplef(values[p], values[p + 1], (size == 3) ? values[p + 2] : 0);
            Integer index = map.get(key);
            if (index == null) {
                index = numUnique++;
                map.put(key, index);
                System.arraycopy(values, p, unique, index * size, size);
            }
            rfIndices[i] = index;
        }
        rfValues = Arrays.copyOf(unique, numUnique * size);
    }
}
