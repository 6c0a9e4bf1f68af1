/*
 * Fills the ColAsset of an Asset from the children of an asset element, working as a sub-parser
 * that a parent hands control to. Start tags create the contributor or geographic location that
 * later end tags fill, and leaf end tags store their trimmed text or first number. Control returns
 * to the parent given in setup when the asset element ends.
 */
package com.interactivemesh.jfx.importer.col;

import java.util.ArrayList;

/** Fills the ColAsset of an Asset from an asset element. */
final class AssetParser extends AbstractElementParser {

	private AbstractElementParser parent = null;
	private ColAsset asset = null;
	private ColAsset.Contributor contributor = null;

	AssetParser(final ColladaFileParser xfp) {
		super(xfp);
	}

	void setup(final AbstractElementParser aep, final Asset asset) {
		this.parent = aep;
		this.asset = asset.colAsset;
	}

	@Override
	void close() {
		parent = null;
		asset = null;
		contributor = null;
	}

	@Override
	void startElement(final String tag) {
		charSize = 0;
		if (tag.equals("contributor")) {
			// Each contributor element gets a new entry, and the author and other contributor
			// leaves that follow are written into this latest one.
			contributor = new ColAsset.Contributor();
			if (asset.contributorList == null) {
				asset.contributorList = new ArrayList<>(2);
			}
			asset.contributorList.add(contributor);
		} else if (tag.equals("unit")) {
			final String meter = attr("meter");
			if (meter != null) {
				// Without a meter attribute, the ColAsset keeps its own unitMeter.
				asset.unitMeter = Float.parseFloat(meter);
			}
			if (attr("name") != null) {
				asset.unitName = attr("name");
			}
		} else if (tag.equals("geographic_location")) {
			asset.geoLocation = new ColAsset.GeographicLocation();
		} else if (tag.equals("altitude")) {
			// Attributes can only be read at the start tag, so the mode is taken here and the
			// value at the end tag; geoLocation must already exist from an enclosing
			// geographic_location.
			asset.geoLocation.altitudeMode = attr("mode");
		} else if (tag.equals("extra")) {
			xfp.setNullParser(this, tag);
		}
	}

	@Override
	void endElement(final String tag) {
		switch (tag) {
		case "asset":
			// Control is handed back before close, because close drops parent.
			xfp.setParser(parent);
			close();
			break;
		case "author": contributor.author = text(); break;
		case "authoring_tool": contributor.atool = text(); break;
		case "comments": contributor.comments = text(); break;
		case "copyright": contributor.copyright = text(); break;
		case "source_data": contributor.source = text(); break;
		case "author_email": contributor.authorMail = text(); break;
		case "author_website": contributor.authorWeb = text(); break;
		case "created": asset.creString = text(); break;
		case "modified": asset.modString = text(); break;
		case "keywords": asset.keywords = text(); break;
		case "revision": asset.revision = text(); break;
		case "subject": asset.subject = text(); break;
		case "title": asset.title = text(); break;
		// valueOf needs the trimmed text to match a constant name exactly, such as Z_UP; any other
		// text throws IllegalArgumentException.
		case "up_axis": asset.upAxis = ColAsset.UpAxis.valueOf(text()); break;
		// An empty element gives 0, because floats leaves missing numbers at 0.
		case "longitude": asset.geoLocation.longitude = floats(1)[0]; break;
		case "latitude": asset.geoLocation.latitude = floats(1)[0]; break;
		case "altitude": asset.geoLocation.altitudeValue = floats(1)[0]; break;
		default:
		}
	}
}
