/*
 * Collects the header text, atoms and bonds of one molecule record and writes them as fixed-width
 * text. Callers fill it with pushHeader, pushAtom and pushBond, then call one of the two print
 * methods. Both emit the ID, the header, one line per atom, one per bond, an M  END line and, for
 * SDF output, a $$$$ separator. The OutputStream variant closes its writer and thereby the stream;
 * the PrintWriter variant leaves it open so several records can share one writer.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

public class Molecule
{
	protected String m_FieldName = "";

	// atributtes
	protected int m_ID;//record ID number

	// CTAB block atributtes
	String m_Header = "";
	public int m_times = 0;
	int m_nChiralFlag;//Chiral Flag
	int m_nStextEntries;
	int m_Hcount;
	/**
	 * Insertion order is print order; getAtom(1) returns the first atom added.
	 */
	ArrayList<Atom> m_atom_list = new ArrayList<Atom>();// list of atoms
	ArrayList<Bond> m_bond_list = new ArrayList<Bond>();// list of bonds

    // method for printing the MOL into a stream; closes the writer afterwards
    void print(OutputStream out, boolean hasH, boolean isSDF)
    {
       int j;
       PrintWriter w = new PrintWriter(out);
       
       w.println(m_ID);

       // print MOL header
       w.println(m_Header);

	   int nAtom = getAtomsNum();
       // The loop runs 1..nAtom because getAtom is one-based; an empty list prints no atom lines.
       for( j = 1; j <= nAtom; ++j)
	   {
		   Atom atom = getAtom( j );

		   // This mutates the stored atom, so the zeroed hydrogen count and valence remain after
		   // printing.
		   if( hasH )
		   {
			   atom.setHydrogenCountPlus1( 0 );
			   atom.setValence( 0 );
		   };
           // Each atom line is 69 characters: three 10-wide coordinates, a space, a 3-wide symbol
           // and a 2-wide mass difference. Six 3-wide fields, six spaces and three more 3-wide
           // fields follow. For example, x = 1.5 prints as "    1.5000".
           String str = String.format("%10.4f", atom.getX());
           w.print(str);
           w.print(String.format("%10.4f", atom.getY()));
           w.print(String.format("%10.4f", atom.getZ()));
           
           w.print(" ");
	       w.print(String.format("%3s", Elements.idToSymbol(atom.getAtomSymbol())));
		   w.print(String.format("%2d", atom.getMassDifference()));
		   w.print(String.format("%3d", atom.getCharge()));
		   w.print(String.format("%3d", atom.getAtomStereoParity()));
		   w.print(String.format("%3d", atom.getHydrogenCountPlus1()));
		   w.print(String.format("%3d", atom.getStereoCareBox()));
		   w.print(String.format("%3d", atom.getValence()));
		   w.print(String.format("%3d", atom.getH0_designator()));
	       w.print(       "      ");
		   w.print(String.format("%3d", atom.getAtomMappingNumber()));
		   w.print(String.format("%3d", atom.getInversionRetentionFlag()));
		   w.println(String.format("%3d", atom.getExactChangeFlag()));
       }

	   int nBond = getBondsNum();
       for( j=0; j<nBond; ++j)
	   {
		   Bond bond = getBond( j );
		   // Atom numbers are stored zero-based, so 1 is added to print the one-based form.
		   w.print(String.format("%3d", bond.getFirstAtomNumber() + 1));
		   w.print(String.format("%3d", bond.getSecondAtomNumber() +1));
		   w.print(String.format("%3d", bond.getBondType()));
		   w.print(String.format("%3d", bond.getBondStereo()));
		   w.print("   ");
		   w.print(String.format("%3d", bond.getBondTopology()));
		   w.println(String.format("%3d", bond.getReactingCenterStatus()));
	   }
	   w.println("M  END");
       if(isSDF)w.println("$$$$");
	   // Closing the PrintWriter flushes it and also closes the caller's stream, so the stream
	   // cannot be written to afterwards.
	   w.close();
    }
    /**
     * Produces the same lines as the stream variant but neither flushes nor closes the writer; the
     * caller owns it.
     */
    void print(PrintWriter w, boolean hasH, boolean isSDF)
    {
       int j;
       
       w.println(m_ID);

       // print MOL header
       w.println(m_Header);

	   int nAtom = getAtomsNum();
       for( j = 1; j <= nAtom; ++j)
	   {
		   Atom atom = getAtom( j );

		   if( hasH )
		   {
			   atom.setHydrogenCountPlus1( 0 );
			   atom.setValence( 0 );
		   };
           String str = String.format("%10.4f", atom.getX());
           w.print(str);
           w.print(String.format("%10.4f", atom.getY()));
           w.print(String.format("%10.4f", atom.getZ()));
           
           w.print(" ");
	       w.print(String.format("%3s", Elements.idToSymbol(atom.getAtomSymbol())));
		   w.print(String.format("%2d", atom.getMassDifference()));
		   w.print(String.format("%3d", atom.getCharge()));
		   w.print(String.format("%3d", atom.getAtomStereoParity()));
		   w.print(String.format("%3d", atom.getHydrogenCountPlus1()));
		   w.print(String.format("%3d", atom.getStereoCareBox()));
		   w.print(String.format("%3d", atom.getValence()));
		   w.print(String.format("%3d", atom.getH0_designator()));
	       w.print(       "      ");
		   w.print(String.format("%3d", atom.getAtomMappingNumber()));
		   w.print(String.format("%3d", atom.getInversionRetentionFlag()));
		   w.println(String.format("%3d", atom.getExactChangeFlag()));
       }

	   int nBond = getBondsNum();
       for( j=0; j<nBond; ++j)
	   {
		   Bond bond = getBond( j );
		   w.print(String.format("%3d", bond.getFirstAtomNumber() + 1));
		   w.print(String.format("%3d", bond.getSecondAtomNumber() +1));
		   w.print(String.format("%3d", bond.getBondType()));
		   w.print(String.format("%3d", bond.getBondStereo()));
		   w.print("   ");
		   w.print(String.format("%3d", bond.getBondTopology()));
		   w.println(String.format("%3d", bond.getReactingCenterStatus()));
	   }
	   w.println("M  END");
       if(isSDF)w.println("$$$$");
    }
    
    /**
     * Lines are joined with no separator, so pushing "ab" then "cd" gives "abcd", which print
     * writes as a single line.
     */
    void pushHeader( String  line )
	{
		if( m_Header.length() == 0 )
			m_Header = line;
		else
			m_Header += ""+line;
	}
	void pushAtom(Atom atom)
	{
		m_atom_list.add(atom);
	}
	void pushBond(Bond bond)
	{
		m_bond_list.add(bond);
	}
	int getAtomsNum()
	{
		return m_atom_list.size();
	}
	int getBondsNum()
	{
		return m_bond_list.size();
	}
	/**
	 * Takes a one-based index; 0 or a value above getAtomsNum() makes the list throw
	 * IndexOutOfBoundsException.
	 */
	Atom getAtom( int index )// 1,.....
	{
		return m_atom_list.get(index -1);
	}
	/**
	 * Unlike getAtom, this index is zero-based, which matches the 0..nBond-1 loop in print.
	 */
	Bond getBond( int index )
	{
		return m_bond_list.get( index );
	}
	void setChiralFlag(int nChiralFlag)
	{
		m_nChiralFlag = nChiralFlag;
	}
	void setStextEntriesNum(int nStextEntries)
	{
		m_nStextEntries = nStextEntries;
	}
}
