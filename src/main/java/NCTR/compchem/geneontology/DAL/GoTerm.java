package NCTR.compchem.geneontology.DAL;

import java.math.BigDecimal;

/**
 * Represent a go term node. Basic information is stored in this model 
 * 
 */
public class GoTerm {
	private int goTerm_id = 0;
	private String name; // GO term
	private String goid;  // GO:1234567
	private int geneCount = 0;
	private double PValue;
	private double enrichFactor;
	private double RValue = 0;

	public GoTerm()
	{
		
	}

	/**
	 * @param goTerm_id is the integer id in table go_Term
	 * @param name is the name string of GO:**
	 * @param goid is the real GO ID in shape of "GO:*******"
	 * @param geneCount is the number of genes associated to this GO term
	 */	
	public GoTerm(int goTerm_id, String name, String goid, int geneCount)
	{
		this.goTerm_id = goTerm_id;
		this.name = name;
		this.goid = goid;
		this.geneCount = geneCount;
	}
	
	public String getEnrichString()
	{
		
		
		String str = DoubletoString(enrichFactor);
		String sret ="";
		
		// An enrichment of 2 or more is shown in red, anything lower in green. R is always shown
		// in blue.
		if(enrichFactor >=2 )
		{
			
			sret="<font color=red>" + " E=" + str + "</font>";
		}
		else
			sret="<font color=green>" + " E=" + str + "</font>";
		str = DoubletoString(RValue);
		sret += " " +  "<font color=blue>" + " R=" + str + "</font>";
		return sret;
	}
	
	public double getDecimalEValue()
	{
		return this.getDecimalValue(this.enrichFactor,2);
	}
	
	public double getDecimalPValue()
	{
		return this.getDecimalValue(this.PValue, 6);
	}
	
	public String toString()
	{
		// Returns HTML so Swing components render the colour. The name and gene count appear in
		// red.
		return "<html><body>"+ goid + ":(" + "<font color=red>"+ name +":" + geneCount+"</font>)</body></html>";
	}
	
	/**
	 * Rounds half-even to two places using the exact binary value. For example, 2.345 is stored
	 * just below that value, so it prints "2.34". NaN or infinity makes BigDecimal throw, so plain
	 * String.valueOf is used, e.g. "NaN".
	 */
	private String DoubletoString(double d)
	{
		String str;
		
		int Scale = 2;
		try
		 {
			BigDecimal dec1 = new BigDecimal(d);
			dec1 = dec1.setScale(2, BigDecimal.ROUND_HALF_EVEN);
			str = dec1.toString();
		 } 
		 catch (NumberFormatException fe)
		 {
			 str = String.valueOf(d);

		 }
		 return str;
	}
	
	
	/**
	 * Same rounding at the given scale, e.g. 0.0000123456 at scale 6 gives 0.000012. NaN and
	 * infinity are returned unchanged.
	 */
	private double getDecimalValue(double inPara, int scale)
	{
		double t = inPara;
		try
		 {
			BigDecimal dec1 = new BigDecimal(inPara);
			dec1 = dec1.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
			t = dec1.doubleValue();
		 } 
		 catch (NumberFormatException e)
		 {
	

		 }
		 return t;
	}
	public int getGoTerm_id() {
		return goTerm_id;
	}
	public void setGoTerm_id(int goTerm_id) {
		this.goTerm_id = goTerm_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getGoid() {
		return goid;
	}
	public void setGoid(String goid) {
		this.goid = goid;
	}
	public int getGeneCount() {
		return geneCount;
	}
	public void setGeneCount(int geneCount) {
		this.geneCount = geneCount;
	}
	public double getPValue() {
		return PValue;
	}
	public void setPValue(double value) {
		PValue = value;
	}
	public double getEnrichFactor() {
		return enrichFactor;
	}
	public void setEnrichFactor(double enrichFactor) {
		this.enrichFactor = enrichFactor;
	}
	public double getRValue() {
		return RValue;
	}
	public void setRValue(double value) {
		RValue = value;
	}
	
}
