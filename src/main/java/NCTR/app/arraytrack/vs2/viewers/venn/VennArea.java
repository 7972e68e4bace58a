package NCTR.app.arraytrack.vs2.viewers.venn;

import java.awt.Color;
import java.awt.geom.Area;
import java.util.Set;

/**
 * Venn Diagram Area
 */
class VennArea extends Area {
  /**
   * Stays -1 until setId is called.
   */
  int id=-1;
  int number=0;
  Set set=null;
  Color color=Color.white;

  /**
   * Creates a Venn area from the given area.
   * 
   * @param area an input <tt>Area</tt> space represents a Venn area
   */
  public VennArea(Area area) {
    // The area's geometry is copied, so later changes to the argument do not reshape this area.
    super(area);
  }

  /**
   * Gets Venn Area ID.
   * This is a unique ID which is designed to be used for identifying and searching on a Venn Diagram.
   * 
   * @return the Venn Area ID
   */
  public int getId() {
    return id;
  }

  /**
   * Sets Venn Area ID.
   * 
   * @param id the ID used for identifying and searching on a Venn Diagram
   */
  public void setId(int id) {
    this.id=id;
  }

  /**
   * Gets the number of items represeted by this Venn Area.
   * 
   * @return the number of items in this set
   */
  public int getNumber() {
    // Once a set is assigned, its size replaces any value given to setNumber.
    return (set!=null)?set.size():number;
  }

  /**
   * Sets the number of items represeted by this Venn Area.
   * 
   * @param num the new number of items in this set
   */
  public void setNumber(int num) {
    number=num;
  }

  /**
   * Gets the set of items represeted by this Venn Area.
   * 
   * @return the set of items
   */
  public Set getSet() {
    return set;
  }

  /**
   * Sets the set of items represeted by this Venn Area.
   * 
   * @param newSet the new set of items
   */
  public void setSet(Set newSet) {
    set=newSet;
  }

  /**
   * Gets the color of this Venn Area.
   * 
   * @return the color
   */
  public Color getColor() {
    return color;
  }

  /**
   * Sets the color of this Venn Area.
   * 
   * @param newColor the new color
   */
  public void setColor(Color newColor) {
    color=newColor;
  }
}
