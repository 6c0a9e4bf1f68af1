/*
 * Lists COLLADA version selectors; the model importer constructs its implementation with ALL.
 */
package com.interactivemesh.jfx.importer.col;

enum CVersion {
	
	
    ALL,
    ONE_FOUR_ONE,     
    ONE_FIVE_ZERO;
}
