package com.interactivemesh.jfx.importer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Turns vertex normal indices into JavaFX face smoothing groups: faces that share a point with
 * the same normal index there form one smooth mesh; each smooth mesh gets one group bit, which
 * differs from the bits of the smooth meshes it touches.
 */
public final class MeshSmoother {

    /**
     * One smoothing group: the positions in the triangle index array of its faces, three per
     * face, and its group bit.
     */
    public static final class SmoothMesh {

        private ArrayList<Integer> indices = new ArrayList<>();
        private int smGrId = 0;

        public ArrayList<Integer> getIndices() {
            return indices;
        }

        public int getSmGrId() {
            return smGrId;
        }

        public void close() {
            indices = null;
        }
    }

    /**
     * @param triIndices point indices, three per triangle
     * @param pointCount number of points
     * @param normalIndices normal indices, one per entry of triIndices
     * @return the smooth meshes
     */
    public ArrayList<SmoothMesh> create(int[] triIndices, int pointCount, int[] normalIndices) {
        int numFaces = triIndices.length / 3;
        int numCorners = numFaces * 3;

        // corners sorted by point (counting sort)
        int[] start = new int[pointCount + 1];
        for (int i = 0; i < numCorners; i++) {
            start[triIndices[i] + 1]++;
        }
        for (int p = 0; p < pointCount; p++) {
            start[p + 1] += start[p];
        }
        int[] fill = start.clone();
        int[] corners = new int[numCorners];
        for (int i = 0; i < numCorners; i++) {
            corners[fill[triIndices[i]]++] = i;
        }

        // union of the faces sharing a point and its normal index
        int[] parent = new int[numFaces];
        for (int f = 0; f < numFaces; f++) {
            parent[f] = f;
        }
        for (int p = 0; p < pointCount; p++) {
            for (int a = start[p]; a < start[p + 1]; a++) {
                for (int b = a + 1; b < start[p + 1]; b++) {
                    if (normalIndices[corners[a]] == normalIndices[corners[b]]) {
                        union(parent, corners[a] / 3, corners[b] / 3);
                    }
                }
            }
        }

        // smooth meshes in the order of their first face
        ArrayList<SmoothMesh> meshes = new ArrayList<>();
        int[] meshOfFace = new int[numFaces];
        int[] meshOfRoot = new int[numFaces];
        Arrays.fill(meshOfRoot, -1);
        for (int f = 0; f < numFaces; f++) {
            int root = find(parent, f);
            if (meshOfRoot[root] < 0) {
                meshOfRoot[root] = meshes.size();
                meshes.add(new SmoothMesh());
            }
            meshOfFace[f] = meshOfRoot[root];
            ArrayList<Integer> inds = meshes.get(meshOfFace[f]).indices;
            inds.add(f * 3);
            inds.add(f * 3 + 1);
            inds.add(f * 3 + 2);
        }

        // neighbouring smooth meshes touch at a point
        ArrayList<HashSet<Integer>> neighbours = new ArrayList<>(meshes.size());
        for (int m = 0; m < meshes.size(); m++) {
            neighbours.add(new HashSet<>());
        }
        for (int p = 0; p < pointCount; p++) {
            for (int a = start[p]; a < start[p + 1]; a++) {
                int ma = meshOfFace[corners[a] / 3];
                for (int b = a + 1; b < start[p + 1]; b++) {
                    int mb = meshOfFace[corners[b] / 3];
                    if (ma != mb) {
                        neighbours.get(ma).add(mb);
                        neighbours.get(mb).add(ma);
                    }
                }
            }
        }

        // first bit not used by a neighbour
        for (int m = 0; m < meshes.size(); m++) {
            int used = 0;
            for (int n : neighbours.get(m)) {
                used |= meshes.get(n).smGrId;
            }
            int bit = Integer.lowestOneBit(~used);
            meshes.get(m).smGrId = (bit != 0) ? bit : 1 << (m % 32);
        }
        return meshes;
    }

    /**
     * @return the smoothing group bit of each face, as create() gives them
     */
    public int[] createFaceGroups(int[] triIndices, int pointCount, int[] normalIndices) {
        int[] groups = new int[triIndices.length / 3];
        for (SmoothMesh sm : create(triIndices, pointCount, normalIndices)) {
            for (int i = 0; i < sm.indices.size(); i += 3) {
                groups[sm.indices.get(i) / 3] = sm.smGrId;
            }
        }
        return groups;
    }

    public void close() {
    }

    private static int find(int[] parent, int f) {
        while (parent[f] != f) {
            parent[f] = parent[parent[f]];
            f = parent[f];
        }
        return f;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            parent[Math.max(ra, rb)] = Math.min(ra, rb);
        }
    }
}
