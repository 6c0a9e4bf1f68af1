/*
 * Checks MeshSmoother's grouping of triangles into smoothing groups and Normalizer's crease-angle
 * rule. Each case builds small meshes by hand and compares group counts, group ids or normal
 * indices against values derived from the geometry.
 */
package com.interactivemesh.jfx.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class MeshHelpersTest {

    // unit cube, two triangles a side, sides in the order -z, +z, -y, +y, -x, +x
    static final float[] CUBE_POINTS = {0,0,0, 1,0,0, 1,1,0, 0,1,0, 0,0,1, 1,0,1, 1,1,1, 0,1,1};
    static final int[] CUBE_TRIS = {0,2,1, 0,3,2, 4,5,6, 4,6,7, 0,1,5, 0,5,4, 3,6,2, 3,7,6, 0,4,7, 0,7,3, 1,2,6, 1,6,5};

    @Test
    void cubeWithSideNormalsGivesSixFlatGroups() {
        // Each side has two triangles, six corners, so i / 6 gives every corner of side k the
        // normal index k: corners 0..5 get 0, 6..11 get 1, and so on.
        int[] normalInds = new int[CUBE_TRIS.length];
        for (int i = 0; i < normalInds.length; i++) normalInds[i] = i / 6;

        ArrayList<MeshSmoother.SmoothMesh> meshes = new MeshSmoother().create(CUBE_TRIS, 8, normalInds);

        assertEquals(6, meshes.size());
        for (MeshSmoother.SmoothMesh m : meshes) {
            assertEquals(6, m.getIndices().size());
            // A single set bit means each group id is one distinct flag.
            assertEquals(1, Integer.bitCount(m.getSmGrId()));
        }
        // every side touches all sides but its opposite one
        for (int a = 0; a < 6; a++) {
            for (int b = a + 1; b < 6; b++) {
                // a ^ 1 pairs 0/1, 2/3 and 4/5, the opposite sides in CUBE_POINTS' order; only
                // sides that share an edge must get different ids.
                if (b != (a ^ 1)) assertNotEquals(meshes.get(a).getSmGrId(), meshes.get(b).getSmGrId(), a + "/" + b);
            }
        }
    }

    @Test
    void capWithSharedNormalsGivesOneGroup() {
        int[] fan = {0,1,2, 0,2,3, 0,3,4, 0,4,1};
        // Point 0 is the centre and points 1..4 the ring; passing the triangle indices as normal
        // indices makes corners on the same point share a normal, so all four triangles form one
        // group of 12 corners.
        ArrayList<MeshSmoother.SmoothMesh> meshes = new MeshSmoother().create(fan, 5, fan.clone());

        assertEquals(1, meshes.size());
        assertEquals(12, meshes.get(0).getIndices().size());
    }

    @Test
    void creaseAngleDecidesSharedNormals() {
        // two triangles folded by 90 degrees along the edge 0-1
        float[] coords = {0,0,0, 1,0,0, 0,1,0, 0,0,1};
        int[] tris = {0,1,2, 1,0,3};

        // The fold is 90 degrees, so a 45-degree crease keeps separate normals while 100 degrees
        // lets them merge.
        assertEquals(2, distinctNormalsAtEdge(coords, tris, Math.toRadians(45)));
        assertEquals(1, distinctNormalsAtEdge(coords, tris, Math.toRadians(100)));
    }

    private static int distinctNormalsAtEdge(float[] coords, int[] tris, double crease) {
        Normalizer normalizer = new Normalizer();
        int[] counts = new int[coords.length / 3];
        // counts has one slot per point and is filled here, then used with the triangles to build
        // the per-point lists for the vertex normals.
        float[] triNormals = normalizer.calcTriangleNormals(coords, tris, counts);
        int[][] weld = normalizer.vertexIndices(tris, counts);
        int[] normalInds = new int[tris.length];
        normalizer.calcIndexedVertexNormals(crease, true, triNormals, tris, weld, normalInds);
        // corner 0 (point 0, face 0) against corner 4 (point 0, face 1)
        return normalInds[0] == normalInds[4] ? 1 : 2;
    }
}
