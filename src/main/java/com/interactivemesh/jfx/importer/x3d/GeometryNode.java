/*
 * Base for X3D geometry elements. It holds the flags and raw vertex attribute text set by
 * GeometryNodeParser, the names of shared vertex data it uses or that others use from it, and an
 * optional shared mesh; subclasses build the JavaFX Mesh in getMesh.
 */
package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.shape.Mesh;

abstract class GeometryNode extends AbstractSceneElement {

    /**
     * All four flags default to true, and clear leaves them as set.
     */
    boolean ccw = true;
    boolean colorPerVertex = true;
    boolean normalPerVertex = true;
    boolean solid = true;

    String coordinate = null;
    String normal = null;
    String texCoordinate = null;
    String coordinateD = null;

    /**
     * Set on the node that owns DEF'd vertex data when another geometry references that data with
     * USE.
     */
    String coordUsed = null;		// USE Coordinate="ID"
    String normalUsed = null;		// USE Normal="ID"
    String texCoordUsed = null;		// USE TextureCoordinate="ID"

    String useCoordinate = null;
    String useNormal = null;
    String useTexCoordinate = null;

    String useCoordinateD = null;

    boolean isImageTexture = false;
    Mesh sharedMesh = null;

    
    GeometryNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }


    @Override
    final void setDEF(String defName) {
        // A null name is ignored; otherwise the node is registered in the cache for USE lookup.
        if (defName == null) return;

        this.def = defName;
        cache.putGeometryNode(defName, this);
    }


    @Override
    final void initialize() { }


    @Override
    void clear() {
        // keeps boolean values

        coordinate = null;
        normal = null;
        texCoordinate = null;
        coordinateD = null;

        // coordUsed, normalUsed and texCoordUsed are kept
        useCoordinate = null;
        useNormal = null;
        useTexCoordinate = null;
        useCoordinateD = null;

        sharedMesh = null;

        super.clear();
    }


    // ---------------- // ----------------
    abstract Mesh getMesh();


    /**
     * Expects a length that is a multiple of three; for example, [0,1,2,3,4,5] becomes
     * [0,2,1,3,5,4].
     */
    final void reverseIndices(int[] indices) {
        int dataPerFace = 3; // number of indices per triangle face
        // swaps the second and third index of each triangle to reverse its winding
        int offset = 2;
        int val = -1;

        for (int i = 0, len = indices.length; i < len; i = i + dataPerFace) {
            val = indices[i + offset];
            indices[i + offset] = indices[i + 1];
            indices[i + 1] = val;
        }
    }

}
