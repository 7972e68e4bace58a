/*
 * Shows a modal species picker and records the chosen index for the caller to read. The
 * constructor blocks in setVisible until the dialog closes, so isCancel and getSelections are read
 * after it returns. Each radio button's listener writes its index into ngenome. OK closes the
 * dialog, and Cancel also sets the cancel flag.
 */
package NCTR.compchem.geneontology;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class genomeDialog extends JDialog
{
    public String[] selection;
    /**
     * Index 3, LocusAll, has no radio button; it is reached only as the default value of ngenome.
     */
    public String[] genome =
    {
        "Human", "Mouse", "Rat", "LocusAll"
    };
    boolean cancel = false;
    /**
     * Starts at 3, so with no button clicked getSelections returns LocusAll; clicking Mouse sets
     * it to 1 and getSelections then returns Mouse.
     */
    int ngenome = 3;

    public boolean isCancel()
    {
        return cancel;
    }

    public static void main(String args[])
    {
        genomeDialog genomed = new genomeDialog();
    }

    public String getSelections()
    {
        return genome[ngenome];
    }


    public genomeDialog()
    {
        // The null owner and the true flag make the dialog modal with no parent frame.
        super((Frame) null, "Select genome", true);
        ButtonGroup buttongroup = new ButtonGroup();
        Box big = Box.createVerticalBox();
        JPanel panel = new JPanel(new GridLayout(1, 2));
        Box boxradio = Box.createHorizontalBox();
        panel.setBorder(new TitledBorder(new EtchedBorder(), "Select specie"));
		JRadioButton rbutton = new JRadioButton(genome[0]);
        rbutton.addActionListener(new checkBoxListener(0));
        // The ButtonGroup keeps at most one species selected at a time.
        buttongroup.add(rbutton);
		boxradio.add(rbutton);
        boxradio.add(Box.createHorizontalStrut(20));
        rbutton = new JRadioButton(genome[1]);
        rbutton.addActionListener(new checkBoxListener(1));
        // This button is added to boxradio next, which moves it out of panel, since a Swing
        // component has only one parent.
        panel.add(rbutton);
        buttongroup.add(rbutton);
		boxradio.add(rbutton);
		boxradio.add(Box.createHorizontalStrut(20));
		rbutton= new JRadioButton(genome[2]);
		rbutton.addActionListener(new checkBoxListener(2));
		buttongroup.add(rbutton);
		boxradio.add(rbutton);
		
		panel.add(boxradio);
        big.add(panel);
        // second panel
        JPanel p = new JPanel();
        JButton ok = new JButton("OK");
        ok.addActionListener(new buttonListener(0));
        p.add(ok);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new buttonListener(1));
        p.add(cancel);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Places the dialog's top-left corner a third of the way across and down the screen; on a
        // 1920 by 1080 screen that is 640, 360.
        setLocation(screenSize.width / 3, screenSize.height / 3);
        getContentPane().add(big, BorderLayout.CENTER);
          getContentPane().add(p, BorderLayout.SOUTH);
        pack();
        setResizable(false);
        // Because the dialog is modal, this call returns only after the dialog is closed.
        setVisible(true);
    }

    class checkBoxListener implements ActionListener
    {
        int sel = 0;

        public checkBoxListener(int sel)
        {
            this.sel = sel;
        }

        public void actionPerformed(ActionEvent e)
        {
            ngenome = sel;
        }
    }

    class buttonListener implements ActionListener
    {
        int id;

        public buttonListener(int id)
        {
            this.id = id;
        }

        public void actionPerformed(ActionEvent e)
        {
            boolean none = false;
            int cc = 0;
            switch (id)
            {
                case 0:
                    if (ngenome == -1)
                    {
                        JOptionPane.showMessageDialog(genomeDialog.this.getParent(),
                                "Please select specie type", "No specie",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    genomeDialog.this.dispose();
                    break;
                case 1:
                    // The flag lets the caller tell Cancel from OK after the constructor returns.
                    cancel = true;
                    genomeDialog.this.dispose();
                    break;
            }
        }
    }
}
