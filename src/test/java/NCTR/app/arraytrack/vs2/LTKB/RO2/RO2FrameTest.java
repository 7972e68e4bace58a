/*
 * Builds an RO2Frame on the event thread without showing it, and finds its RO2Simple input panel
 * and RO2Draw chart by walking the component tree. It checks that every chart point loaded at
 * start is typed Most-DILI-Concern or No-DILI-Concern. It then types a daily dose and logP into
 * the panel and clicks the panel's first button. It expects exactly one new point at the end of
 * the chart's data list, carrying those values and the type "unknown".
 */
package NCTR.app.arraytrack.vs2.LTKB.RO2;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class RO2FrameTest {

    // Rule-of-two plot: the reference drugs are read from the shipped data, and the user's daily
    // dose and logP are added to the chart as a new point.
    @Test
    public void userDrugIsPlottedOverReferenceDrugs() throws Exception {
        final RO2Frame[] frame = new RO2Frame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new RO2Frame();
                // pack lays the frame out without making it visible.
                frame[0].pack();
            }
        });
        final RO2Simple boxes = find(frame[0], RO2Simple.class).get(0);
        final RO2Draw chart = find(frame[0], RO2Draw.class).get(0);
        // The count of reference points is also the index where the added point must land.
        int references = chart.data.size();
        assertTrue(references > 0);
        for (RO2ReadPoint.Point p : chart.data)
            assertTrue(p.gettype().equals("Most-DILI-Concern") || p.gettype().equals("No-DILI-Concern"));
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                boxes.ddtxt.setText("250");
                boxes.logptxt.setText("3.5");
                // Takes the first JButton in depth-first order as the panel's add button.
                find(boxes, JButton.class).get(0).doClick();
            }
        });
        assertEquals(references + 1, chart.data.size());
        RO2ReadPoint.Point added = chart.data.get(references);
        // A delta of 0 demands exact equality, which holds here because 250 and 3.5 are exact in
        // binary floating point.
        assertEquals(250, added.getdd(), 0);
        assertEquals(3.5, added.getlogp(), 0);
        assertEquals("unknown", added.gettype());
        frame[0].dispose();
    }

    /**
     * Depth-first walk: a match is added before its descendants, and matching components that are
     * containers are searched too.
     */
    static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component comp : c.getComponents()) {
            if (type.isInstance(comp))
                found.add(type.cast(comp));
            if (comp instanceof Container)
                found.addAll(find((Container) comp, type));
        }
        return found;
    }
}
