package com.interactivemesh.jfx.importer.col;

/** A newparam (or setparam) of an effect holding a surface or a sampler. */
final class ParamFX {

	String sid = null;
	Surface surface = null;
	Sampler sampler = null;
}
