/*
 * Dispatches the root-level elements of a COLLADA document into the COLLADA object given to setup.
 * Library wrappers only set isLibrary, so an asset inside a library is skipped while the root's
 * asset goes to the asset parser. Each geometry, effect, camera, light, controller, visual scene
 * or node is handed to its own sub-parser with this parser as parent, so that control comes back
 * here at its end. Materials are read inline, with instance_effect filling the latest one. The
 * sub-parsers are created once and reused for each element.
 */
package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.ImportException;

/**
 * Handles the COLLADA root: checks the version, reads the asset and scene and hands each library
 * element to its parser. Unknown and unused elements (animations, physics, extra ...) are skipped.
 */
final class COLLADAParser extends AbstractElementParser {

	private COLLADA collada = null;
	private MaterialC material = null;
	/**
	 * True between a library_ start and its end, so an asset inside a library is not taken for the
	 * file's asset.
	 */
	private boolean isLibrary = false;

	private final CamLightParser camLightParser;
	private final ControllerParser controllerParser;
	private final EffectParser effectParser;
	private final GeometryParser geometryParser;
	private final NodeParser nodeParser;

	COLLADAParser(final ColladaFileParser xfp) {
		super(xfp);
		camLightParser = new CamLightParser(xfp);
		controllerParser = new ControllerParser(xfp);
		effectParser = new EffectParser(xfp);
		geometryParser = new GeometryParser(xfp);
		nodeParser = new NodeParser(xfp);
	}

	void setup(final COLLADA c) {
		collada = c;
		isLibrary = false;
	}

	@Override
	void close() {
		collada = null;
		material = null;
		camLightParser.close();
		controllerParser.close();
		effectParser.close();
		geometryParser.close();
		nodeParser.close();
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (tag.startsWith("library_")) {
			isLibrary = true;
			// The library wrapper needs no object of its own; its children arrive here one by one.
			return;
		}
		switch (tag) {
		case "COLLADA":
			final String version = attr("version");
			// For example, 1.4.1 maps to ONE_FOUR_ONE and 1.5.0 to ONE_FIVE_ZERO, while 1.3.0 or a
			// missing attribute gives null and is rejected. A supported version that differs from
			// the configured one is also rejected, unless ALL is configured.
			final CVersion fileVersion = version == null ? null
					: version.startsWith("1.4.") ? CVersion.ONE_FOUR_ONE : version.startsWith("1.5.") ? CVersion.ONE_FIVE_ZERO : null;
			if (fileVersion == null || (xfp.cVersion != CVersion.ALL && xfp.cVersion != fileVersion)) {
				throw new ImportException("COLLADA version " + version + " is not supported !");
			}
			xfp.currFileVersion = fileVersion;
			collada.version = version;
			break;
		case "asset":
			if (isLibrary) {
				xfp.setNullParser(this, tag);
			} else {
				xfp.setAssetParser(this, collada.asset);
			}
			break;
		case "scene":
			break;
		case "instance_visual_scene":
			collada.sceneUrl = attr("url");
			break;
		case "geometry":
			final Geometry geometry = new Geometry();
			collada.elements.add(geometry);
			xfp.setParser(geometryParser);
			geometryParser.setup(this, geometry, collada);
			break;
		case "effect":
			final Effect effect = new Effect();
			collada.elements.add(effect);
			xfp.setParser(effectParser);
			effectParser.setup(this, effect, collada);
			break;
		case "material":
			// A material needs no sub-parser: its instance_effect child, met next, writes into
			// this object.
			material = new MaterialC();
			material.id = attr("id");
			material.name = attr("name");
			collada.elements.add(material);
			break;
		case "instance_effect":
			material.effectUrl = attr("url");
			// After the url is taken, the rest of the instance_effect subtree is skipped.
			xfp.setNullParser(this, tag);
			break;
		case "image":
			final ImageC image = new ImageC();
			collada.elements.add(image);
			xfp.setImageParser(this, image);
			break;
		case "camera":
		case "light":
			final CamLight camLight = new CamLight();
			collada.elements.add(camLight);
			xfp.setParser(camLightParser);
			camLightParser.setup(this, camLight);
			break;
		case "controller":
			final Controller controller = new Controller();
			collada.controllers.add(controller);
			xfp.setParser(controllerParser);
			controllerParser.setup(this, controller, collada);
			break;
		case "visual_scene":
		case "node":
			// visual_scene and a top-level node both start a new NodeC in the node parser.
			xfp.setParser(nodeParser);
			nodeParser.setup(this, new NodeC(), collada);
			break;
		default:
			// Until the COLLADA start tag sets version, any other element means the document is
			// not COLLADA.
			if (collada.version == null) {
				throw new ImportException("No COLLADA file : root element is " + tag);
			}
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		if (tag.startsWith("library_")) {
			isLibrary = false;
		}
	}
}
