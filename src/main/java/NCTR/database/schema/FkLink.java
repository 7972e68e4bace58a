package NCTR.database.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A particular link between two tables, defined as a list of 
 * foreign key components.
 */
public class FkLink {
	
	/**
	 * Stored as passed, not copied; getComponents returns this same list.
	 */
	List<FkComp> fkComps;
	String srcTableName, tgtTableName;
	
	// At least one component is required
	public FkLink(String src_table_name, String tgt_table_name, List<FkComp> fk_comps) {
		if ((fk_comps == null || fk_comps.size() == 0)) {
			throw new IllegalArgumentException("At least one fk component is required to make an FkLink");
		}
		if (src_table_name == null || tgt_table_name == null) {
			throw new IllegalArgumentException("Both source and target table names are required to make an FkLink");
		}
		this.srcTableName = src_table_name;
		this.tgtTableName = tgt_table_name;
		this.fkComps = fk_comps;
	}
	
	/**
	 * Constructor for one-component link without table names
	 * @param fkname - name of a component of a Foreign Key
	 * @param pk_refd - name of a component of the corresponding Primary Key 
	 */
	public FkLink(String fkname, String pk_refd) {
		// Table names stay null here, because this constructor skips the other one's checks.
		this.fkComps = new ArrayList<FkComp>(1);
		this.fkComps.add(new FkComp(fkname, pk_refd));
	}
	
	public String getSourceTableName() {
		return this.srcTableName;
	}

	public String getTargetTableName() {
		return this.tgtTableName;
	}

	public List<FkComp> getComponents() {
		return this.fkComps;
	}
	
	/**
	 * One column pair of a foreign key: the referencing column name and the primary key column it
	 * refers to. Neither name is checked for null.
	 */
	public static class FkComp {
		
		protected String fkCompName;
		protected String pkCompRefd;
		
		public FkComp(String fk_comp_name, String pk_comp_referenced) {
			fkCompName = fk_comp_name;
			pkCompRefd = pk_comp_referenced;
		}

		/** 
		 * Returns name of this foreign key component.
		 * 
		 * @return foreign key component name
		 */
		public String getFkComponentName() {
			return fkCompName;
		}
		
		/** 
		 * Returns name of the primary key component that this foreign key component refers to.
		 * 
		 * @return primary key component name
		 */
		public String getPkComponentRefd() {
			return pkCompRefd;
		}
		
	}

}
