/*
 * Keeps, for one X3D file, the parsed elements that carry a DEF name, so later USE references can
 * be resolved by name. Each element kind has its own map, so the same name in two kinds doesn't
 * collide, while put replaces an earlier entry of the same name within one kind. Geometry nodes
 * register themselves through setDEF, and GeometryNodeParser stores and looks up shared vertex
 * data through putVertexData and getVertexData. clear empties every map but keeps the base URL.
 */
package com.interactivemesh.jfx.importer.x3d;

import java.util.HashMap;

final class ElementCache {
    /**
     * Base URL given at construction; it stays the same for the instance's life and clear leaves
     * it alone.
     */
    final XImporterImpl.BaseURL baseUrlX3d;

    private final HashMap<String, AppearanceNode> appearMap = new HashMap<>();
    private final HashMap<String, GeometryNode> geometryMap = new HashMap<>();
    private final HashMap<String, GroupingNode> groupMap = new HashMap<>();
    private final HashMap<String, ImageTextureNode> imgTexMap = new HashMap<>();
    private final HashMap<String, InlineNode> inlineMap = new HashMap<>();
    private final HashMap<String, LightNode> lightMap = new HashMap<>();
    private final HashMap<String, MaterialNode> materialMap = new HashMap<>();
    private final HashMap<String, PrimitiveNode> primitiveMap = new HashMap<>();
    private final HashMap<String, ShapeNode> shapeMap = new HashMap<>();
    private final HashMap<String, TexturePropertiesNode> texPropMap = new HashMap<>();
    private final HashMap<String, TransformNode> transformMap = new HashMap<>();
    private final HashMap<String, ViewpointNode> viewpointMap = new HashMap<>();
    /**
     * Maps a DEF name to the geometry node whose Coordinate, Normal, TextureCoordinate or
     * CoordinateDouble child carried it. The raw attribute text stays in that node's fields, not
     * in this map.
     */
    private final HashMap<String, GeometryNode> vertexDataMap = new HashMap<>(); // USE Coordinate, Normal etc.
    /**
     * Small initial capacity of 4 for these two maps.
     */
    private final HashMap<String, float[]> geomArrayMap = new HashMap<>(4);
    private final HashMap<String, AbstractMetaData> metadataMap = new HashMap<>(4);


    ElementCache(XImporterImpl.BaseURL baseUrlX3d) {
        this.baseUrlX3d = baseUrlX3d;
    }


    /**
     * Empties every map, so no DEF name from the previous content can be resolved afterwards;
     * baseUrlX3d is kept.
     */
    void clear() {
        appearMap.clear();
        geometryMap.clear();
        groupMap.clear();
        imgTexMap.clear();
        inlineMap.clear();
        lightMap.clear();
        materialMap.clear();
        primitiveMap.clear();
        shapeMap.clear();
        texPropMap.clear();
        transformMap.clear();
        viewpointMap.clear();
        vertexDataMap.clear();
        geomArrayMap.clear();
        metadataMap.clear();
    }


    // ---------------- // ----------------
    void putAppearanceNode(String name, AppearanceNode node) {
        appearMap.put(name, node);
    }

    AppearanceNode getAppearanceNode(String name) {
        // Every getter here returns null when nothing was stored under the name.
        return appearMap.get(name);
    }

    // ---------------- // ----------------
    void putGeometryNode(String name, GeometryNode node) {
        geometryMap.put(name, node);
    }

    /**
     * GeometryNode.setDEF registers geometries under their DEF name here.
     */
    GeometryNode getGeometryNode(String name) {
        return geometryMap.get(name);
    }

    // ---------------- // ----------------
    void putGroupingNode(String name, GroupingNode node) {
        groupMap.put(name, node);
    }

    GroupingNode getGroupingNode(String name) {
        return groupMap.get(name);
    }

    // ---------------- // ----------------
    void putImageTexNode(String name, ImageTextureNode node) {
        imgTexMap.put(name, node);
    }

    ImageTextureNode getImageTexNode(String name) {
        return imgTexMap.get(name);
    }

    // ---------------- // ----------------
    void putInlineNode(String name, InlineNode node) {
        inlineMap.put(name, node);
    }

    InlineNode getInlineNode(String name) {
        return inlineMap.get(name);
    }

    // ---------------- // ----------------
    void putLightNode(String name, LightNode node) {
        lightMap.put(name, node);
    }

    LightNode getLightNode(String name) {
        return lightMap.get(name);
    }

    // ---------------- // ----------------
    void putMaterialNode(String name, MaterialNode node) {
        materialMap.put(name, node);
    }

    MaterialNode getMaterialNode(String name) {
        return materialMap.get(name);
    }

    // ---------------- // ----------------
    void putPrimitiveNode(String name, PrimitiveNode node) {
        primitiveMap.put(name, node);
    }

    PrimitiveNode getPrimitiveNode(String name) {
        return primitiveMap.get(name);
    }

    // ---------------- // ----------------
    void putShapeNode(String name, ShapeNode node) {
        shapeMap.put(name, node);
    }

    ShapeNode getShapeNode(String name) {
        return shapeMap.get(name);
    }

    // ---------------- // ----------------
    void putTexPropertiesNode(String name, TexturePropertiesNode node) {
        texPropMap.put(name, node);
    }

    TexturePropertiesNode getTexPropertiesNode(String name) {
        return texPropMap.get(name);
    }

    // ---------------- // ----------------
    void putTransformNode(String name, TransformNode node) {
        transformMap.put(name, node);
    }

    TransformNode getTransformNode(String name) {
        return transformMap.get(name);
    }

    // ---------------- // ----------------
    void putViewpointNode(String name, ViewpointNode node) {
        viewpointMap.put(name, node);
    }

    ViewpointNode getViewpointNode(String name) {
        return viewpointMap.get(name);
    }

    // ---------------- // ----------------
    void putVertexData(String name, GeometryNode node) {
        vertexDataMap.put(name, node);
    }

    /**
     * Returns null for an unknown name; GeometryNodeParser turns that into an ImportException.
     */
    GeometryNode getVertexData(String name) {
        return vertexDataMap.get(name);
    }

    // ---------------- // ----------------
    void putGeomArray(String name, float[] array) {
        geomArrayMap.put(name, array);
    }

    /**
     * Returns the stored array itself, so changes made by the caller are seen by later lookups.
     */
    float[] getGeomArray(String name) {
        return geomArrayMap.get(name);
    }

    // ---------------- // ----------------
    void putMetaData(String name, AbstractMetaData node) {
        metadataMap.put(name, node);
    }

    /**
     * Null when no metadata was stored under the name.
     */
    AbstractMetaData getMetaData(String name) {
        return metadataMap.get(name);
    }

}
