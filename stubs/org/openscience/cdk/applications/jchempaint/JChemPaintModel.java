package org.openscience.cdk.applications.jchempaint;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.ChemModel;
import org.openscience.cdk.renderer.Renderer2DModel;

/**
 * Stand-in for the JChemPaint structure viewer and editor of the old Chemistry Development Kit
 * (no registry serves it). Only the members the project calls: the viewer draws the model's
 * molecules with the CDK 2.12 depiction (relocated, cdk212.org.openscience.cdk); the editor is a
 * SMILES field above such a drawing.
 * The model of a viewer or editor: a chemical model and its drawing settings; the panels that
 * registered it are redrawn on fireChange.
 */
public class JChemPaintModel {
	ChemModel chemModel;
	final Renderer2DModel rendererModel = new Renderer2DModel();
	final List<JChemPaintViewerOnlyPanel> panels = new ArrayList<JChemPaintViewerOnlyPanel>();

	public JChemPaintModel() {
		this(new ChemModel());
	}

	public JChemPaintModel(ChemModel chemModel) {
		this.chemModel = chemModel;
	}

	public ChemModel getChemModel() {
		return chemModel;
	}

	public Renderer2DModel getRendererModel() {
		return rendererModel;
	}

	public void fireChange(ChemModel model) {
		chemModel = model;
		for (JChemPaintViewerOnlyPanel p : panels)
			p.modelChanged();
	}
}
