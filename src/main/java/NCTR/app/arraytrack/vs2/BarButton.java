package NCTR.app.arraytrack.vs2;

import java.awt.Color;

/**
 * Bar element with a data value and a restorable previous background.
 */
public interface BarButton {

  public double getData();
  public String getDataType();
  // for setting previous button to default color
  public Color getPreviousColor();
  public void setPreviousColor(Color color);
  public void setPreviousBackground();
  public void setBarBackground( final Color newC );
}
