/*
 * Holds one gene ontology term as a Swing tree node: its accession, term text, gene counts, Fisher
 * P value, enrichment and R values, layout position and the genes mapped to it. The insertProtein
 * methods fill a HashSet that rejects repeats, along with index-aligned lists of gene names,
 * original inputs and locus ids. The formatting methods round the statistics and build the HTML
 * label that the tree shows as the node's user object.
 */
package NCTR.compchem.geneontology;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

public class treeNode extends DefaultMutableTreeNode
{
	int productCount = 0;
	String name;
	String goTerm;
	int totalCount = 0;
	int nodeCount = 0;
	int treeCluster;
	int tablerow = -1;
	double x = 0;
	double y = 0;
	double PValue;
	boolean visible = true;
	BigDecimal gocodenumber;
	/**
	 * Membership set behind insertProtein; only keys it has not seen before reach the lists below.
	 */
	HashSet vecProtein = new HashSet(); //this is protein locus id
	ArrayList locusIDArray = new ArrayList();
	double enrichFactor; //this is enrichment factor
	ArrayList geneNameArray = new ArrayList(); //this is gene name
	ArrayList originalInput = new ArrayList(); //this is original input
	String goACC;
	int genesInOneTerm;
	double RValue = 0.;

	public void setRValue(double v)
	{
		RValue = v;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setGeneInOneTerm(int n)
	{
		genesInOneTerm = n;
	}

	public int getGeneInOneTerm()
	{
		return genesInOneTerm;
	}

	public treeNode()
	{
		super();
	}

	public void setGoACC(String s)
	{
		goACC = s;
	}

	public String getGoACC()
	{
		return goACC;
	}

	public void setTableRow(int r)
	{
		tablerow = r;
	}

	public int getTableRow()
	{
		return tablerow;
	}

	public void setVisible(boolean bool)
	{
		visible = bool;
	}

	public String getEnrichString()
	{
		String str = "";

		try
		{
			// Rounds to two decimals with half-even rounding, so 3.14159 gives 3.14. NaN or
			// infinity makes the BigDecimal constructor throw NumberFormatException, and the code
			// then falls back to the plain double text.
			BigDecimal dec1 = new BigDecimal(enrichFactor);
			dec1 = dec1.setScale(2, dec1.ROUND_HALF_EVEN);
			str = dec1.toString();
		}
		catch (NumberFormatException fe)
		{
			str = String.valueOf(enrichFactor);
		}
		String sret = "";
		// Factors of 2 or more are shown in red and smaller ones in green.
		if (enrichFactor >= 2)
			sret = "<font color=red>" + " E=" + str + "</font>";
		else
			sret = "<font color=green>" + " E=" + str + "</font>";

		try
		{
			BigDecimal dec1 = new BigDecimal(RValue);
			dec1 = dec1.setScale(2, dec1.ROUND_HALF_EVEN);
			str = dec1.toString();
		}
		catch (NumberFormatException fe)
		{
			str = String.valueOf(RValue);
		}

		sret += " " + "<font color=blue>" + " R=" + str + "</font>";
		return sret;
	}

	public double getDecimalEValue()
	{
		double t = enrichFactor;
		try
		{
			BigDecimal dec1 = new BigDecimal(enrichFactor);
			dec1 = dec1.setScale(2, dec1.ROUND_HALF_EVEN);
			t = dec1.doubleValue();
		}
		catch (NumberFormatException e)
		{}
		return t;
	}

	public double getDecimalPValue()
	{
		double t = PValue;
		try
		{
			// Rounds to three significant digits, so 0.000123456 becomes 0.000123.
			BigDecimal dec1 = new BigDecimal(PValue,new MathContext(3));
			t = dec1.doubleValue();
		}
		catch (NumberFormatException e)
		{}
		return t;
	}

	public void setX(double xx)
	{
		x = xx;
	}

	public void setY(double yy)
	{
		y = yy;
	}

	public void setTreeCluster(int order)
	{
		treeCluster = order;
	}

	public int getTreeCluster()
	{
		return treeCluster;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public void setFisherPValue(double p)
	{
		PValue = p;
	}

	public double getFisherPValue()
	{
		return PValue;
	}

	public void setEnrichFactor(double p)
	{
		enrichFactor = p;
	}

	public double getEnrichFactor()
	{
		return enrichFactor;
	}

	public treeNode(String sname)
	{
		super(sname);
		this.name = sname;
		setGoCodeNumber();
	}

	public treeNode(String sname, String tmpProtein)
	{
		super(sname);
		insertProtein(tmpProtein);
		this.name = sname;
	}

	void setGoCodeNumber()
	{
		// Removes every | and parses the rest as a number, so a name containing other non-numeric
		// text throws NumberFormatException; only the one-argument constructor calls this.
		gocodenumber = new BigDecimal(name.replace("|", ""));
	}

	public void setTotalCount(int n)
	{
		totalCount = n;
	}

	public BigDecimal getGoCodeNumber()
	{
		return gocodenumber;
	}

	public int getTotalCount()
	{
		return totalCount;
	}

	public HashSet getArrayList()
	{
		return vecProtein;
	}

	public treeNode(String sname, String tmpProtein, String GOTerm)
	{
		super(sname);
		insertProtein(tmpProtein);
		this.name = sname;
		goTerm = GOTerm;
	}

	public void insertProtein(String geneName, String orign)
	{
		// Here the gene name itself is the set key, and no locus id is recorded.
		if (vecProtein.add(geneName))
		{
			geneNameArray.add(geneName);
			originalInput.add(orign);
		}
	}

	public void insertProtein(String tmpProtein, String geneName, String orign)
	{
		// Keyed by locus id, so a repeated id is ignored even if its gene name differs.
		if (vecProtein.add(tmpProtein))
		{
			geneNameArray.add(geneName);
			originalInput.add(orign);
			locusIDArray.add(tmpProtein);
		}
	}

	public void insertProtein(String tmpProtein)
	{
		// Adds only to the set and leaves the parallel lists untouched.
		vecProtein.add(tmpProtein);
	}

	public ArrayList getGeneNameArray()
	{
		return geneNameArray;
	}

	public ArrayList getOriginalInputArray()
	{
		return originalInput;
	}

	public ArrayList getLocusIDArray()
	{
		return locusIDArray;
	}

	public String getName()
	{
		return name;
	}

	public void setNodeCount(int n)
	{
		nodeCount = n;
	}

	public int getCount()
	{
		return nodeCount;
	}

	public String getGoTerm()
	{
		if (goTerm == null)
		{
			return "";
		}
		else
		{
			return goTerm;
		}
	}

	public void setGoTerm(String term)
	{
		goTerm = term;
	}

	public void setChildren(int count)
	{
		// Adds to the running total instead of replacing it; getCount reports nodeCount, not this
		// total.
		productCount += count;
	}

	public String toDisplayString()
	{
		return "<html><body>" + getGoACC() + ":" + getGoTerm() + "(" +
			"<font color=red>" + String.valueOf(getCount()) + "</font>" + " )" +
			"</body></html>";

	}

	void setUserObject(boolean highLight, boolean isWHOLE_GOTREE, String stmp, BigDecimal dec)
	{
		String s1 = "<html>";
		// Highlighted nodes get a light blue background.
		if (highLight)
		s1 += "<style>body{background-color:#ADD8E6;}</style>";
		s1 +="<body>"+getGoACC() + ":"+stmp;
		if(!isWHOLE_GOTREE)
		{
			// Outside the whole-tree view, the label shows nodeCount over genesInOneTerm, then the
			// P value from dec and the E and R values, so dec must be non-null here.
			s1 += "(<font color=red>"+String.valueOf(nodeCount)+"/"+this.getGeneInOneTerm()+"</font>";
			s1+="<font color=green>" + "&nbsp; P=" + dec.toString()+ "</font> "
				      + getEnrichString();
		}
		else
		{
			s1+="(<font color=red>"+String.valueOf(nodeCount)+"</font>";
		}
		this.setUserObject(s1+")</body></html>");


	}
}
