/*
 * Turns an X3D triangle or quad set, indexed or not, along with its fan and strip forms, into a
 * JavaFX TriangleMesh. getMesh reads coordinates, normals and texture coordinates from the element
 * cache or parses them from attribute strings. It breaks quads, fans and strips into plain
 * triangles with the private helpers, re-indexes each array through the shared base indexer,
 * builds the point/texcoord face array and assigns smoothing groups from the base smoother. The
 * flag fields and the index and fanStripCount strings must be set before getMesh runs; when use is
 * set, the built mesh is kept in sharedMesh and returned on later calls.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.ImportException;

import java.util.ArrayList;

import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;

final class TriaQuadSetNode extends GeometryNode {

    // attributes
    boolean isIndexed = false; // indexed triangle/quad set
    /**
     * isQuad and isTria choose how plain sets are read; when neither is set and the set is not a
     * fan or strip, getMesh throws ImportException on both the indexed and non-indexed paths.
     */
    boolean isQuad = false; // quad set
    boolean isTria = false; // triangle set
    /**
     * isFan and isStrip win over isTria and isQuad: getMesh checks them first and then works from
     * polygon lengths instead of fixed triangles or quads.
     */
    boolean isFan = false;
    boolean isStrip = false;
    /**
     * Vertex indices for indexed sets; for indexed fans and strips the same string is split into
     * runs whose lengths give the polygons.
     */
    String index = null;
    /**
     * Per-polygon vertex counts, read only by non-indexed fans and strips, where vertices follow
     * the coordinate order.
     */
    String fanStripCount = null;

    TriaQuadSetNode(ElementBase elementBase, ElementCache elementCache) {
        super(elementBase, elementCache);
    }

    @Override
    void clear() {
        // Only the two strings are reset here; the boolean flags keep their values.
        index = null;
        fanStripCount = null;
        super.clear();
    }

    @Override
    Mesh getMesh() {
        // A USE'd node hands back the mesh built on an earlier call instead of parsing again.
        if (sharedMesh != null && use != null) {
            return sharedMesh;
        }
        int i, j, pos, posTriaInds, idx;
        boolean isGenerateNormals = base.isGenerateNormals;
        int[] coordInds = null, texInds = null, nrmlInds = null, indices = null;
        float[] normals = null, texCoords = null, coords = null;
        TriangleMesh mesh;
        // needsConvertedNormals marks that generation is off and no cached or inline normals
        // exist, so normals must come from the coordinates later; skipSmoothing is set only for
        // plain non-indexed sets in that case.
        boolean needsConvertedNormals = false, skipSmoothing = false;
        boolean hasNoTexCoords = false;
        int numInds = 0;

        // The indexer is shared base state: each call's results are read with getRFValues and
        // getRFIndices right after it, before the next array is fed in, and it is cleared at the
        // end of each non-indexed path.
        XIndexer indexer = base.indexer;
        // normals
        if (!isGenerateNormals) {
            if (useNormal != null) {
                normals = cache.getGeomArray(useNormal);
                if (normals == null) {
                    System.out.println("TriaQuadSetNode cached normals are null !");
                }
            } else if (normal != null) {
                // numInds is the count of parsed values, and only that many are copied out of the
                // xUtils buffer; storing the copy under normalUsed lets a later USE fetch it from
                // the cache.
                numInds = base.xUtils.splitFloats(normal);
                normals = new float[numInds];
                System.arraycopy(base.xUtils.getFloatValues(), 0, normals, 0, normals.length);
                if (normalUsed != null) {
                    cache.putGeomArray(normalUsed, normals);
                }
            } else {
                needsConvertedNormals = true;
            }
        }
        // Coordinates are required: the float sources are tried before the double ones, and with
        // none of the four present an ImportException ends the import.
        if (useCoordinate != null) {
            coords = cache.getGeomArray(useCoordinate);
            if (coords == null) {
                System.out.println("TriaQuadSetNode cached coords are null !");
            }
        } else if (coordinate != null) {
            numInds = base.xUtils.splitFloatsCoordFlippedYZ(coordinate);
            coords = new float[numInds];
            System.arraycopy(base.xUtils.getFloatValues(), 0, coords, 0, coords.length);
            if (coordUsed != null) {
                cache.putGeomArray(coordUsed, coords);
            }
        } else if (useCoordinateD != null) {
            coords = cache.getGeomArray(useCoordinateD);
            if (coords == null) {
                System.out.println("TriaQuadSetNode cached coordsD are null !");
            }
        } else if (coordinateD != null) {
            numInds = base.xUtils.splitDoublesCoordFlippedYZ(coordinateD);
            coords = new float[numInds];
            System.arraycopy(base.xUtils.getFloatValues(), 0, coords, 0, coords.length);
            if (coordUsed != null) {
                cache.putGeomArray(coordUsed, coords);
            }
        } else {
            throw new ImportException("TriaQuadSetNode getMesh : no coordinates!");
        }
        // UV coords
        if (useTexCoordinate != null) {
            texCoords = cache.getGeomArray(useTexCoordinate);
            if (texCoords == null) {
                System.out.println("TriaQuadSetNode cached texCoords are null !");
            }
        } else if (texCoordinate != null) {
            numInds = base.xUtils.splitFloatsTexCoord2DFlippedY(texCoordinate);
            texCoords = new float[numInds];
            System.arraycopy(base.xUtils.getFloatValues(), 0, texCoords, 0, texCoords.length);
            if (texCoordUsed != null) {
                cache.putGeomArray(texCoordUsed, texCoords);
            }
        } else {
            hasNoTexCoords = true;
            // A single (0,0) texture coordinate gives the mesh one entry that every face can
            // reference with texture index 0.
            texCoords = new float[]{0, 0};
            if (isImageTexture) {
                System.out.println("TriaQuadSetNode : texture image exists but no texture coordinates found! TextureCoordinateGenerator not yet supported");
            }
        }

        if (isIndexed) {
            if (!isStrip && !isFan) {
                // triangle or quad
                numInds = base.xUtils.splitPosIntegers(index);
                if (isTria) {
                    indices = new int[numInds];
                    System.arraycopy(base.xUtils.getIntValues(), 0, indices, 0, numInds);
                } else if (isQuad) {
                    pos = 0;
                    posTriaInds = 0;
                    int[] quadInds;
                    // Each quad (a,b,c,d) becomes triangles (a,b,c) and (a,c,d); the third read
                    // does not advance posTriaInds, so c is reused. Indices 0 1 2 3 yield 0 1 2 0
                    // 2 3. Any indices past the last full group of four are ignored by the integer
                    // division.
                    int numQuads = numInds / 4;
                    indices = new int[numQuads * 2 * 3];
                    quadInds = base.xUtils.getIntValues();
                    for (i = 0; i < numQuads; i++) {
                        idx = quadInds[posTriaInds++];
                        indices[pos++] = idx; // t0 p0
                        indices[pos++] = quadInds[posTriaInds++]; // t0 p1
                        indices[pos++] = quadInds[posTriaInds]; // t0 p2
                        indices[pos++] = idx; // t1 p0
                        indices[pos++] = quadInds[posTriaInds++]; // t1 p1
                        indices[pos++] = quadInds[posTriaInds++]; // t1 p2
                    }
                } else {
                    throw new ImportException("TriaQuadSetNode getMesh : neihter triangle nor quad!");
                }
            } else {
                // fan or strip
                int[] numPolyInds = base.xUtils.splitPosIntegersSep(index);
                // The first element is the total index count and the second the polygon count;
                // each polygon's length then comes from getPolygonLengths.
                int numAllInds = numPolyInds[0];
                int numPolys = numPolyInds[1];
                int[] polyInds = base.xUtils.getPolygonLengths();
                // A polygon of n indices gives n-2 triangles, so the triangle index total is (all
                // - 2 * polygons) * 3; one strip of 5 indices gives (5 - 2) * 3 = 9.
                int numTriaInds = (numAllInds - numPolys * 2) * 3;
                if (isStrip) {
                    indices = unStrippedTriangleIndices(numTriaInds, polyInds, numPolys,
                            base.xUtils.getIntValues());

                    // Triangles with two corners at identical coordinates are found and removed
                    // from the strip's indices; fans skip this step.
                    ArrayList<Integer> flatTrianglePositions = getFlatTriangles(indices, coords);
                    indices = dropFlatTriangles(indices, flatTrianglePositions);
                } else if (isFan) {
                    indices = unFannedTriangleIndices(numTriaInds, polyInds, numPolys,
                            base.xUtils.getIntValues());
                }
            }

            // set indices
            numInds = indices.length;

            // Normals are computed here from the coordinates and triangle indices before the
            // coordinates are re-indexed below.
            if (needsConvertedNormals) {
                normals = base.normalizer.calculateVertexIndexedTriaNormals(coords, coords.length, indices);
            }
            // Each re-indexing pass gets its own clone of indices, so the coordinate, normal and
            // texture index arrays never share storage.
            coordInds = indices.clone();
            coords = indexer.createRFTriplesAndInds(coords, coords.length, coordInds);
            if (isGenerateNormals) {
                // Generated normals come in three steps: per-triangle normals, a
                // vertex-to-triangle map, then calcIndexedVertexNormals filling nrmlInds using
                // base.creaseAngle.
                int[] triInds = new int[coords.length / 3];
                float[] triNormals
                        = base.normalizer.calcTriangleNormals(coords, coordInds, triInds);
                int[][] vInds = base.normalizer.vertexIndices(coordInds, triInds);
                nrmlInds = new int[numInds];
                base.normalizer.calcIndexedVertexNormals(base.creaseAngle, true,
                        triNormals, coordInds, vInds, nrmlInds);
            } else {
                nrmlInds = indices.clone();
                // With generation off, normals holds the cached, inline or computed array and is
                // indexed by the same triangle indices as the coordinates.
                normals = indexer.createRFTriplesAndInds(normals, normals.length, nrmlInds);
            }

            // Texture coordinates are re-indexed only when real ones exist; the lone (0,0) entry
            // stays as set.
            if (!hasNoTexCoords && texCoords != null) {
                texInds = indices.clone();
                texCoords = indexer.createRFTuplesAndInds(texCoords, texCoords.length, texInds);
            }
        } else { // non indexed
            if (!isStrip && !isFan) {
                if (isTria || isQuad) {
                    if (isQuad) {
                        // Non-indexed data lists every vertex in order, so quads are split at the
                        // value level (12 coordinate floats to 18) before the indexer builds the
                        // index arrays.
                        coords = unQuadTriples(coords);
                    }
                    indexer.createRFTriplesAndInds(coords);
                    coords = indexer.getRFValues();
                    coordInds = indexer.getRFIndices();
                    if (needsConvertedNormals) {
                        // With no normal data and generation off, plain sets build no normal
                        // indices: nrmlInds stays null and smoothing is skipped, leaving every
                        // face in group 0.
                        skipSmoothing = true;
                    } else if (isGenerateNormals) {
                        int[] triInds = new int[coords.length / 3];
                        float[] triNormals
                                = base.normalizer.calcTriangleNormals(coords, coordInds, triInds);
                        int[][] vInds
                                = base.normalizer.vertexIndices(coordInds, triInds);
                        nrmlInds = new int[coordInds.length];
                        base.normalizer.calcIndexedVertexNormals(base.creaseAngle, true,
                                triNormals, coordInds, vInds, nrmlInds);
                    } else {
                        if (normals == null) {
                            throw new ImportException("TriaQuadSetNode getMesh non-indexed : no normals!");
                        }
                        if (isQuad) {
                            normals = unQuadTriples(normals);
                        }
                        indexer.createRFTriplesAndInds(normals);
                        normals = indexer.getRFValues();
                        nrmlInds = indexer.getRFIndices();
                    }
                    if (!hasNoTexCoords && texCoords != null) {
                        if (isQuad) {
                            texCoords = unQuadTuples(texCoords);
                        }
                        indexer.createRFTuplesAndInds(texCoords);
                        texCoords = indexer.getRFValues();
                        texInds = indexer.getRFIndices();
                    }
                    indexer.clear();
                } else {
                    throw new ImportException("TriaQuadSetNode getMesh : neihter triangle nor quad!");
                }

            } else { // fan or strip

                // get triangles
                int numPolys = base.xUtils.splitPosIntegers(fanStripCount);
                // For non-indexed fans and strips, the polygon lengths come from fanStripCount and
                // the vertex order from the indexer's coordinate indices.
                int[] polyInds = base.xUtils.getIntValues();
                indexer.createRFTriplesAndInds(coords);
                coords = indexer.getRFValues();
                coordInds = indexer.getRFIndices();
                int numAllInds = coordInds.length;
                int numTriaInds = (numAllInds - numPolys * 2) * 3;
                ArrayList<Integer> flatTrianglePositions = null;
                // flatTrianglePositions is computed once from the coordinates and reused on the
                // normal and texture indices, so the same triangles are removed from all three and
                // they stay aligned face by face.
                if (isStrip) {
                    coordInds = unStrippedTriangleIndices(numTriaInds, polyInds, numPolys, coordInds);
                    flatTrianglePositions = getFlatTriangles(coordInds, coords);
                    coordInds = dropFlatTriangles(coordInds, flatTrianglePositions);
                } else if (isFan) {
                    coordInds = unFannedTriangleIndices(numTriaInds, polyInds, numPolys, coordInds);
                }
                // Normals are generated from the triangles both when requested and when no normal
                // data exists, so this branch always yields nrmlInds.
                if (isGenerateNormals || needsConvertedNormals) {
                    int[] triInds = new int[coords.length / 3];
                    float[] triNormals
                            = base.normalizer.calcTriangleNormals(coords, coordInds, triInds);
                    int[][] vInds
                            = base.normalizer.vertexIndices(coordInds, triInds);
                    nrmlInds = new int[coordInds.length];
                    base.normalizer.calcIndexedVertexNormals(base.creaseAngle, true, triNormals, coordInds, vInds, nrmlInds);

                } else {
                    if (normals == null) {
                        throw new ImportException("TriaQuadSetNode getMesh non-indexed fan/strip : no normals!");
                    }
                    // Given normals follow the same per-vertex order as the coordinates, so their
                    // indices are expanded with the same polygon lengths.
                    indexer.createRFTriplesAndInds(normals);
                    normals = indexer.getRFValues();
                    nrmlInds = indexer.getRFIndices();
                    if (isStrip) {
                        nrmlInds = unStrippedTriangleIndices(numTriaInds, polyInds, numPolys, nrmlInds);
                        nrmlInds = dropFlatTriangles(nrmlInds, flatTrianglePositions);
                    } else if (isFan) {
                        nrmlInds = unFannedTriangleIndices(numTriaInds, polyInds, numPolys, nrmlInds);
                    }
                }
                if (!hasNoTexCoords && texCoords != null) {
                    indexer.createRFTuplesAndInds(texCoords);
                    texCoords = indexer.getRFValues();
                    texInds = indexer.getRFIndices();
                    if (isStrip) {
                        texInds = unStrippedTriangleIndices(numTriaInds, polyInds, numPolys, texInds);
                        texInds = dropFlatTriangles(texInds, flatTrianglePositions);
                    } else if (isFan) {
                        texInds = unFannedTriangleIndices(numTriaInds, polyInds, numPolys, texInds);
                    }
                }
                indexer.clear();
            }
        }

        // Mesh
        mesh = new TriangleMesh();
        // getPoints takes flat x,y,z floats and getTexCoords flat u,v floats, matching the layouts
        // built above.
        mesh.getPoints().setAll(coords);
        mesh.getTexCoords().setAll(texCoords);

        int[] faceInds;
        if (base.isReverse) {
            // Coordinate, texture and normal indices are reversed together so each face vertex
            // keeps its matching texture index and the smoother its matching normal index.
            reverseIndices(coordInds);
            if (!hasNoTexCoords) {
                reverseIndices(texInds);
            }
            if (nrmlInds != null) {
                reverseIndices(nrmlInds);
            }
        }

        // faces
        pos = 0;
        posTriaInds = 0;
        // Faces use JavaFX's default point/texcoord layout of six ints per triangle: p0 t0 p1 t1
        // p2 t2. A triangle with point indices 4 5 6 and texture indices 1 2 3 becomes 4 1 5 2 6
        // 3.
        int numFaces = coordInds.length / 3;
        faceInds = new int[numFaces * 3 * 2];
        // Without texture coordinates, every texture slot is 0, the single (0,0) entry.
        if (hasNoTexCoords) {
            for (i = 0; i < numFaces; i++) {
                faceInds[pos++] = coordInds[posTriaInds++];
                faceInds[pos++] = 0;
                faceInds[pos++] = coordInds[posTriaInds++];
                faceInds[pos++] = 0;
                faceInds[pos++] = coordInds[posTriaInds++];
                faceInds[pos++] = 0;
            }
        } else {
            for (i = 0; i < numFaces; i++) {
                faceInds[pos++] = coordInds[posTriaInds];
                faceInds[pos++] = texInds[posTriaInds++];
                faceInds[pos++] = coordInds[posTriaInds];
                faceInds[pos++] = texInds[posTriaInds++];
                faceInds[pos++] = coordInds[posTriaInds];
                faceInds[pos++] = texInds[posTriaInds++];
            }
        }
        mesh.getFaces().addAll(faceInds);

        // smooth data
        int[] smGrIds = new int[numFaces];
        // When skipSmoothing is set, smGrIds keeps Java's default of 0 for every face.
        if (!skipSmoothing) {
            // The smoother groups faces from the coordinate indices, the point count and the
            // normal indices, which must line up entry for entry.
            ArrayList<MeshSmoother.SmoothMesh> smoothMeshes
                    = base.smoother.create(coordInds, coords.length / 3, nrmlInds);

            for (MeshSmoother.SmoothMesh sm : smoothMeshes) {
                ArrayList<Integer> inds = sm.getIndices();
                int id = sm.getSmGrId();
                int sz = inds.size();
                // One entry is read per triangle and divided by 3 to get the face number; an entry
                // of 12 marks face 4.
                for (j = 0; j < sz; j += 3) {
                    idx = inds.get(j) / 3;
                    smGrIds[idx] = id;
                }
                sm.close();
            }
            smoothMeshes.clear();
        }

        // face smoothing groups
        mesh.getFaceSmoothingGroups().setAll(smGrIds);

        // Kept so later calls on this USE'd node return the same mesh.
        if (use != null) {
            sharedMesh = mesh;
        }
        return mesh;
    }

    /**
     * Expands triangle fans: each polygon's first index is the hub, and each following pair of
     * neighbours forms a triangle with it. Fan a b c d e gives (a,b,c),(a,c,d),(a,d,e). The inner
     * loop leaves is on the polygon's last index, so the extra increment moves it to the next
     * polygon's first. The first argument only sizes the output; getMesh passes the triangle index
     * total.
     */
    private int[] unFannedTriangleIndices(int numAllInds, int[] polyInds, int numPolys, int[] fanInds) {
        int[] indices = new int[numAllInds];

        int is = 0, pos = 0, firstPos;
        for (int i = 0; i < numPolys; i++) {
            firstPos = fanInds[is++];
            int numTriaInds = polyInds[i] - 2;
            for (int j = 0; j < numTriaInds; j++) {
                indices[pos++] = firstPos;
                indices[pos++] = fanInds[is++];
                indices[pos++] = fanInds[is];
            }
            is++;
        }
        return indices;
    }

    /**
     * Each triangle starts one index further along the strip, and after a polygon, is adds 2 to
     * step past its last two indices. Strip a b c d e gives (a,b,c),(b,d,c),(c,d,e).
     */
    private int[] unStrippedTriangleIndices(int numAllInds, int[] polyInds, int numPolys, int[] stripInds) {

        int[] indices = new int[numAllInds];

        //x3d triangle strip order is rotating cw or ccw every second triangle, vertex  012, 213, 234, 435, 456...
        //every second triangle swaps its last two vertices, vertex  012, 132, 234, 354, 456...
        int pos = 0;
        int is = 0;
        for (int i = 0; i < numPolys; i++) {
            int numTriaInds = polyInds[i] - 2;
            for (int j = 0; j < numTriaInds; j++) {
                if (j % 2 == 0) {  //  012  234...
                    indices[pos++] = stripInds[is];
                    indices[pos++] = stripInds[is + 1];
                    indices[pos++] = stripInds[is + 2];
                } else { // 132 354...
                    indices[pos++] = stripInds[is];
                    indices[pos++] = stripInds[is + 2];
                    indices[pos++] = stripInds[is + 1];
                }
                is++;
            }
            is += 2;
        }
        return indices;
    }

    /**
     * Returns the starting offset in indices (0, 3, 6, ...) of every triangle with two corners at
     * exactly equal float coordinates, in ascending order. Coordinates are compared by value, so
     * two different indices at the same point also count.
     */
    private ArrayList<Integer> getFlatTriangles(int[] indices, float[] coords) {
        int posA, posB, posC;
        int is = 0;
        int numInds = indices.length;
        ArrayList<Integer> flat = new ArrayList<>(numInds / 10);
        for (int i = 0; i < numInds; i += 3) {
            posA = indices[is] * 3;
            posB = indices[is + 1] * 3;
            posC = indices[is + 2] * 3;
            if (coords[posA + 0] == coords[posB + 0]
                    && coords[posA + 1] == coords[posB + 1]
                    && coords[posA + 2] == coords[posB + 2]) {
                flat.add(is);
            } else if (coords[posA + 0] == coords[posC + 0]
                    && coords[posA + 1] == coords[posC + 1]
                    && coords[posA + 2] == coords[posC + 2]) {
                flat.add(is);
            } else if (coords[posB + 0] == coords[posC + 0]
                    && coords[posB + 1] == coords[posC + 1]
                    && coords[posB + 2] == coords[posC + 2]) {
                flat.add(is);
            }
            is += 3;
        }
        return flat;
    }

    /**
     * Relies on the ascending, multiple-of-3 offsets from getFlatTriangles: it copies up to each
     * offset and skips the three indices there. Nine indices with flat offset [3] keep 0-2 and
     * 6-8, giving six. With no flat triangles, the same array is returned.
     */
    private int[] dropFlatTriangles(int[] indices, ArrayList<Integer> flat) {
        int numFlat = flat.size();
        int n;
        int numInds = indices.length;
        if (numFlat > 0) {
            int[] newInds = new int[numInds - numFlat * 3];
            int posF, io = 0;
            n = 0;
            for (int i = 0; i < numFlat; i++) {
                posF = flat.get(i);
                while (n < posF) {
                    newInds[io++] = indices[n++];
                }
                n = posF + 3;
            }
            while (n < numInds) {
                newInds[io++] = indices[n++];
            }
            indices = newInds;
        }
        return indices;
    }

    /**
     * Splits each quad of four x,y,z points (12 floats) into triangles p0 p1 p2 and p0 p2 p3 (18
     * floats), the same split the indexed path uses. it0_1 steps back 9 floats to p0 and it0_2
     * steps back 3 to p2. Trailing floats short of a full quad are dropped.
     */
    private float[] unQuadTriples(float[] fQuadTriples) {
        int size = fQuadTriples.length / 12;
        float[] triaTriples = new float[size * 2 * 3 * 3];
        int pos = 0;
        int iq = 0, it0_1 = 0, it0_2 = 0;
        for (int i = 0; i < size; i++) {
            // t0 triangle
            triaTriples[pos++] = fQuadTriples[iq++]; // t0 p0
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++]; // t0 p1
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++]; // t0 p2
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++];
            // t1 triangle 
            it0_1 = iq - 9;
            triaTriples[pos++] = fQuadTriples[it0_1++]; // t1 p0
            triaTriples[pos++] = fQuadTriples[it0_1++];
            triaTriples[pos++] = fQuadTriples[it0_1++];
            it0_2 = iq - 3;
            triaTriples[pos++] = fQuadTriples[it0_2++]; // t1 p1
            triaTriples[pos++] = fQuadTriples[it0_2++];
            triaTriples[pos++] = fQuadTriples[it0_2++];
            triaTriples[pos++] = fQuadTriples[iq++]; // t1 p2
            triaTriples[pos++] = fQuadTriples[iq++];
            triaTriples[pos++] = fQuadTriples[iq++];
        }
        return triaTriples;
    }

    /**
     * Same split for u,v pairs: 8 floats per quad become 12, with it0_1 stepping back 6 to p0 and
     * it0_2 back 2 to p2.
     */
    private float[] unQuadTuples(float[] fQuadTuples) {
        int size = fQuadTuples.length / 8;
        float[] triaTuples = new float[size * 2 * 3 * 2];
        int pos = 0;
        int iq = 0, it0_1 = 0, it0_2 = 0;
        for (int i = 0; i < size; i++) {
            // t0
            triaTuples[pos++] = fQuadTuples[iq++]; // t0 p0
            triaTuples[pos++] = fQuadTuples[iq++];
            triaTuples[pos++] = fQuadTuples[iq++]; // t0 p1
            triaTuples[pos++] = fQuadTuples[iq++];
            triaTuples[pos++] = fQuadTuples[iq++]; // t0 p2
            triaTuples[pos++] = fQuadTuples[iq++];
            // t1
            it0_1 = iq - 6;
            triaTuples[pos++] = fQuadTuples[it0_1++]; // t1 p0
            triaTuples[pos++] = fQuadTuples[it0_1];
            it0_2 = iq - 2;
            triaTuples[pos++] = fQuadTuples[it0_2++]; // t1 p1
            triaTuples[pos++] = fQuadTuples[it0_2];
            triaTuples[pos++] = fQuadTuples[iq++]; // t1 p2
            triaTuples[pos++] = fQuadTuples[iq++];
        }
        return triaTuples;
    }

}
