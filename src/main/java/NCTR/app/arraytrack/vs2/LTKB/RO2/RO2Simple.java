/*
 * Builds the control strip above the chart. Dose and AlogP text fields with a GO button sit along
 * the bottom, and a colour legend on the right reuses the chart's red and green circle colours.
 * Two clickable labels open web pages in the desktop browser. The frame reads the fields through
 * getPoint and registers its GO handler through addListener.
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RO2Simple extends JPanel {
	private JButton button; 
	public JTextField ddtxt;
	public JTextField logptxt;
	public JLabel MDILI;
	public JLabel NDILI;
	public JLabel MDILIC;
	public JLabel NDILIC;
	public JLabel headline;
	public JLabel smile;
	
	public RO2Simple(){
		super ();
		this.setLayout(new BorderLayout());
		button = new JButton ("GO!");
		ddtxt=new JTextField ("DailyDose");
		ddtxt.setPreferredSize(new Dimension(100,20));
		logptxt=new JTextField ("ALog P");
		logptxt.setPreferredSize(new Dimension(100,20));
		headline = new JLabel("<HTML>2. AlogP calculation: <FONT color=\"#000099\"><U> http://www.vcclab.org/lab/alogps</U></FONT></HTML>");
		headline.setToolTipText("Click to Open");
		headline.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Any click opens the page when Desktop is supported; errors from the URI or from browse
		// are caught and ignored, so a failed open does nothing.
		headline.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount()>0){
					if (Desktop.isDesktopSupported()){
						Desktop desktop = Desktop.getDesktop();
						try {
							URI uri = new URI("http://www.vcclab.org/lab/alogps/start.html");
							desktop.browse(uri);
						} catch (IOException | URISyntaxException e1) {
						}
					}
				}
			}
		});
		
		smile = new JLabel("<HTML> 1. SMILES translator:  <FONT color=\"#000099\"><U>http://cactus.nci.nih.gov/services/translate/</U></FONT></HTML>");
		smile.setToolTipText("Click to Open");
		smile.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		smile.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				if(e.getClickCount()>0){
					if (Desktop.isDesktopSupported()){
						Desktop desktop = Desktop.getDesktop();
						try {
							URI uri = new URI("http://cactus.nci.nih.gov/services/translate/");
							desktop.browse(uri);
						} catch (IOException e1) {
						} catch (URISyntaxException e1) {
						}
					}
				}

			}
		});
		JPanel ControlP=new JPanel();
		ControlP.add(ddtxt);
		ControlP.add(logptxt);
		ControlP.add(button);
		
		JPanel URL=new JPanel();
		URL.add(headline);
		
		JPanel SMILE=new JPanel();
		SMILE.add(smile);
		

		JPanel Legend=new JPanel();
		NDILI=new JLabel("No-DILI Concern");
		MDILI=new JLabel("Most-DILI Concern");
		// Blank labels made opaque act as colour swatches; without setOpaque(true) their
		// background would not be painted.
		NDILIC=new JLabel("        ");
        MDILIC=new JLabel("        ");
        MDILIC.setBackground(new Color(193,59,43));
	    MDILIC.setOpaque(true);
	    NDILIC.setBackground(new Color(88,123,60));
	    NDILIC.setOpaque(true);
	    Legend.add(MDILIC);
	    Legend.add(MDILI);
	    Legend.add(NDILIC);
	    Legend.add(NDILI);
	    
	    
		add(ControlP, BorderLayout.SOUTH);
		
		add(Legend, BorderLayout.EAST);
		add(URL, BorderLayout.CENTER);
		add(SMILE, BorderLayout.WEST);
	}
	/**
	 * Builds an unknown-type point with ID -1 from the two fields, and parseDouble throws
	 * NumberFormatException on empty or non-numeric text. An RO2ReadPoint is created because Point
	 * is an inner class, and its constructor reads the resource as well.
	 */
	public RO2ReadPoint.Point getPoint(){
		
		double ddnum = Double.parseDouble(ddtxt.getText());
		double lognum = Double.parseDouble(logptxt.getText());
		RO2ReadPoint r1 = new RO2ReadPoint();
		RO2ReadPoint.Point pt = r1.new Point(-1,"newdrug","unknown",lognum, ddnum);
		return pt;
	}
	public void addListener (ActionListener al){
		button.addActionListener(al);
	}
	/**
	 * Overloads addMouseListener for MouseAdapter arguments, attaching the adapter to both text
	 * fields instead of to this panel.
	 */
	public void addMouseListener (MouseAdapter ms){
		ddtxt.addMouseListener(ms);
		logptxt.addMouseListener(ms);
	}
}
