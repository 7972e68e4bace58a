/*
 * Tree node describing one database item by its ids and names, where an id of -1 is tested as not
 * set. getIcon and getTooltipText decide the item kind (SNP list, hybridization dataset,
 * experiment, owner or folder) from which ids are -1 and whether snpListName is set. toString
 * builds the label a tree renderer shows, adding coloured sample names from getSamplesDescription.
 * equals and hashCode read only non-transient fields, so a serialized copy still matches its
 * source. DatabaseContentsTreeSelectionModel tests the same ids to decide which nodes may be
 * selected together.
 */
package NCTR.app.arraytrack.vs2.SNP;

import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.app.arraytrack.vs2.Utils;
import NCTR.app.arraytrack.vs2.cdisc.sdtm.MultiLevelId;

import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalIconFactory;
import javax.swing.tree.DefaultMutableTreeNode;

class DatabaseItemTreeNode extends DefaultMutableTreeNode implements Serializable {	
		
		private static final long serialVersionUID = 1285119326869629223L;
		
		/**
		 * Transient, so it comes back null after deserialization.
		 */
		protected transient SNP_DatabaseContentsTree dbTree;

		/**
		 * Fields without transient are the ones serialization keeps; they include every field
		 * equals compares.
		 */
		protected String expOwner;
		protected transient String expName;

		/**
		 * Ids use -1 as the not-set value tested by getIcon, getTooltipText and the selection
		 * model.
		 */
		protected long expId;

		protected transient String hybName;
		protected long hybId;

		protected transient String arrayType;
		protected transient int numChannels;
		
		protected transient String sample1Name;
		protected transient  String sample2Name;
		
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

		/**
		 * Non-null marks an SNP list; getIcon checks it before any id, and the selection model
		 * accepts such nodes in multi-selections.
		 */
		protected String snpListName;
		
		/**
		 * Only the value 1 is singled out, in getTooltipText.
		 */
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
		 * Copies every argument into its field unchecked, so -1 ids and null names pass through as
		 * given. display_val becomes the user object whose text starts the label built by
		 * toString(boolean).
		 */
		public DatabaseItemTreeNode(SNP_DatabaseContentsTree db_tree, String display_val, String exp_owner, String exp_name, long exp_id,
				String snplist_name,
				String hyb_name, long hyb_id,
				String array_type, int num_channels,
				String sample1_name, String sample2_name, String label1_name, String label2_name,
				String img_descr, long img_id,
				String raw_data_descr, String raw_data_filename, long array_raw_data_id,
				String norm_descr, long norm_id, boolean has_bg, int data_category,
				String msample_name, long nmr_id, String nmr_name, long nmr_data_id, String nmr_spect_name, String nmr_spect_url, String nmr_metab_name, String nmr_metab_url,
				long ms_id, String ms_name, long ms_data_id, String ms_data_name, String ms_data_url,
				MultiLevelId ch1_sdtm_sample_id, MultiLevelId ch2_sdtm_sample_id)		
		{
			super(display_val);
			this.dbTree = db_tree;

			this.expOwner = exp_owner;
			this.expName = exp_name;
			this.expId = exp_id;
			this.snpListName = snplist_name;

			this.hybName = hyb_name;
			this.hybId = hyb_id;
			
			this.arrayType = array_type;
			this.numChannels = num_channels;
			
			this.sample1Name = sample1_name;
			this.sample2Name = sample2_name;

			this.ch1SDTMSampleId = ch1_sdtm_sample_id;
			this.ch2SDTMSampleId = ch2_sdtm_sample_id;

			this.label1Name = label1_name;
			this.label2Name = label2_name;

			this.imgDescr = img_descr;
			this.imgId = img_id;

			this.arrayRawDataDescr = raw_data_descr;
			this.rawDataFilename = raw_data_filename;
			this.arrayRawDataId = array_raw_data_id;

			this.normDescr = norm_descr;
			this.normId = norm_id;
			this.hasBackground = has_bg;

			this.dataCategory = data_category;
			
			this.nmrId = nmr_id;
			this.nmrName = nmr_name;
			this.mSampleName = msample_name;
			this.nmrDataId = nmr_data_id;
			this.nmrSpectName = nmr_spect_name;
			this.nmrSpectUrl = nmr_spect_url;
			this.nmrMetabName = nmr_metab_name;
			this.nmrMetabUrl = nmr_metab_url;
			
			this.msId = ms_id;
			this.msName = ms_name;
			this.msDataId = ms_data_id;
			this.msDataName = ms_data_name;
			this.msDataUrl = ms_data_url;
		}

		/**
		 * Sums the ids, each cast to int so only its low 32 bits count, with the hash codes of the
		 * non-null names; a null name adds 0 and int addition wraps on overflow. It reads exactly
		 * the fields equals compares, so equal nodes hash alike. Example: normId 2, hybId 7, expId
		 * 3, the six other ids -1 and all names null gives 12 - 6 = 6.
		 */
		public int hashCode()	{
			return (int)this.normId + (int)this.arrayRawDataId + (int)this.hybId + (int)this.imgId + (int)this.expId + (this.expOwner != null ? this.expOwner.hashCode() : 0) +
			(this.snpListName != null ? this.snpListName.hashCode() : 0) + 
			(int)nmrId + (int)nmrDataId + (this.nmrSpectName != null ? this.nmrSpectName.hashCode() : 0) + (this.nmrMetabName != null ? this.nmrMetabName.hashCode() : 0) +
			(int)msId + (int)msDataId;
		}

		/**
		 * Equal only to another DatabaseItemTreeNode with the same thirteen ids and names; a null
		 * obj fails the instanceof test, and two null names count as equal. Display text, sample
		 * details, hasBackground and msDataName play no part.
		 */
		public boolean equals(Object obj)	{
			if (obj instanceof DatabaseItemTreeNode == false)
				return false;				

			DatabaseItemTreeNode tn = (DatabaseItemTreeNode)obj;
			if (this.normId == tn.normId
					&& this.arrayRawDataId == tn.arrayRawDataId
					&& this.imgId == tn.imgId
					&& this.hybId == tn.hybId
					&& this.expId == tn.expId
					&& (this.expOwner == null && tn.expOwner == null || this.expOwner != null && tn.expOwner != null && this.expOwner.equals(tn.expOwner))
					&& (this.snpListName == null && tn.snpListName == null || this.snpListName != null && tn.snpListName != null && this.snpListName.equals(tn.snpListName))
					
					&& nmrId == tn.nmrId && nmrDataId == tn.nmrDataId
					&& (nmrSpectName == null && tn.nmrSpectName == null ||  nmrSpectName != null && tn.nmrSpectName != null && nmrSpectName.equals(tn.nmrSpectName))
					&& (nmrMetabName == null && tn.nmrMetabName == null ||  nmrMetabName != null && tn.nmrMetabName != null && nmrMetabName.equals(tn.nmrMetabName))
					
					&& msId == tn.msId && msDataId == tn.msDataId					
					)
				return true;
			return false;
		}

		public String getExpOwner()	{
			return this.expOwner;
		}

		public String getExpName()	{
			return this.expName;
		}

		public long getExpId()	{
			return this.expId;
		}

		public String getSNPListName()	{
			return this.snpListName;
		}

		public String getHybName()	{
			return this.hybName;
		}

		public long getHybId()	{
			return this.hybId;
		}

		public String getArrayType()	{
			return this.arrayType;
		}

		public int getNumChannels()	{
			return this.numChannels;
		}
				
		public String getImageDescription()	{
			return this.imgDescr;
		}

		public long getImageId()	{
			return this.imgId;
		}

		public String getArrayRawDataDescription()	{
			return this.arrayRawDataDescr;
		}

		public String getRawDataFilename()	{
			return this.rawDataFilename;
		}

		public long getArrayRawDataId()	{
			return this.arrayRawDataId;
		}

		public String getNormDescription()	{
			return this.normDescr;
		}

		public long getNormId()	{
			return this.normId;
		}

		/**
		 * Channel 1 or 2 selects the value and any other number returns null; the two getters
		 * below follow the same rule.
		 */
		public String getLabelName(int ch_num)	{
			return ch_num == 1 ? this.label1Name : ch_num == 2 ? this.label2Name : null;
		}

		public String getSampleName(int ch_num)	{
			return ch_num == 1 ? this.sample1Name : ch_num == 2 ? this.sample2Name : null;
		}
		
		public MultiLevelId getSDTMSampleId(int ch_num)	{
			return ch_num == 1 ? this.ch1SDTMSampleId : ch_num == 2 ? this.ch2SDTMSampleId : null;
		}

		public boolean getHasBackground()	{
			return this.hasBackground;
		}
		
		public int getDataCategory()
		{
			return this.dataCategory;
		}
		
		public long getNmrId()
		{
			return this.nmrId;
		}

		public String getNmrName()
		{
			return this.nmrName;
		}

		public String getMSampleName()
		{
			return this.mSampleName;
		}

		public long getNmrDataId()
		{
			return this.nmrDataId;
		}

		public String getNmrSpectName()
		{
			return this.nmrSpectName;
		}
		
		public String getNmrSpectUrl()
		{
			return this.nmrSpectUrl;
		}
		
		public String getNmrMetabName()
		{
			return this.nmrMetabName;
		}

		public String getNmrMetabUrl()
		{
			return this.nmrMetabUrl;
		}

		public long getMsId()
		{
			return this.msId;
		}

		public String getMsName()
		{
			return this.msName;
		}

		public long getMsDataId()
		{
			return this.msDataId;
		}

		public String getMsDataName()
		{
			return this.msDataName;
		}

		public String getMsDataUrl()
		{
			return this.msDataUrl;
		}

		/**
		 * Label text is the user object, then the hybridization name in braces when raw data is
		 * attached, then two spaces and the samples when a hybridization is set. Example: user
		 * object Chip7, hybName H1, hybId 4, arrayRawDataId 12 gives Chip7 {H1} followed by the
		 * samples, wrapped in html and body tags when include_markup is true.
		 */
		public String toString(boolean include_markup)
		{
			// The raw-data test holds for any value, so only hybId decides whether samples are
			// shown.
			boolean include_sample_info = this.hybId != -1 && (this.arrayRawDataId == -1 || this.arrayRawDataId != -1);
			// Kept false, so the file name part is never appended.
			boolean include_filename = false;
			boolean include_hybname = this.arrayRawDataId != -1;

			String val_without_samples = super.toString() +
			(include_hybname ? " {" + getHybName() + "}" : "") + (include_filename ? " [file: " + this.getRawDataFilename() + "]" : "");

			// Without sample info the plain text is returned even when markup is asked for, so no
			// html wrapper appears.
			if (include_markup)
			{
				return include_sample_info ? "<html><body>" +  val_without_samples + "  " + getSamplesDescription(true) + "</body></html>" :
					val_without_samples;
			}
			else
				return include_sample_info ? val_without_samples + "  " + getSamplesDescription(false) : val_without_samples;
		}

		/**
		 * Tree renderers take the label from toString, so the shown text carries HTML markup
		 * whenever samples are included.
		 */
		public String toString()
		{	
			return toString(true);
		}

		/**
		 * Checks in order: SNP list name, then hybridization level, then owner node (expId -1 with
		 * an owner set), else a folder icon. At the hybridization level, arrayRawDataId -1 gives
		 * the dataset icon, a -1 normId alone gives the spreadsheet icon, and otherwise the
		 * formatted icon is used. A node with both a list name and a hybId gets the list icon.
		 */
		public Icon getIcon()
		{
			if (this.getSNPListName() != null)
				return ImageIcons.getGeneListIcon();
			else if (this.getHybId() != -1)
			{
				if (this.getArrayRawDataId() == -1)
					return ImageIcons.getSNPDatasetIcon();
				else if (this.getNormId() == -1)
					return ImageIcons.getSpreadsheetDataIcon();
				else
					return ImageIcons.getSNPFommattedIcon();
			}
			else if (this.getExpId() == -1 && this.getExpOwner() != null)
				return ImageIcons.getPersonIcon();
			else
				return new MetalIconFactory.TreeFolderIcon();
		}

		/**
		 * Unlike getIcon, the hybridization test comes first, so a node with both a hybId and a
		 * list name gets the dataset text here. Returns null when no case matches, for example a
		 * node with hybId -1, no list name, data category other than 1, expId -1 and no owner.
		 */
		public String getTooltipText()
		{
			if (this.getHybId() != -1)
			{
				String samples_html = getSamplesDescription(true);

				if (this.getArrayRawDataId() == -1)
					return "<html><body>" + samples_html + ", " + this.arrayType + ", " + this.numChannels + " channels" + "</body></html>";
				else if (this.getNormId() == -1)
					return "<html><body>Raw dataset, " + samples_html + ", " + this.arrayType + ", " + this.numChannels + " channels" + "</body></html>";
				else
					return "<html><body>Normalized dataset, " + samples_html + ", " + this.arrayType + ", " + this.numChannels + " channels" + "</body></html>";
			}
			else if (this.getSNPListName() != null)
				return "SNP list";
			else if (this.getDataCategory() == 1)
				return "metabonoics data";
			else if (this.getExpId() != -1)
				return "an experiment, containing hybridizations";
			else if (this.getExpId() == -1 && this.getExpOwner() != null)
				return "experiment owner";
			else
				return null;
		}

		/**
		 * Builds sample1, then " | " and sample2, each wrapped in a font tag whose colour is
		 * chosen by the channel number Utils returns for its label: 0, 1 or any other value.
		 * Returns an empty string when sample1Name is null, even if sample2Name is set.
		 */
		protected String getSamplesDescription(boolean with_markup)
		{
			StringBuilder samples_buf = new StringBuilder();

			if (this.sample1Name != null)
			{
				int color_channel_1 = Utils.getColorChannelForChannelIdentifier(this.label1Name);
				if (with_markup)
					samples_buf.append(color_channel_1 == 0 ? "<font color=#AA1111>" : color_channel_1 == 1 ? "<font color=#11AA11>" : "<font color=#1111AA>");
				samples_buf.append(this.sample1Name);
				// For a label the utility maps to -1, the label itself is appended in brackets, in
				// black when marked up. Example without markup: sample liver with such a label X
				// gives liver[X].
				if (color_channel_1 == -1)
				{
					if (with_markup)
						samples_buf.append("<font color=#000000>[" + this.label1Name + "]</font>");
					else
						samples_buf.append("[" + this.label1Name + "]");
				}
				if (with_markup)
					samples_buf.append("</font>");

				if (this.sample2Name != null)
				{
					samples_buf.append(" | ");
					// Same colour and bracket rules as the first channel, applied to label2Name.
					int color_channel_2 = Utils.getColorChannelForChannelIdentifier(this.label2Name);
					if (with_markup)
						samples_buf.append(color_channel_2 == 0 ? "<font color=#AA1111>" : color_channel_2 == 1 ? "<font color=#11AA11>" : "<font color=#1111AA>");
					samples_buf.append(this.sample2Name);
					if (color_channel_2 == -1)
					{
						if (with_markup)
							samples_buf.append("<font color=#000000>[" + this.label2Name + "]</font>");
						else
							samples_buf.append("[" + this.label2Name + "]");
					}
					if (with_markup)
						samples_buf.append("</font>");
				}
			}

			return samples_buf.toString();
		}
	}
