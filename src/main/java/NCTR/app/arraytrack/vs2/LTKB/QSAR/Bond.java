/*
 * Holds the values of one bond line: the two atom numbers, the type, the stereo value and two
 * extra fields, with no checks on any of them.
 */
package NCTR.app.arraytrack.vs2.LTKB.QSAR;

public class Bond
{
 	/**
 	 * setBondType does not restrict values to these codes 1 to 4; any int is stored.
 	 */
 	static final int SINGLE_BOND = 1;
	static final int DOUBLE_BOND = 2;
	static final int TRIPLE_BOND = 3;
	static final int AROMATIC_BOND = 4;
    /**
     * Atom numbers are stored zero-based. Molecule.print adds 1 when writing, so a stored 0 is
     * printed as "  1", while Molecule.getAtom expects the one-based form.
     */
    int m_first_atom_number;//first atom number
    int m_second_atom_number;//second atom number
    int m_bond_type;
    int m_bond_stereo;
	int m_bond_topology;//RDMOL format field
	int  m_reacting_center_status;//RDMOL format field
	void setFirstAtomNumber(int nAtomID)
	{
		m_first_atom_number = nAtomID;
	}
	int getFirstAtomNumber()
	{
		return m_first_atom_number;
	}
	void setSecondAtomNumber(int nAtomID)
	{
		m_second_atom_number = nAtomID;
	}
	int getSecondAtomNumber()
	{
		return m_second_atom_number;
	}
	void setBondType( int bondType)
	{
		m_bond_type = bondType;
	}
	int getBondType()
	{
		return m_bond_type;
	}
	void setBondStereo( int bondStereo)
	{
		m_bond_stereo = bondStereo;
	}
	int getBondStereo()
	{
		return m_bond_stereo;
	}
	void setBondTopology( int bondTopology)
	{
		m_bond_topology = bondTopology;
	}
	int getBondTopology()
	{
		return m_bond_topology;
	}
	void setReactingCenterStatus( int reactingCenterStatus)
	{
		m_reacting_center_status = reactingCenterStatus;
	}
	int getReactingCenterStatus()
	{
		return m_reacting_center_status;
	}
}
