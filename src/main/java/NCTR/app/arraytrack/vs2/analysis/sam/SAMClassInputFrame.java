package NCTR.app.arraytrack.vs2.analysis.sam;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * GUI that is used to accept the user's input for class assignment.
 *
 */
public class SAMClassInputFrame extends JPanel{

    /**
     * Input panel
     */
    static SAMClassInputFrame classInputPanel;

    /**
     * string list of user's input
     */
    static List<String> inputdata = getNaNGrp();

    /**
     * JLabel for input of class group
     */
    private JLabel classLabel;

    /**
     * JLabel for input of time point
     */
    private JLabel timeLabel;

    /**
     * Start time point Radio button
     */
    public static JRadioButton startRadio;

    /**
     * End time point Radio button
     */
    public static JRadioButton endRadio;

    /**
     * No start or end flag Radio Button
     */
    public static JRadioButton nonRadio;

    /**
     * Before (or control) class radio button.
     */
    public static JRadioButton beforeRadio;

    /**
     * After (or treated) class radio button.
     */
    public static JRadioButton afterRadio;

    /**
     * control group or not
     */
    public static JRadioButton controlRadio;

    /**
     * treated group or not
     */
    public static JRadioButton treatedRadio;

    /**
     * died class flag to do survival analysis
     */
    public static JCheckBox diedRadio;

    /**
     * censored class for survial analysis
     */
    public static JCheckBox censoredRadio;

    /**
     * for unpaired test class flag
     */
    public static JCheckBox class1Box;

    /**
     * for unpaired test class flag
     */
    public static JCheckBox class2Box;

    /**
     * user's input of class assignment
     */
    public static JFormattedTextField classField;

    /**
     * user's input of time point.
     */
    public static JFormattedTextField timeField;

    /**
     * customize the input pane
     */
    private NumberFormat classFormat;

    /**
     * customize the time point pane
     */
    private NumberFormat timeFormat;

    /**
     * SAM analysis type
     */
    public static String SAMTYPE;

    /**
     * enable/disable the assign panel
     */
    public static boolean isGroupAssign = false;

    /**
     * One class timecourse, two class timecourse are defined to be true. one class, two class or paired two class are defined as false.
     */
    static boolean is_setStart;

    /**
     * Creates data entry panel and sets up the default state.
     * @param SAM_TYPE string SAM type
     * @param group_Assign boolean is classfication to be assigned
     */
    public SAMClassInputFrame(String SAM_TYPE, boolean group_Assign) {
        // Every instance overwrites the static type, flag and widget fields, so getInputdata
        // always reads the panel built last.
        super(new BorderLayout());
        SAMTYPE = SAM_TYPE;
        isGroupAssign = group_Assign;
        // True only for the three timecourse types, which get the Start, End and Other choice and
        // fill slot 2 of the input list.
        is_setStart = (SAMTYPE == "Two class unpaired timecourse" || SAMTYPE == "Two class paired timecourse" || SAMTYPE == "One class timecourse");
        classLabel = new JLabel("Time-cousre group :");
        timeLabel = new JLabel("Time  :");

        classField = new JFormattedTextField(classFormat);
        classField.setColumns(6);

        timeField = new JFormattedTextField(timeFormat);
        timeField.setColumns(15);

        classLabel.setLabelFor(classField);
        timeLabel.setLabelFor(timeField);
        //Layout the text fields and labels using a JPanel.
        JPanel classInputPanel = new JPanel();
        classInputPanel.setLayout(new BoxLayout(classInputPanel, BoxLayout.Y_AXIS));
        classInputPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

        //time point
        JPanel timePane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        timePane.add(timeLabel);
        timePane.add(timeField);

        //classassign
        JPanel classPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
        if (isGroupAssign) {
            classPane.add(classLabel);
            classPane.add(classField);
        }       

        // The class field appears here only for "Two class paired" with assignment on, relabelled
        // as sample number. For the paired timecourse it goes into the time-point panel below,
        // since a component can have only one parent.
        if (SAMTYPE == "Two class paired" || SAMTYPE == "Two class paired timecourse") {
            //class assign for paired
            JPanel pairInputPanel = new JPanel();
            pairInputPanel.setLayout(new BoxLayout(pairInputPanel, BoxLayout.Y_AXIS));
            pairInputPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
            JPanel pairwiseRadioPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
            pairwiseRadioPane.add(beforeRadio = new JRadioButton("Before"));
            pairwiseRadioPane.add(afterRadio = new JRadioButton("After"));
            ButtonGroup bg = new ButtonGroup();
            bg.add(beforeRadio);
            bg.add(afterRadio);    
            beforeRadio.setSelected(true);
            pairInputPanel.add(pairwiseRadioPane);
            //if classfication assign enabled
            if (SAMTYPE == "Two class paired" & isGroupAssign) {
                classLabel.setText("Sample no.: ");
                pairInputPanel.add(classPane);
            }
            pairInputPanel.setBorder(BorderFactory.createTitledBorder("Class assign"));
            classInputPanel.add(pairInputPanel);
        }

        if (SAMTYPE == "Survival") {
            //class flag
            JPanel survivalRadioPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
            // Check boxes in a ButtonGroup act as exclusive choices, so one of Died or Censored is
            // set, Died by default.
            survivalRadioPane.add(diedRadio = new JCheckBox("Died"));
            survivalRadioPane.add(censoredRadio = new JCheckBox("Censored"));
            ButtonGroup bg2 = new ButtonGroup();
            bg2.add(diedRadio);
            bg2.add(censoredRadio);

            diedRadio.setSelected(true);
            classInputPanel.add(survivalRadioPane);
            //time point
            timeField.setColumns(10);
            classInputPanel.add(timePane);
        }
        
        // Reuses beforeRadio and afterRadio with Control and Treated labels, so getInputdata reads
        // them the same way as for the paired types.
        if (SAMTYPE == "Two class unpaired timecourse") {
            //class assign for two class timecourse
            JPanel twoClassRadioPane = new JPanel();
            twoClassRadioPane.setLayout(new BoxLayout(twoClassRadioPane, BoxLayout.Y_AXIS));
            twoClassRadioPane.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
            JPanel pairwiseRadioPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
            pairwiseRadioPane.add(beforeRadio = new JRadioButton("Control"));
            pairwiseRadioPane.add(afterRadio = new JRadioButton("Treated"));
            ButtonGroup bg = new ButtonGroup();
            bg.add(beforeRadio);
            bg.add(afterRadio);
            beforeRadio.setSelected(true);
            twoClassRadioPane.add(pairwiseRadioPane);
            twoClassRadioPane.setBorder(BorderFactory.createTitledBorder("Class assign"));
            classInputPanel.add(twoClassRadioPane);
        }

        if (is_setStart) {//time course 
            //time point
            JPanel timeCourseInputPanel = new JPanel();
            timeCourseInputPanel.setLayout(new BoxLayout(timeCourseInputPanel, BoxLayout.Y_AXIS));
            timeCourseInputPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
            JPanel radioPane = new JPanel(new FlowLayout(FlowLayout.CENTER));
            radioPane.add(startRadio = new JRadioButton("Start"));
            radioPane.add(endRadio = new JRadioButton("End"));
            radioPane.add(nonRadio = new JRadioButton("Other"));
            ButtonGroup bg1 = new ButtonGroup();
            bg1.add(startRadio);
            bg1.add(endRadio);
            bg1.add(nonRadio);

            // Other is the default, giving a start flag of 0.
            nonRadio.setSelected(true);
            timeCourseInputPanel.add(radioPane);
            timeCourseInputPanel.add(timePane);
            timeCourseInputPanel.add(classPane);
            timeCourseInputPanel.setBorder(BorderFactory.createTitledBorder("Time point"));
            classInputPanel.add(timeCourseInputPanel);
        }       
        
    //hint label when no group is assigned here
        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // The hint is shown when no class is typed here, except for Survival, which needs none.
        if ((!isGroupAssign)&(SAMTYPE != "Survival")) {
            JLabel grpAssignLabel = new JLabel("<html><body><font color=red size=3>Use \"Assign to...\" for specific one</font></body></html>", SwingConstants.CENTER);
            labelPanel.add(grpAssignLabel);
            classInputPanel.add(labelPanel);
        }

        add(classInputPanel, BorderLayout.CENTER);
        add(new JSeparator(), BorderLayout.SOUTH);
        this.add(classInputPanel);
    }

    /**
     * one class timecourse returns the class group assigned by user.
     * for paired and two class unpaired timecourse, a negative value means before/control group, a positive value means after/treated group.
     * for survival, 1 means died and 0 means censored.
     * @return real class group
     */
    public static List<String> getInputdata() {
        // Builds a five-slot string list. Slot 0 is the class code, slot 1 the time text, and slot
        // 2 the start flag (1 start, -1 end, 0 other, null when not a timecourse). Slots 3 and 4
        // always stay null.
        double class1;
        Double grpClass1;
        String grpClass2;

        //assume data error, according to the row index, give NaN
        inputdata = getNaNGrp();
        grpClass1 = null;
        try {
            if (SAMTYPE == "Two class paired" || SAMTYPE == "Two class paired timecourse" || SAMTYPE == "Two class unpaired timecourse") {
                // Without assignment the class magnitude defaults to 1. A negative typed value is
                // rejected; 0 passes.
                class1 = 1.0;
                if (isGroupAssign) { //whether have assigned the class information
                    class1 = Integer.parseInt(classField.getText().trim());
                }
                if (class1 < 0) {
                    throw new NumberFormatException();
                }

                // The sign carries the group: Before or Control with 3 gives "-3.0", After or
                // Treated with 3 gives "3.0".
                grpClass1 = (Double) (beforeRadio.isSelected() ? -1.0 * class1 : 1.0 * class1);
            }
            if (SAMTYPE == "One class timecourse") {
                grpClass1 = 1.0;
                if (isGroupAssign) { //whether have assigned the class information
                    // The typed class is kept as entered, so "2" gives "2.0". Non-integer text
                    // throws and is reported.
                    grpClass1 = Double.valueOf((double) Integer.parseInt(classField.getText().trim()));
                }
            }
            if (SAMTYPE == "Survival") {
                grpClass1 = (Double) (diedRadio.isSelected() ? 1.0 : 0.0);
            }

            inputdata.set(0, grpClass1.toString());

            // The time text is stored unparsed; it is only checked as a number in getDoubleData.
            grpClass2 = timeField.getText();
            // Paired two-class puts no time field on screen, so slot 1 stays null.
            if (SAMTYPE != "Two class paired") {
                inputdata.set(1, grpClass2);
            }

            if (is_setStart) {
                if (startRadio.isSelected()) {
                    inputdata.set(2, Double.valueOf(1).toString());
                } else if (endRadio.isSelected()) {
                    inputdata.set(2, Double.valueOf(-1).toString());
                } else {
                    inputdata.set(2, Double.valueOf(0).toString());
                }
             } else {
                inputdata.set(2, null);
            }           
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(classInputPanel,
                    "Inputing number is not understood: ",
                    "Bad Number",
                    JOptionPane.ERROR_MESSAGE);
        }
        return inputdata;
    }

    /**
     * Set Group class with NaN, according to the index set NaN
     * @return group class with NaN according to the index set NaN
     */
    protected static List<String> getNaNGrp() {
        List<String> gg = new ArrayList<String>();
        // Five null slots; getDoubleData turns each null into NaN.
        gg.add(null);
        gg.add(null);
        gg.add(null);
        gg.add(null);
        gg.add(null);
        return gg;
    }

    /**
     * get the double data 
     * @return group class with NaN according to the index set NaN
     */
    public static List<Double> getDoubleData() {                   
        List<Double> dd = new ArrayList<>();
        // Converts the five slots to doubles, with null becoming NaN. If any slot is not a number,
        // for example empty or non-numeric time text, it shows a dialog and returns null.
        List<String> ss = getInputdata();
        try {
            int index = 0;
            for (String s : ss) {
               if (s == null){
                   dd.add(Double.NaN);
               } else {
                    dd.add(Double.parseDouble(s));
               }
               index++;
            }
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(classInputPanel, "Inputing number is not understood: ", "Bad Number", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return dd;
    }
}
