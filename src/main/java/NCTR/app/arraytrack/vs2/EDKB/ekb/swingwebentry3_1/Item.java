/*
 * Stores a compound name and a vector of values together with the position and height of a bar on
 * screen, and tests whether a mouse point falls on that bar.
 */
package NCTR.app.arraytrack.vs2.EDKB.ekb.swingwebentry3_1;

import java.util.Vector;

public class Item {
    private String cmp_name;
    private String assay_name;
    private String end_type;
    private Vector end_vec;
    private int x;
    private int y;
    private int h;
    private int w;

    public Item( String cmp_name, Vector end_value, int x, int y, int h){
        this.cmp_name = cmp_name;
        this.end_vec = end_value;
        this.x = x;
        this.y = y;
        this.h = h;
        w = 10;
    }

    public String getCmpName( ){
        return cmp_name;
    }

    public Vector getVec(){
        return end_vec;
    }

    public int getX(){ return x;}
    public int getY(){return y;}
    public int getH(){return h;}

    /**
     * Width w is always 10, so the box is padded by 5 above and below: with x 20, y 30 and h 40,
     * the point hits for mx 20 to 30 and my 25 to 75, bounds included.
     */
    public boolean itemFind( int mx, int my ){
        if( x <= mx && mx <= x+w && y-w/2 <= my && my <= y+h+w/2 )
              return true;
        return false;
    }

}
