/*
 * Carries the identifiers and labels of one selectable data item across the array, NMR and MS
 * profiling categories, all set at once by the constructor. Fields marked transient are skipped by
 * serialization, so a deserialized node keeps only the ids, display value, owner, background flag,
 * vendor, gene list and the NMR and MS data names, with the other strings null, numChannels 0 and
 * dataCategory null.
 */
package NCTR.app.arraytrack.vs2.wizards.analysis;

import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;

import java.io.Serializable;

public class SelectableDataNode implements Serializable {
  protected String displayValue;
  protected String expOwner;
  /**
   * Assigned in the constructor but not read anywhere in this class.
   */
  @SuppressWarnings("unused")
protected transient String expName;
  protected long expId;
  protected transient String hybName;
  protected long hybId;
  protected transient String arrayType;
  protected transient int numChannels;
  protected transient String sample1Name;
  protected transient String sample2Name;
	/**
	 * Being transient, these ids are left out of serialization, so MultiLevelId need not be
	 * serializable for the node to serialize.
	 */
	protected transient MultiLevelId ch1SDTMSampleId;
	protected transient MultiLevelId ch2SDTMSampleId;
  protected transient String label1Name;
  protected transient String label2Name;
  protected transient String imgDescr;
  protected long imgId;
  protected transient String arrayRawDataDescr;
  protected transient String rawDataFilename;
  protected long arrayRawDataId;
  protected transient String normDescr;
  protected long normId;
  protected boolean hasBackground;
  protected String arrayVendorName;
  protected String geneListName;
  /**
   * Lost on serialization, so code reading a deserialized node cannot rely on its category.
   */
  protected transient SelectableDataNodeType dataCategory;
  //NMR attributes
	protected transient String mSampleName;
  protected long nmrId;
  protected transient String nmrName;
	protected long nmrDataId;
	protected String nmrSpectName;
	protected transient String nmrSpectUrl;
  protected String nmrMetabName;
  protected transient String nmrMetabUrl;
  //MS Profiling
  protected long msId;
  protected transient String msName;
  protected long msDataId;
  protected String msDataName;
  protected transient String msDataUrl;
	
  /**
   * Every argument is stored as given, without checks, so nulls and zero ids are accepted. Many
   * adjacent parameters share the type String or long, so callers must follow the exact positional
   * order.
   */
  public SelectableDataNode(String display_val, String exp_owner, String exp_name, long exp_id,
    String genelist_name,
    String hyb_name, long hyb_id,
    String array_type, int num_channels, String sample1_name, String sample2_name,
			String label1_name, String label2_name,
    String img_descr, long img_id,
    String raw_data_descr, String raw_data_filename, long array_raw_data_id,
    String norm_descr, long norm_id,
    boolean has_bg, SelectableDataNodeType data_category,
		String msample_name, long nmr_id, String nmr_name, long nmr_data_id,
		String nmr_spect_name, String nmr_spect_url,
		String nmr_metab_name, String nmr_metab_url,
		long ms_id, String ms_name, long ms_data_id, String ms_data_name, String ms_data_url,
		MultiLevelId ch1_sdtm_sample_id, MultiLevelId ch2_sdtm_sample_id, String array_vendor_name)
	{

    displayValue = display_val;
    expOwner     = exp_owner;
    expName      = exp_name;
    expId        = exp_id;
    
    geneListName = genelist_name;
    
    hybName       = hyb_name;
    hybId         = hyb_id;
    arrayType     = array_type;
    numChannels   = num_channels;
    sample1Name   = sample1_name;
    sample2Name   = sample2_name;
      ch1SDTMSampleId = ch1_sdtm_sample_id;
      ch2SDTMSampleId = ch2_sdtm_sample_id;
    label1Name    = label1_name;
    label2Name    = label2_name;

    imgDescr     = img_descr;
    imgId        = img_id;

    arrayRawDataDescr = raw_data_descr;
    rawDataFilename = raw_data_filename;
    arrayRawDataId = array_raw_data_id;
      
    normDescr     = norm_descr;
    normId        = norm_id;
    
    hasBackground = has_bg;
    dataCategory  = data_category;

		//add for NMR
    nmrId	        = nmr_id;
    nmrName       = nmr_name;
    mSampleName   = msample_name;

    nmrDataId	   = nmr_data_id;
		nmrSpectName = nmr_spect_name;
		nmrSpectUrl  = nmr_spect_url;
    nmrMetabName = nmr_metab_name;
    nmrMetabUrl  = nmr_metab_url;

    msId         = ms_id;
    msName       = ms_name;
    msDataId     = ms_data_id;
    msDataName   = ms_data_name;
    msDataUrl    = ms_data_url;
    
    arrayVendorName = array_vendor_name;
  }
}
