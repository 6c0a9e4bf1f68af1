package com.interactivemesh.jfx.importer.x3d;

import javafx.collections.ObservableFloatArray;
import javafx.scene.shape.Box;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;

/**
 * The X3D geometry primitives Box, Cone, Cylinder and Sphere. The initial values are X3D's
 * defaults; the parser sets the given fields.
 */
final class PrimitiveNode extends AbstractSceneElement {

    enum Primitive { BOX, CONE, CYLINDER, SPHERE }

    /**
     * Number of segments around the cone's axis.
     */
    private static final int CONE_DIVISIONS = 32;

    final Primitive primitive;
    boolean solid = true;
    float width = 2;
    float height = 2;
    float depth = 2;
    float radius = 1;
    boolean bottom = true;
    boolean side = true;
    boolean top = true;

    PrimitiveNode(Primitive primitive, ElementBase base, ElementCache cache) {
        super(base, cache);
        this.primitive = primitive;
    }

    @Override
    void setDEF(String def) {
        if (def != null) {
            this.def = def;
            cache.putPrimitiveNode(def, this);
        }
    }

    @Override
    void initialize() {
    }

    /**
     * A new shape of this primitive, centered at the origin along the y axis. JavaFX's Cylinder
     * always has its bottom, side and top.
     */
    Shape3D getShape() {
        switch (primitive) {
            case BOX:
                return new Box(width, height, depth);
            case CYLINDER:
                return new Cylinder(radius, height);
            case SPHERE:
                return new Sphere(radius);
            default:
                return createCone();
        }
    }

    /**
     * The apex at X3D's +y, which is -y in JavaFX, and the bottom disk at +y. Faces wind like the
     * imported meshes: the right-handed normal points outward. The side is one smoothing group,
     * the bottom another.
     */
    private Shape3D createCone() {
        TriangleMesh mesh = new TriangleMesh();
        ObservableFloatArray points = mesh.getPoints();
        float h2 = height / 2;
        points.addAll(0, -h2, 0, 0, h2, 0); // apex 0, bottom center 1
        for (int i = 0; i < CONE_DIVISIONS; i++) {
            double a = 2 * Math.PI * i / CONE_DIVISIONS;
            points.addAll((float) (radius * Math.cos(a)), h2, (float) (radius * Math.sin(a)));
        }
        mesh.getTexCoords().addAll(0, 0);

        for (int i = 0; i < CONE_DIVISIONS; i++) {
            int p0 = 2 + i;
            int p1 = 2 + (i + 1) % CONE_DIVISIONS;
            if (side) {
                mesh.getFaces().addAll(0, 0, p0, 0, p1, 0);
                mesh.getFaceSmoothingGroups().addAll(1);
            }
            if (bottom) {
                mesh.getFaces().addAll(1, 0, p1, 0, p0, 0);
                mesh.getFaceSmoothingGroups().addAll(2);
            }
        }
        return new MeshView(mesh);
    }
}
