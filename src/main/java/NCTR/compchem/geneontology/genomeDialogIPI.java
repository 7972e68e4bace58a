/*
 * Shows a modal picker for Human, Mouse or Rat and stores the chosen index for the caller. The
 * constructor blocks in setVisible until the dialog is closed, after which isCancel and
 * getSelections report the outcome. The radio listeners write their index into ngenome. OK refuses
 * to close while no species is chosen, and Cancel sets the cancel flag before closing.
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

public class genomeDialogIPI extends JDialog
{
    public String[] selection;
    public String[] genome =
    {
        "Human", "Mouse", "Rat"
    };
    boolean cancel = false;
    /**
     * -1 means nothing is chosen yet. getSelections indexes genome directly, so it returns a name
     * only after a radio button has set 0, 1 or 2.
     */
    int ngenome = -1;

    public boolean isCancel()
    {
        return cancel;
    }

    public static void main(String args[])
    {
        genomeDialogIPI genomed = new genomeDialogIPI();
    }

    public String getSelections()
    {
        return genome[ngenome];
    }


    public genomeDialogIPI()
    {
        // The dialog is modal with no owner frame, so the constructor waits for the user.
        super((Frame) null, "Select genome", true);
        ButtonGroup buttongroup = new ButtonGroup();
        Box big = Box.createVerticalBox();
        JPanel panel = new JPanel(new GridLayout(1, 2));
        Box boxradio = Box.createHorizontalBox();
        panel.setBorder(new TitledBorder(new EtchedBorder(), "Select specie"));
		JRadioButton rbutton = new JRadioButton(genome[0]);
        rbutton.addActionListener(new checkBoxListener(0));
        // Grouping makes the three radio buttons mutually exclusive.
        buttongroup.add(rbutton);
		boxradio.add(rbutton);
        boxradio.add(Box.createHorizontalStrut(20));
        rbutton = new JRadioButton(genome[1]);
        rbutton.addActionListener(new checkBoxListener(1));
        // The later add to boxradio moves this button out of panel, as a Swing component can have
        // only one parent.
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
        // Puts the top-left corner at one third of the screen width and height, for example 640,
        // 360 on a 1920 by 1080 screen.
        setLocation(screenSize.width / 3, screenSize.height / 3);
        getContentPane().add(big, BorderLayout.CENTER);
          getContentPane().add(p, BorderLayout.SOUTH);
        pack();
        setResizable(false);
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
                    // Keeps the dialog open until a species is picked: if OK is pressed first, the
                    // prompt is shown and the method returns without disposing.
                    if (ngenome == -1)
                    {
                        JOptionPane.showMessageDialog(genomeDialogIPI.this.getParent(),
                                "Please select specie type", "No specie",
                                JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    genomeDialogIPI.this.dispose();
                    break;
                case 1:
                    // Set before dispose so it is already in place when the blocked constructor
                    // returns.
                    cancel = true;
                    genomeDialogIPI.this.dispose();
                    break;
            }
        }
    }
}
