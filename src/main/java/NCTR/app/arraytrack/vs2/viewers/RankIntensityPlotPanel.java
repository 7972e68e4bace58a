/*
 * Plots the log10 spot intensities of one array against their sorted rank, one marker series per
 * channel, with option checkboxes above and a stats label below. setData drops flagged, excluded
 * and non-finite spots, can subtract backgrounds and center each channel on its own mean, and then
 * rebuilds the Graph2D from scratch. Toggling either checkbox calls setData again with the stored
 * array and exclusions but a null selection. hilightSpotIds also goes through setData, passing a
 * widened copy of the selection. The highlight, id and stats methods read arrayData, so setData
 * must come first.
 */
package NCTR.app.arraytrack.vs2.viewers;

import NCTR.app.arraytrack.vs2.ArrayData;
import NCTR.app.arraytrack.vs2.ArrayTypeData;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.graph.Axis;
import NCTR.graph.DataSet;
import NCTR.graph.Graph2D;
import NCTR.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.LineBorder;

public class RankIntensityPlotPanel extends JPanel implements IArrayDataView {
    private ArrayData arrayData;
    /**
     * Exclusion and selection arrays are indexed by spot index and are kept so later redraws can
     * reuse them.
     */
    private boolean[] isSpotExcluded;
    private boolean[] isSpotSelected;
    private boolean showStats;
    private boolean showFlagged;
    private Graph2D graph2D;
    private JCheckBox adjustToZeroMeanCheck, subtractBackgroundsCheck;
    private JLabel statsLabel;

    public RankIntensityPlotPanel() {
        super(new BorderLayout());
        setBorder(new LineBorder(Color.blue));
        setBackground(Color.WHITE);
        
        JToolBar options_panel = new JToolBar();
        options_panel.add(subtractBackgroundsCheck = new JCheckBox("subtract backgrounds"));
        options_panel.add(adjustToZeroMeanCheck = new JCheckBox("adjust to common mean"));
        add(options_panel, BorderLayout.NORTH);

        JPanel lower_panel = new JPanel();
        lower_panel.setLayout(new BoxLayout(lower_panel, BoxLayout.Y_AXIS));
        add(lower_panel, BorderLayout.SOUTH);

        // stats 
        lower_panel.add(statsLabel = new JLabel(""));
        showStats = true;

        ActionListener options_listener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Passing null here means a checkbox toggle discards the stored selection.
                setData(new ArrayData[] { arrayData }, isSpotExcluded, null);
                repaint();
            }
        };

        adjustToZeroMeanCheck.addActionListener(options_listener);
        subtractBackgroundsCheck.addActionListener(options_listener);
    }
    
    public void setStatsVisible(boolean show_stats) {
        this.showStats = show_stats;
        statsLabel.setVisible(showStats);

        // Stats are only recomputed when showing them and an array is loaded; hiding just hides
        // the label.
        if (showStats && arrayData != null) {
            updateStats();
        }
    }


    public void setData(ArrayData[] array_datas, boolean[] is_spot_excluded, boolean[] is_spot_selected) {
        // Only a single-array argument is accepted, so this view never plots more than one array.
        if (array_datas == null || array_datas.length != 1) {
            throw new IllegalArgumentException("RankIntensityPlot expects exactly one array data in call to setData()");
        }

        this.arrayData = array_datas[0];
        this.isSpotExcluded = is_spot_excluded;
        this.isSpotSelected = is_spot_selected;
        
        int num_ch = (arrayData.hasChannel(2) ? 2 : 1);
        // Backgrounds count as available only if channel 1 has one and, when a second channel
        // exists, channel 2 has one too; otherwise the checkbox is disabled and cleared.
        boolean has_bg = (arrayData.hasBackground(1) && (arrayData.hasBackground(2) || !arrayData.hasChannel(2)));
        boolean sub_bg = (subtractBackgroundsCheck.isSelected() && has_bg);

        if (!has_bg) {
            subtractBackgroundsCheck.setEnabled(false);
            subtractBackgroundsCheck.setSelected(false);
        }

        // Buffers are sized for every spot; kept values fill them from index 0 while the source is
        // walked backwards, and tgt_ix counts how many were kept.
        float[] ch1_data = new float[arrayData.numSpots()];
        float[] ch2_data = (num_ch == 2 ? new float[arrayData.numSpots()] : null);

        double ln10 = Math.log(10);
        int tgt_ix = 0;

        for (int src_ix = arrayData.numSpots() - 1; src_ix >= 0; src_ix--) {
            // Spots with a negative flag or marked excluded are never plotted.
            if (arrayData.flags(src_ix) < 0 || (is_spot_excluded != null && is_spot_excluded[src_ix])) {
                continue;
            }

            // log10 is computed as ln(x) / ln(10); for example, a signal of 1000 minus a
            // background of 100 gives log10(900), about 2.95.
            double ch1_val = (sub_bg ? Math.log(arrayData.channel(1, src_ix) - arrayData.background(1, src_ix)) / ln10 : Math.log(arrayData.channel(1, src_ix)) / ln10);
            double ch2_val = 0;

            if (num_ch == 2) {
                ch2_val = (sub_bg ? Math.log(arrayData.channel(2, src_ix) - arrayData.background(2, src_ix)) / ln10 : Math.log(arrayData.channel(2, src_ix)) / ln10);
            }

            // A zero or negative intensity yields -Infinity or NaN and the whole spot is skipped;
            // with one channel ch2_val stays 0, so only channel 1 decides.
            if (Double.isInfinite(ch1_val) || Double.isNaN(ch1_val) || Double.isInfinite(ch2_val) || Double.isNaN(ch2_val)) {
                continue;    // skip non-finite log values
            }

            ch1_data[tgt_ix] = (float) ch1_val;
            
            if (ch2_data != null) {
                ch2_data[tgt_ix] = (float) ch2_val;
            }

            tgt_ix++;
        }

        // The buffers are trimmed to the kept count so sorting and plotting ignore the unused
        // tail.
        int final_num_spots = tgt_ix;

        float[] ch1_too_long = ch1_data;
        float[] ch2_too_long = ch2_data;

        ch1_data = new float[final_num_spots];

        if (ch2_too_long != null) {
            ch2_data = new float[final_num_spots];
        }

        System.arraycopy(ch1_too_long, 0, ch1_data, 0, final_num_spots);

        if (ch2_too_long != null) {
            System.arraycopy(ch2_too_long, 0, ch2_data, 0, final_num_spots);
        }

        // Each channel is sorted on its own, so one rank pairs the nth-smallest value of each
        // channel, not necessarily the same spot.
        Arrays.sort(ch1_data);

        if (ch2_data != null) {
            Arrays.sort(ch2_data);
        }

        // Mean adjustment only applies to two-channel data; single-channel data disables the
        // checkbox.
        boolean adjust_to_common_mean = adjustToZeroMeanCheck.isSelected() && num_ch != 1;

        if (num_ch == 1) {
            adjustToZeroMeanCheck.setEnabled(false);
        } else {
            adjustToZeroMeanCheck.setEnabled(true);
        }

        // Each channel's own mean is subtracted, which centers both series at zero; for example,
        // values 1, 2, 3 with mean 2 become -1, 0, 1.
        float ch1_mean_adj = (adjust_to_common_mean ? (float) Utils.calculateMean(ch1_data, null, false, null) : 0);
        float ch2_mean_adj = (adjust_to_common_mean && ch2_data != null ? (float) Utils.calculateMean(ch2_data, null, false, null) : 0);

        double[] ch1_xy_data = new double[2 * final_num_spots];
        double[] ch2_xy_data = (ch2_data != null ? new double[2 * final_num_spots] : null);

        for (int src_ix = 0; src_ix < final_num_spots; src_ix++) {
            // Ranks descend as the sorted index rises, so with 4 spots the smallest value gets
            // rank 4 and the largest gets rank 1.
            double rank = ((double) final_num_spots - src_ix);

            // Points are stored as interleaved x, y pairs, which is why the arrays hold twice the
            // spot count.
            ch1_xy_data[2 * src_ix] = rank;
            ch1_xy_data[2 * src_ix + 1] = ch1_data[src_ix] - ch1_mean_adj;

            if (ch2_xy_data != null) {
                ch2_xy_data[2 * src_ix] = rank;
                ch2_xy_data[2 * src_ix + 1] = ch2_data[src_ix] - ch2_mean_adj;
            }
        }

        // A new Graph2D replaces the old one on every call instead of being updated in place.
        if (graph2D != null) {
            remove(graph2D);
        }

        add(graph2D = new Graph2D(), BorderLayout.CENTER);
        graph2D.setBackground(Color.WHITE);
        graph2D.setMarkers(ArrayDataScatterPlot.getMarkers());
        graph2D.drawgrid = false;

        Axis xaxis = graph2D.createAxis(5);
        xaxis.setTitleText("intensity sorted rank");
        Axis yaxis = graph2D.createAxis(2);
        yaxis.setTitleText("log10 intensity");
        DataSet dataset;
        double[][] data_arrays = (ch2_xy_data != null ? new double[][] { ch1_xy_data, ch2_xy_data } : new double[][] { ch1_xy_data });

        for (int ch_ix = 0; ch_ix < num_ch; ch_ix++) {
            dataset = graph2D.loadDataSet(data_arrays[ch_ix], final_num_spots);
            dataset.linestyle = 0;
            dataset.marker = 7;
            dataset.markerscale = 1;
            // Channel identifiers are looked up as 1-based; color channel 0 plots red, any other
            // channel plots darker green, and -1 plots black.
            int color_channel = Utils.getColorChannelForChannelIdentifier(arrayData.channelIdentifier(ch_ix + 1));

            if (color_channel != -1) {
                dataset.markercolor = (color_channel == 0 ? Color.RED : Color.GREEN.darker());
            } else {
                dataset.markercolor = Color.BLACK;
            }

            xaxis.attachDataSet(dataset);
            yaxis.attachDataSet(dataset);

        }
        // make sure zero showing
        if (yaxis.minimum > 0) {
            yaxis.minimum = 0;
        }

        // Revalidation is needed so the newly added graph gets laid out.
        graph2D.revalidate();

        // updates
        if (showStats && arrayData != null) {
            updateStats();
        }
    }


    /**
     * Starts from a copy of the current selection, or an all-false array if there is none, and
     * marks spots whose id is in the set. It returns only the count of newly selected spots. An
     * empty set returns 0 without redrawing, and null throws.
     */
    public int hilightSpotIds(Set spot_ids) {
        if (spot_ids == null) {
            throw new IllegalArgumentException("spot_ids required");
        }

        int count = 0;

        if (spot_ids.size() > 0) {
            boolean[] spot_selected = getSpotSelectionArray();

            if (spot_selected == null) {
                spot_selected = new boolean[arrayData.numSpots()];
            }

            for (int ix = spot_selected.length - 1; ix >= 0; ix--) {
                if (spot_selected[ix]) {
                    continue;
                }

                // The id is boxed as a Long to match the set's element type.
                if (spot_ids.contains(new Long(arrayData.spotId(ix)))) {
                    spot_selected[ix] = true;
                    count++;
                }
            }

            // The whole plot is rebuilt with the widened selection.
            setData(new ArrayData[] { arrayData }, isSpotExcluded, spot_selected);
        }

        return count;
    }


    public Set<Long> getSelectedSpotIds() {
        ArrayTypeData arraytype_data = getArrayTypeData();
        
        // Returns null instead of an empty set when the array type has no spot ids.
        if (!arraytype_data.hasSpotIds()) {
            return null;
        }

        IntVector aixs = getSelectedArrayDataIndexes();
        Set<Long> spot_ids = new HashSet<Long>(aixs.size());

        for (int i = aixs.size() - 1; i >= 0; i--) {
            // Selected positions in the spot arrays are used directly as indexes into the array
            // type's spot ids.
            spot_ids.add(new Long(arraytype_data.spotId(aixs.get(i))));
        }

        return spot_ids;
    }


    public ArrayTypeData getArrayTypeData() {
        return arrayData.arrayTypeData();
    }


    public String getArrayType() {
        return arrayData.arrayTypeData().arrayTypeName();
    }


    public IntVector getSelectedArrayDataIndexes() {
        return Utils.indexesOfTrueElements(isSpotSelected);
    }

    public boolean[] getSpotSelectionArray() {
        // Returns a clone so callers cannot change the stored selection.
        return (isSpotSelected != null ? (boolean[]) isSpotSelected.clone() : null);
    }


    public void updateStats() {
        // The stats reflect the stored exclusions and the current background-subtraction checkbox.
        statsLabel.setText(Utils.getStatsHtml(arrayData, isSpotExcluded, subtractBackgroundsCheck.isSelected(), !showFlagged));
    }

}
