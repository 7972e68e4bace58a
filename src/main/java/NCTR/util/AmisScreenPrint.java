/*
 * Prints one Swing component as a single landscape page: printComponent or print() hands this
 * Printable to the default PrinterJob, which calls back into print(Graphics, PageFormat, int) to
 * draw it rotated and scaled to the page width. The scale is kept in a static field that the
 * constructor resets, so it is worked out on the first page call after each construction.
 */
package NCTR.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.RepaintManager;

/** Prints any Swing component (containers included)
 */
public class AmisScreenPrint implements Printable {
    
    private Component componentToBePrinted;
    private static double scale = 0.0;
    
    public static void printComponent(Component c) {
        new AmisScreenPrint(c).print();
    }
    
    public AmisScreenPrint(Component componentToBePrinted) {
        scale = 0.0;
        this.componentToBePrinted = componentToBePrinted;
    }
    
    public void print() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        try {
            printJob.setPrintable(this);
            printJob.print();
        } catch(PrinterException pe) {
            System.out.println("Error printing: " + pe);
        }
    }
    
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        int ret = Printable.NO_SUCH_PAGE;
        // Only page index 0 is drawn; any later index reports NO_SUCH_PAGE, which ends the job.
        if (pageIndex <= 0) {
            Graphics2D g2d = (Graphics2D) g;
            // Print in landscape: move to the right edge and rotate by 90 degrees
            g2d.translate(pageFormat.getImageableWidth() + pageFormat.getImageableX(), 
                    pageFormat.getImageableY());
            if (scale == 0.0) {
                // Once rotated, the component's height runs across the page, so an imageable width
                // of 468 points and a height of 936 pixels give a scale of 0.5.
                scale = (pageFormat.getImageableWidth() / componentToBePrinted.getHeight());
            }
            g2d.scale(scale, scale);
            g2d.rotate(Math.toRadians(90.0));
            // With double buffering off the component paints straight into the printer graphics;
            // buffering is switched on again afterwards.
            disableDoubleBuffering(componentToBePrinted);
            componentToBePrinted.paint(g2d);
            enableDoubleBuffering(componentToBePrinted);
            ret = Printable.PAGE_EXISTS;
        }
        return ret;
    }

    private static void disableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    private static void enableDoubleBuffering(Component c) {
        RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }    

}
