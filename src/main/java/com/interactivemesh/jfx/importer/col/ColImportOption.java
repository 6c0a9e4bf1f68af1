/*
 * Flags passed to the importer's setOptions to change how a file is imported.
 */
package com.interactivemesh.jfx.importer.col;

public enum ColImportOption {

	NONE,
	GENERATE_NORMALS,
	IGNORE_CAMERAS,
	IGNORE_LIGHTS,
	REVERSE_GEOMETRY,
	REVERSE_TRANSPARENCY,
	MAP_WRITABLEIMAGE;

};
