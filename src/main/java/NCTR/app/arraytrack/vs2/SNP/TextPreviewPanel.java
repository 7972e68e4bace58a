/*
 * Shows read-only text in a scrollable text area with a line-numbered border, under a red header
 * row of column numbers. Both loadFile methods read line by line into one buffer; in truncated
 * mode they cut long lines and stop early. They then set the text and realign the header with the
 * text area's left border. They report success as a boolean instead of throwing, and the frame
 * turns that into an error dialog.
 */
package NCTR.app.arraytrack.vs2.SNP;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class TextPreviewPanel extends JPanel{

	private JTextArea textPreviewArea;
	private JTextField col_num_label;
	private JScrollPane jsp;
	/**
	 * When true, each line is cut to 256 characters and loading stops after a fixed number of
	 * lines, with a marker appended.
	 */
	private boolean truncated=false;


	// Column header field whose editable state cannot be changed
	private class Col_Num_Label extends JTextField{

		public Col_Num_Label(int col){
			super(col);
		}

		/**
		 * This name differs from setEnabled, so the field can still be disabled; only setEditable
		 * is blocked.
		 */
		public void setEnable(boolean state){
		
		}
		public void setEditable(boolean state){
		
		}
	}


	public TextPreviewPanel(String title, boolean truncated){
		
		this.truncated=truncated;
		
		setLayout(new FlowLayout());
		TitledBorder labelTB = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title, TitledBorder.CENTER, TitledBorder.TOP);
		setBorder(labelTB);


		textPreviewArea = new JTextArea(100,100);
		textPreviewArea.setEditable(false);
		LineNumberedBorder lnb = new LineNumberedBorder(LineNumberedBorder.LEFT_SIDE, LineNumberedBorder.LEFT_JUSTIFY);
		textPreviewArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1,5,1,1), BorderFactory.createCompoundBorder(lnb,BorderFactory.createLineBorder(Color.gray,1))));

		JPanel child = new JPanel();

		col_num_label = new Col_Num_Label(96);
		col_num_label.setForeground(Color.red);
		col_num_label.setDisabledTextColor(Color.red);
		col_num_label.setText("1 \t2 \t3 \t4 \t5 \t6 \t7 \t8 \t9 \t10 \t11 \t12");
		// Has no effect because Col_Num_Label ignores setEditable. The next line's
		// setEnabled(false) is what stops editing and makes the red disabled text color apply.
		col_num_label.setEditable(false);
		col_num_label.setEnabled(false);
		updateColNumLable();

		GridBagLayout gb = new GridBagLayout ();
		GridBagConstraints gc = new GridBagConstraints ();
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.fill = GridBagConstraints.NONE ;
		gc.insets = new Insets(0,2,2,0);
		gc.gridwidth=1;
		gc.anchor = GridBagConstraints.WEST;

		child.setLayout(gb);

		gb.setConstraints(col_num_label,gc);
		child.add(col_num_label);

		// The text area sits in the row below the header with the same west anchor, so both start
		// at the same x position.
		gc.gridy = 1;
		gb.setConstraints(textPreviewArea,gc);
		child.add(textPreviewArea);

		jsp = new JScrollPane(child);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		jsp.setPreferredSize(new Dimension(650,160));
		add(jsp);
	}

	// Aligns the column header with the text area's left border inset
	private void updateColNumLable(){
		// The header gets empty left padding as wide as the text area's whole left inset, so a
		// 40-pixel inset pads the header by 40 pixels.
		Insets borderInsets=textPreviewArea.getBorder().getBorderInsets(textPreviewArea);	
		col_num_label.setBorder(BorderFactory.createEmptyBorder(0,borderInsets.left,0,0));
	}

	/**
	 * Overrides Component.setSize to change only the scroll pane's preferred size, and leaves the
	 * panel's own size to the layout.
	 */
	public void setSize(Dimension newDim){
		jsp.setPreferredSize(newDim);
	}

	public boolean loadFile(File cFile){
		boolean isSuccess=false;

		try{
			BufferedReader breader = new BufferedReader(new FileReader(cFile));
			StringBuffer result = new StringBuffer(256000);

			int lineNum=0;
			String line = breader.readLine();
			while(line != null){
				// In truncated mode a 300-character line keeps its first 256 characters. Every
				// kept line gets a newline back because readLine strips it.
				if(truncated && line.length()>256){
					line=line.substring(0,256);
					line+="\n";
				}
				else
					line+="\n";

				result.append(line);
				line = breader.readLine();
				lineNum++;
				// The count is checked after appending, so exactly 256 lines are kept before the
				// marker. A file of exactly 256 lines also ends with the marker, since the check
				// does not look at whether more lines remain.
				if(truncated && lineNum==256){
					result.append(">>>>>> Truncated for Preview by SNPTrack <<<<<<");
					break;
				}
			}

			textPreviewArea.setText(result.toString());
			textPreviewArea.setCaretPosition(0);
			textPreviewArea.setEditable(false);

			updateColNumLable();

			breader.close();
			isSuccess=true;

		}
		catch(Exception e){
			// Any exception from opening, reading or closing ends up here, and the method reports
			// false.
			return isSuccess;
		}

		return isSuccess;
	}

	/**
	 * Works like the File version, except that truncated mode stops after 50 lines instead of 256.
	 */
	public boolean loadFile(InputStream in){
		boolean isSuccess=false;

		try{
			BufferedReader breader = new BufferedReader(new InputStreamReader(in));
			StringBuffer result = new StringBuffer(256000);

			int lineNum=0;
			String line = breader.readLine();
			while(line != null){
				if(truncated && line.length()>256){
					line=line.substring(0,256);
					line+="\n";
				}
				else
					line+="\n";

				result.append(line);
				line = breader.readLine();
				lineNum++;
				if(truncated && lineNum==50){
					result.append(">>>>>> Truncated for Preview by SNPTrack <<<<<<");
					break;
				}
			}

			textPreviewArea.setText(result.toString());
			textPreviewArea.setCaretPosition(0);
			textPreviewArea.setEditable(false);

			updateColNumLable();
			breader.close();
			isSuccess=true;
		}
		catch(Exception e){
			return isSuccess;
		}

		return isSuccess;
	}
}
