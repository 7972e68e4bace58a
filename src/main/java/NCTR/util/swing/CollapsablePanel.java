/*
 * Wraps a caller-supplied panel so that a toggle button above it shows or hides it, starting
 * hidden. Each click flips the content's visibility, lays out this panel again, swaps the button
 * icon to match, then notifies every registered listener in the order added. Both icons are loaded
 * from a fixed classpath folder through the static loader.
 */
package NCTR.util.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollapsablePanel extends JPanel {
    JPanel contentPanel;
    List<ActionListener> actionListeners = new ArrayList();

    public CollapsablePanel(JPanel content_pnl, String top_toggle_text) {
        super(new BorderLayout());
        contentPanel = content_pnl;
        // Starting hidden keeps isCollapsed() in step with the collapsed icon the button is first
        // given.
        contentPanel.setVisible(false);
        add(contentPanel, BorderLayout.CENTER);

        JPanel top_flow_pnl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        add(top_flow_pnl, BorderLayout.NORTH);
        final Icon expanded_icon = loadIcon("expanded.png");
        final Icon collapsed_icon = loadIcon("collapsed.png");
        final JButton toggle_btn = new JButton(collapsed_icon);
        toggle_btn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                boolean was_visible = contentPanel.isVisible();
                contentPanel.setVisible(!was_visible);
                // Lays the panel out again so its size follows the content's new visibility.
                revalidate();

                toggle_btn.setIcon(contentPanel.isVisible() ? expanded_icon : collapsed_icon);
                // The event's source is the anonymous button listener, not this panel, and its
                // command string is null.
                ActionEvent ae2 = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
                for (ActionListener al : actionListeners) {
                    al.actionPerformed(ae2);
                }
            }
        });
        top_flow_pnl.add(toggle_btn);
        // With null text no label is added, so only the button shows.
        if (top_toggle_text != null) {
            top_flow_pnl.add(new JLabel(top_toggle_text));
        }
    }

    public boolean isCollapsed() {
        return !contentPanel.isVisible();
    }

    public void addActionListener(ActionListener al) {
        actionListeners.add(al);
    }

    public void removeActionListener(ActionListener al) {
        actionListeners.remove(al);
    }

    public static ImageIcon loadIcon(String name) {
        ClassLoader class_loader = CollapsablePanel.class.getClassLoader();
        // The name is joined onto a fixed folder, so "expanded.png" resolves to
        // NCTR/util/swing/icons/expanded.png.
        return new ImageIcon(class_loader.getResource("NCTR/util/swing/icons/" + name));
    }
}
