/*
 * Computes unit face normals and smoothed per-corner vertex normals for an indexed triangle mesh.
 * calcCreaseNormalIndices chains the steps: calcTriangleNormals fills one normal per triangle and
 * counts the corners at each point, vertexIndices turns those counts into per-point lists of
 * corner indices (using the counts up), and calcIndexedVertexNormals walks each point's fan of
 * triangles, merging edge-adjacent faces within the crease angle into one normal and writing a
 * normal index per corner. calculateVertexIndexedTriaNormals is a simpler path that averages every
 * face normal at each point. Triplef, Tuplef and Quadf are float value types with equality and
 * hashing, usable as map keys.
 */
package com.interactivemesh.jfx.importer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class Normalizer {

    /**
     * Calculate vertex-normals for a surface-mesh by smoothing the face-normals around each vertex.
     */
    public float[] calcIndexedVertexNormals(
            final double smoothAngle,
            final boolean useHashMap,
            final float[] faceNormals,
            final int[] triangleVertices,
            final int[][] vertexWeldMap,
            final int[] vertexNormals) {

        // create a map or a list of normals with an initial size of 1.5 x vertex count
        //     Triplef -> Integer (normal index)
        HashMap<Triplef, Integer> normalMap = null;
        ArrayList<Triplef> normalList = null;
        // vertexWeldMap holds one entry per vertex, listing corner indices into triangleVertices.
        // faceNormals is read as one normal per face, at face*3. vertexNormals receives a normal
        // index per corner, so it must be at least triangleVertices.length long.
        final int initSize = (int) (vertexWeldMap.length * 1.5f);
        // Only one store is created. The map merges equal normals across the whole mesh so they
        // share one index, while the list gives every group its own index even when normals
        // repeat.
        if (useHashMap) {
            normalMap = new HashMap<Triplef, Integer>(initSize, 1);
        } else {
            normalList = new ArrayList<Triplef>(initSize);
        }
        Integer m;

        // calc limit for welding with angle-threshold
        float limit = (float) Math.cos(smoothAngle);

        // create storage for vertex-indices welded around vertex
        ArrayList<Integer> vertexStorage = new ArrayList<Integer>(100);
        // The limit is cos(smoothAngle), so two unit normals weld when their dot product exceeds
        // it; smoothAngle = π/3 gives 0.5, merging faces up to just under 60° apart. thisN holds
        // the seed face's normal, nextN the last accepted face and prevN the candidate. Each
        // candidate is compared with the last accepted face rather than the seed, so a chain of
        // small bends can drift past the angle overall.
        float thisNx = 0;
        float thisNy = 0;
        float thisNz = 0;
        float nextNx = 0;
        float nextNy = 0;
        float nextNz = 0;
        float prevNx = 0;
        float prevNy = 0;
        float prevNz = 0;

        // per-vertex working arrays, grown on demand
        int cornerCapacity = 50;
        // Indexed by position in the current point's corner list: cornerIdx is the corner, faceIdx
        // its triangle (set to -2 once grouped), vA and vB the triangle's other two points, and
        // vS0 and vS1 the positions of the edge-neighbouring triangles, or -2 for none.
        int[] cornerIdx = new int[cornerCapacity];
        int[] faceIdx = new int[cornerCapacity];
        int[] vA = new int[cornerCapacity];
        int[] vB = new int[cornerCapacity];
        int[] vS0 = new int[cornerCapacity];
        int[] vS1 = new int[cornerCapacity];

        // process the surface vertex by vertex, using the triangle-corners connected to each vertex
        for (int corners[] : vertexWeldMap) {
            // make sure we have at least one connected face
            if (corners != null && corners.length >= 1) {
                // create arrays to hold face-numbers and the look up-map
                int cornerInFace = 0;
                int size = corners.length; // maximum possible size
                // Arrays are only reallocated when a point has more corners than the current
                // capacity; slots beyond size keep stale values, but every loop below stops at
                // size.
                if (cornerIdx.length < size) {
                    cornerIdx = new int[size];
                    faceIdx = new int[size];
                    vA = new int[size];
                    vB = new int[size];
                    vS0 = new int[size];
                    vS1 = new int[size];
                }

                // init vertex-neighbor arrays to -2
                Arrays.fill(vS0, -2);
                Arrays.fill(vS1, -2);

                // process the connected triangles and build the init lookup-map
                // the face-number is the triangle-index
                for (int v = 0; v < size; v++) {
                    int idx = corners[v];
                    cornerIdx[v] = idx;
                    faceIdx[v] = idx / 3;
                    cornerInFace = idx % 3;

                    // vA is the point before this corner in winding order and vB the point after
                    // it. For triangle (p, q, r): corner 0 gives vA = r, vB = q; corner 1 gives p,
                    // r; corner 2 gives q, p.
                    if (cornerInFace == 0) {
                        vA[v] = triangleVertices[idx + 2];
                        vB[v] = triangleVertices[idx + 1];
                    } else if (cornerInFace == 1) {
                        vA[v] = triangleVertices[idx - 1];
                        vB[v] = triangleVertices[idx + 1];
                    } else if (cornerInFace == 2) {
                        vA[v] = triangleVertices[idx - 1];
                        vB[v] = triangleVertices[idx - 2];
                    }
                }

                // init pair-faces, found by look-up the init lookup-map
                for (int v = 0; v < size; v++) {
                    // Two triangles around the point share an edge when one's vB equals the
                    // other's vA. Example around P: (P,1,2) has vA 2, vB 1 and (P,2,3) has vA 3,
                    // vB 2, so the first's vA matches the second's vB and they link through vS0 of
                    // the first and vS1 of the second. Only later positions are searched, as
                    // earlier ones already searched forward; the first match wins, so a third
                    // triangle on the same edge stays unlinked.
                    if (vS1[v] < 0) {
                        int idx = vB[v];
                        for (int j = v + 1; j < size; j++) {
                            if (idx == vA[j]) {
                                vS1[v] = j;
                                vS0[j] = v;
                                break;
                            }
                        }
                    }
                    if (vS0[v] < 0) {
                        int idx = vA[v];
                        for (int j = v + 1; j < size; j++) {
                            if (idx == vB[j]) {
                                vS0[v] = j;
                                vS1[j] = v;
                                break;
                            }
                        }
                    }
                }

                // group vertex-normals within the smooth_angle limit
                for (int v = 0; v < size; v++) {
                    // A negative face marks a corner already absorbed into an earlier group, so no
                    // new group starts from it.
                    if (faceIdx[v] < 0) {
                        continue;
                    }
                    int idx = faceIdx[v] * 3;
                    // Marking the seed as used makes a walk around a closed fan stop when it gets
                    // back to the seed.
                    faceIdx[v] = -2;
                    thisNx = faceNormals[idx];
                    thisNy = faceNormals[idx + 1];
                    thisNz = faceNormals[idx + 2];
                    Triplef n = new Triplef(thisNx, thisNy, thisNz);
                    vertexStorage.clear();
                    // add the first vertext
                    vertexStorage.add(cornerIdx[v]);

                    // The group grows in two directions, first along vS1 links and then along vS0
                    // links, so faces on both sides of the seed can join.
                    int lookUpArr[] = new int[2];
                    int lookUpArrays[][] = new int[2][];
                    lookUpArr[0] = vS1[v];
                    lookUpArrays[0] = vS1;
                    lookUpArr[1] = vS0[v];
                    lookUpArrays[1] = vS0;

                    for (int i = 0; i < 2; i++) {
                        int j = lookUpArr[i];
                        if (j >= 0) {
                            int[] lookUpArray = lookUpArrays[i];
                            nextNx = thisNx;
                            nextNy = thisNy;
                            nextNz = thisNz;
                            while (j >= 0) {
                                // A used face ends the walk; this includes the seed, which keeps a
                                // closed fan from looping forever.
                                int k = faceIdx[j];
                                if (k >= 0) {
                                    k = k * 3;
                                    prevNx = faceNormals[k];
                                    prevNy = faceNormals[k + 1];
                                    prevNz = faceNormals[k + 2];
                                    // Look for normals within the smooth_angle limit.
                                    if (nextNx * prevNx + nextNy * prevNy + nextNz * prevNz > limit) {
                                        // The accepted face becomes the reference for the next
                                        // step, and its unit normal is summed into n, so
                                        // normalizing afterwards yields the average direction of
                                        // the group.
                                        nextNx = prevNx;
                                        nextNy = prevNy;
                                        nextNz = prevNz;
                                        faceIdx[j] = -2;
                                        vertexStorage.add(cornerIdx[j]);
                                        // add the weldVertex
                                        n.add(nextNx, nextNy, nextNz);
                                    } else {
                                        // no more within angle-limit
                                        nextNx = thisNx;
                                        nextNy = thisNy;
                                        nextNz = thisNz;
                                        break;
                                    }
                                } else {
                                    // no more known faces
                                    nextNx = thisNx;
                                    nextNy = thisNy;
                                    nextNz = thisNz;
                                    break;
                                }
                                // set next index by using lookup-map
                                j = lookUpArray[j];
                            }
                        }
                    }

                    // normalize the result
                    n.normalize();

                    // store the smoothed normal and get its index
                    if (useHashMap) { // by HashMap
                        // Lookup uses Triplef equality on exact float values, so only normals that
                        // come out bit-identical (apart from the sign of zero) share an index.
                        m = normalMap.get(n);
                        if (m == null) {
                            // The new index equals the size before insertion, so indices stay
                            // dense from 0 in insertion order; the rebuild below depends on that.
                            m = normalMap.size();
                            normalMap.put(n, m);
                        }
                    } else {  // by List
                        m = normalList.size();
                        normalList.add(n);
                    }

                    // Every corner in the group, the seed included, receives the same normal index
                    // m.
                    int lastIdx = vertexStorage.size();
                    for (int i = 0; i < lastIdx; i++) {
                        vertexNormals[vertexStorage.get(i)] = m;
                    }
                }
            }
        }

        Set<Map.Entry<Triplef, Integer>> set;
        int size;
        Triplef[] normalArray = null;

        if (useHashMap) { // by HashMap
            // Entry-set order is unspecified, so each normal is placed by its stored index to
            // restore index order.
            set = normalMap.entrySet();
            Iterator<Map.Entry<Triplef, Integer>> it = set.iterator();
            size = normalMap.size();
            normalArray = new Triplef[size];
            while (it.hasNext()) {
                Map.Entry<Triplef, Integer> me = it.next();
                Triplef n = me.getKey();
                int idx = me.getValue();
                normalArray[idx] = n;
            }
        } else { // by List
            size = normalList.size();
            normalArray = new Triplef[size];
            for (int i = 0; i < size; i++) {
                normalArray[i] = normalList.get(i);
            }
        }

        // flattened: x, y, z per normal index
        float[] normalFloats = new float[size * 3];
        // Normal index m ends up at m*3, matching the indices written into vertexNormals.
        for (int i = 0; i < size; i++) {
            normalFloats[i * 3] = normalArray[i].x;
            normalFloats[i * 3 + 1] = normalArray[i].y;
            normalFloats[i * 3 + 2] = normalArray[i].z;
        }
        return normalFloats;
    }

    /**
     * Returns the normal index of each corner of the triangles, smoothed across neighbouring faces
     * within the crease angle (radians).
     */
    public int[] calcCreaseNormalIndices(float[] coords, int[] triangles, double creaseAngle) {
        // counts needs one slot per point; calcTriangleNormals increments it and vertexIndices
        // decrements it back to zero, so it cannot be reused after this call.
        int[] counts = new int[coords.length / 3];
        float[] triNormals = calcTriangleNormals(coords, triangles, counts);
        int[][] weldMap = vertexIndices(triangles, counts);
        // One normal index per triangle corner, filled in by calcIndexedVertexNormals using the
        // hash-map path.
        int[] normalIndices = new int[triangles.length];
        calcIndexedVertexNormals(creaseAngle, true, triNormals, triangles, weldMap, normalIndices);
        return normalIndices;
    }

    /**
     * Returns one unit normal per point (x, y, z at point*3): the sum of the normals of all
     * triangles using the point, normalized.
     */
    public float[] calculateVertexIndexedTriaNormals(float[] coords, int coordsLength, int[] triangles) {
        // coordsLength sets the output size; every triangle index must be below coordsLength / 3.
        float[] normals = new float[coordsLength];
        float[] triNormals = calcTriangleNormals(coords, triangles, new int[coordsLength / 3]);
        // len rounds down to whole triangles. t is the start of the corner's face normal, e.g.
        // corner 7 belongs to face 2, so t = 6. Unit normals are summed, so each face counts
        // equally whatever its area.
        for (int i = 0, len = triangles.length / 3 * 3; i < len; i++) {
            int n = triangles[i] * 3;
            int t = i / 3 * 3;
            normals[n] += triNormals[t];
            normals[n + 1] += triNormals[t + 1];
            normals[n + 2] += triNormals[t + 2];
        }
        for (int n = 0; n < coordsLength - 2; n += 3) {
            float nl = (float) Math.sqrt(normals[n] * normals[n] + normals[n + 1] * normals[n + 1] + normals[n + 2] * normals[n + 2]);
            // Points used by no triangle, or only by degenerate ones, keep a zero normal.
            if (nl != 0) {
                normals[n] /= nl;
                normals[n + 1] /= nl;
                normals[n + 2] /= nl;
            }
        }
        return normals;
    }

    /**
     * Writes the unit normal of triangle i at i*3 and adds one to counts for each corner's point,
     * so counts must be longer than the largest index used.
     */
    public float[] calcTriangleNormals(float[] coords, int[] triangles, int[] counts) {

        float x1 = 0.0f;
        float y1 = 0.0f;
        float z1 = 0.0f;
        float x2 = 0.0f;
        float y2 = 0.0f;
        float z2 = 0.0f;

        int triSize = triangles.length;

        // Sized to whole triangles only; trailing indices that do not form a full triangle are
        // ignored by the loop too.
        float[] normals = new float[triSize / 3 * 3];
        for (int i = 0; i < triSize - 2; i += 3) {

            int a = triangles[i];
            int b = triangles[i + 1];
            int c = triangles[i + 2];

            counts[a]++;
            counts[b]++;
            counts[c]++;

            // calc normals
            a = a * 3;
            b = b * 3;
            c = c * 3;
            x1 = coords[b] - coords[a];
            y1 = coords[b + 1] - coords[a + 1];
            z1 = coords[b + 2] - coords[a + 2];
            x2 = coords[c] - coords[a];
            y2 = coords[c + 1] - coords[a + 1];
            z2 = coords[c + 2] - coords[a + 2];

            // Cross product of (b - a) and (c - a): for a = (0,0,0), b = (1,0,0), c = (0,1,0) it
            // gives (0,0,1), so counter-clockwise winding seen from the front points toward the
            // viewer.
            float nx = y1 * z2 - z1 * y2;
            float ny = z1 * x2 - x1 * z2;
            float nz = x1 * y2 - y1 * x2;

            // normalize
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Zero-area triangles keep a zero normal; in the welding step their dot product is 0,
            // so they merge only when the limit is negative.
            if (nl != 0) {
                float inv = 1 / nl;
                nx = nx * inv;
                ny = ny * inv;
                nz = nz * inv;

                normals[i] = nx;
                normals[i + 1] = ny;
                normals[i + 2] = nz;
            }
        }
        return normals;
    }

    /**
     * Calculate a construction-map from surface triangle-vertices to all their connected faces.
     */
    public int[][] vertexIndices(
            final int[] triangleVertices,
            final int[] triangleCounts) {
        // phase 1, sort vertices and their triangles into 'indices'
        int verticesLength = triangleCounts.length;    // the count of vertices in this object
        int triLen = triangleVertices.length;           // the count of triangle indices in this object
        int triCount = triLen / 3;
        int corner = 0;
        int idx = 0;
        // Each point gets an array exactly as long as its corner count, so every count must match
        // how often the point appears in triangleVertices.
        int[][] indices = new int[verticesLength][];
        for (int i = 0; i < verticesLength; i++) {
            indices[i] = new int[triangleCounts[i]];

        }

        // store each triangle-corner index at its vertex, consuming the counts
        for (int i = 0; i < triCount; i++) {
            // vertex A
            corner = i * 3;
            idx = triangleVertices[corner];
            // Pre-decrementing fills each list from the end, leaving corners in descending order
            // and every count at zero. Example: a point with count 2 used at corners 4 and 9
            // stores 4 at slot 1, then 9 at slot 0.
            indices[idx][--triangleCounts[idx]] = corner++;
            // vertex B
            idx = triangleVertices[corner];
            indices[idx][--triangleCounts[idx]] = corner++;
            // vertex C
            idx = triangleVertices[corner];
            indices[idx][--triangleCounts[idx]] = corner;
        }
        return indices;
    }

    /**
     * A four-float value with the same zero handling, equality and hashing as Triplef.
     */
    static final class Quadf {

        private Quadf() {
        }

        Quadf(final float x, final float y, final float z, final float w) {
            // x == 0 is also true for -0, so negative zero is stored as +0; hashCode uses raw
            // bits, where the two zeros differ, while == treats them as equal.
            if (x == 0) {
                this.x = +0.0f; //unify, e.g. -0 => +0
            } else {
                this.x = x;
            }
            if (y == 0) {
                this.y = +0.0f;
            } else {
                this.y = y;
            }
            if (z == 0) {
                this.z = +0.0f;
            } else {
                this.z = z;
            }
            if (w == 0) {
                this.w = +0.0f;
            } else {
                this.w = w;
            }
        }

        float x = 0;
        float y = 0;
        float z = 0;
        float w = 0;

        @Override
        public boolean equals(final Object object) {
            Quadf t = (Quadf) object;
            // Uses float ==, so a component that is NaN never compares equal, even to itself.
            return x == t.x
                    && y == t.y
                    && z == t.z
                    && w == t.w;
        }

        @Override
        public int hashCode() {
            // Combines the raw bits with the factor 31 in a long, then folds the high 32 bits into
            // the low ones.
            long hash = 1;
            hash = hash * 31 + Float.floatToRawIntBits(x);
            hash = hash * 31 + Float.floatToRawIntBits(y);
            hash = hash * 31 + Float.floatToRawIntBits(z);
            hash = hash * 31 + Float.floatToRawIntBits(w);
            return (int) (hash ^ (hash >> 32));
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ", " + w + ")";
        }
    }

    /**
     * A three-float value used as the hash key that merges equal smoothed normals; add and
     * normalize change it in place, so it must not change after being used as a key.
     */
    public static final class Triplef {

        private Triplef() {
        }

        public Triplef(final float x, final float y, final float z) {
            // Mapping -0 to +0 keeps equal-looking normals in the same hash bucket, since hashCode
            // reads raw bits.
            if (x == 0) {
                this.x = +0.0f; //unify, e.g. -0 => +0
            } else {
                this.x = x;
            }
            if (y == 0) {
                this.y = +0.0f;
            } else {
                this.y = y;
            }
            if (z == 0) {
                this.z = +0.0f;
            } else {
                this.z = z;
            }
        }

        public float x = 0;
        public float y = 0;
        public float z = 0;

        /**
         * Adds a normal component-wise; the welding loop sums each accepted face's unit normal
         * into the group's Triplef.
         */
        private void add(final float nx, final float ny, final float nz) {
            x += nx;
            y += ny;
            z += nz;
        }

        private void normalize() {
            // A zero-length vector is left as it is instead of dividing by zero.
            float nl = (float) Math.sqrt(x * x + y * y + z * z);
            if (nl != 0) {
                float inv = 1 / nl;
                x *= inv;
                y *= inv;
                z *= inv;
            }
        }

        @Override
        public boolean equals(final Object object) {
            Triplef t = (Triplef) object;
            return x == t.x
                    && y == t.y
                    && z == t.z;
        }

        @Override
        public int hashCode() {
            long hash = 1;
            hash = hash * 31 + Float.floatToRawIntBits(x);
            hash = hash * 31 + Float.floatToRawIntBits(y);
            hash = hash * 31 + Float.floatToRawIntBits(z);
            return (int) (hash ^ (hash >> 32));
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ", " + z + ")";
        }
    }

    /**
     * A two-float value with the same zero handling, equality and hashing as Triplef.
     */
    static final class Tuplef {

        private Tuplef() {
        }

        Tuplef(final float x, final float y) {
            // As in the other value types, negative zero becomes +0 so that equal values hash
            // alike.
            if (x == 0) {
                this.x = +0.0f; //unify, e.g. -0 => +0
            } else {
                this.x = x;
            }
            if (y == 0) {
                this.y = +0.0f;
            } else {
                this.y = y;
            }
        }

        float x = 0;
        float y = 0;

        @Override
        public boolean equals(final Object object) {
            Tuplef t = (Tuplef) object;
            return x == t.x
                    && y == t.y;
        }

        @Override
        public int hashCode() {
            long hash = 1;
            hash = hash * 31 + Float.floatToRawIntBits(x);
            hash = hash * 31 + Float.floatToRawIntBits(y);
            return (int) (hash ^ (hash >> 32));
        }

        @Override
        public String toString() {
            return "(" + x + ", " + y + ")";
        }
    }
}
