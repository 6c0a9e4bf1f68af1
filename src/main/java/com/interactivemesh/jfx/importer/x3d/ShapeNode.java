package com.interactivemesh.jfx.importer.x3d;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;

/**
 * An X3D Shape: a MeshView of its geometry node or the shape of its primitive, with the material
 * of its appearance.
 */
final class ShapeNode extends AbstractNodeElement {

    AppearanceNode appearNode = null;
    GeometryNode geomNode = null;
    PrimitiveNode primNode = null;

    private Shape3D sharedShape = null;

    ShapeNode(ElementBase base, ElementCache cache) {
        super(base, cache);
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            cache.putShapeNode(def, this);
        }
    }

    @Override
    void initialize() {
        if (appearNode != null) {
            appearNode.initialize();
        }
        // The geometry generates texture coordinates for an image texture that has none.
        if (geomNode != null) {
            geomNode.isImageTexture = appearNode != null && appearNode.hasImageTexture();
        }
    }

    @Override
    void clear() {
        sharedShape = null;
        if (appearNode != null) {
            appearNode.clear();
        }
        if (geomNode != null) {
            geomNode.clear();
        }
        if (primNode != null) {
            primNode.clear();
        }
        super.clear();
    }

    @Override
    Node getNode(Group parentGroup) {
        // A JavaFX node can have only one parent, so each further USE gets a clone.
        if (sharedShape != null && use != null) {
            return base.cloneShape3D(sharedShape);
        }

        final Shape3D shape;
        final boolean solid;
        if (geomNode != null) {
            shape = new MeshView(geomNode.getMesh());
            solid = geomNode.solid;
        } else if (primNode != null) {
            shape = primNode.getShape();
            solid = primNode.solid;
        } else {
            return null;
        }

        if (appearNode != null) {
            shape.setMaterial(appearNode.getMaterial());
        } else {
            shape.setMaterial(new PhongMaterial(Color.color(0.8, 0.8, 0.8)));
        }
        // A solid shape shows its front faces only.
        shape.setCullFace(solid ? CullFace.BACK : CullFace.NONE);

        String id = base.createUniqueName(def);
        if (id == null) {
            id = base.createUniqueName(shape.getClass().getSimpleName());
        }
        shape.setId(id);
        base.putNamedNode(id, shape);

        if (use != null) {
            sharedShape = shape;
        }
        return shape;
    }
}
