/*
 * Holds the ids, names and display settings for one database item in a Swing tree: an experiment
 * owner, experiment, hybridization, raw or normalized dataset, gene list, NMR or MS item. The kind
 * of item is not stored; getIcon and getTooltipText work it out from which ids are -1 and which
 * names are null. The display label is the constructor's display value plus extras chosen by
 * options read from the owning DatabaseContentsTree on each call. Equality depends only on the ids
 * and a few names, so two nodes with different labels can still be equal.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.tree.DefaultMutableTreeNode;

class DatabaseItemTreeNode extends DefaultMutableTreeNode implements Serializable
{
  private static final long serialVersionUID = 1285119326869629223L;

  /**
   * Read on every toString and getSamplesDescription call for the current display options. Because
   * it is transient, it is not written when the node is serialized.
   */
  protected transient DatabaseContentsTree dbTree;
  protected String expOwner;
  protected transient String expName;
  /**
   * Like the other ids, -1 means the item has no such level. The branches in toString, getIcon and
   * getTooltipText all test against -1.
   */
  protected long expId;
  protected transient String hybName;
  protected long hybId;
  protected transient String arrayType;
  protected transient int numChannels;
  protected transient String sample1Name, sample2Name;
  protected transient MultiLevelId ch1SDTMSampleId, ch2SDTMSampleId;  // optional
  protected transient String label1Name, label2Name;
  protected transient String imgDescr;
  /**
   * Every field that equals and hashCode read is non-transient, so a serialized copy keeps the
   * same identity. Most descriptive text is transient and is not kept.
   */
  protected long imgId;
  protected transient String arrayRawDataDescr;
  protected transient String rawDataFilename;
  protected long arrayRawDataId;
  protected transient String normDescr;
  protected long normId;
  protected boolean hasBackground;
  protected String arrayVendorName;
  protected String geneListName;
  protected transient int dataCategory;

  protected transient String mSampleName;

  protected long nmrId;
  protected transient String nmrName;

  protected long nmrDataId;
  protected String nmrSpectName;
  protected transient String nmrSpectUrl;
  protected String nmrMetabName;
  protected transient String nmrMetabUrl;

  protected long msId;
  protected transient String msName;

  protected long msDataId;
  protected String msDataName;
  protected transient String msDataUrl;


  /**
   * display_val becomes the node's user object, which super.toString() returns as the base label.
   * Nothing is checked here. The caller sets the ids that do not apply to -1 and the names that do
   * not apply to null.
   */
  public DatabaseItemTreeNode(DatabaseContentsTree db_tree,
                              String display_val,
                              String exp_owner,
                              String exp_name,
                              long exp_id,
                              String genelist_name,
                              String hyb_name,
                              long hyb_id,
                              String array_type,
                              int num_channels,
                              String sample1_name, String sample2_name,
                              String label1_name, String label2_name,
                              String img_descr,
                              long img_id,
                              String raw_data_descr,
                              String raw_data_filename,
                              long array_raw_data_id,
                              String norm_descr,
                              long norm_id,
                              boolean has_bg,
                              int data_category,
                              String msample_name,
                              long nmr_id,
                              String nmr_name,
                              long nmr_data_id,
                              String nmr_spect_name,
                              String nmr_spect_url,
                              String nmr_metab_name,
                              String nmr_metab_url,
                              long ms_id,
                              String ms_name,
                              long ms_data_id,
                              String ms_data_name,
                              String ms_data_url,
                              MultiLevelId ch1_sdtm_sample_id,
                              MultiLevelId ch2_sdtm_sample_id
                             )
  {
    // Any arrayVendorName is set later through setArrayVendorName, not here.
    super(display_val);
    dbTree = db_tree;
    expOwner = exp_owner;
    expName = exp_name;
    expId = exp_id;
    geneListName = genelist_name;
    hybName = hyb_name;
    hybId = hyb_id;
    arrayType = array_type;
    numChannels = num_channels;
    sample1Name = sample1_name; sample2Name = sample2_name;
    ch1SDTMSampleId = ch1_sdtm_sample_id; ch2SDTMSampleId = ch2_sdtm_sample_id;
    label1Name = label1_name; label2Name = label2_name;
    imgDescr = img_descr;
    imgId = img_id;
    arrayRawDataDescr = raw_data_descr;
    rawDataFilename = raw_data_filename;
    arrayRawDataId = array_raw_data_id;
    normDescr = norm_descr;
    normId = norm_id;
    hasBackground = has_bg;
    dataCategory = data_category;
    nmrId = nmr_id;
    nmrName = nmr_name;
    mSampleName = msample_name;
    nmrDataId = nmr_data_id;
    nmrSpectName = nmr_spect_name;
    nmrSpectUrl = nmr_spect_url;
    nmrMetabName = nmr_metab_name;
    nmrMetabUrl = nmr_metab_url;
    msId = ms_id;
    msName = ms_name;
    msDataId = ms_data_id;
    msDataName = ms_data_name;
    msDataUrl = ms_data_url;
  }


  public void setArrayVendorName(String vendor)
  {
    arrayVendorName = vendor;
  }


  public String getArrayVendorName()
  {
    return arrayVendorName;
  }


  /**
   * Adds up exactly the fields that equals compares, so equal nodes always have equal hashes. Each
   * long is cast to int, keeping only its low 32 bits. Example: if only expId is 5, the other
   * eight ids are -1 and every name is null, the sum is 5 - 8 = -3.
   */
  public int hashCode()
  {
    return ((int) normId + (int) arrayRawDataId + (int) hybId + (int) imgId +
            (int) expId + (expOwner != null ? expOwner.hashCode() : 0) +
            (geneListName != null ? geneListName.hashCode() : 0) +
            (int) nmrId + (int) nmrDataId +
            (nmrSpectName != null ? nmrSpectName.hashCode() : 0) +
            (nmrMetabName != null ? nmrMetabName.hashCode() : 0) +
            (int) msId + (int) msDataId);
  }


  public boolean equals(Object obj)
  {
    // Uses instanceof rather than comparing classes, so a subclass instance can equal a plain
    // node.
    if (!(obj instanceof DatabaseItemTreeNode))
      return false;
    DatabaseItemTreeNode tn = (DatabaseItemTreeNode) obj;
    // Null-safe comparison of ids and identifying names. Labels, hybName, expName and the other
    // transient descriptions are ignored.
    if (normId == tn.normId &&
        arrayRawDataId == tn.arrayRawDataId &&
        imgId == tn.imgId &&
        hybId == tn.hybId &&
        expId == tn.expId &&
        ((expOwner == null && tn.expOwner == null) ||
         (expOwner != null && tn.expOwner != null &&
          expOwner.equals(tn.expOwner))) &&
        ((geneListName == null && tn.geneListName == null) ||
         (geneListName != null && tn.geneListName != null &&
          geneListName.equals(tn.geneListName))) &&
        nmrId == tn.nmrId &&
        nmrDataId == tn.nmrDataId &&
        ((nmrSpectName == null && tn.nmrSpectName == null) ||
         (nmrSpectName != null && tn.nmrSpectName != null &&
          nmrSpectName.equals(tn.nmrSpectName))) &&
        ((nmrMetabName == null && tn.nmrMetabName == null) ||
         (nmrMetabName != null && tn.nmrMetabName != null &&
          nmrMetabName.equals(tn.nmrMetabName))) &&
        msId == tn.msId && msDataId == tn.msDataId)
      return true;
    return false;
  }


  public String getExpOwner()
  {
    return expOwner;
  }


  public String getExpName()
  {
    return expName;
  }


  public long getExpId()
  {
    return expId;
  }


  public String getGeneListName()
  {
    return geneListName;
  }


  public String getHybName()
  {
    return hybName;
  }


  public long getHybId()
  {
    return hybId;
  }


  public String getArrayType()
  {
    return arrayType;
  }


  public int getNumChannels()
  {
    return numChannels;
  }


  public String getImageDescription()
  {
    return imgDescr;
  }


  public long getImageId()
  {
    return imgId;
  }


  public String getArrayRawDataDescription()
  {
    return arrayRawDataDescr;
  }


  public String getRawDataFilename()
  {
    return rawDataFilename;
  }


  public long getArrayRawDataId()
  {
    return arrayRawDataId;
  }


  public String getNormDescription()
  {
    return normDescr;
  }


  public long getNormId()
  {
    return normId;
  }


  public String getLabelName(int ch_num)
  {
    // Only channels 1 and 2 exist; any other number gives null. The two getters below follow the
    // same rule.
    return (ch_num == 1 ? label1Name : (ch_num == 2 ? label2Name : null));
  }


  public String getSampleName(int ch_num)
  {
    return (ch_num == 1 ? sample1Name : (ch_num == 2 ? sample2Name : null));
  }


  public MultiLevelId getSDTMSampleId(int ch_num)
  {
    return (ch_num == 1 ? ch1SDTMSampleId : (ch_num == 2 ? ch2SDTMSampleId : null));
  }


  public boolean getHasBackground()
  {
    return hasBackground;
  }


  public int getDataCategory()
  {
    return dataCategory;
  }


  public long getNmrId()
  {
    return nmrId;
  }


  public String getNmrName()
  {
    return nmrName;
  }


  public String getMSampleName()
  {
    return mSampleName;
  }


  public long getNmrDataId()
  {
    return nmrDataId;
  }


  public String getNmrSpectName()
  {
    return nmrSpectName;
  }


  public String getNmrSpectUrl()
  {
    return nmrSpectUrl;
  }


  public String getNmrMetabName()
  {
    return nmrMetabName;
  }


  public String getNmrMetabUrl()
  {
    return nmrMetabUrl;
  }


  public long getMsId()
  {
    return msId;
  }


  public String getMsName()
  {
    return msName;
  }


  public long getMsDataId()
  {
    return msDataId;
  }


  public String getMsDataName()
  {
    return msDataName;
  }


  public String getMsDataUrl()
  {
    return msDataUrl;
  }


  /**
   * include_markup decides whether the result is wrapped as HTML when sample text is added.
   */
  public String toString(boolean include_markup)
  {
    // Sample text appears only on hybridization-level nodes. A bare hybridization (no raw data id)
    // uses the hybridization option, and a dataset uses the dataset option.
    boolean include_sample_info =
      (hybId != -1 && ((arrayRawDataId == -1 && dbTree.getDisplaySampleAndDyeInfoOnHybs()) ||
       (arrayRawDataId != -1 && dbTree.getDisplaySampleAndDyeInfoOnDatasets())));
    // The filename is added only for raw datasets: the raw data id is set and the normalization id
    // is -1.
    boolean include_filename =
      (arrayRawDataId != -1 && normId == -1 &&
       dbTree.getDisplayFilenameInRawDataDescriptions());
    boolean include_hybname =
      (arrayRawDataId != -1 && dbTree.getDisplayHybNameOnDatasets());

    // Example: label "Set A", hybridization "H1", file "f.txt", with both options on, gives "Set A
    // {H1} [file: f.txt]".
    String val_without_samples = super.toString() +
      (include_hybname ? " {" + getHybName() + "}" : "") +
      (include_filename ? " [file: " + getRawDataFilename() + "]" : "");

    // The HTML wrapper is added only when sample text is present, because only
    // getSamplesDescription(true) produces font tags. Without samples, the plain label is returned
    // even when markup is requested.
    if (include_markup)
      return (include_sample_info ?
              "<html><body>" + val_without_samples + "  " + getSamplesDescription(true) + "</body></html>" :
              val_without_samples);
    return (include_sample_info ? val_without_samples + "  " + getSamplesDescription(false) :
            val_without_samples);
  }


  /**
   * JTree's default renderer gets node text through toString, so tree labels use the markup form.
   */
  public String toString()
  {
    return toString(true);
  }


  /**
   * The checks run in order, and the first match wins. A gene list outranks a hybridization, and a
   * hybridization outranks NMR, MS and owner.
   */
  public Icon getIcon()
  {
    if (getGeneListName() != null)
      return ImageIcons.getGeneListIcon();
    if (getHybId() != -1)
    {
      if (getArrayRawDataId() == -1)
      {
        // The vendor check ignores case. It also needs a non-null arrayType.
        if (arrayType != null && arrayVendorName != null &&
            arrayVendorName.toLowerCase().equals("affymetrix"))
        {
          return ImageIcons.getAffyArrayIcon();
        }
        else
        {
          // A single-channel array that is not from that vendor gets its own icon. Any other
          // channel count gets the general array icon.
          if (numChannels == 1)
            return ImageIcons.getBWArrayIcon();
          return ImageIcons.getArrayIcon();
        }
      }
      // At this point there is raw data. A normalization id of -1 means the raw dataset itself.
      if (getNormId() == -1)
        return ImageIcons.getSpreadsheetDataIcon();
      return ImageIcons.getNormIcon();
    }
    if (getNmrId() != -1)
    {
      // If an NMR data node has neither a spectral nor a metabolite name, it gets no icon here. It
      // skips the MS and owner branches and ends at the folder icon.
      if (getNmrDataId() == -1)
        return ImageIcons.getNmrIcon();
      if (getNmrSpectName() != null)
        return ImageIcons.getNmrSpectralIcon();
      if (getNmrMetabName() != null)
        return ImageIcons.getNmrMetaboliteIcon();
    }
    else if (getMsId() != -1)
    {
      if (getMsDataId() == -1)
        return ImageIcons.getMsIcon();
      return ImageIcons.getMsDataIcon();
    }
    else if (getExpId() == -1 && getExpOwner() != null)
      return ImageIcons.getPersonIcon();
    // A new folder icon is made on every call.
    return new MetalIconFactory.TreeFolderIcon();
  }


  /**
   * Checked in a fixed order: hybridization-level items first, then gene list, data category 1,
   * experiment and owner. Anything else returns null.
   */
  public String getTooltipText()
  {
    if (getHybId() != -1)
    {
      // Built with markup because each branch below wraps it in an HTML body.
      String samples_html = getSamplesDescription(true);

      if (getArrayRawDataId() == -1)
      {
        // Branches on the raw data and normalization ids the same way getIcon does: bare
        // hybridization, raw dataset, then normalized dataset.
        return
          "<html><body>" +
          samples_html + ", " + arrayType + ", " + numChannels +
          " channels" + "</body></html>";
      }

      if (getNormId() == -1)
      {
        return
          ("<html><body>Raw dataset, " +
           samples_html + ", " + arrayType + ", " + numChannels +
           " channels" + "</body></html>");
      }

      return
        ("<html><body>Normalized dataset, " +
         samples_html + ", " + arrayType + ", " + numChannels +
         " channels" + "</body></html>");
    }
    else if (getGeneListName() != null)
    {
      return "significant gene list";
    }
    else if (getDataCategory() == 1)
    {
      return "metabonoics data";
    }
    else if (getExpId() != -1)
    {
      return "an experiment, containing hybridizations";
    }
    else if (getExpId() == -1 && getExpOwner() != null)
    {
      return "experiment owner";
    }
    return null;
  }


  /**
   * Returns an empty string when there is no first sample. A second sample is looked at only when
   * a first one exists.
   */
  protected String getSamplesDescription(boolean with_markup)
  {
    StringBuilder samples_buf = new StringBuilder();
    if (sample1Name != null)
    {
      // The channel from Utils picks the font color: 0, 1 and every other value each get a fixed
      // color. So -1 shares the third color.
      int color_channel_1 = Utils.getColorChannelForChannelIdentifier(label1Name);
      if (with_markup)
      {
        samples_buf.append(color_channel_1 == 0 ? "<font color=#AA1111>" :
                           (color_channel_1 == 1 ? "<font color=#11AA11>" : "<font color=#1111AA>"));
      }
      samples_buf.append(sample1Name);
      // The dye label is shown when the option asks for it, or when the label maps to no channel
      // (-1). This way an unrecognized label is still visible. Example without markup: "S1" on
      // channel 0 with the option off, and "S2" with label "L2" on channel -1, gives "S1 |
      // S2[L2]".
      if (dbTree.getShowDyeNames() || color_channel_1 == -1)
      {
        if (with_markup)
          samples_buf.append("<font color=#000000>[" + label1Name + "]</font>");
        else
          samples_buf.append("[" + label1Name + "]");
      }
      if (with_markup)
        samples_buf.append("</font>");

      // The two samples are separated by " | ". The second sample gets the same color and label
      // handling as the first.
      if (sample2Name != null)
      {
        samples_buf.append(" | ");
        int color_channel_2 = Utils.getColorChannelForChannelIdentifier(label2Name);
        if (with_markup)
        {
          samples_buf.append(color_channel_2 == 0 ? "<font color=#AA1111>" :
                             (color_channel_2 == 1 ? "<font color=#11AA11>" : "<font color=#1111AA>"));
        }
        samples_buf.append(sample2Name);
        if (dbTree.getShowDyeNames() || color_channel_2 == -1)
        {
          if (with_markup)
            samples_buf.append("<font color=#000000>[" + label2Name + "]</font>");
          else
            samples_buf.append("[" + label2Name + "]");
        }
        if (with_markup)
        samples_buf.append("</font>");
      }
    }
    return samples_buf.toString();
  }
}
