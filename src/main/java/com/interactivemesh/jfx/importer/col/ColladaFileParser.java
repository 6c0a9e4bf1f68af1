/*
 * Reads a COLLADA document with a StAX stream reader and builds a COLLADA object from it. parse
 * forwards every start-element, text and end-element event to the current element parser, starting
 * with the root COLLADAParser. Element parsers hand control to a nested sub-parser through the
 * setXxxParser methods, each of which prepares one reusable sub-parser with the calling parser and
 * the target object, then makes it current. All parsers and the input factory are built once and
 * reused for every parse; clear resets only the per-file reader and version, and close also closes
 * the sub-parsers. Because the current parser and reader are instance state, one instance handles
 * one parse at a time.
 */
package com.interactivemesh.jfx.importer.col;

import com.interactivemesh.jfx.importer.ImportException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Parser for Collada files 1.4.? and 1.5.0. */
final class ColladaFileParser {

	XMLStreamReader xR = null;
	final CVersion cVersion; // Collada version set by the importer
	final ElementBase base; // Importer base instance
	final Scope scope; // Scope the importer is operating
	/**
	 * Reset to ONE_FOUR_ONE by clear, so each parse starts from that value.
	 */
	CVersion currFileVersion = CVersion.ONE_FOUR_ONE; // Collada file version for latest read data
	private AbstractElementParser currElementParser = null; // Current element parser during reading an element

	// Top Element Parsers
	private final COLLADAParser colladaParser;

	// Abstract Element Parsers
	private final AssetParser assetParser;
	private final BindMaterialParser bindMaterialParser;
	private final ImageCParser imageCParser;
	private final NewSetParamParser nsparamParser;
	private final SamplerParser samplerParser;
	private final SourceParser sourceParser;
	private final SurfaceParser surfaceParser;
	private final NullParser nullParser;
	
	private final XMLInputFactory xmlInputFactory;

	ColladaFileParser(final ElementBase base, final Scope scope, final CVersion cVersion) {

		this.cVersion = cVersion;
		this.base = base;
		this.scope = scope;

		this.colladaParser = new COLLADAParser(this);

		this.assetParser = new AssetParser(this);
		this.bindMaterialParser = new BindMaterialParser(this);
		this.imageCParser = new ImageCParser(this);
		this.nsparamParser = new NewSetParamParser(this);
		this.samplerParser = new SamplerParser(this);
		this.sourceParser = new SourceParser(this);
		this.surfaceParser = new SurfaceParser(this);
		
		this.nullParser = new NullParser(this);

		try {
			this.xmlInputFactory = XMLInputFactory.newInstance();
			// Entity references are expanded in text, external entities are not loaded, and text
			// is not coalesced, so one text run may reach an element parser as several CHARACTERS
			// events.
			this.xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
			this.xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			this.xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
			throw new ImportException("TODO", e);
		}
	}

	/**
	 * Leaves the element parsers and the current parser untouched; parse sets the current parser
	 * again before reading.
	 */
	void clear() {
		this.xR = null;
		this.currFileVersion = CVersion.ONE_FOUR_ONE;
	}

	void close() {

		clear();

		this.colladaParser.close();

		this.assetParser.close();

		this.imageCParser.close();
		this.nsparamParser.close();
		this.bindMaterialParser.close();
		this.samplerParser.close();
		this.sourceParser.close();
		this.surfaceParser.close();
		
		this.nullParser.close();
	}

	COLLADA parse(final InputStream is) {

		// Discards state from any earlier parse; the stream is always decoded as UTF-8, whatever
		// encoding the XML declaration names.
		clear();
		boolean success = false;
		InputStreamReader reader = new InputStreamReader(is, Charset.forName("UTF-8"));

		try {
			this.xR = this.xmlInputFactory.createXMLStreamReader(reader);

			COLLADA c = new COLLADA();
			this.colladaParser.setup(c);
			this.currElementParser = this.colladaParser;

			int parseEvent = -1;
			while (this.xR.hasNext()) {
				parseEvent = this.xR.next();

				if (parseEvent == XMLStreamConstants.START_ELEMENT) {
					// Only the local name is passed, so sub-parsers match elements without their
					// namespace prefix.
					this.currElementParser.startElement(this.xR.getLocalName());
				} else if (parseEvent == XMLStreamConstants.CHARACTERS) {
					this.currElementParser.characters();
				} else if (parseEvent == XMLStreamConstants.END_ELEMENT) {
					this.currElementParser.endElement(this.xR.getLocalName());
				} else if (parseEvent == XMLStreamConstants.END_DOCUMENT) {
					// After END_DOCUMENT hasNext is false, so the loop ends here.
					this.xR.close();
				}
			}

			reader.close();

			// Set only after a full read, so the finally block closes the reader and stream only
			// on the failure path; on success both were closed above.
			success = true;

			return c;

		} catch (XMLStreamException e) {
			throw new ImportException("Reading COLLADA file failed : \n" + e.getMessage(), e);
		} catch (ImportException ge) {
			throw ge;
		} catch (Exception e) {
			throw new ImportException("Reading COLLADA file failed : \n" + e.getMessage(), e);
		} finally {
			if (!success) {
				try {
					if (this.xR != null) {
						this.xR.close();
					}
					reader.close();
				} catch (Exception e) {
					throw new ImportException("Can't close COLLADA reader !");
				}
			}
		}
	}

	/** Switches to a different COLLADA parser. */
	void setParser(final AbstractElementParser aep) {
		this.currElementParser = aep;
	}

	/**
	 * The sub-parser instance is shared, so setup overwrites whatever state it held from an
	 * earlier element before it becomes current.
	 */
	void setAssetParser(final AbstractElementParser aep, final Asset asset) {
		this.assetParser.setup(aep, asset);
		this.currElementParser = this.assetParser;
	}

	void setBindMaterialParser(final AbstractElementParser aep, final InstanceBindMaterial bindMaterial) {
		this.bindMaterialParser.setup(aep, bindMaterial);
		this.currElementParser = this.bindMaterialParser;
	}

	void setImageParser(final AbstractElementParser aep, final ImageC image) {
		this.imageCParser.setup(aep, image);
		this.currElementParser = this.imageCParser;
	}

	void setNSParamParser(final AbstractElementParser aep, final ParamFX param) {
		this.nsparamParser.setup(aep, param);
		this.currElementParser = this.nsparamParser;
	}

	void setSamplerParser(final AbstractElementParser aep, Sampler sampler) {
		this.samplerParser.setup(aep, sampler);
		this.currElementParser = this.samplerParser;
	}

	void setSourceParser(final AbstractElementParser aep, final Source source) {
		this.sourceParser.setup(aep, source);
		this.currElementParser = this.sourceParser;
	}

	void setSurfaceParser(final AbstractElementParser aep, final Surface surface) {
		this.surfaceParser.setup(aep, surface);
		this.currElementParser = this.surfaceParser;
	}

	void setNullParser(final AbstractElementParser aep, final String ignore) {
		this.nullParser.setup(aep, ignore);
		this.currElementParser = this.nullParser;
	}
}
