/*
 * Rectangle tagged with an integer id, built from two corners.
 */
package NCTR.swing;

import java.awt.Rectangle;

/**
Subclass of Rectangle that stores an ID.
**/
public class MapRectangle extends Rectangle
{
      private static final long serialVersionUID = 1L;
      public int id;
    
      /**
       * Corners (10,20) and (50,30) give width 40, height 10.
       */
      public MapRectangle(int x, int y, int x2, int y2, int id)
      {
        this.x = x;
        this.y = y;
        width = x2-x;
        height = y2-y;
        this.id = id;
      }
    }
