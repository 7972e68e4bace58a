package NCTR.util.swing;

import NCTR.util.Func;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Editor for an ordered list of elements shown as labels. New elements come from a text field or a
 * combo of choice items.
 */
public class ListEditorPanel<E> extends JPanel {
    MovableComponentsPanel movableCompsPnl;
    Func<String, E> strToElFun;
    Func<E, String> elToStrFun;
    /**
     * Maps each shown component to its element; getElements() follows the panel's component order,
     * so reordering there changes the list order.
     */
    Map<Component, E> elsByComp;
    JScrollPane compsPanelScroller;

    /**
     * Shortcut constructor where you provide a list of choice items.
     * @param initial_els
     * @param choice_els
     */
    public ListEditorPanel(List<E> initial_els, List<E> choice_els) {
        // choice_els must be non-null here, since no string conversion is given.
        this(initial_els, choice_els, null, null);
    }

    /**
     * Constructor where you provide functions for converting elements to and from strings
     * and a list of choice items.
     * @param initial_els
     * @param choice_els
     * @param el_to_str_fun
     * @param str_to_el_fun
     */
    public ListEditorPanel(List<E> initial_els, List<E> choice_els, Func<String, E> str_to_el_fun,
                           Func<E, String> el_to_str_fun) {
        super(new BorderLayout());
        // At least one way of adding elements is required.
        if ((choice_els == null) && str_to_el_fun == null) {
            throw new IllegalArgumentException("Either choice items or string conversion function is required.");
        }
        elsByComp = new HashMap();
        strToElFun = str_to_el_fun;
        elToStrFun = el_to_str_fun;
        movableCompsPnl = new MovableComponentsPanel(MovableComponentsPanel.LayoutType.HORIZONTAL_LEFT);
        compsPanelScroller = new JScrollPane(movableCompsPnl);
        add(compsPanelScroller, BorderLayout.CENTER);

        JPanel addition_pnl = new JPanel(new FlowLayout());
        add(addition_pnl, BorderLayout.EAST);
        if (choice_els == null) {
            // user types into a textfield and an el is made from the text
            JButton add_btn = new JButton("<= add");
            addition_pnl.add(add_btn);
            final JTextField tf = new JTextField(10);
            addition_pnl.add(tf);
            ActionListener add_al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    String txt = tf.getText();
                    // Blank text is ignored; the field is not cleared after adding.
                    if (txt.trim().length() > 0) {
                        addElementForString(txt);
                    }
                }
            };
            tf.addActionListener(add_al);
            add_btn.addActionListener(add_al);
        }
        else {
            // choose from combo that is created from the choice elements (with a preceding null)
            List<E> null_plus_choice_els = new ArrayList();
            // The leading null is the resting selection, and the listener adds nothing for it.
            null_plus_choice_els.add(null);
            null_plus_choice_els.addAll(choice_els);
            final JComboBox combo = new JComboBox(null_plus_choice_els.toArray());
            combo.setBorder(BorderFactory.createTitledBorder("Add"));
            addition_pnl.add(combo);
            combo.setEditable(strToElFun != null); // if there's a method to convert from string, allow custom strings
            ActionListener add_al = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    Object sel_item = combo.getSelectedItem();
                    if (sel_item != null) { // selection can be null because startswith null
                        // Typed text in an editable combo arrives as a String. When E is String,
                        // choice items are also Strings and go through strToElFun too.
                        if (strToElFun != null && sel_item instanceof String) {
                            addElementForString((String)sel_item);
                        }
                        else { // otherwise sel_item is one of choice_els
                            addElement((E)sel_item);
                        }
                    }
                    // Resetting lets the same item be chosen again.
                    combo.setSelectedIndex(0); // back to null item
                }
            };
            combo.addActionListener(add_al);
        }

        if (initial_els != null) {
            for (E el : initial_els) {
                addElement(el);
            }
        }
    }

    public List<E> getElements() {
        List<E> els = new ArrayList();
        for (Component c : movableCompsPnl.getComponents()) {
            E el = elsByComp.get(c);
            // Components in the panel with no mapped element are skipped.
            if (el == null) {
                System.err.println("Huh? No el for component " + c);
            }
            else {
                els.add(el);
            }
        }
        return els;
    }

    public boolean addElement(E el) {
        // Nulls would be indistinguishable from unmapped components in getElements().
        if (el == null) {
            throw new IllegalArgumentException("Cannot add null item.");
        }
        Component comp = createComponentForElement(el);
        // A subclass may return null from createComponentForElement to reject an element;
        // addElement then returns false.
        if (comp != null) {
            movableCompsPnl.add(comp);
            elsByComp.put(comp, el);
            // get the scrollbar to the right so compsPanel rightmost comp is visible
            movableCompsPnl.revalidate();
            movableCompsPnl.repaint();
            // Deferred until after layout, so the scrollbar range already includes the new
            // component. The scrollbar model clamps MAX_VALUE to its maximum.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JScrollBar hsb = compsPanelScroller.getHorizontalScrollBar();
                    hsb.setValue(Integer.MAX_VALUE);
                    // without this, when elements extend beyond viewport, removing some elements shows a
                    // gap to the right of rightmost element
                    compsPanelScroller.repaint();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Create a component for the item and add it as the last (rightmost).
     * Only if strToElFun constructor parameter was specified at instantiation.
     * @param str_rep The string representation of the component to add.
     * @return True if the conversion worked, false otherwise.
     */
    protected boolean addElementForString(String str_rep) {
        if (strToElFun == null) {
            throw new RuntimeException("Cannot convert from String, no string representation function provided.");
        }
        E el = strToElFun.apply(str_rep);
        // A null result from the conversion means the string was rejected; nothing is added.
        if (el != null) {
            addElement(el);
            return true;
        }
        return false;
    }

    /**
     * Create a component to represent the item being added.
     * @param el The element to be added.
     * @return The newly created component.
     */
    public Component createComponentForElement(E el) {
        // construct a label with the item text in it and a framed border
        JLabel lbl = new JLabel(elToStrFun != null? elToStrFun.apply(el): el.toString());
        lbl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLUE),
                new TextureBorder(MovableComponentsPanel.getGrabTextureIcon().getImage())));
        return lbl;
    }

    /**
     * Strings are kept as typed or chosen, because str_to_el_fun is the identity. A non-null
     * choice list gives an editable combo.
     */
    public static ListEditorPanel<String> makeStringInstance(List<String> initial_els, List<String> choice_els,
                                                      final Func<String, String> el_to_str_fun) {
        return new ListEditorPanel<String>(initial_els, choice_els,
                // str_to_el_fun is the identity function
                new Func<String, String>() {
                    @Override
                    public String apply(String s) {
                        return s;
                    }
                },
                // el_to_str_fun is whatever's provided
                el_to_str_fun);
    }
}
