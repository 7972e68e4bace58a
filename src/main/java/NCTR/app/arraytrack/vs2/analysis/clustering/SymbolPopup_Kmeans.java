/*
 * Builds a popup menu that shows 25 symbol icons as buttons in a 5x5 grid, where button i carries
 * index i and shows icon i. Clicking a button stores that index in the static m_shape, puts the
 * matching icon on the owning dialog's symbol label, calls the dialog's setSymbolSize, and hides
 * the popup. Each button turns pink while the pointer is over it and goes back to the shared
 * default color when the pointer leaves.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

class SymbolPopup_Kmeans extends JPopupMenu implements ActionListener {

    SymbolButton []m_symbol = null;
    ImageIcon []m_icon = null;  
    /**
     * Must be assigned before the buttons are created, because each SymbolButton constructor
     * registers this reference as its action listener.
     */
    SymbolPopup_Kmeans m_popup = null;
    /**
     * Must equal both the 5x5 grid cell count and the number of icons filled in by loadIcon, since
     * the icon array and button array are both sized from it.
     */
    static final int m_Num = 25;
    GridLayout m_gridLayout = new GridLayout(5,5);
    Dimension m_ButtonSize = new Dimension(24, 24);
    Border m_border = BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,Color.white,Color.white,new Color(115,114,105), new Color(165,163,151)),
                                   BorderFactory.createEmptyBorder(4,4,4,4));
    DlgSymbol_Kmeans m_dlg;
    
    /**
     * Static, so it is shared by every popup instance: it holds the last chosen symbol index (0 to
     * 24) and starts at 0.
     */
    static int m_shape = 0;
    
    /**
     * Static and overwritten by each new popup's constructor with its dialog's color button
     * background, so all popups share the last one read.
     */
    private static Color m_defaultBgColor;
    
    public SymbolPopup_Kmeans(DlgSymbol_Kmeans dlg){
        m_popup = this;  
        m_defaultBgColor = dlg.jButton_Color.getBackground();
        m_dlg = dlg;
        m_symbol = new SymbolButton[m_Num]; 
        m_icon = new ImageIcon[m_Num];       
        
        // Has to run before the button loop, since each button is built with m_icon[i].
        loadIcon();
        this.setLayout(m_gridLayout);
        for(int i = 0; i < m_symbol.length; i++){
            m_symbol[i] = new SymbolButton(m_icon[i], i);
            m_symbol[i].setPreferredSize(m_ButtonSize);
            m_symbol[i].setBorder(m_border);
            add(m_symbol[i]);
        }   
        
    }

    /**
     * Ignores any source that is not a SymbolButton; for example, clicking the button with index
     * 14 sets m_shape to 14 and shows m_icon[14] on the dialog's label.
     */
    public void actionPerformed(ActionEvent e) {        
        if(e.getSource() instanceof SymbolPopup_Kmeans.SymbolButton){       
            SymbolButton bt = (SymbolButton)e.getSource();
            m_shape = bt.symbol;              
            m_dlg.jLabelSymbol.setIcon(m_icon[m_shape]);
            // Clears the pink set by mouseEntered on the chosen button.
            bt.setBackground(m_defaultBgColor);
            bt.repaint();
            // Called only after m_shape and the label icon are updated.
            m_dlg.setSymbolSize();
            this.setVisible(false);
        }       
    }
    
    /**
     * Icons are resolved on the classpath through the class loader; each array index is the symbol
     * number later stored in m_shape, so reordering these lines changes which shape a stored index
     * means.
     */
    private void loadIcon(){
        ClassLoader cl = SymbolPopup_Kmeans.class.getClassLoader();
        m_icon[0] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Oval.gif"));
        m_icon[1] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledOval.gif"));
        m_icon[2] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Rectangle.gif"));
        m_icon[3] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledRectangle.gif"));
        m_icon[4] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Triangle.gif"));
        m_icon[5] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledTriangle.gif"));
        m_icon[6] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/InverseHollowTriangle.gif"));
        m_icon[7] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/InverseFilledTriangle.gif"));
        m_icon[8] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/LeftHollowTriangle.gif"));
        m_icon[9] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/LeftFilledTriangle.gif"));
        m_icon[10] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/RightHollowTriangle.gif"));
        m_icon[11] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/RightFilledTriangle.gif"));
        m_icon[12] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Check.gif"));
        m_icon[13] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Rice.gif"));
        m_icon[14] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Star.gif"));
        m_icon[15] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledStar.gif"));
        m_icon[16] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Tian.gif"));
        m_icon[17] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Pentagon.gif"));
        m_icon[18] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledPentagon.gif"));
        m_icon[19] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Hexagon.gif"));
        m_icon[20] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledHexagon.gif"));
        m_icon[21] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/TianX.gif"));
        m_icon[22] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Diamond.gif"));
        m_icon[23] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/FilledDiamond.gif"));
        m_icon[24] = new ImageIcon(cl.getResource("NCTR/app/arraytrack/vs2/analysis/clustering/images/Cross.gif"));
    }
    
    /**
     * Buttons keep their own symbol index and handle their own hover coloring, while clicks go to
     * the enclosing popup.
     */
    class SymbolButton extends JButton implements MouseListener{
        /**
         * Starts at -1 and is always replaced by the index passed to the constructor.
         */
        private int symbol = -1;
        
        public SymbolButton(Icon icon, int symbol){
            super(icon);
            this.symbol = symbol;
            this.addMouseListener(this);
            // Routes the button's action events to the popup's actionPerformed.
            this.addActionListener(m_popup);
        }

        /**
         * Press, click and release do nothing here; selection is handled through the action
         * listener instead.
         */
        public void mouseClicked(MouseEvent e) {
            
        }

        public void mousePressed(MouseEvent e) {
           
        }

        public void mouseReleased(MouseEvent e) {
            
        }

        public void mouseEntered(MouseEvent e) {
            this.setBackground(Color.pink);
            this.repaint();
        }

        /**
         * Restores the shared default background, undoing the pink from mouseEntered.
         */
        public void mouseExited(MouseEvent e) {            
             this.setBackground(m_defaultBgColor);
             this.repaint();
        }
        
    }
    
}
