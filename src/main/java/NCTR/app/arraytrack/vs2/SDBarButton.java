package NCTR.app.arraytrack.vs2;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JButton;

// JButton that also stores a name and list of hybridization names.  Also caches the previous background color
// that can be restored.
public class SDBarButton  extends JButton implements BarButton {
    String buttonName;
    ArrayList hybNameList;
    double data;
    double sd;
    String dataType;
    Color prevColor;

    public SDBarButton(ArrayList hyb_name_list, String data_type, double d, double sd) {
        // TODO: wrap strings in HTML to handle newlines
        String d_str = "" + d;
        // Keeps exactly one digit after the point without rounding, for example 3.19 becomes "3.1"
        // and 2.0 stays "2.0". The SD is shown in full.
        if (d_str.indexOf(".") != -1)
            d_str = d_str.substring(0, d_str.indexOf(".")+2);
        buttonName = "data=" + d_str + ",SD=" + sd;
        hybNameList = hyb_name_list;
        dataType = data_type;
        data = d;
        this.sd = sd;

        setName(buttonName);
        setToolTipText(buttonName);

        // make sure background color shows (some look and feels will not show it otherwise)
        setOpaque(true);
        setBackground(Color.lightGray);
        prevColor = Color.lightGray;
    }

    public void setBarBackground(Color c) {
        // Stores previous color for restoring background color later.
        setBackground(c);
        // Pink is never remembered, so it works as a temporary highlight that
        // setPreviousBackground undoes. The test compares references, so only the Color.pink
        // constant is excluded.
        if (c != Color.pink)
            prevColor = c;
    }

    public String getButtonName() { 
        return buttonName; 
    }
    public ArrayList getHybNameList() { 
        return hybNameList; 
    }
    public String getDataType() { 
        return dataType; 
    }

    public double getData() { 
        return data; 
    }

    public double getSDData() { 
        return sd; 
    }

    public Color getPreviousColor() { 
        return prevColor; 
    }

    public void setPreviousColor(Color prev_color) { 
        prevColor = prev_color; 
    }

    public void setPreviousBackground() { 
        setBackground(prevColor); 
    }
}
