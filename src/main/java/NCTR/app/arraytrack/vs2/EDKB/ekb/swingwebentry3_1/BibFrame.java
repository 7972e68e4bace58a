/*
 * A read-only window that shows one bibliographic reference as seven titled text fields stacked
 * vertically, plus Notes and Abstracts buttons. Callers fill the fields through the setters and
 * must call setRefNum before the buttons do anything. One shared listener tells the buttons apart
 * by event source and opens a TextChildBrowser on the "Notes" or "Abstract" table for the current
 * reference number.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class BibFrame extends JFrame
    {
    /**
     * Display-only fields, written through the setters below and never edited by the user.
     */
    JTextField titleField, labField, authorField, publisherField, volField, pageField, pubdateField;
    JTextArea abtArea;
    /**
     * -1 means no reference is set; while it holds, both buttons ignore clicks.
     */
    private int refNum = -1;

    public BibFrame()
        {
        // The window caption has to be set through the superclass constructor because setTitle is
        // overridden below to fill the title field instead.
        super("Reference");
        setSize(500, 580);
        Panel p = new Panel();
        // A vertical BoxLayout stacks the components top to bottom in the order they are added.
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        setContentPane(p);
        Font titleFont = new Font("Arial", Font.BOLD, 12);
        Color titleColor = Color.black;
        Color dark_blue = Color.blue.darker();
        JPanel title_panel = new JPanel();
        // Each of the seven field panels follows the same pattern: a dark-blue titled line border,
        // a 320x70 preferred size and one non-editable text field.
        title_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "TITLE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        title_panel.setPreferredSize(new Dimension(320, 70));
        titleField = new JTextField();
        titleField.setEditable(false);
        title_panel.add(titleField);

        JPanel lab_panel = new JPanel();
        lab_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "LAB", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        lab_panel.setPreferredSize(new Dimension(320, 70));
        labField = new JTextField();
        labField.setEditable(false);
        lab_panel.add(labField);

        JPanel author_panel = new JPanel();
        author_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "AUTHOR", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        author_panel.setPreferredSize(new Dimension(320, 70));
        authorField = new JTextField();
        authorField.setEditable(false);
        author_panel.add(authorField);

        JPanel publisher_panel = new JPanel();
        publisher_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "PUBLISHER", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        publisher_panel.setPreferredSize(new Dimension(320, 70));
        publisherField = new JTextField();
        publisherField.setEditable(false);
        publisher_panel.add(publisherField);

        JPanel vol_panel = new JPanel();
        vol_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "VOLUME", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        vol_panel.setPreferredSize(new Dimension(320, 70));
        volField = new JTextField();
        volField.setEditable(false);
        vol_panel.add(volField);

        JPanel page_panel = new JPanel();
        page_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "PAGE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        page_panel.setPreferredSize(new Dimension(320, 70));
        pageField = new JTextField();
        pageField.setEditable(false);
        page_panel.add(pageField);

        JPanel pubdate_panel = new JPanel();
        pubdate_panel.setBorder(new TitledBorder(BorderFactory.createLineBorder(
                dark_blue), "PUBLICATION-DATE", TitledBorder.LEFT, TitledBorder.TOP, titleFont, titleColor));
        pubdate_panel.setPreferredSize(new Dimension(320, 70));
        pubdateField = new JTextField();
        pubdateField.setEditable(false);
        pubdate_panel.add(pubdateField);

        JButton notes_button = new JButton("Notes");
        JButton abstract_button = new JButton("Abstracts");

        // The order of these adds fixes the on-screen order, with the Abstracts button placed
        // above the Notes button.
        p.add(title_panel);
        p.add(lab_panel);
        p.add(author_panel);
        p.add(publisher_panel);
        p.add(vol_panel);
        p.add(page_panel);
        p.add(pubdate_panel);
        p.add(abstract_button);
        p.add(notes_button);


        /**
         * Get Notes / Abstract(s) associated with the given reference id.
         */
        ActionListener notes_abstract_al = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                String table_name = null;

                // Any source other than the Notes button is taken to be the Abstracts button,
                // since the listener is attached to only those two.
                if (ae.getSource() == notes_button)
                    table_name = "Notes";
                else
                    table_name = "Abstract";

                // Without a reference number there is nothing to look up, so the click does
                // nothing.
                if (refNum != -1)
                {
                    // The browser is given this frame, the chosen table name and the current
                    // reference number.
                    TextChildBrowser na_dlg =
                            new TextChildBrowser(BibFrame.this, table_name, true, refNum, true);
                    na_dlg.setVisible(true);
                }
            }
        };
        notes_button.addActionListener(notes_abstract_al);
        abstract_button.addActionListener(notes_abstract_al);
        }

    /**
     * Overrides JFrame.setTitle, so calling it changes the TITLE field rather than the window
     * caption, which stays "Reference".
     */
    public void setTitle(String t)
        {
        titleField.setText(t);
        }

    public void setLab(String t)
        {
        labField.setText(t);
        }

    public void setAuthor(String t)
        {
        authorField.setText(t);
        }

    public void setPublisher(String t)
        {
        publisherField.setText(t);
        }

    public void setVol(String t)
        {
        volField.setText(t);
        }

    public void setPage(String t)
        {
        pageField.setText(t);
        }

    public void setPubdate(String t)
        {
        pubdateField.setText(t);
        }

    public void setAbt(String t)
        {
        abtArea.setText(t);
        }

    /**
     * Once this sets a value other than -1, the Notes and Abstracts buttons start opening browsers
     * for that reference.
     */
    public void setRefNum(int rn)
        {
        this.refNum = rn;
        }
    }
