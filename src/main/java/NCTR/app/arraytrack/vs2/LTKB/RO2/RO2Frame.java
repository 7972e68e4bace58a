/*
 * Builds the window, with the input panel across the top and the chart filling the centre.
 * Clicking either text field empties it. GO parses both fields into a new point, appends it to the
 * chart's data and repaints, which draws it as a hoverable triangle.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

public class RO2Frame extends JFrame {

	private RO2Simple boxes;
	private RO2Draw chart;
	
	public RO2Frame(){
		super ("RO2 Visualization");
		chart = new RO2Draw();
		boxes = new RO2Simple();
		boxes.addListener(new thehandler());
		// These call JTextField's own addMouseListener, so each listener clears only its own
		// field.
		boxes.ddtxt.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				boxes.ddtxt.setText("");
			}
		});
		boxes.logptxt.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				boxes.logptxt.setText("");
			}
		});
		

		add(boxes, BorderLayout.NORTH);
		add(chart, BorderLayout.CENTER);
	}
	
	private class thehandler implements ActionListener{
		public void actionPerformed (ActionEvent event){
			// getPoint uses Double.parseDouble, so non-numeric text such as the placeholders
			// throws NumberFormatException before anything is added.
			if (event.getActionCommand() == "GO!") {
				chart.data.add(boxes.getPoint());
				chart.repaint();	
				}
		}
	}

}
