/*
 * Reads an SD file one record at a time through a single shared BufferedReader, turning each
 * molfile block into a Molecule of atoms and bonds, or gathering a record's data-field names.
 * openSDfile must run first. After that, each record starts with hasNext, which consumes the three
 * header lines, followed by exactly one getNextMolecule; getIDTags calls hasNext itself. Both
 * parsers check line lengths so the fixed-column substrings stay in range, and they skip a bad
 * record to its $$$$ line before throwing. jumpToMolfileEnd also counts records and can copy one
 * chosen data field into the Molecule.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdfFile
{
	/**
	 * Every read method advances this reader, so the order of calls decides which record each
	 * method sees.
	 */
	BufferedReader m_in;
	
	SdfFile()
	{
		
	}
	
	/**
	 * The three lines are consumed, so calling this twice in a row swallows the next record's
	 * counts line. It returns false if the stream ends first or a read fails.
	 */
	boolean hasNext()
	{
		boolean hasOne = false;
		try
		{
			String  line = m_in.readLine();
			if (line == null) return hasOne;
			m_header = line + "\n";
			line = m_in.readLine();
			if (line == null) return hasOne;
			m_header += line + "\n";
			line = m_in.readLine();
			if (line == null) return hasOne;
			m_header += line + "\n";
			hasOne = true;
		}
		catch (IOException ex)
		{
            System.out.println(ex.getMessage());
            hasOne = false;
		}
		return hasOne;
	}
	
	HashMap<String, String> getIDTags()
	{
		HashMap<String, String> tags = new HashMap<>();
		boolean finished = false;
		// hasNext consumes the header here, so callers must not call it beforehand; with no
		// further record the empty map is returned.
		if (this.hasNext() && finished == false)
		{
			try
			{
				Molecule mol = new Molecule();
				
				mol.pushHeader(m_header);
				String line = m_in.readLine();
				if(line == null)
				{
					return tags;
				}

				// The length check keeps the counts-line substrings in range; skipping to the
				// record end first keeps the reader aligned on the next record even though the
				// exception is caught below.
				if(line.length() < m_CountsLineLength)
				{
					jumpToMolfileEnd(mol);
					throw new IOException("Warning: Not a valid counts line. Skip this molecule.");
				}
				else if(line.substring(36).equals("v3000"))
				{
					jumpToMolfileEnd(mol);
					throw new IOException("SDfile v3000 is not accepted. Skip this molecule.");
				}

				// The atom and bond counts are the first two three-character columns, so "  5
				// 4..." gives 5 atoms and 4 bonds.
				final int nAtoms = Integer.parseInt(line.substring(0, 3).trim());
				final int nBonds = Integer.parseInt(line.substring(3, 6).trim());

				if(nAtoms < 1)
				{
					jumpToMolfileEnd(mol);
					throw new IOException("Warning: No structure or incorrect strcuture. Skip this molecule.");
				}

				// The counts line is pushed after the three header lines, so the Molecule's header
				// holds four lines.
				mol.pushHeader(line);
				String str = line.substring(12, 15).trim();
				if (str.length() > 0)
					mol.setChiralFlag( Integer.parseInt(str));
				str = line.substring(15, 18).trim();
				if (str.length() > 0)
					mol.setStextEntriesNum( Integer.parseInt(str));	

				//init atom block
				for (int i=0; i < nAtoms; i++)
				{
					line = m_in.readLine();
					// 69 characters is the minimum that keeps substring(66, 69) below in range.
					if (line == null || line.length() < m_AtomBlockLength)
					{
						jumpToMolfileEnd(mol);
						throw new IOException("A invalid atom block. Skip this molecule.");
					}
					Atom atom = new Atom();
					atom.setX( Float.parseFloat( line.substring(0, 10).trim() ) );
					atom.setY( Float.parseFloat( line.substring(10, 20).trim() ) );
					atom.setZ( Float.parseFloat( line.substring(20, 30).trim() ) );
					String symbol = line.substring(31, 34).trim();
					final int atomSymbol = Elements.symbolToId(symbol);

					// An id of 1 is tallied in m_Hcount before the unknown check, and -1 rejects
					// the whole record.
					if(atomSymbol == 1) mol.m_Hcount++;  //For hydrogen in atom block
					if(atomSymbol == -1)
					{
						jumpToMolfileEnd(mol);
						throw new IOException("Warning: Unknown element symbol, Skip this molecule.");
					}

					atom.setAtomSymbol( atomSymbol );
					str = line.substring(34, 36).trim();
					if ( str.length() > 0)
						atom.setMassDifference( Integer.parseInt(str));
					str = line.substring(36, 39).trim();
					if ( str.length() > 0)
						atom.setCharge( Integer.parseInt(str));
					str = line.substring(39, 42).trim();
					if ( str.length() > 0)
						atom.setStereoParity( Integer.parseInt(str));
					str = line.substring(42, 45).trim();
					if ( str.length() > 0)
						atom.setHydrogenCountPlus1( Integer.parseInt(str));
					str = line.substring(45, 48).trim();
					if ( str.length() > 0)
						atom.setStereoCareBox( Integer.parseInt(str));
					str = line.substring(48, 51).trim();
					if ( str.length() > 0)
						atom.setValence( Integer.parseInt(str));
					str = line.substring(51, 54).trim();
					if ( str.length() > 0)
						atom.setH0designator( Integer.parseInt(str));
					str = line.substring(60, 63).trim();
					if ( str.length() > 0)
						atom.setAtomMappingNumber( Integer.parseInt(str) );
					str = line.substring(63, 66).trim();
					if ( str.length() > 0)
						atom.setInversionRetentionFlag( Integer.parseInt(str) );
					str = line.substring(66, 69).trim();
					if ( str.length() > 0)
						atom.setExactChangeFlag( Integer.parseInt(str) );
					mol.pushAtom(atom);
				}

				//init bond block
				for(int i = 0; i < nBonds; ++i)
				{
					line = m_in.readLine();
					if(line == null || line.length() < m_BondBlockLength)
					{
						jumpToMolfileEnd(mol);
						throw new IOException("A invalid bond block. Skip this molecule.");
					}
					Bond bond = new Bond();
					// File atom numbers are 1-based, so the line "  1  2  1" becomes a bond of
					// type 1 between indexes 0 and 1.
					bond.setFirstAtomNumber( Integer.parseInt(line.substring(0, 3).trim()) - 1);
					bond.setSecondAtomNumber( Integer.parseInt(line.substring(3, 6).trim()) - 1);
					bond.setBondType( Integer.parseInt(line.substring(6, 9).trim()));
					str = line.substring(9, 12).trim();
					if(str.length() > 0)
						bond.setBondStereo( Integer.parseInt(str));
					str = line.substring(15, 18).trim();
					if(str.length() > 0)
						bond.setBondTopology( Integer.parseInt(str));
					str = line.substring(18, 21).trim();
					if(str.length() > 0)
						bond.setReactingCenterStatus( Integer.parseInt(str) );
					mol.pushBond(bond);
				}
				
				//read in IDtags and values
		        Pattern ptn = Pattern.compile("(>\\s+<)([^>]+)>");
				// The pattern matches a data header such as ">  <CAS>" with group 2 being CAS. A
				// repeated name replaces its earlier entry, and reading stops at $$$$ or end of
				// file, which consumes the rest of the record.
				while (true)
				{
					line = m_in.readLine();
					if (line == null || line.equals("$$$$"))
						break;
					if (line.startsWith(">"))	
					{
		               Matcher matcher = ptn.matcher(line);
		               if (matcher.find())
		                   tags.put(matcher.group(2), matcher.group(1).trim());
					}
				}
			}
			catch (IOException ex)
			{
				//invalid molecule: return the tags collected so far
			} 
		}
		// A rejected record leaves the map empty, because tags are gathered only after the atoms
		// and bonds parse.
		return tags;
	}
	
	
	/**
	 * m_header must already hold this record's header from hasNext. Unlike getIDTags, a missing
	 * counts line raises an IOException instead of returning an empty result.
	 */
	Molecule getNextMolecule() throws IOException
	{
		Molecule mol = new Molecule();
		
		mol.pushHeader(m_header);
		String line = m_in.readLine();
		if(line == null)
		{
			throw new IOException("Not a valid sdf file!");
		}

		if(line.length() < m_CountsLineLength)
		{
			jumpToMolfileEnd(mol);
			throw new IOException("Warning: Not a valid counts line. Skip this molecule.");
		}
		else if(line.substring(36).equals("v3000"))
		{
			jumpToMolfileEnd(mol);
			throw new IOException("SDfile v3000 is not accepted. Skip this molecule.");
		}

		final int nAtoms = Integer.parseInt(line.substring(0, 3).trim());
		final int nBonds = Integer.parseInt(line.substring(3, 6).trim());

		if(nAtoms < 1)
		{
			jumpToMolfileEnd(mol);
			throw new IOException("Warning: No structure or incorrect strcuture. Skip this molecule.");
		}

		mol.pushHeader(line);
		String str = line.substring(12, 15).trim();
		if (str.length() > 0)
			mol.setChiralFlag( Integer.parseInt(str));
		str = line.substring(15, 18).trim();
		if (str.length() > 0)
			mol.setStextEntriesNum( Integer.parseInt(str));	

		//init atom block
		for (int i=0; i < nAtoms; i++)
		{
			line = m_in.readLine();
			if (line == null || line.length() < m_AtomBlockLength)
			{
				jumpToMolfileEnd(mol);
				throw new IOException("A invalid atom block. Skip this molecule.");
			}
			Atom atom = new Atom();
			atom.setX( Float.parseFloat( line.substring(0, 10).trim() ) );
			atom.setY( Float.parseFloat( line.substring(10, 20).trim() ) );
			atom.setZ( Float.parseFloat( line.substring(20, 30).trim() ) );
			String symbol = line.substring(31, 34).trim();
			final int atomSymbol = Elements.symbolToId(symbol);

			if(atomSymbol == 1) mol.m_Hcount++;  //For hydrogen in atom block
			if(atomSymbol == -1)
			{
				jumpToMolfileEnd(mol);
				throw new IOException("Warning: Unknown element symbol, Skip this molecule.");
			}

			atom.setAtomSymbol( atomSymbol );
			str = line.substring(34, 36).trim();
			if ( str.length() > 0)
				atom.setMassDifference( Integer.parseInt(str));
			str = line.substring(36, 39).trim();
			if ( str.length() > 0)
				atom.setCharge( Integer.parseInt(str));
			str = line.substring(39, 42).trim();
			if ( str.length() > 0)
				atom.setStereoParity( Integer.parseInt(str));
			str = line.substring(42, 45).trim();
			if ( str.length() > 0)
				atom.setHydrogenCountPlus1( Integer.parseInt(str));
			str = line.substring(45, 48).trim();
			if ( str.length() > 0)
				atom.setStereoCareBox( Integer.parseInt(str));
			str = line.substring(48, 51).trim();
			if ( str.length() > 0)
				atom.setValence( Integer.parseInt(str));
			str = line.substring(51, 54).trim();
			if ( str.length() > 0)
				atom.setH0designator( Integer.parseInt(str));
			str = line.substring(60, 63).trim();
			if ( str.length() > 0)
				atom.setAtomMappingNumber( Integer.parseInt(str) );
			str = line.substring(63, 66).trim();
			if ( str.length() > 0)
				atom.setInversionRetentionFlag( Integer.parseInt(str) );
			str = line.substring(66, 69).trim();
			if ( str.length() > 0)
				atom.setExactChangeFlag( Integer.parseInt(str) );
			mol.pushAtom(atom);
		}

		//init bond block
		for(int i = 0; i < nBonds; ++i)
		{
			line = m_in.readLine();
			if(line == null || line.length() < m_BondBlockLength)
			{
				jumpToMolfileEnd(mol);
				throw new IOException("A invalid bond block. Skip this molecule.");
			}
			Bond bond = new Bond();
			bond.setFirstAtomNumber( Integer.parseInt(line.substring(0, 3).trim()) - 1);
			bond.setSecondAtomNumber( Integer.parseInt(line.substring(3, 6).trim()) - 1);
			bond.setBondType( Integer.parseInt(line.substring(6, 9).trim()));
			str = line.substring(9, 12).trim();
			if(str.length() > 0)
				bond.setBondStereo( Integer.parseInt(str));
			str = line.substring(15, 18).trim();
			if(str.length() > 0)
				bond.setBondTopology( Integer.parseInt(str));
			str = line.substring(18, 21).trim();
			if(str.length() > 0)
				bond.setReactingCenterStatus( Integer.parseInt(str) );
			mol.pushBond(bond);
		}
		// Skips the data items and the $$$$ line so the next hasNext lands on a header, capturing
		// the chosen ID field on the way.
		jumpToMolfileEnd(mol);
		return mol;
	}
	
	/**
	 * This must succeed before any other method runs, since they all read m_in; on failure the
	 * message is printed and false is returned.
	 */
	boolean openSDfile(String fileName)
	{
	    boolean isOk = true;
		try
		{
			m_in = new BufferedReader(new FileReader(fileName));
		}
		catch (IOException ex)
		{
            System.out.println(ex.getMessage());
            isOk = false;
		}
		return isOk;
	}
	
	void closeSDfile()
	{
		try
		{
			// A failure on close is printed, not thrown.
			m_in.close();
		}
		catch (IOException ex)
		{
            System.out.println(ex.getMessage());
		}		
	}
	
	/**
	 * Incremented for each record that passes through jumpToMolfileEnd, whether skipped or parsed
	 * by getNextMolecule; records read to the end by getIDTags are not counted.
	 */
	int m_MoleculeCount = 0;
	String m_header;	//mol. header lines
	/**
	 * These are the minimum line lengths checked before the fixed-column parsing of the counts,
	 * atom and bond lines.
	 */
	static final int m_CountsLineLength = 39;
	static final int m_AtomBlockLength = 69;
	static final int m_BondBlockLength = 21;
	String m_ID_Tag = "";
	/**
	 * Being static, this one value is shared by all instances; while it is empty, jumpToMolfileEnd
	 * never looks for the ID field.
	 */
	static String m_startTag = "";
	
	/**
	 * The literal "None" clears the tag, which turns off ID capture in jumpToMolfileEnd.
	 */
	void setIDTag(String tag)
	{
		if(!tag.equals("None"))
			m_ID_Tag = tag;
		else
			m_ID_Tag = "";
	}

	/**
	 * Reads up to the next $$$$ line or end of file, taking the ID field only while the Molecule's
	 * m_FieldName is still empty.
	 */
	private void jumpToMolfileEnd(Molecule mol)
	{
		++m_MoleculeCount;

		try
		{
			while (true)
			{
				String line = m_in.readLine();

				if (line == null)
					return;
				
				if (!m_startTag.equals("") && !m_ID_Tag.equals("") && mol.m_FieldName.equals("") && line.length() > 0)
				{

					boolean findID = false;

					// The line must begin with m_startTag, the tag name and ">". For example, with
					// m_startTag "> <" and m_ID_Tag "ID", the line "> <ID>" matches, and the
					// trimmed line after it becomes m_FieldName.
					if (line.startsWith(m_startTag + m_ID_Tag + ">"))
							findID = true;

					if (findID)
					{
						line = m_in.readLine();
						if(line != null)
						{
							line = line.trim();
							mol.m_FieldName = line;
						}
						else
							mol.m_FieldName = "";
					}
				}

				// line may now be the value line, so a null from that extra read also ends the
				// loop here.
				if(line == null || line.equals("$$$$"))
					break;
			}
		}
		catch (IOException ex)
		{
            System.out.println(ex.getMessage());
		}		
	}
}
