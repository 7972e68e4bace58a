package NCTR.sql.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * <H3>Position</H3>
 *
 * Shorthand GridBagConstraints built from positional arguments.
 **/
public class Position extends GridBagConstraints {

  /**
   * Base constructor for Position.
   */
  public Position (int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty){

    this.gridx = gridx;
    this.gridy = gridy;
    this.gridwidth = gridwidth;
    this.gridheight = gridheight;
    this.weightx = weightx;
    this.weighty = weighty;

    // Every constructor ends here, so each Position has fill NONE and zero insets. Change these
    // fields after construction when needed.
    fill = NONE;
    insets = new Insets(0, 0, 0, 0);
  }

  /**
   * Weights default to 1, so the cell shares extra space. Position(0,0,2,1) equals
   * Position(0,0,2,1,1.0,1.0).
   */
  public Position (int gridx, int gridy, int gridwidth, int gridheight){  // where are weightx and weighty default 1, 1.
    this(gridx, gridy, gridwidth, gridheight, 1, 1);  // calls the base constructor above, i.e. heavy lifting is done once, and you can set more when you need to.
  }

  public Position (int gridx, int gridy, int gridwidth){  // for when gridheight == 1 but we want a different gridwidth
    this(gridx, gridy, gridwidth, 1, 1, 1);  // calls the base constructor above, i.e. heavy lifting is done once, and you can set more when you need to.
  }

  /**
   * Integer weights would select the four-int constructor as width and height instead. Pass
   * doubles such as 0.5 to reach this one.
   */
  public Position (int gridx, int gridy, double weightx, double weighty){   // for when gridwidth and gridheight == 1.
    this(gridx, gridy, 1, 1, weightx, weighty);  // calls base constructor
  }

  public Position (int gridx, int gridy){
    this(gridx, gridy, 1, 1, 1, 1);
  }

  public Position (int gridx, int gridy, int gridwidth, double weightx, double weighty){
    this(gridx, gridy, gridwidth, 1, weightx, weighty);
  }



}
