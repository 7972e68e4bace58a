package org.openscience.cdk.renderer;

import java.awt.Dimension;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * Drawing settings: the size of the drawing area and the bond length in pixels.
 */
public class Renderer2DModel {
	Dimension backgroundDimension = new Dimension(500, 400);
	double bondLength = 36.0;

	public void setBackgroundDimension(Dimension d) {
		backgroundDimension = d;
	}

	public Dimension getBackgroundDimension() {
		return backgroundDimension;
	}

	public double getBondLength() {
		return bondLength;
	}
}
