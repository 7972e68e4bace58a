package org.openscience.cdk.geometry;

import java.awt.Dimension;

import javax.vecmath.Point2d;

import org.openscience.cdk.AtomContainer;

import cdk212.org.openscience.cdk.geometry.GeometryUtil;

/**
 * Stand-in for the old Chemistry Development Kit (CDK) API that the structure viewers, editors and
 * searches were written against (no registry serves that version). Only the members the project
 * calls; the work is handed on to CDK 2.12 under relocated package names (cdk212.org.openscience.cdk,
 * built by stubs/cdk-relocated).
 * 2-D geometry of atom containers (GeometryUtil in CDK 2.12).
 */
public class GeometryTools {

	public static void translateAllPositive(AtomContainer ac) {
		GeometryUtil.translateAllPositive(ac.container());
	}

	/** Width and height of the drawing, rounded up. */
	public static Dimension get2DDimension(AtomContainer ac) {
		double[] d = GeometryUtil.get2DDimension(ac.container());
		return new Dimension((int) Math.ceil(d[0]), (int) Math.ceil(d[1]));
	}

	public static void scaleMolecule(AtomContainer ac, double scaleFactor) {
		GeometryUtil.scaleMolecule(ac.container(), scaleFactor);
	}

	/** Moves the drawing to the centre of an area of the given size. */
	public static void center(AtomContainer ac, Dimension area) {
		GeometryUtil.center(ac.container(), new double[] { area.width, area.height });
	}

	public static double getScaleFactor(AtomContainer ac, double bondLength) {
		return GeometryUtil.getScaleFactor(ac.container(), bondLength);
	}

	public static void translate2DCenterTo(AtomContainer ac, Point2d p) {
		GeometryUtil.translate2DCenterTo(ac.container(), p);
	}

	public static Point2d get2DCenter(AtomContainer ac) {
		return GeometryUtil.get2DCenter(ac.container());
	}

	public static void translate2D(AtomContainer ac, double transX, double transY) {
		GeometryUtil.translate2D(ac.container(), transX, transY);
	}
}
