/*
 * Builds a JavaFX TriangleMesh from an indexed face set. Points come from the cache under a USE
 * name or from the parsed coordinate text with Y and Z flipped. Texture coordinates are generated,
 * cached, parsed, or a single default pair. Polygon index lists are fanned into triangles. Normals
 * may be generated through base.normalizer, smoothing groups come from base.smoother, and the
 * winding can be reversed. Point and texture indices are then interleaved into the faces. Each
 * parse result is read from base.xUtils right after the split call that filled it.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.ImportException;

import java.util.ArrayList;

import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;

final class IndFaceSetNode extends GeometryNode {

    //--INSTANCE--------------------------------------------------------------

    boolean convex = true;
    /**
     * Used as the crease angle when normals are generated because the node has none; forced
     * generation uses base.creaseAngle instead.
     */
    float creaseAngle = 0;
    /**
     * Raw index texts, parsed in getMesh by splitPosIntegersSep, whose result holds the value
     * count at [0] and the polygon count at [1].
     */
    String coordIndex = null;
    String normalIndex = null;
    String texCoordIndex = null;

    IndFaceSetNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void clear() {
        // Only the index texts are dropped here; the inherited state is cleared by the superclass.
        coordIndex = null;
        normalIndex = null;
        texCoordIndex = null;
        super.clear();
    }

    @Override
    Mesh getMesh() {
        // For a USE'd node, the mesh built on the first call is returned itself on later calls,
        // not a copy.
        if (sharedMesh != null && use != null) {
            return sharedMesh;
        }

        int[] faceIndices = null;
        int[] coordIndices = null;
        int[] normalIndices = null;
        int[] texCoordIndices = null;

        boolean isTriangleMesh = true;
        boolean isGenerateNormals = base.isGenerateNormals;
        boolean isNormalMissing = false;
        // Texture coordinates are generated only for an image texture that has neither inline nor
        // USE'd texture coordinates.
        boolean isGenerateTexCoords = isImageTexture && useTexCoordinate == null && texCoordinate == null;
        boolean isDefaultTexCoords = false;

        // Counts triangles after fanning, so it is the sum of (polygon length - 2) over all
        // polygons in coordIndex.
        int numFaces = 0;

        float[] coordArray = null;
        // Number of floats, three per point, so coordLength / 3 is the point count.
        int coordLength = 0;

        TriangleMesh mesh = new TriangleMesh();

        // NORMALS
        if (!isGenerateNormals) {
            if (useNormal != null) {
                if (cache.getGeomArray(useNormal) == null) {
                    System.out.println("IndFaceSetNode cached normals are null !");
                }
            } else if (normal != null) {
                int len = base.xUtils.splitFloats(normal);
                float[] floatArray = new float[len];
                System.arraycopy(base.xUtils.getFloatValues(), 0, floatArray, 0, len);
                if (normalUsed != null) {
                    cache.putGeomArray(normalUsed, floatArray);
                }
            } else {
                // With no normals at all, normals are generated later from the node's own
                // creaseAngle.
                isNormalMissing = true;
            }
        }

        // COORDINATES
        if (useCoordinate != null) {
            coordArray = cache.getGeomArray(useCoordinate);
            if (coordArray != null) {
                mesh.getPoints().setAll(coordArray);
                coordLength = coordArray.length;
            } else {
                System.out.println("IndFaceSetNode cached coords are null !");
            }
        } else if (coordinate != null) {
            // The returned length is the float count of the split values, with Y and Z flipped.
            coordLength = base.xUtils.splitFloatsCoordFlippedYZ(coordinate);
            // A private copy is needed when the points are read again later (normal or texture
            // generation) or stored in the cache; otherwise the points are set straight from the
            // parse buffer.
            if (isGenerateNormals || isNormalMissing || isGenerateTexCoords || coordUsed != null) {
                coordArray = new float[coordLength];
                System.arraycopy(base.xUtils.getFloatValues(), 0, coordArray, 0, coordLength);
                mesh.getPoints().setAll(coordArray);
                if (coordUsed != null) {
                    cache.putGeomArray(coordUsed, coordArray);
                }
            } else {
                mesh.getPoints().setAll(base.xUtils.getFloatValues(), 0, coordLength);
            }
        } else if (useCoordinateD != null) {
            coordArray = cache.getGeomArray(useCoordinateD);
            if (coordArray != null) {
                mesh.getPoints().setAll(coordArray);
                coordLength = coordArray.length;
            } else {
                System.out.println("IndFaceSetNode cached coordsD are null !");
            }
        } else if (coordinateD != null) {
            // Same as the float path, but the coordinates are parsed from double text.
            coordLength = base.xUtils.splitDoublesCoordFlippedYZ(coordinateD);
            if (isGenerateNormals || isNormalMissing || isGenerateTexCoords || coordUsed != null) {
                coordArray = new float[coordLength];
                System.arraycopy(base.xUtils.getFloatValues(), 0, coordArray, 0, coordLength);
                mesh.getPoints().setAll(coordArray);
                if (coordUsed != null) {
                    cache.putGeomArray(coordUsed, coordArray);
                }
            } else {
                mesh.getPoints().setAll(base.xUtils.getFloatValues(), 0, coordLength);
            }
        } else {
            // Without points no mesh can be built, so the import fails here.
            throw new ImportException("IndFaceSetNode getMesh : no coordinates!");
        }

        // TEXTURE COORDINATES
        if (isGenerateTexCoords) {
            // One generated (u, v) pair per point, so texture indices later equal the point
            // indices.
            mesh.getTexCoords().setAll(createTexCoordsIFSFlipped(coordArray, coordLength));
        } else if (useTexCoordinate != null) {
            float[] texArray = cache.getGeomArray(useTexCoordinate);
            if (texArray != null) {
                mesh.getTexCoords().setAll(texArray);
            } else {
                System.out.println("IndFaceSetNode cached texCoords are null !");
            }
        } else if (texCoordinate != null) {
            // Two floats per texture coordinate, with V flipped.
            int texLength = base.xUtils.splitFloatsTexCoord2DFlippedY(texCoordinate);

            if (texCoordUsed != null) {
                float[] texArray = new float[texLength];
                System.arraycopy(base.xUtils.getFloatValues(), 0, texArray, 0, texLength);
                mesh.getTexCoords().setAll(texArray);
                cache.putGeomArray(texCoordUsed, texArray);
            } else {
                mesh.getTexCoords().setAll(base.xUtils.getFloatValues(), 0, texLength);
            }
        } else {
            // single default texture coordinate
            mesh.getTexCoords().setAll(new float[]{0.0f, 0.0f});
            // Marks that every face corner will use texture index 0, so no texture index array is
            // needed.
            isDefaultTexCoords = true;
        }

        // COORDINATE INDICES
        if (coordIndex != null) {
            // Parses coordIndex into a flat value array and per-polygon lengths held by
            // base.xUtils.
            int[] pairData = base.xUtils.splitPosIntegersSep(coordIndex);
            int numPolygons = pairData[1];
            int[] polyLens = base.xUtils.getPolygonLengths();
            for (int i = 0; i < numPolygons; ++i) {
                // E.g. polygon lengths [3, 4] give 1 + 2 = 3 triangles, and isTriangleMesh becomes
                // false because of the quad.
                numFaces += polyLens[i] - 2;
                isTriangleMesh = isTriangleMesh && polyLens[i] == 3;
            }
            coordIndices = new int[numFaces * 3];
            if (isTriangleMesh) {
                // For pure triangles the parsed values already are the triangle list, so they are
                // copied unchanged.
                System.arraycopy(base.xUtils.getIntValues(), 0, coordIndices, 0, pairData[0]);
            } else { // polygons are fanned into triangles
                int index = 0;
                int k = 0;
                final int[] values = base.xUtils.getIntValues();
                for (int i = 0; i < numPolygons; ++i) {
                    int np = polyLens[i];
                    // The fan pins the first vertex, e.g. a quad a b c d becomes (a, b, c) and (a,
                    // c, d).
                    int i0 = values[k++];
                    coordIndices[index++] = i0;
                    coordIndices[index++] = values[k++];
                    coordIndices[index++] = values[k++];
                    for (int j = 3; j < np; ++j) { // start fanning
                        coordIndices[index++] = i0;
                        // values[k - 1] is the previous polygon vertex, which joins this triangle
                        // to the one before.
                        coordIndices[index++] = values[k - 1];
                        coordIndices[index++] = values[k++];
                    }
                }
            }
        }

        // NORMALS INDICES
        if (normalIndex != null) {
            int[] pairData = base.xUtils.splitPosIntegersSep(normalIndex);
            // Sized from numFaces and isTriangleMesh of coordIndex, so normalIndex is fanned the
            // same way and must describe the same polygons.
            normalIndices = new int[numFaces * 3];
            if (isTriangleMesh) {
                System.arraycopy(base.xUtils.getIntValues(), 0, normalIndices, 0, pairData[0]);
            } else { // polygons are fanned into triangles
                int index = 0;
                int k = 0;
                final int[] values = base.xUtils.getIntValues();
                final int[] polyLens = base.xUtils.getPolygonLengths();
                final int numPolygons = pairData[1];
                for (int i = 0; i < numPolygons; ++i) {
                    int np = polyLens[i];
                    int i0 = values[k++];
                    normalIndices[index++] = i0;
                    normalIndices[index++] = values[k++];
                    normalIndices[index++] = values[k++];
                    for (int j = 3; j < np; ++j) { // start fanning
                        normalIndices[index++] = i0;
                        normalIndices[index++] = values[k - 1];
                        normalIndices[index++] = values[k++];
                    }
                }
            }
        } else {
            // shortcut as normal may be missing
            if (!isGenerateNormals && !isNormalMissing) {
                // Normals that are given without normalIndex share the point indices.
                normalIndices = coordIndices;
            }
        }

        // TEXTURE COORDINATES INDICES
        if (isGenerateTexCoords) {
            // Generated texture coordinates are laid out one per point, so the point indices
            // address them.
            texCoordIndices = coordIndices;
        } else if (texCoordIndex != null) {
            int[] pairData = base.xUtils.splitPosIntegersSep(texCoordIndex);
            texCoordIndices = new int[numFaces * 3];
            if (isTriangleMesh) {
                System.arraycopy(base.xUtils.getIntValues(), 0, texCoordIndices, 0, pairData[0]);
            } else { // polygons are fanned into triangles
                int index = 0;
                int k = 0;
                final int[] values = base.xUtils.getIntValues();
                final int[] polyLens = base.xUtils.getPolygonLengths();
                final int numPolygons = pairData[1];
                for (int i = 0; i < numPolygons; ++i) {
                    int np = polyLens[i];
                    int i0 = values[k++];
                    texCoordIndices[index++] = i0;
                    texCoordIndices[index++] = values[k++];
                    texCoordIndices[index++] = values[k++];
                    for (int j = 3; j < np; ++j) { // start fanning
                        texCoordIndices[index++] = i0;
                        texCoordIndices[index++] = values[k - 1];
                        texCoordIndices[index++] = values[k++];
                    }
                }
            }

            // A texCoordIndex together with the single default coordinate uses the parsed indices
            // instead of constant zeros.
            isDefaultTexCoords = false;

        } else if (!isDefaultTexCoords) {
            // Texture coordinates without texCoordIndex share the point indices.
            texCoordIndices = coordIndices;
        }

        // GENERATED NORMALS
        if (isGenerateNormals || isNormalMissing) {
            // One slot per point, filled by calcTriangleNormals and then used to list the
            // triangles at each point.
            final int[] triangleIndices = new int[coordLength / 3];
            final float[] triangleNormals = base.normalizer.calcTriangleNormals(coordArray, coordIndices, triangleIndices);
            final int[][] vtxIndicesList = base.normalizer.vertexIndices(coordIndices, triangleIndices);

            float crAngle = creaseAngle;
            if (isGenerateNormals) {  // force generate
                // Forced generation ignores the node's creaseAngle and takes the importer-wide
                // angle.
                crAngle = (float) base.creaseAngle;
            }

            // Gets new per-corner normal indices, which replace any set earlier, so the smoothing
            // groups below follow the generated normals.
            normalIndices = new int[numFaces * 3];
            final float[] normalFloats = base.normalizer.calcIndexedVertexNormals(crAngle, true, triangleNormals, coordIndices, vtxIndicesList, normalIndices);
            if (normalUsed != null) {
                cache.putGeomArray(normalUsed, normalFloats);
            }
        }

        // FACE SMOOTHING GROUPS
        final int[] faceSmoothingGroups = new int[numFaces];
        final ArrayList<MeshSmoother.SmoothMesh> meshList = base.smoother.create(coordIndices, coordLength / 3, normalIndices);
        for (MeshSmoother.SmoothMesh sm : meshList) {
            final ArrayList<Integer> indices = sm.getIndices();
            final int smGrId = sm.getSmGrId();
            for (int i = 0, len = indices.size(); i < len; i += 3) {
                // Each third index entry divided by 3 gives the face it starts, e.g. entry 9 gives
                // face 3.
                faceSmoothingGroups[indices.get(i) / 3] = smGrId;
            }
            sm.close();
        }
        meshList.clear();

        // Smoothing groups are set here, before the faces are added.
        mesh.getFaceSmoothingGroups().addAll(faceSmoothingGroups);

        // Default texture coordinates are skipped: all their indices are 0, and texCoordIndices
        // may be null then. Texture coordinate indices that are the point indices are reversed
        // with them.
        if (base.isReverse) {
            reverseIndices(coordIndices);
            // When the texture indices are the same array as the point indices, they were already
            // reversed with them, and a second reversal would undo it.
            if (!isDefaultTexCoords && texCoordIndices != coordIndices) {
                reverseIndices(texCoordIndices);
            }
        }

        // JavaFX's default face format stores six ints per triangle: point, texture, point,
        // texture, point, texture.
        faceIndices = new int[numFaces * 3 * 2];

        // interleave point and texture coordinate indices
        int index = 0;
        int k = 0;
        // With a default texture coordinate, texCoordIndices may be null, so every texture slot is
        // written as 0.
        if (isDefaultTexCoords) {
            for (int i = 0; i < numFaces; ++i) {
                faceIndices[index++] = coordIndices[k++];
                faceIndices[index++] = 0;
                faceIndices[index++] = coordIndices[k++];
                faceIndices[index++] = 0;
                faceIndices[index++] = coordIndices[k++];
                faceIndices[index++] = 0;
            }
        } else {
            for (int i = 0; i < numFaces; ++i) {
                faceIndices[index++] = coordIndices[k];
                faceIndices[index++] = texCoordIndices[k++];
                faceIndices[index++] = coordIndices[k];
                faceIndices[index++] = texCoordIndices[k++];
                faceIndices[index++] = coordIndices[k];
                faceIndices[index++] = texCoordIndices[k++];
            }
        }

        mesh.getFaces().addAll(faceIndices);

        // Only a USE'd node keeps its mesh for reuse by later getMesh calls.
        if (use != null) {
            sharedMesh = mesh;
        }
        return mesh;
    }

    /**
     * Maps each point to (u, v) through the bounding box, both scaled by its largest extent to
     * keep proportions. E.g. a box with x 0..4, y 0..2 and z 0..1 picks X for u and Y for v with
     * maxRange 4. The point (4, 2, 0) then gets u = 4/4 - 0 = 1 and v = 1 - 2/4 = 0.5.
     */
    private float[] createTexCoordsIFSFlipped(float[] coords, int coordLength) {
        float minX = coords[0];
        float maxX = minX;
        float minY = coords[1];
        float maxY = minY;
        float minZ = coords[2];
        float maxZ = minZ;
        // Starts at the second point because the first already seeded both min and max.
        for (int i = 3, len = coords.length; i < len; i += 3) {
            final float x = coords[i];
            final float y = coords[i + 1];
            final float z = coords[i + 2];

            if (x < minX) {
                minX = x;
            } else if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            } else if (y > maxY) {
                maxY = y;
            }
            if (z < minZ) {
                minZ = z;
            } else if (z > maxZ) {
                maxZ = z;
            }
        }
        float bounds[] = new float[]{minX, maxX, minY, maxY, minZ, maxZ};

        final float rangeX = bounds[1] - bounds[0];
        final float rangeY = bounds[3] - bounds[2];
        final float rangeZ = bounds[5] - bounds[4];

        float maxRange = 0;

        // largest extent gives u, second largest gives v
        final int uAxis;
        final int vAxis;
        // Ties go to X first, Y only wins when strictly longer than X, and Z takes the rest.
        if (rangeX >= rangeY && rangeX >= rangeZ) {
            uAxis = 0;
            maxRange = rangeX;
            if (rangeY >= rangeZ) {
                vAxis = 1;
            } else {
                vAxis = 2;
            }
        } else if (rangeY > rangeX && rangeY >= rangeZ) {
            uAxis = 1;
            maxRange = rangeY;
            if (rangeX >= rangeZ) {
                vAxis = 0;
            } else {
                vAxis = 2;
            }
        } else {
            uAxis = 2;
            maxRange = rangeZ;
            if (rangeX >= rangeY) {
                vAxis = 0;
            } else {
                vAxis = 1;
            }
        }

        float uS = 0;
        float uT = 0;
        float uR = 0;
        float uO = 0;
        float vS = 0;
        float vT = 0;
        float vR = 0;
        float vO = 0;

        if (uAxis == 0) {
            uS = 1 / maxRange;
        } else if (uAxis == 1) {
            uT = 1 / maxRange;
        } else if (uAxis == 2) {
            uR = 1 / maxRange;
        }
        // Offsets the axis minimum to 0, e.g. min 2 with maxRange 4 gives uO = -0.5, so x = 2 maps
        // to u = 0.
        uO = -bounds[2 * uAxis] / maxRange;

        if (vAxis == 0) {
            vS = 1 / maxRange;
        } else if (vAxis == 1) {
            vT = 1 / maxRange;
        } else if (vAxis == 2) {
            vR = 1 / maxRange;
        }
        vO = -bounds[2 * vAxis] / maxRange;

        // Two texture floats for every three coordinate floats, e.g. 12 floats (4 points) give 8.
        final float[] texCoords = new float[coordLength / 3 * 2];  // *2 as 2 dimensional not 3 coordinate data
        for (int i = 0, k = 0; i < coordLength; i += 3) {
            texCoords[k++] = uS * coords[i] + uT * coords[i + 1] + uR * coords[i + 2] + uO;
            // V is flipped so that the minimum of the v axis lands at the top of the image.
            texCoords[k++] = 1 - (vS * coords[i] + vT * coords[i + 1] + vR * coords[i + 2] + vO);
        }
        return texCoords;
    }

}
