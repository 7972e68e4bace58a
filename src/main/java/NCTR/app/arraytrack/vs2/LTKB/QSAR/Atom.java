/*
 * Holds the values of one atom line of a MOL-style connection table as package-private fields with
 * setters and getters, with no validation or conversion. Molecule keeps Atom objects in insertion
 * order. Its print methods read every getter to write one fixed-width line per atom, after
 * optionally zeroing the hydrogen count and valence.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

public class Atom
{
	/**
	 * Each coordinate is written by Molecule.print with four decimals in a 10-character column.
	 */
	float m_x;
	float m_y;
	float m_z;
	/**
	 * Stored as a numeric element id; Molecule.print turns it into the printed symbol through
	 * Elements.idToSymbol.
	 */
	int m_atom_symbol;//atom symbol
	int m_mass_difference;
	int m_charge;
	int m_stereo_Parity;
	/**
	 * Stored as given. Molecule.print overwrites it, and m_valence, with 0 on this object itself
	 * when called with hasH true.
	 */
	int m_hydrogen_count_plus1;//number of hydrogen atoms + 1
	int m_stereo_care_box;
	int m_valence;//valence
	int m_H0_designator;//character representing H0 designator
	int m_reaction_component_type;//RDMOL format field
	int m_reaction_component_number;//RDMOL format field
	int m_atom_atom_mapping_number;
    int m_inversion_retention_Flag;//RDMOL format field
    int m_exact_change_Flag;//RDMOL format field

	/**
	 * No setter checks ranges. A value wider than its print column, which is three characters for
	 * most ints, widens the line and shifts every later column.
	 */
	void setAtomSymbol(int symbol)
	{
		m_atom_symbol = symbol;
	}
	int getAtomSymbol()
	{
		return m_atom_symbol;
	}
	void setX(float x)
	{		m_x = x;	}
	void setY(float y)
	{		m_y = y;	}
	void setZ(float z)
	{		m_z = z;	}
	void setCharge(int charge)
	{		m_charge = charge;	}
	void setAtomMappingNumber(int atomMappingNumber)
	{		m_atom_atom_mapping_number = atomMappingNumber;	}
	void setValence(int valence)
	{		m_valence = valence;	}
	void setExactChangeFlag(int exactChangeFlag)
	{		m_exact_change_Flag = exactChangeFlag;	}
	void setH0designator(int H0designatro)
	{		m_H0_designator = H0designatro;	}
	void setHydrogenCountPlus1(int hydrogenCountPlus1)
	{		m_hydrogen_count_plus1 = hydrogenCountPlus1;	}
	void setMassDifference(int massDifference)
	{		m_mass_difference = massDifference;	}
	void setStereoCareBox(int stereoCareBox)
	{		m_stereo_care_box = stereoCareBox;	}
	void setStereoParity(int stereoParity)
	{		m_stereo_Parity = stereoParity;	}
	void setReactionComponentNumber(int reactionComponentNumber)
	{		m_reaction_component_number = reactionComponentNumber;	}
	void setReactionComponentType(int reactionComponentType)
	{		m_reaction_component_type = reactionComponentType;	}
	void setInversionRetentionFlag(int inversionRetensionFlag)
	{		m_inversion_retention_Flag = inversionRetensionFlag;	}
	int getHydrogenCountPlus1()
	{		return m_hydrogen_count_plus1;	}
	int getValence()
	{		return m_valence;	}
	int getCharge()
	{		return m_charge;	}
	float getX()
	{		return m_x;	}
	float getY()
	{		return m_y;	}
	float getZ()
	{		return m_z;	}
	int getMassDifference()
	{		return m_mass_difference;	}
	int getAtomStereoParity()
	{		return m_stereo_Parity;	}
	int getH0_designator()
	{		return m_H0_designator;	}
	int getReactionComponentType()
	{		return m_reaction_component_type;	}
	int getReactionComponentNumber()
	{		return m_reaction_component_number;	}
	int getInversionRetentionFlag()
	{		return m_inversion_retention_Flag;	}
	int getExactChangeFlag()
	{		return m_exact_change_Flag;	}
	int getStereoCareBox()
	{		return m_stereo_care_box;	}
	int getAtomMappingNumber()
	{		return m_atom_atom_mapping_number;	}
}
