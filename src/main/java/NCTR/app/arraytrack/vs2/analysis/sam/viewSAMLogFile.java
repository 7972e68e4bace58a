package NCTR.app.arraytrack.vs2.analysis.sam;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A panel that displays the contents of a SAM output file in a text area.
 */
public class viewSAMLogFile extends JPanel {
    protected JTextArea textArea = new JTextArea(20, 40);
    private final static String newline = "\n";

    public viewSAMLogFile(File outputFile) throws IOException {
        super(new GridBagLayout());

        textArea.setEditable(true);
        JScrollPane scrollPane = new JScrollPane(textArea,
                                                 JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        //Add Components to this panel.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(scrollPane, c);
        File Output_file = outputFile;
        BufferedReader is = null;
        // If the file is missing, only a stack trace is printed and the panel shows an empty text
        // area.
        try {
            is = new BufferedReader(new InputStreamReader(new FileInputStream(Output_file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (is != null) {
            String line;
            // readLine drops each line's original terminator, and every line is shown ending in
            // "\n". Bytes are decoded with the platform default charset.
            while ((line = is.readLine()) != null) {
                textArea.append(line + newline);
                // Moving the caret to the end keeps the last line read in view.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            }
        }

    }

    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() {
        //Create and set up the window.
        JFrame frame = new JFrame("TextDemo");
        // Closing this window exits the whole JVM.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        File Output_file = null;
        JComponent newContentPane = null;
        try {
            // The new temporary file is empty, so this window opens with a blank text area.
            Output_file = File.createTempFile("cmd16551", ".Rout");
            //Create and set up the content pane.
            newContentPane = new viewSAMLogFile(Output_file);
            newContentPane.setOpaque(true); //content panes must be opaque
            frame.setContentPane(newContentPane);

            //Display the window.
            frame.pack();
            frame.setVisible(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
