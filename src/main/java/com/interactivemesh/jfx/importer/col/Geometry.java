package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.Normalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * A geometry with a mesh. Each primitive becomes one TriangleMesh, built on first use and shared
 * by all instances.
 */
final class Geometry extends AbstractIdElement {

	String name = null;
	final ArrayList<InputU> vertexInputs = new ArrayList<>();
	final ArrayList<Primitive> primitives = new ArrayList<>();

	static final class Primitive {

		final String type;
		final String material;
		final ArrayList<InputS> inputs = new ArrayList<>();
		/** One p for triangles and polylist; one per polygon, fan or strip for the others. */
		final ArrayList<int[]> ps = new ArrayList<>();
		int[] vcount = null;
		TriangleMesh mesh = null;

		Primitive(final String type, final String material) {
			this.type = type;
			this.material = material;
		}
	}

	/**
	 * Adds a MeshView for each primitive, with the material its symbol is bound to by the
	 * instance; ec is the cache of the instance's file.
	 */
	void addMeshViews(final InstanceBindMaterial instance, final ElementCache ec, final List<Node> nodes) {
		for (Primitive pr : primitives) {
			if (pr.mesh == null) {
				pr.mesh = createMesh(pr);
			}
			final MeshView meshView = new MeshView(pr.mesh);
			base.nameNode(meshView, name != null ? name : id, "Geometry");
			final MaterialC material = ec.get(instance.materials.get(pr.material), MaterialC.class);
			if (material != null) {
				meshView.setMaterial(material.getMaterial());
			}
			nodes.add(meshView);
		}
	}

	/** The source of the input with this semantic and its offset: the primitive's, else the vertices'. */
	private Source source(final Primitive pr, final String semantic, final int[] offset) {
		int vertexOffset = 0;
		for (InputS in : pr.inputs) {
			if (in.semantic.equals(semantic)) {
				offset[0] = in.offset;
				return cache.get(in.source, Source.class);
			} else if (in.semantic.equals("VERTEX")) {
				vertexOffset = in.offset;
			}
		}
		for (InputU in : vertexInputs) {
			if (in.semantic.equals(semantic)) {
				offset[0] = vertexOffset;
				return cache.get(in.source, Source.class);
			}
		}
		return null;
	}

	private TriangleMesh createMesh(final Primitive pr) {
		int stride = 1;
		for (InputS in : pr.inputs) {
			stride = Math.max(stride, in.offset + 1);
		}
		int size = 0;
		for (int[] pa : pr.ps) {
			size += pa.length;
		}
		final int[] p = new int[size];
		size = 0;
		for (int[] pa : pr.ps) {
			System.arraycopy(pa, 0, p, size, pa.length);
			size += pa.length;
		}

		// triangle corners as vertex numbers, a vertex being stride indices of p
		final int vertices = size / stride;
		final int[] corners = new int[vertices * 3];
		int n = 0;
		int start = 0;
		if (pr.type.equals("triangles") || pr.type.equals("polylist")) {
			final int polygons = pr.vcount != null ? pr.vcount.length : vertices / 3;
			for (int i = 0; i < polygons; i++) {
				final int vc = pr.vcount != null ? pr.vcount[i] : 3;
				n = fan(corners, n, start, vc);
				start += vc;
			}
		} else {
			for (int[] pa : pr.ps) {
				final int vc = pa.length / stride;
				if (pr.type.equals("tristrips")) {
					for (int i = 0; i < vc - 2; i++) {
						final int odd = i & 1;
						corners[n++] = start + i + odd;
						corners[n++] = start + i + 1 - odd;
						corners[n++] = start + i + 2;
					}
				} else {
					n = fan(corners, n, start, vc);
				}
				start += vc;
			}
		}

		final int[] offset = new int[1];
		final float[] points = source(pr, "POSITION", offset).values(3);
		final int pointOffset = offset[0];
		final Source texSource = source(pr, "TEXCOORD", offset);
		final int texOffset = offset[0];
		final Source normalSource = base.isGenerateNormals ? null : source(pr, "NORMAL", offset);
		final int normalOffset = offset[0];

		final int[] pointInds = new int[n];
		final int[] texInds = new int[n];
		int[] normalInds = new int[n];
		for (int i = 0; i < n; i++) {
			final int b = corners[i] * stride;
			pointInds[i] = p[b + pointOffset];
			if (texSource != null) {
				texInds[i] = p[b + texOffset];
			}
			if (normalSource != null) {
				normalInds[i] = p[b + normalOffset];
			}
		}

		float[] texCoords = { 0, 0 };
		if (texSource != null) {
			// COLLADA's t runs upwards, JavaFX's v downwards
			texCoords = texSource.values(2).clone();
			for (int i = 1; i < texCoords.length; i += 2) {
				texCoords[i] = 1 - texCoords[i];
			}
		}

		if (normalSource != null) {
			// equal normals get one index, so that faces meeting with the same normal are smooth
			final float[] normals = normalSource.values(3);
			final HashMap<Normalizer.Triplef, Integer> normalMap = new HashMap<>();
			for (int i = 0; i < n; i++) {
				final int k = normalInds[i] * 3;
				normalInds[i] = normalMap.computeIfAbsent(new Normalizer.Triplef(normals[k], normals[k + 1], normals[k + 2]), key -> normalMap.size());
			}
		} else {
			normalInds = base.normalizer.calcCreaseNormalIndices(points, pointInds, base.creaseAngle);
		}
		final int[] groups = base.smoother.createFaceGroups(pointInds, points.length / 3, normalInds);

		// p0, t0, p1, t1, p2, t2 per face; REVERSE_GEOMETRY swaps the second and third corner
		final int[] faces = new int[n * 2];
		for (int i = 0; i < n; i++) {
			final int c = (base.isReverse && i % 3 != 0) ? i + 3 - 2 * (i % 3) : i;
			faces[i * 2] = pointInds[c];
			faces[i * 2 + 1] = texInds[c];
		}

		final TriangleMesh mesh = new TriangleMesh();
		mesh.getPoints().setAll(points);
		mesh.getTexCoords().setAll(texCoords);
		mesh.getFaces().setAll(faces);
		mesh.getFaceSmoothingGroups().setAll(groups);
		return mesh;
	}

	/** Adds the triangles of a fan (or convex polygon) of vc vertices from start; returns the corner count. */
	private static int fan(final int[] corners, int n, final int start, final int vc) {
		for (int i = 1; i < vc - 1; i++) {
			corners[n++] = start;
			corners[n++] = start + i;
			corners[n++] = start + i + 1;
		}
		return n;
	}
}
