/*
 * Static helpers move tab-delimited numeric tables between files, memory and Swing file choosers.
 * One method copies a label column plus chosen data columns into a temp file. The getData
 * overloads read a header row of column names, then one labeled row of doubles per line, into
 * lists the caller supplies; the first overload stops at a "#CONFUSE" marker, and getConfuseData
 * reads the matrix section after it. Missing values can be replaced by column means
 * (fillNaNsWithAvgDataValue) or by row or column means (fillUpNaN), both of which edit the row
 * arrays in place.
 */
package NCTR.app.arraytrack.vs2.analysis.classification;

import NCTR.util.FileUtilities;
import NCTR.util.RowColLabeledTabularData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FileOperation
{
    /**
     * Column numbers are 1-based. Returns the temp file path, or null on an IOException.
     */
    public static String saveFileGetData(File f, int row_label_col_num, int[] data_col_nums)
    {
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            StringTokenizer st = null;
            String s = null;
            File tmpFile = File.createTempFile("temp_to_svm_data", ".svm");
            tmpFile.deleteOnExit();
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile)));
            int count = 0;
            System.out.println("row = "+row_label_col_num);
            for (int i=0;i<data_col_nums.length;i++)
            {
                System.out.println("row = "+data_col_nums[i]);
            }
            String stab = String.valueOf('\t');
            while((s = input.readLine()) != null)
            {
                // Returning the tab delimiters lets count advance on every tab, so empty fields
                // still take up a column position.
                st = new StringTokenizer(s, stab, true);
                count = 1;
                while (st.hasMoreTokens())
                {
                    String stoken = st.nextToken();
                    if (stoken.equals("\t"))
                    {
                        count++;
                        continue;
                    }
                    // The label column is written without a leading tab and each data column with
                    // one, so fields come out in file order, not in data_col_nums order; for
                    // example, line "a\tb\tc\td" with label 1 and data {3, 2} gives "a\tb\tc".
                    if (count == row_label_col_num)
                    {
                        output.write(stoken);
                        continue;
                    }
                    for (int i=0;i<data_col_nums.length;i++)
                    {
                        if (count == data_col_nums[i])
                        {
                            output.write("\t"+stoken);
                            break;
                        }
                    }
                }
                // Each input line yields exactly one output line, even when none of its columns
                // were selected.
                output.write("\n");
            }

            output.close();
            System.out.println("file="+tmpFile.getAbsolutePath());
            return tmpFile.getAbsolutePath();
        }
        catch (IOException ioe)
        {
            System.out.println("sql data error "+ioe.getMessage());
            return null;
        }
    }
    public static void getData(String sfile,ArrayList<String> rows, ArrayList<String> cols, ArrayList<double []> data)
    {
        String sin = null;
        int count = 0;
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
            sin = input.readLine();
            // The first header token is the corner cell above the row labels and is skipped; the
            // remaining tokens name the columns.
            StringTokenizer st = new StringTokenizer(sin,"\t");
            st.nextToken();
            while (st.hasMoreTokens())
                cols.add(st.nextToken());
            while ((sin = input.readLine()) !=null)
            {
                // Reading stops at the marker, so a trailing confusion-matrix section is not read
                // as data rows.
                if (sin.startsWith("#CONFUSE"))
                    break;
                // Without returned delimiters, consecutive tabs act as one separator, so an empty
                // field shifts later values left. Each row may carry at most cols.size() values.
                st = new StringTokenizer(sin,"\t");
                rows.add(st.nextToken());
                double []dd = new double[cols.size()];
                count =0;
                while (st.hasMoreTokens())
                {
                    // A non-numeric value throws NumberFormatException, which is not caught here.
                    dd[count] = Double.parseDouble(st.nextToken());
                    count++;
                }
                data.add(dd);
            }
            input.close();
        }
        catch (IOException ioe)
        {
            System.out.println("sql data error  result error"+ioe.getMessage());
        }
    }
    public static ArrayList<double []> getConfuseData(String sfile)
    {
        String sin = null;
        int count = 0;
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
            // The file must contain a "#CONFUSE" line; everything before it is skipped.
            while (true)
            {
                sin = input.readLine();
                if (sin.startsWith("#CONFUSE"))
                    break;
            }
            // The line after the marker is a header whose token count sets the width of every
            // following row.
            sin = input.readLine();
            StringTokenizer st = new StringTokenizer(sin,"\t");
            int mint = st.countTokens();
            ArrayList<double[]> mdata = new ArrayList<double[]>();
            while ((sin = input.readLine()) !=null)
            {
                double []dd = new double[mint];
                st = new StringTokenizer(sin,"\t");
                count = 0;
                while (st.hasMoreTokens())
                {
                    // Because the width comes from the header, a data line with more tokens than
                    // the header throws.
                    dd[count] = Double.parseDouble(st.nextToken());
                    count++;
                }
                mdata.add(dd);
            }
            input.close();
            return mdata;
        }
        catch (IOException ioe)
        {
            System.out.println("sql data error  result error"+ioe.getMessage());
            return null;
        }
    }
    public static void getData(String sfile,ArrayList<String> rows, ArrayList<String> cols, ArrayList<double []> data,boolean fillOrNot)
    {
        String sin = null;
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(new File(sfile))));
            sin = input.readLine();
            StringTokenizer st = new StringTokenizer(sin,"\t");
            int count =0;
            // The column count comes from the header minus the corner cell, and it sizes every row
            // array.
            int columns = st.countTokens()-1;
            st.nextToken();
            while (st.hasMoreTokens())
                cols.add(st.nextToken());
            while ((sin = input.readLine()) !=null)
            {
                // Here delimiters are returned so that each tab advances the column index; the
                // token after the label is its tab, which the next call skips. Empty or unparsable
                // fields stay NaN: "g1\t1.5\t\tx\t2" gives [1.5, NaN, NaN, 2].
                st = new StringTokenizer(sin,"\t",true);
                rows.add(st.nextToken());
                st.nextToken();
                double []dd = new double[columns];
                Arrays.fill(dd,Double.NaN);
                count =0;
                while (st.hasMoreTokens())
                {
                    String stoken = st.nextToken();
                    if (stoken.equals("\t"))
                    {
                        count++;
                        continue;
                    }
                    try
                    {
                        dd[count] = Double.parseDouble(stoken);
                    }
                    catch (NumberFormatException nfe)
                    {
                        dd[count] = Double.NaN;
                    }
                }
                data.add(dd);
            }
            input.close();
            System.out.println("read local file");
            if (fillOrNot)
            {
                // mdata holds the same row arrays as data, so filling NaNs here updates the arrays
                // in the caller's list; the new list built below is local only.
                double [][]mdata = new double[data.size()][columns];
                for (int i=0;i<rows.size();i++)
                {
                    mdata[i] = data.get(i);
                }
                fillNaNsWithAvgDataValue(mdata);
                data = new ArrayList<double[]>();
                for (int i=0;i<rows.size();i++)
                {
                    data.add(mdata[i]);
                }
            }
        }
        catch (IOException ioe)
        {
            System.out.println("sql data error "+ioe.getMessage());
        }

    }
    /**
     * Replaces each NaN with the mean of the non-NaN values in its column; for example, column [1,
     * NaN, 3] becomes [1, 2, 3]. Columns without NaN are left untouched. At least one row is
     * needed, and every row is read up to the first row's length.
     */
    static void fillNaNsWithAvgDataValue(double [][]data)
    {
        int size = data[0].length;
        int rows = data.length;
        double sum = 0;
        int count = 0;
        for (int j=0;j<size;j++)
        {
            sum = 0;
            count = 0;
            for (int i=0;i<rows;i++)
            {
                if (!Double.isNaN(data[i][j]))
                {
                    sum += data[i][j];
                    count++;
                }
            }
            if (count<rows)
            {
                sum = sum/(double)count;
                for (int i=0;i<rows;i++)
                {
                    if (Double.isNaN(data[i][j]))
                    {
                        data[i][j]=sum;
                    }
                }
            }
        }
        System.out.println("filled NaN");
    }
    /**
     * Shows an open dialog limited to files, starting in dir when one is given; returns the chosen
     * file, or null if the user did not approve.
     */
    public static File showDialog(String dialogTitle,String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic,JFrame pframe,String dir)
    {
        JFileChooser files;
        if (dir!=null)
            files = new JFileChooser(dir);
        else
            files = new JFileChooser();
        files.setDialogTitle(dialogTitle);
        files.setApproveButtonText(approveButtonText);
        files.setApproveButtonToolTipText(approveButtonTooltip);
        files.setApproveButtonMnemonic(approveButtonMnemonic);
        files.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = files.showOpenDialog(pframe);
        return (result == JFileChooser.APPROVE_OPTION) ? files.getSelectedFile() : null;
    }
    public static File showSaveDialog(String dialogTitle, String approveButtonText, String approveButtonTooltip, char approveButtonMnemonic,//dialog text
                         JFrame pframe,String dir)//parent frame, starting directory
    {
        int result;//used to store result of showing dialog
        File file=null;
        JFileChooser files;//the file chooser object
        if (dir!=null)
            files = new JFileChooser(dir);//if dir not null, specify starting directory
        else
            files = new JFileChooser();

        files.setDialogTitle(dialogTitle);//set dialog text
        files.setApproveButtonText(approveButtonText);
        files.setApproveButtonToolTipText(approveButtonTooltip);//set dialog tooltip text
        files.setApproveButtonMnemonic(approveButtonMnemonic);//set dialog mnemonic
        files.setFileSelectionMode(JFileChooser.FILES_ONLY);//enable file-only selection
        result = files.showSaveDialog(pframe);//show dialog

        //if user pressed "cancel" button exit
        if (result != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }

        file = files.getSelectedFile();
        if (file == null)
        {
            return null;
        }
        // Only an explicit No cancels; closing the confirmation dialog is not No_OPTION, so the
        // file is returned.
        if (file.exists())
        {
            if (JOptionPane.showConfirmDialog(null,
                                              file.getName() + " exists. Overwrite?",
                                              "Confirm Save as",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
            {
                return null;
            }
        }
        return file;
    }
    /**
     * Copies line by line, so every line, including the last, ends in "\n" whatever the source's
     * line endings were. The target comes first in the argument list.
     */
    static void fullCopyFile(File target, File source)
    {
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(source)));
            BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(target)));
            String s = null;
            while((s = input.readLine()) != null)
                 output.write(s+"\n");
            output.close();
            input.close();
        }
        catch (IOException ioe)
        {
            System.out.println("io error="+ioe.getMessage());
        }
    }
    /**
     * Loads the table described by the node's file name, row-label column and data columns,
     * appends the labels and row arrays to the caller's lists, and optionally fills NaNs with
     * column means first. Errors are only printed, so on failure the lists may be left empty or
     * partly filled.
     */
    public static void getData(treeNode node,ArrayList<String> rows, ArrayList<String> cols, ArrayList<double []> data,boolean fillNan)
    {
        try
        {
            RowColLabeledTabularData tabular_data_orig = FileUtilities.loadTabularData(node.getFileName(), node.getRowLabel(), node.getDataCol(), true);
            String [] orig_coord_names = tabular_data_orig.getRowLabels();
            for (int i=0;i<orig_coord_names.length;i++)
                rows.add(orig_coord_names[i]);
            String []cols_name = tabular_data_orig.getColumnLabels();
            for (int i=0;i<cols_name.length;i++)
                cols.add(cols_name[i]);
            double [][]dd = tabular_data_orig.getData();
            if (fillNan)
                fillNaNsWithAvgDataValue(dd); 
            for (int i=0;i<dd.length;i++)
                data.add(dd[i]);
        }
        catch (OutOfMemoryError oome)
        {
            System.out.println("out of memory="+oome.getMessage());
        }
        catch (IOException ioe)
        {
            System.out.println("io error="+ioe.getMessage());
        }
    }
    /**
     * With roworcol 0, each NaN gets its column mean; any other value uses the row mean instead,
     * so row [2, NaN, 4] becomes [2, 3, 4]. The list must be non-empty, and column mode takes its
     * width from the first row.
     */
    public static void fillUpNaN(ArrayList<double[]> data,int roworcol)
    {
        int rows = data.size();
        double []pp = (double [])data.get(0);
        int cols = pp.length;
        double sum = 0;
        int count = 0;
        if (roworcol==0)
        {
            for (int j=0;j<cols;j++)
            {
                sum = 0;
                count = 0;
                for (int i=0;i<rows;i++)
                {
                    pp = (double[])data.get(i);
                    if (!Double.isNaN(pp[j]))
                    {
                        count++;
                        sum+=pp[j];
                    }
                }
                if (count<rows)
                {
                    sum = sum/(double)count;
                    for (int i=0;i<rows;i++)
                    {
                        pp = (double[])data.get(i);
                        if (Double.isNaN(pp[j]))
                            pp[j] = sum;
                    }
                }
            }
        }
        else
        {
            for (int i=0;i<rows;i++)
            {
                sum = 0;
                count = 0;
                pp = (double[])data.get(i);
                for (int j=0;j<pp.length;j++)
                {
                    if (!Double.isNaN(pp[j]))
                    {
                        count++;
                        sum+=pp[j];
                    }
                }
                if (count<pp.length)
                {
                    sum = sum/(double)count;
                    for (int j=0;j<pp.length;j++)
                    {
                        if (Double.isNaN(pp[j]))
                            pp[j] = sum;
                    }
                }
            }
        }
    }
}
