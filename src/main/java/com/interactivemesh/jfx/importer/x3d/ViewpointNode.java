/*
 * Turns an X3D or VRML97 viewpoint into a JavaFX camera and a Viewpoint record, both registered
 * with the shared element base. getNode builds a perspective or parallel camera from fieldOfView,
 * position and orientation unless cameras are ignored. It then computes the viewpoint's transform
 * through its parent groups; a USE'd node clones the camera made on its first call.
 */
package com.interactivemesh.jfx.importer.x3d;

import com.interactivemesh.jfx.importer.Viewpoint;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.geometry.Point3D;
import javafx.scene.Camera;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.ParallelCamera;
import javafx.scene.PerspectiveCamera;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

final class ViewpointNode extends AbstractNodeElement {

    // X3D attributes
    Point3D centerOfRotation = null; // x3D
    String description = null; // VRML97
    /**
     * Held in degrees, since the value is converted with Math.toDegrees and JavaFX cameras take
     * degrees; both the camera and the Viewpoint treat it as a vertical angle.
     */
    float fieldOfView = (float) Math.toDegrees(0.7853999733924866); // X3D|VRML97
    Rotate orientation = null; // x3D|VRML97
    Translate position = null; // x3D|VRML97
    boolean isPerspective = false;

    // JavaFX attributes
    private Camera sharedCamera = null;

    ViewpointNode(ElementBase elementBase, ElementCache elementCache) {
        super(elementBase, elementCache);
    }

    @Override
    void setDEF(String def) {
        // A null DEF leaves the node unnamed and out of the cache.
        if (def != null) {
            this.def = def;
            cache.putViewpointNode(def, this);
        }
    }

    @Override
    void initialize() {
    }

    @Override
    void clear() {
        sharedCamera = null;
        super.clear();
    }

    @Override
    Node getNode(Group parent) {
        Affine vpTransform;
        Camera camera = null;
        // With cameras ignored, no camera is made and null is returned, but the Viewpoint below is
        // still added.
        if (!base.isIgnoreCameras) {
            if (sharedCamera != null && use != null) {
                camera = base.cloneCamera(sharedCamera);
            } else {
                if (isPerspective) {
                    camera = new PerspectiveCamera(true);
                    ((PerspectiveCamera) camera).setFieldOfView(fieldOfView);
                    ((PerspectiveCamera) camera).setVerticalFieldOfView(true);
                } else {
                    camera = new ParallelCamera();
                }
                ObservableList<Transform> trs = camera.getTransforms();
                if (position != null) {
                    // position goes before orientation in the transform list, so the camera is
                    // turned about its own origin and then moved to position.
                    trs.add(position);
                }
                if (orientation != null) {
                    trs.add(orientation);
                }
                // Name order is the description, then a unique name from the DEF, then, if that
                // gives null, a unique name from the camera type.
                String camName = description;
                if (camName == null) {
                    camName = base.createUniqueName(def);
                    if (camName == null) {
                        if (isPerspective) {
                            camName = base.createUniqueName("PerspectiveCamera");
                        } else {
                            camName = base.createUniqueName("ParallelCamera");
                        }
                    }
                }
                camera.setId(camName);
                base.putNamedNode(camName, camera);
                base.addCamera(camera);
                if (use != null) {
                    sharedCamera = camera;
                }
            }
        }
        vpTransform = getVpTransform(parent, orientation, position);
        Viewpoint vp = new Viewpoint();
        vp.setFieldOfView(fieldOfView);
        String vpName = description;
        // Without a description, the Viewpoint takes the camera's id, so both carry the same name.
        if (vpName == null && camera != null) {
            vpName = camera.getId();
        }
        if (vpName == null) {
            vpName = base.createUniqueName(def);
            if (vpName == null) {
                if (isPerspective) {
                    vpName = base.createUniqueName("PerspectiveCamera");
                } else {
                    vpName = base.createUniqueName("ParallelCamera");
                }
            }
        }
        vp.setName(vpName);
        vp.setPerspectiveProjection(isPerspective);
        vp.setTransform(vpTransform);
        if (centerOfRotation != null) {
            vp.setCenterOfRotation(centerOfRotation);
        }
        vp.setVerticalFieldOfView(true);
        base.addViewpoint(vp);
        return camera;
    }

    /**
     * Ancestors are gathered up to the root and their transforms appended from the root down, then
     * translate and rotate, giving the viewpoint's transform in scene coordinates. For a root with
     * a Translate and a child with a Rotate, the result is rootTranslate * childRotate * position
     * * orientation.
     */
    private Affine getVpTransform(Group parent, Rotate rotate, Translate translate) {
        Affine af = new Affine();
        if (parent != null) {
            ArrayList<Group> groups = new ArrayList<>();
            while (parent != null) {
                groups.add(parent);
                parent = (Group) parent.getParent();
            }
            for (int i = groups.size() - 1; i >= 0; i--) {
                ObservableList<Transform> trs = groups.get(i).getTransforms();
                if (trs != null && trs.size() > 0) {
                    for (Transform tr : trs) {
                        af.append(tr);
                    }
                }
            }
        }
        if (translate != null) {
            af.append(translate);
        }
        if (rotate != null) {
            af.append(rotate);
        }
        return af;
    }
}
