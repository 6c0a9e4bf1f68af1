/*
 * Builds a tree of NodeC objects from nested node events. Open nodes are kept on the nodes stack,
 * so transforms and instances go to the innermost one. Each transform element's text becomes a
 * JavaFX Transform appended in document order. Instance tags become InstanceBindMaterial children,
 * and a bind_material after one is handed to its own parser with that instance. Control returns to
 * the parent when the stack empties at the outer end tag.
 */
package com.interactivemesh.jfx.importer.col;

import java.util.ArrayList;

import javafx.geometry.Point3D;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

/**
 * Reads a visual_scene or a node of library_nodes with all its nested nodes, their transforms and
 * instances. Every node goes to the file's elements, so that instance_node can name it.
 */
final class NodeParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private COLLADA collada = null;
	private final ArrayList<NodeC> nodes = new ArrayList<>();
	private InstanceBindMaterial instance = null;

	NodeParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final NodeC node, final COLLADA collada) {
		this.parent = aep;
		this.collada = collada;
		start(node);
	}

	private void start(final NodeC node) {
		node.id = attr("id");
		node.name = attr("name");
		collada.elements.add(node);
		nodes.add(node);
	}

	@Override
	void close() {
		parent = null;
		collada = null;
		nodes.clear();
		instance = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		// The stack is not empty here, since setup pushed the outer node and only its end tag
		// empties the stack.
		final NodeC node = nodes.get(nodes.size() - 1);
		switch (tag) {
		case "node":
			final NodeC child = new NodeC();
			node.children.add(child);
			start(child);
			break;
		case "matrix":
		case "translate":
		case "rotate":
		case "scale":
		case "lookat":
		case "skew":
		case "skeleton":
			break;
		case "instance_geometry":
		case "instance_controller":
		case "instance_node":
		case "instance_camera":
		case "instance_light":
			instance = new InstanceBindMaterial(this, tag);
			node.children.add(instance);
			break;
		case "bind_material":
			// bind_material belongs to the most recent instance, and its parser fills that
			// instance's materials.
			xfp.setBindMaterialParser(this, instance);
			break;
		default:
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		final NodeC node = nodes.get(nodes.size() - 1);
		float[] v;
		switch (tag) {
		case "node":
		case "visual_scene":
			// Pops the finished node. Only the outermost end tag empties the stack and hands back
			// control.
			nodes.remove(nodes.size() - 1);
			if (nodes.isEmpty()) {
				xfp.setParser(parent);
				close();
			}
			break;
		case "matrix":
			node.transforms.add(affine(floats(16)));
			break;
		case "translate":
			v = floats(3);
			node.transforms.add(new Translate(v[0], v[1], v[2]));
			break;
		case "rotate":
			v = floats(4);
			// COLLADA gives the axis first and the angle in degrees last, and Rotate also takes
			// degrees.
			node.transforms.add(new Rotate(v[3], new Point3D(v[0], v[1], v[2])));
			break;
		case "scale":
			v = floats(3);
			node.transforms.add(new Scale(v[0], v[1], v[2]));
			break;
		case "lookat":
			node.transforms.add(lookat(floats(9)));
			break;
		case "skew":
			node.transforms.add(skew(floats(7)));
			break;
		default:
		}
	}

	/** A matrix given row by row. */
	static Affine affine(final float[] v) {
		// Only the first three rows are passed; the fourth row of an affine matrix is 0 0 0 1 and
		// is dropped.
		return new Affine(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11]);
	}

	/** eye, interest and up: the node at eye, its -z towards interest, its y towards up. */
	private static Transform lookat(final float[] v) {
		final Point3D eye = new Point3D(v[0], v[1], v[2]);
		// z points from interest back to eye, so the node looks along -z. For example, eye (0,0,5)
		// and interest at the origin give z = (0,0,1).
		final Point3D z = eye.subtract(v[3], v[4], v[5]).normalize();
		// x = up × z and then y = z × x give a right-handed orthonormal basis even when up is not
		// perpendicular to z.
		final Point3D x = new Point3D(v[6], v[7], v[8]).crossProduct(z).normalize();
		final Point3D y = z.crossProduct(x);
		// The columns are x, y, z and eye, so local axes map onto the basis and the local origin
		// onto eye.
		return new Affine(x.getX(), y.getX(), z.getX(), eye.getX(), x.getY(), y.getY(), z.getY(), eye.getY(), x.getZ(), y.getZ(),
				z.getZ(), eye.getZ());
	}

	/**
	 * angle, rotation axis a and translation axis b: shifts points along b, so that a turns by the
	 * angle towards b.
	 */
	private static Transform skew(final float[] v) {
		final Point3D b = new Point3D(v[4], v[5], v[6]).normalize();
		final Point3D a = new Point3D(v[1], v[2], v[3]);
		final double ab = a.dotProduct(b);
		// n is the part of a perpendicular to b, normalized, so that a = an·n + ab·b.
		final Point3D n = a.subtract(b.multiply(ab)).normalize();
		final double an = a.dotProduct(n);
		final double angle = Math.toRadians(v[0]);
		// rx and ry are a's components along n and b after a turns by the angle towards b.
		final double rx = an * Math.cos(angle) - ab * Math.sin(angle);
		final double ry = an * Math.sin(angle) + ab * Math.cos(angle);
		// s is the change in a's b-to-n slope; it is 0 when a lies along b. Example: b = (0,1,0),
		// a = (1,0,0) and 45° give ab = 0, an = 1 and s = 1.
		final double s = an == 0 ? 0 : ry / rx - ab / an;
		// The matrix is I + s·b·nᵀ: each point moves along b by s times its n component. In the
		// example, (1,0,0) goes to (1,1,0).
		return new Affine(1 + s * b.getX() * n.getX(), s * b.getX() * n.getY(), s * b.getX() * n.getZ(), 0, s * b.getY() * n.getX(),
				1 + s * b.getY() * n.getY(), s * b.getY() * n.getZ(), 0, s * b.getZ() * n.getX(), s * b.getZ() * n.getY(),
				1 + s * b.getZ() * n.getZ(), 0);
	}
}
