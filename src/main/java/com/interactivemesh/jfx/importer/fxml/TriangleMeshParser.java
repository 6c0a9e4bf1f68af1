/*
 * Reads a TriangleMesh element of an FXML stream into a TriangleMesh supplied by the caller.
 * startElement marks the points, texCoords, faces and faceSmoothingGroups children for text
 * buffering into charArray, and sends any other child to a null parser. endElement splits the
 * buffered text into floats or ints through fxfp.base.fxUtils and stores them on the mesh. At the
 * closing TriangleMesh tag it can reverse the face winding, and when normals generation is on it
 * computes face smoothing groups with Normalizer and MeshSmoother before handing control back to
 * the parent parser. setup must run before each mesh, and close releases the buffer and helpers.
 */
package com.interactivemesh.jfx.importer.fxml;

import com.interactivemesh.jfx.importer.MeshSmoother;
import com.interactivemesh.jfx.importer.Normalizer;

import java.util.ArrayList;

import javafx.scene.shape.TriangleMesh;

final class TriangleMeshParser extends AbstractElementParserChar {
    private TriangleMesh currTriaMesh = null;
    private AbstractElementParser parentParser;
    private boolean useSplitFloatsC = true;
    private Normalizer normalizer = null;
    private MeshSmoother smoother = null;

    TriangleMeshParser(FxFileParser fxfp) {
        super(fxfp);
        // One buffer serves every array element of every mesh this parser handles, because
        // startElement resets arrPos for each element.
        charArray = new char[6_000_000];
    }

    void setup(AbstractElementParser parentParser, TriangleMesh currTriaMesh) {
        this.parentParser = parentParser;
        this.currTriaMesh = currTriaMesh;
        setupChar();

        // Only meshes that carry an fx:id attribute are stored in the current cache, keyed by that
        // id.
        String id = fxfp.xR.getAttributeValue("http://javafx.com/fxml", "id");
        if (id != null) fxfp.currCache.putTriangleMesh(id, this.currTriaMesh);
    }


    @Override
    void close() {
        charArray = null;
        // endElement creates normalizer and smoother in the same block, so checking smoother alone
        // is enough to drop both.
        if (smoother != null) {
            smoother.close();
            smoother = null;
            normalizer = null;
        }
    }


    @Override
    void startElement(String name) {
        isCharacter = false;
        if (name.equals("points")) {
            isCharacter = true;
        } else if (name.equals("texCoords")) {
            isCharacter = true;
        } else if (name.equals("faces")) {
            isCharacter = true;
        } else if (name.equals("faceSmoothingGroups")) {
            isCharacter = true;
        } else {   fxfp.setNullParser(this, name);
        }
        // Restarting at zero makes each element's text overwrite the previous element's text at
        // the start of the buffer.
        if (isCharacter) arrPos = 0;     // reset char array position
    }


    @Override
    void endElement(String name) {   // buffer or assign values
        // Only flagged elements with buffered text are parsed; an empty element leaves the
        // matching mesh array unchanged. isCharacter is cleared so that later end tags skip this
        // branch.
        if (isCharacter && arrPos > 0) {
            isCharacter = false;
            if (name.equals("points")) {
                // The two split methods alternate over successive float elements, points and
                // texCoords alike; setup() does not reset useSplitFloatsC, so the alternation continues
                // across meshes.
                int floatCount = useSplitFloatsC ? fxfp.base.fxUtils.splitFloatsC(charArray, arrPos) : fxfp.base.fxUtils.splitFloatsD(charArray, arrPos);
                useSplitFloatsC = !useSplitFloatsC;
                currTriaMesh.getPoints().setAll(fxfp.base.fxUtils.getFloatValues(), 0, floatCount);
            } else if (name.equals("texCoords")) {
                int floatCount = useSplitFloatsC ? fxfp.base.fxUtils.splitFloatsC(charArray, arrPos) : fxfp.base.fxUtils.splitFloatsD(charArray, arrPos);
                useSplitFloatsC = !useSplitFloatsC;
                currTriaMesh.getTexCoords().setAll(fxfp.base.fxUtils.getFloatValues(), 0, floatCount);
            } else if (name.equals("faces")) {
                int intCount = fxfp.base.fxUtils.splitIntegers(charArray, arrPos);
                currTriaMesh.getFaces().setAll(fxfp.base.fxUtils.getIntValues(), 0, intCount);

            } else if (name.equals("faceSmoothingGroups")) {
                // When normals are generated, any smoothing groups in the file are ignored because
                // they are rebuilt at the TriangleMesh end tag.
                if (!fxfp.base.isGenerateNormals) {
                    int intCount = fxfp.base.fxUtils.splitIntegers(charArray, arrPos);
                    currTriaMesh.getFaceSmoothingGroups().setAll(fxfp.base.fxUtils.getIntValues(), 0, intCount);
                }
            }
        } else if (name.equals("TriangleMesh")) {
            // all mesh data has been read here

            if (fxfp.base.isReverse) {
                int indicesSize = currTriaMesh.getFaceElementSize();   // 6
                int facesSize = currTriaMesh.getFaces().size();
                // Each face occupies six ints, so a face [p0,t0,p1,t1,p2,t2] becomes
                // [p0,t0,p2,t2,p1,t1], which flips its winding.
                int[] facesArr = new int[facesSize];
                currTriaMesh.getFaces().toArray(facesArr);
                int pos0; int pos1;
                // swap the second and third vertex (point and texCoord index) of each face
                for (int i = 0; i < facesSize; i = i + indicesSize) {
                    pos0 = facesArr[i +4];    // pointIdx2
                    pos1 =  facesArr[i +5];   // texIdx2
                    facesArr[i +4] =  facesArr[i +2];    // pointIdx2 = pointIdx1
                    facesArr[i +5] =  facesArr[i +3];    // texIdx2 = texIdx1
                    facesArr[i +2] = pos0;    // pointIdx1 = pointIdx2
                    facesArr[i +3] = pos1;    // texIdx1 = texIdx2
                }
                currTriaMesh.getFaces().setAll(facesArr);
            }

            if (fxfp.base.isGenerateNormals) {
                if (normalizer == null) normalizer = new Normalizer();
                if (smoother == null) smoother = new MeshSmoother();
                int dim = 3;    // x, y, z
                int pointsSize = currTriaMesh.getPoints().size();
                float[] pointsArr = new float[pointsSize];
                currTriaMesh.getPoints().toArray(pointsArr);
                int indicesSize = currTriaMesh.getFaceElementSize();   // 6
                int facesSize = currTriaMesh.getFaces().size();
                // With a face element size of 6, twelve face ints give two triangles, and
                // triaIndices then holds six point indices.
                int meshFaceSize = facesSize / indicesSize;
                int[] facesArr = new int[facesSize];
                currTriaMesh.getFaces().toArray(facesArr);
                int[] triaIndices = new int[meshFaceSize * dim];
                // collect the point indices, skipping the texCoord indices
                for (int i = 0, j = 0; i < facesSize; j++) {
                    triaIndices[j] = facesArr[i];
                    i = i + 2;
                }

                // One slot per vertex, with three floats per point; for example, nine point floats
                // give three slots, which calcTriangleNormals fills.
                int triaNormalIndices[] = new int[pointsSize / dim];
                float[] triaNormalPoints = normalizer.calcTriangleNormals(
                                           pointsArr, triaIndices, triaNormalIndices);
                //return float array of the normal vectors to each triangle

                int[][] neighbTri = normalizer.vertexIndices(          // neighboring triangles of vertices
                                    triaIndices, triaNormalIndices);   // buffer

                // Holds one normal index per triangle corner and is filled in place, using
                // creaseAngle to decide where shading stays smooth.
                int[] vertexNormalIndices = new int[triaIndices.length];
                normalizer.calcIndexedVertexNormals(
                            fxfp.base.creaseAngle, true,
                            triaNormalPoints, triaIndices, neighbTri, vertexNormalIndices);

                ArrayList<MeshSmoother.SmoothMesh> smoothMeshes = smoother.create(
                                    triaIndices, pointsArr.length / dim, vertexNormalIndices);

                int [] smIntArr = new int [meshFaceSize];
                ArrayList<Integer> triaIndObj;
                int len = 0;
                int smId = 0;
                // The first entry of each index triple, divided by 3, is used as the face index,
                // so entry 6 marks face 2; every face in a SmoothMesh receives that mesh's group
                // id.
                for (MeshSmoother.SmoothMesh mesh:smoothMeshes) {
                    triaIndObj = mesh.getIndices();
                    smId = mesh.getSmGrId();
                    len = triaIndObj.size();
                    for (int i = 0; i < len; i += 3)
                        smIntArr[triaIndObj.get(i) / 3] = smId;   // face index of the triangle
                    mesh.close();
                }
                smoothMeshes.clear();
                currTriaMesh.getFaceSmoothingGroups().setAll(smIntArr);
            }

            // Handing control back and nulling both references ends this mesh, so setup must run
            // again before the parser is reused.
            fxfp.setParser(this.parentParser);   // fall back to parent
            parentParser = null;
            currTriaMesh = null;
        }
    }
}
