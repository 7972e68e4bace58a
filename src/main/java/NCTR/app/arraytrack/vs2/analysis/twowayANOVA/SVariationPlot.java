/*
 * Shows four two-way ANOVA mean squares (A, B, A*B and Error) as a bar chart in a Swing panel,
 * with a right-click menu for exporting it. The constructor loads seven points into a Graph2D only
 * so that both axes get the right ranges. The Graph2D subclass then calls drawFeatures after its
 * own painting, and drawFeatures paints the bars and labels on top. The yData array is shared by
 * construction, drawing and the text export, which read slots 1 to 4 as the four values. Each menu
 * item opens a save dialog and writes one of three outputs: an image in the chosen format, a
 * 300-dpi TIFF, or the four values as tab-separated text.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.analysis.clustering.ClUtils;
import NCTR.app.arraytrack.vs2.analysis.clustering.FileFilters;
import NCTR.app.arraytrack.vs2.analysis.clustering.HighResImage;
import NCTR.app.arraytrack.vs2.utilities.StatefulFileChooser;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.graph.RTextLine;
import NCTR.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.filechooser.FileFilter;

public class SVariationPlot extends JPanel {
    Graph2D xyPlot;
    /**
     * Seven y values: slots 0 and 6 are zero pads, slots 1 to 4 hold A, B, A*B and Error, and slot
     * 5 sets the y-axis top.
     */
    float[] yData;
    Axis xAxis, yAxis;

    //Variables to create popup menu
    JPopupMenu jPopupMenu = new JPopupMenu();
    /**
     * Despite its label, this item runs savePlotData, the tab-separated text export.
     */
    JMenuItem jMenuItemSymbol = new JMenuItem("Plot Details...");
    JMenuItem jSave = new JMenuItem("Save as image...");
    JMenuItem jSaveHighResImage = new JMenuItem("Save As High Resolution Image (tiff)");

    public SVariationPlot(float ma_A, float ma_B, float ma_AB, float ma_error) {
        super(new BorderLayout());
        //set data
        yData = new float[7];
        // The zero point at x=0 and the one at x=6 give a margin of one unit on each side of the
        // bars centred at x=1 to 4, and keep 0 inside the y range.
        yData[0] = 0f;
        yData[1] = ma_A;
        yData[2] = ma_B;
        yData[3] = ma_AB;
        yData[4] = ma_error;
        // Gives about 10% headroom above the tallest bar for the title. For example, with inputs
        // (10, 23, 45, 5) the max is 45, so slot 5 is 49.5.
        yData[5] = 1.1f * getMaxValue(ma_A, ma_B, ma_AB, ma_error);
        yData[6] = 0f;
        float[] xData = new float[]{0f, 1f, 2f, 3f, 4f, 5f, 6f};

        //create XY Plot
        xyPlot = new Graph2D() {
            @Override
            public void paintLast(Graphics g, Rectangle drawingrec) {
                super.paintLast(g, drawingrec);
                drawFeatures((Graphics2D) g);
            }
        };
        this.add(xyPlot, BorderLayout.CENTER);
        xyPlot.drawgrid = false;
        xyPlot.drawzero = false;
        xAxis = xyPlot.createAxis(5);
        yAxis = xyPlot.createAxis(2);
        yAxis.setTitleText("Average mean square");
        // Hides the x tick marks and their labels (font size 0), because drawFeatures writes the
        // category names under each bar itself.
        xAxis.major_tic_size = 0;
        xAxis.minor_tic_count = 0;
        xAxis.setLabelFont(new Font("Arial", Font.PLAIN, 0));
        DataSet ds = xyPlot.loadDataSet(xData, yData);
        ds.linestyle = 0;
        // Attaching the data set to both axes makes them span x 0 to 6 and y 0 to yData[5].
        // drawFeatures relies on these ranges when it converts values to pixels.
        xAxis.attachDataSet(ds);
        yAxis.attachDataSet(ds);

        // Runs after the axes exist, so the menu actions always have a built graph to act on.
        jbInit();
    }

    private void jbInit() {
        //create popup menu
        jPopupMenu.add(jMenuItemSymbol);
        jPopupMenu.add(jSave);
        jPopupMenu.add(jSaveHighResImage);

        /*
         * add action listener to save image
         */
        jSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveImage();
            }
        });
        /*
         * add action listener to save high resolution image
         */
        jSaveHighResImage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveHighResImage();
            }
        });
        /*
         * add action listener to save plot data
         */
        jMenuItemSymbol.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                savePlotData();
            }
        });

        //add action listener to show popup
        this.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The menu opens only on a completed right-button click on this panel.
                if (e.getButton() == MouseEvent.BUTTON3) {          //if right clicked
                    System.out.println("Right clicked");
                    jPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {          //if left clicked
                    System.out.println("Left clicked");
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Button number 2 is MouseEvent.BUTTON2, the middle button.
                if (e.getButton() == 2) {
                    System.out.println("Mid clicked");
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        });
    }

    /**
     * Draws the panel at its current size into an RGB image and writes it with ImageIO, using the
     * file's extension as the format name. The panel must have been laid out with nonzero width
     * and height, or the BufferedImage constructor throws.
     */
    private void saveImage() {
        StatefulFileChooser chooser = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory);
        FileFilter filter = FileFilters.getImageFileFilter();
        chooser.addChoosableFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File sel_file = chooser.getSelectedFile();
            String fileName = sel_file.getName();
            try {
                String ext = ClUtils.getExtension(fileName);
                // With no extension, ".png" is appended, so "chart" becomes "chart.png", while
                // "chart.jpg" is kept and written as JPEG.
                if (ext == null) {
                    fileName = fileName + ".png";
                }
                // The file is rebuilt from the chosen folder plus the possibly extended name. The
                // extension is then read again from this final file so that it matches the format
                // passed to ImageIO.
                File file = new File(sel_file.getParent() + File.separatorChar + fileName);
                BufferedImage img = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_RGB);
                // Paints the whole panel, including the overlay from drawFeatures, into the
                // off-screen image.
                this.paint(img.getGraphics());
                ext = ClUtils.getExtension(file);
                ImageIO.write(img, ext, file);
                JOptionPane.showMessageDialog(this, "The image has been saved.", "Image Saved", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Follows the same flow as saveImage, but defaults the extension to ".tif" and passes the
     * image to HighResImage.saveTiff with 300 as its resolution argument.
     */
    private void saveHighResImage() {
        StatefulFileChooser chooser = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory);
        chooser.SetNameExtensionFilter("*.tif", "tif");
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File sel_file = chooser.getSelectedFile();
            String fileName = sel_file.getName();
            try {
                String ext = ClUtils.getExtension(fileName);
                if (ext == null) {
                    fileName = fileName + ".tif";
                }
                File file = new File(sel_file.getParent() + File.separatorChar + fileName);
                BufferedImage img = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_RGB);
                this.paint(img.getGraphics());
                ext = ClUtils.getExtension(file);
                HighResImage.saveTiff(img, 300, file);
                JOptionPane.showMessageDialog(this, "The image has been saved.", "Image Saved", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Builds the text lines before showing the dialog, so a cancel simply discards them. The
     * header starts with a tab so that its title sits above the value column, and each row looks
     * like "A\t10.0".
     */
    private void savePlotData() {
        ArrayList<String> output = new ArrayList<>();
        output.add("\t" + "Average Mean Square");
        output.add("A" + "\t" + yData[1]);
        output.add("B" + "\t" + yData[2]);
        output.add("A*B" + "\t" + yData[3]);
        output.add("Error" + "\t" + yData[4]);

        StatefulFileChooser chooser = new StatefulFileChooser(StatefulFileChooser.PathStoreMedia.Memory);
        chooser.SetNameExtensionFilter("*.txt", "txt");
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File sel_file = chooser.getSelectedFile();
            String fileName = sel_file.getName();
            try {
                String ext = ClUtils.getExtension(fileName);
                if (ext == null) {
                    fileName = fileName + ".txt";
                }
                // Writes to the chosen folder under the possibly extended name, for example
                // "results" becomes "results.txt".
                FileUtilities.exportLinesToFile(sel_file.getParent() + File.separatorChar + fileName, output);
                JOptionPane.showMessageDialog(this, "The plot has been exported.", "Data Saved", JOptionPane.INFORMATION_MESSAGE);
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Draw rectangle for each mean square 
     * @param g
     */
    protected void drawFeatures(Graphics2D g) {
        // delt=0.4 makes each bar 0.8 x-units wide, centred on 1, 2, 3 and 4, which leaves a
        // 0.2-unit gap between neighbours.
        float delt = 0.4f;
        int x1 = xAxis.getInteger(1f - delt);
        int x2 = xAxis.getInteger(1f + delt);
        // y1 is the pixel row of value 0, the shared baseline. Screen y grows downward, so each
        // bar is filled from its value row y2 with height y1 - y2.
        int y1 = yAxis.getInteger(0.0d);
        int y2 = yAxis.getInteger(yData[1]);
        RTextLine label = new RTextLine("A");
        int textH = 12;

        g.setColor(Color.blue);
        g.fillRect(x1, y2, x2 - x1, y1 - y2);
        // Clears any clip on g, so the labels drawn textH (12) pixels below the baseline are not
        // cut off.
        g.setClip(null);
        g.setColor(Color.BLACK);
        label.draw(g, xAxis.getInteger(1.0d), yAxis.getInteger(0.0d) + textH, 0);

        x1 = xAxis.getInteger(2f - delt);
        x2 = xAxis.getInteger(2f + delt);
        y2 = yAxis.getInteger(yData[2]);
        g.setColor(Color.blue);
        g.fillRect(x1, y2, x2 - x1, y1 - y2);
        label.setText("B");
        g.setColor(Color.BLACK);
        label.draw(g, xAxis.getInteger(2.0d), yAxis.getInteger(0.0d) + textH, 0);

        x1 = xAxis.getInteger(3f - delt);
        x2 = xAxis.getInteger(3f + delt);
        y2 = yAxis.getInteger(yData[3]);
        g.setColor(Color.blue);
        g.fillRect(x1, y2, x2 - x1, y1 - y2);
        label.setText("A*B");
        g.setColor(Color.BLACK);
        label.draw(g, xAxis.getInteger(3.0d), yAxis.getInteger(0.0d) + textH, 0);

        x1 = xAxis.getInteger(4f - delt);
        x2 = xAxis.getInteger(4f + delt);
        y2 = yAxis.getInteger(yData[4]);
        g.setColor(Color.blue);
        g.fillRect(x1, y2, x2 - x1, y1 - y2);
        label.setText("Error");
        g.setColor(Color.BLACK);
        label.draw(g, xAxis.getInteger(4.0d), yAxis.getInteger(0.0d) + textH, 0);
        label.setText("Sources of Variation");
        label.setFontStyle(Font.BOLD);
        // The title is centred at x=2.5, the midpoint of the bar centres 1 and 4, and sits 4
        // pixels above the top of the y range (yData[5]).
        label.draw(g, xAxis.getInteger(2.5d), yAxis.getInteger(yAxis.getDataMax()) - 4, 0);
        label.setFontStyle(Font.PLAIN);
        g.setColor(Color.blue);

    }

    /**
     * Needs at least one argument, because an empty call throws on val[0]. Comparisons with NaN
     * are false, so a NaN is skipped unless it comes first.
     */
    private float getMaxValue(float... val) {
        float max = val[0];
        for (int i = 0; i < val.length; i++) {
            if (max < val[i]) {
                max = val[i];
            }
        }
        return max;
    }

    /**
     * Mirrors getMaxValue, with the same rules for an empty call and for NaN.
     */
    private float getMinValue(float... val) {
        float min = val[0];
        for (int i = 0; i < val.length; i++) {
            if (val[i] < min) {
                min = val[i];
            }
        }
        return min;
    }

    /**
     * Standalone demo that shows the chart at 400x300 inside a message dialog.
     */
    public static void main(String[] args) {
        SVariationPlot plot = new SVariationPlot(10, 23, 45, 5);
        plot.setPreferredSize(new Dimension(400, 300));
        JOptionPane.showMessageDialog(null, plot);
    }
}
