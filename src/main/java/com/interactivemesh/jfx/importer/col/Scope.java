package com.interactivemesh.jfx.importer.col;

/**
 * The scope an importer operates in; the model importer reads whole model files.
 */
enum Scope {

	MODEL;
}
