/*
 * Holds one camera view read from a model: projection kind, near and far clip distances, field of
 * view and which axis it spans, a placement transform and an optional center of rotation. Each
 * field starts with a default and changes only through its setter, with no checks between values.
 */
package com.interactivemesh.jfx.importer;

import javafx.geometry.Point3D;
import javafx.scene.transform.Affine;

/**
 * A viewpoint defined in an imported model file.
 */
public class Viewpoint {

    private String name = null;
    private boolean isPerspective = true;
    private double nearClip = 0.1;
    private double farClip = 100.0;
    /**
     * Defaults to 30 degrees, read together with isVerticalFieldOfView, which defaults to true.
     */
    private double fieldOfView = 30.0;
    private boolean isVerticalFieldOfView = true;
    private Affine transform = new Affine();
    /**
     * Stays null until setCenterOfRotation is given a point.
     */
    private Point3D centerOfRotation = null;

    public Viewpoint() {
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isPerspective() { return isPerspective; }

    public void setPerspectiveProjection(boolean isPerspective) { this.isPerspective = isPerspective; }

    public double getNearClip() { return nearClip; }

    public void setNearClip(double nearClip) { this.nearClip = nearClip; }

    public double getFarClip() { return farClip; }

    public void setFarClip(double farClip) { this.farClip = farClip; }

    /**
     * @return the field of view in degrees
     */
    public double getFieldOfView() { return fieldOfView; }

    public void setFieldOfView(double fieldOfView) { this.fieldOfView = fieldOfView; }

    public boolean isVerticalFieldOfView() { return isVerticalFieldOfView; }

    public void setVerticalFieldOfView(boolean isVertical) { this.isVerticalFieldOfView = isVertical; }

    /**
     * @return the transform from the viewpoint to the model's root, never null
     */
    public Affine getTransform() { return transform; }

    /**
     * A null argument stores a new identity Affine, so callers can reset the transform. Any other
     * instance is kept itself, so later changes to it show here.
     */
    public void setTransform(Affine transform) { this.transform = (transform == null) ? new Affine() : transform; }

    public Point3D getCenterOfRotation() { return centerOfRotation; }

    public void setCenterOfRotation(Point3D centerOfRotation) { this.centerOfRotation = centerOfRotation; }
}
