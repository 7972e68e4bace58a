/*
 * Shows a modal dialog that collects search filters: GO term and gene name text, p-value and
 * E-value thresholds, a minimum gene count and a minimum node level. The constructor builds the
 * form and shows it, and because the dialog is modal, setVisible(true) blocks until Search or
 * Cancel hides it. After that the caller reads getSearch and the trimmed field texts. Search hides
 * the dialog only after the numeric fields pass checkInput. When isWHOLE_GOTREE is true, the
 * p-value and E-value rows are never created.
 */
package NCTR.compchem.geneontology;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class AdvanceSearchDialog
extends JDialog
{
    /**
     * pvalue and evalue remain null for a whole-tree dialog, so getPValue and getEValue throw
     * NullPointerException in that case.
     */
    JTextField goterm, genename,pvalue,evalue,numberofgene,nodelevel;
    int width=16;
    /**
     * Becomes true only when Search passes validation; Cancel and closing the window leave it
     * false.
     */
    boolean search=false;

    public AdvanceSearchDialog(JFrame frame,boolean isWHOLE_GOTREE){
        super(frame,true);
        JPanel whole=new JPanel(new BorderLayout());
        whole.setBorder(new TitledBorder(new EtchedBorder(),"Advance Search"));
        GridLayout gl=new GridLayout(6,2);
        gl.setVgap(5);gl.setHgap(10);
        JPanel panel=new JPanel(gl);
        JLabel label=new JLabel("GO Term",JLabel.RIGHT);
        panel.add(label);
        goterm=new JTextField(width);
        panel.add(goterm);

        label=new JLabel("Gene Name",JLabel.RIGHT);
        panel.add(label);
        genename=new JTextField(width);
        panel.add(genename);

        if(!isWHOLE_GOTREE){
            label=new JLabel("P Value <=",JLabel.RIGHT);
            panel.add(label);
            pvalue=new JTextField("0.01",width);
            panel.add(pvalue);

            label=new JLabel("E value >=",JLabel.RIGHT);
            panel.add(label);
            evalue=new JTextField("2.00",width);
            panel.add(evalue);
        }

        label=new JLabel("Number of Gene >=",JLabel.RIGHT);
        panel.add(label);
        numberofgene=new JTextField("2",width);
        panel.add(numberofgene);

        label=new JLabel("Node level >=",JLabel.RIGHT);
        panel.add(label);
        nodelevel=new JTextField("3",width);
        panel.add(nodelevel);

        JPanel bPanel=new JPanel();
        JButton button=new JButton("Search");
        button.addActionListener(new newsearchListener(1));
        bPanel.add(button);
        button=new JButton("Cancel");
        button.addActionListener(new newsearchListener(2));
        bPanel.add(button);

        whole.add(panel,BorderLayout.CENTER);
        whole.add(bPanel,BorderLayout.SOUTH);

        getContentPane().add(whole);
        pack();
        // Because the dialog is modal, this call returns only after a button listener hides the
        // dialog, so the constructor finishes only once the user has chosen.
        setVisible(true);
    }
    void showErrorMessage(){
        JOptionPane.showMessageDialog(this,"Please input valid value",
                "Wrong  input",JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Checks the numeric fields in order: p-value, E-value, gene count, node level. An empty field
     * is accepted. A negative or unparsable value shows a message, then selects and focuses that
     * field, and the method returns false without checking the fields after it. For example, "-1"
     * in the p-value field fails, "0" passes, and "" is skipped.
     */
    boolean checkInput(){
        // A missing field is treated as empty, which skips the check; right can then only become
        // false for a field that exists, so selectAll below is never reached on null.
        String text=pvalue!=null?pvalue.getText().trim():"";
        boolean right=true;
        if(text.length()>0){
            try{
                double para=Double.parseDouble(text);
                if(para<0){
                    showErrorMessage();
                    right=false;
                }
            }
            catch(NumberFormatException nfe){
                showErrorMessage();
                right=false;
            }
        }
        if(!right){
            pvalue.selectAll();
            pvalue.grabFocus();
            return right;
        }
        text=evalue!=null?evalue.getText().trim():"";
        if(text.length()>0){
            try{
                double para=Double.parseDouble(text);
                if(para<0){
                    showErrorMessage();
                    right=false;
                }
            }
            catch(NumberFormatException nfe){
                showErrorMessage();
                right=false;
            }
        }
        if(!right){
            evalue.selectAll();
            evalue.grabFocus();
            return right;
        }
        // The gene count and node level must be whole numbers, so "2.5" fails in Integer.parseInt
        // and is reported like any other invalid input.
        text=numberofgene!=null?numberofgene.getText().trim():"";
        if(text.length()>0){
            try{
                int ipara=Integer.parseInt(text);
                if(ipara<0){
                                        showErrorMessage();
                    right=false;
                }
            }
            catch(NumberFormatException nfe){
                showErrorMessage();
                right=false;
            }
        }
        if(!right){
            numberofgene.selectAll();
            numberofgene.grabFocus();
            return right;
        }
        text=nodelevel!=null?nodelevel.getText().trim():"";
        if(text.length()>0){
            try{
                int ipara=Integer.parseInt(text);
                if(ipara<0){
                                        showErrorMessage();
                    right=false;
                }
            }
            catch(NumberFormatException nfe){
                showErrorMessage();
                right=false;
            }
        }
        if(!right){
            nodelevel.selectAll();
            nodelevel.grabFocus();
        }
        return  right;
    }

    /**
     * id 1 means Search and id 2 means Cancel; any other value does nothing.
     */
    class newsearchListener implements ActionListener{
    int id;
    public newsearchListener(int sel){
      id=sel;
    };
    public void actionPerformed(ActionEvent e){
        switch(id){
            case 1:
                // On invalid input the dialog stays open with the faulty field focused.
                if(!checkInput())

                    return;
                search=true;
                // Hiding the modal dialog returns control to the code that called setVisible(true)
                // in the constructor.
                setVisible(false);
                break;
            case 2:
                search=false;
                setVisible(false);
                break;
        }
    }
  }

  public boolean getSearch(){
      return search;
  }
  /**
   * The getters return the raw trimmed text, which may be empty; any parsing is left to the
   * caller.
   */
  public String getGOTerm(){
      return goterm.getText().trim();
  }
  public String getGeneName(){
      return genename.getText().trim();
  }
  public String getNumberOfGene(){
      return numberofgene.getText().trim();
  }
  public String getPValue(){
      return pvalue.getText().trim();
  }
  public String getNodeLevel(){
      return nodelevel.getText().trim();
  }
   public String getEValue(){
      return evalue.getText().trim();
  }
}
