/*
 * A Swing label that stands for one data value of one hybridization and also acts as one clickable
 * bar of a bar chart. It keeps the hyb, data, spot and group ids and the value. It also remembers
 * a background colour, so that a temporary pink highlight can be undone: setBarBackground records
 * every colour except Color.pink, and setPreviousBackground puts the recorded one back.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.Color;

import javax.swing.JLabel;

public class GeneBarButton extends JLabel implements BarButton {
	String buttonName;
	// one bar button data in one sample, and other information descrbes it
	long hybId;
	long dataId;
	long spotId;
	int grpId = -1; // -1 means no group id information
	double data;
	String hybName, dataDescr, dataType;
	Color prevColor;

	public GeneBarButton(long hyb_id, String hyb_name, String loc,
			String data_type, long data_id, double dataValue, long spotid) {
		// The name joins the hyb name and loc, e.g. hyb "A1" and loc "r3" give "Hyb-A1 r3"; the
		// tooltip appends "-" and the data id.
		buttonName = "Hyb-" + hyb_name + " " + loc;
		hybId = hyb_id;
		hybName = hyb_name;
		dataDescr = loc;
		dataType = data_type;
		dataId = data_id;
		data = dataValue;
		spotId = spotid;

		setName(buttonName);
		setToolTipText(buttonName + "-" + data_id);
		setOpaque(true);
		setBackground(Color.lightGray);
		prevColor = Color.lightGray;
	}

	public String getButtonName() {
		return buttonName;
	}

	public String getHybName() {
		return hybName;
	}

	public String getDataDescr() {
		return dataDescr;
	}

	public String getDataType() {
		return dataType;
	}

	public int getGrpId() {
		return grpId;
	}

	public void setGrpId(int grp_id) {
		grpId = grp_id;
	}

	public long getHybId() {
		return hybId;
	}

	/**
	 * Ids are returned as decimal strings because the chart panel compares them with the toString
	 * of table cell values.
	 */
	public String getSpotId() {
		return spotId + "";
	}

	public String getDataId() {
		return dataId + "";
	}

	public double getData() {
		return data;
	}

	public void setBarBackground(Color c) {
		setBackground(c);
		// The test compares references, so only the Color.pink constant itself is kept out of
		// prevColor.
		if (c != Color.pink)
			prevColor = c; // save it for restoring its background color latter
	}

	public Color getPreviousColor() {
		return prevColor;
	}

	public void setPreviousColor(Color prev_color) {
		prevColor = prev_color;
	}

	public void setPreviousBackground() {
		setBackground(prevColor);
	}
}
