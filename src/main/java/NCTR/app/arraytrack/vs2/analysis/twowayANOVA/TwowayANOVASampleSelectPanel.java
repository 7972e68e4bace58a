/*
 * Lets the user give each sample a level of factor A and a level of factor B for a two-way ANOVA,
 * and turns those pairs into nFA*nFB cell groups. Two maps hold each sample's A level and B level,
 * keyed by the hybId of its data set. The A/B radio buttons choose which map the assign and
 * unassign actions write to. The level-count text fields set nFA and nFB and drop assignments that
 * fall out of range. getGroupSelections joins both maps into cells in row-major order (A outer, B
 * inner), and getFactorsLevels and isFactorLevelOk build on that list.
 */
package NCTR.app.arraytrack.vs2.analysis.twowayANOVA;

import NCTR.app.arraytrack.vs2.DbDataSetDescr;
import NCTR.app.arraytrack.vs2.IDataSetGroupsSelectionPanel;
import NCTR.app.arraytrack.vs2.ImageIcons;
import NCTR.database.TableEditScroller;
import NCTR.util.swing.MultiIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

public class TwowayANOVASampleSelectPanel extends JPanel 
		implements IDataSetGroupsSelectionPanel, ActionListener, FocusListener {
	/**
	 * Level counts of factor A and factor B; both start at 2 and the text fields only accept
	 * values of 2 or more, so each stays at least 2.
	 */
	int nFA;
	int nFB;
	Action assignToGroupAction;
	Action assignGroupByColumnAction;
	Action unassignAction;
	Action clearAllGroupsAction;
	Action swapChannelsAction;
	List<ChangeListener> changeListeners;
	/**
	 * Sample key (a data set's hybId) mapped to its 1-based level; assign and unassign write the A
	 * map or the B map depending on which radio button is selected.
	 */
	Map<Object, Integer> sampleGroupIDMapFA, sampleGroupIDMapFB;
	Map<String, Integer> colValToGrpMap;
	List<DbDataSetDescr> choiceDataSets;
	/**
	 * Samples toggled by the swap action; kept separate from the group maps, so clearing groups
	 * leaves it unchanged.
	 */
	Set<Object> samplesNeedingChannelSwap;
	/**
	 * Only one of the two can be selected because customizeToolBar puts them in one ButtonGroup,
	 * and A starts selected there.
	 */
	JRadioButton factorA = new JRadioButton("A");
	JRadioButton factorB = new JRadioButton("B");
	private JTextField jNumA = null;
	private JTextField jNumB = null;

	public TwowayANOVASampleSelectPanel(Collection<DbDataSetDescr> dset_descrs, 
			BorderLayout lo) {
		super(lo);
		// Copies the descriptors into a list so the later loops over choiceDataSets see a fixed
		// order.
		choiceDataSets = new ArrayList<DbDataSetDescr>(dset_descrs);
		changeListeners = new ArrayList<ChangeListener>();
		samplesNeedingChannelSwap = new HashSet<Object>();
		sampleGroupIDMapFA = new HashMap<Object, Integer>();
		sampleGroupIDMapFB = new HashMap<Object, Integer>();
		colValToGrpMap = new HashMap<String, Integer>();
		nFB = 2;
		nFA = 2;
	}

	public TableModel getSampleInfo() {
		return null; // no table for this routine
	}
	
	public int getNumberOfBLevels() {
		return nFB;
	}
	
	public int getNumberOfALevels() {
		return nFA;
	}
	
	/**
	 * Returns one column per grouped sample: row 0 holds its A level and row 1 its B level.
	 * Columns go cell by cell in group order. For example, with nFA=nFB=2 and cell sizes 2,1,3,2
	 * the first three columns are (1,1),(1,1),(1,2). Within a cell the order follows HashSet
	 * iteration. When no groups come back, the result is a 2x0 array.
	 */
	public int[][] getFactorsLevels(){
		List<Set<DbDataSetDescr>> groups = getGroupSelections();
		int nS = 0;
		for(Set<DbDataSetDescr> set: groups) {
			nS += set.size();
		}

		int[][] ret = new int[2][nS];
		int k = 0;

		for(int i=0; i<groups.size();i++) {
			// Group ids are 1-based, so list index i maps to cell i+1.
			int[] cellID = groupIDToCellID(i+1);
			
			for(int j=0; j<groups.get(i).size(); j++) {
				ret[0][k] = cellID[0];
				ret[1][k++] = cellID[1];
			}
		}
		
		return ret;
	}
	
	protected TableEditScroller.RowHeaderProducer createRowHeaderProducer() {
		// Builds each row's header icon from three parts. The A level is shown as digit icons and
		// the B level as circle icons, so the two factors look different. The swap icon comes
		// after them. A row with none of these gets a null icon.
		TableEditScroller.RowHeaderProducer hdr_prod = new TableEditScroller.RowHeaderProducer() {
					public TableEditScroller.RowHeader getHeaderForRow(int rix) {
						Object sample = getSampleForRow(rix);
						if (sample != null) {
							TableEditScroller.RowHeader hdr = new TableEditScroller.RowHeader();
							hdr.text = getRowHeaderText(rix);

							Icon grp_icon = null;

							Integer grpA = sampleGroupIDMapFA.get(sample);
							Integer grpB = sampleGroupIDMapFB.get(sample);

							if (grpA != null) {
								grp_icon = new MultiIcon();
								((MultiIcon) grp_icon).addIcon(ImageIcons
										.getMultipleDigitIcon(grpA));
							}

							if (grpB != null) {

								if (grp_icon == null)
									grp_icon = new MultiIcon();

								((MultiIcon) grp_icon)
										.addIcon(getBLevelIcon(grpB));
							}

							Icon swap_ch_icon = samplesNeedingChannelSwap
									.contains(sample) ? ImageIcons
									.getChannelSwapIcon() : null;

							if (grp_icon != null && swap_ch_icon != null) {
								MultiIcon multi_icon = new MultiIcon();
								multi_icon.addIcon(grp_icon);
								multi_icon.addIcon(swap_ch_icon);
								hdr.icon = multi_icon;
							} else {
								hdr.icon = grp_icon != null ? grp_icon
										: swap_ch_icon;
							}
							return hdr;
						}
						return null;
					}
				};
		return hdr_prod;
	}
	
	/**
	 * Fails with a dialog when any cell is empty, or when some cells have one sample and others
	 * have more. A design where every cell has exactly one sample, or every cell has two or more,
	 * passes. An empty group list returns false with no dialog from this method, although
	 * getGroupSelections may already have shown one.
	 */
	public boolean isFactorLevelOk() {
		List<Set<DbDataSetDescr>> group = getGroupSelections();
		boolean haveTwoMoreSamples = false, haveOneSamples = false;
		for (int i=0; i<group.size(); i++) {
			if ( group.get(i).size() == 1 ) {
				haveOneSamples = true;
			} else if( group.get(i).size() == 0 ) {
				int[] cellID = groupIDToCellID( i+1);
				JOptionPane.showMessageDialog(this,
						"No samples are assigned to A" + cellID[0] + ":B" + cellID[1],
						"Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			else haveTwoMoreSamples = true;
		}

		if(haveOneSamples && haveTwoMoreSamples) {
			JOptionPane.showMessageDialog(this,
					"Some group has only one samples!",
					"Error",
					JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		if(group.size() == 0)
			return false;
		else 
			return true;
	}

	/**
	 * Numbers above 9 are split into digits, one circle per digit: 12 becomes circles 1 and 2. A
	 * number from 0 to 9 uses a single circle image.
	 */
	private static Icon getBLevelIcon(int num) {
		Icon num_icon;

		if (num > 9) {
			MultiIcon num_multi_icon = new MultiIcon();
			for (char c : String.valueOf(num).toCharArray()) {
				num_multi_icon.addIcon(getCircleIcon(c - '0'));
			}
			num_icon = num_multi_icon;
		} else {
			num_icon = getCircleIcon(num);
		}

		return num_icon;
	}

	/**
	 * Loads GCircle_<num>.gif from the class path under the twowayANOVA images folder.
	 */
	private static ImageIcon getCircleIcon(int num) {
		return new ImageIcon(TwowayANOVAOldToxDataSelectionPanel.class
				.getClassLoader().getResource(
						"NCTR/app/arraytrack/vs2/analysis/twowayANOVA/images/GCircle_"
								+ num + ".gif"));
	}

	/**
	 * Reverses the row-major numbering group = (a-1)*nFB + b. With nFA=2 and nFB=3, group 5
	 * matches i=1, j=1 (1*3+1+1=5), which gives cell A2:B2. Ids outside 1..nFA*nFB return null.
	 */
	private int[] groupIDToCellID(int group) {		
		for(int i=0; i<nFA; i++) {
			for(int j=0; j<nFB; j++) {
				if (group == i*nFB+j+1) {
					int[] id = new int[2];
					id[0] = (i+1);
					id[1] = (j+1);
					return id;
				}
			}
		}

		return null;
	}
	

	protected void customizeToolBar() {
		JPanel jPanel = new JPanel();
		jPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(
				new Color(255, 255, 255), new Color(165, 163, 151)),
				"Factors & Levels"));
		jPanel.add(factorA);

		// Each count field listens for both Enter (action) and focus loss, so a typed count takes
		// effect either way.
		jNumA = new JTextField(String.valueOf(nFA));
		jNumA.setPreferredSize(new Dimension(20, 16));
		jNumA.addFocusListener(this);
		jNumA.addActionListener(this);

		jPanel.add(jNumA);
		jPanel.add(factorB);

		jNumB = new JTextField(String.valueOf(nFB));
		jNumB.setPreferredSize(new Dimension(20, 16));
		jNumB.addFocusListener(this);
		jNumB.addActionListener(this);

		jPanel.add(jNumB);

		ButtonGroup bg = new ButtonGroup();
		bg.add(factorA);
		bg.add(factorB);
		factorA.setSelected(true);

		JToolBar tb = getToolBar();
		{
			tb.add(jPanel);
			tb.addSeparator();
		}

		{
			tb.add(new JLabel("Groups: "));
			JButton assign_to_btn = tb.add(getAssignToGroupAction());
			assign_to_btn.setText("Assign selected to...");
			JButton unassign_btn = tb.add(getUnassignAction());
			unassign_btn.setText("Unassign");
			tb.addSeparator();
			JButton clear_all_btn = tb.add(getClearAllGroupsAction());
			clear_all_btn.setText("Clear All Groups");
		}

		tb.addSeparator();

		{
			JButton swap_samples_btn = tb.add(getSwapChannelsAction());
			swap_samples_btn.setText("Swap Dyes");
		}	

	}
	
	/**
	 * Created once and cached, so the toolbar button and the menu item share one action. The icon
	 * is rebuilt on every call but only used the first time. The prompt and the upper-bound check
	 * follow the factor selected when the action runs.
	 */
	public Action getAssignToGroupAction() {
		Icon icon = new ImageIcon(TwowayANOVASampleSelectPanel.class.getClassLoader().getResource("NCTR/database/icons/plus.gif"));
		if (assignToGroupAction == null) {
			assignToGroupAction = new AbstractAction ("Assign selected to group...", icon) {
				public void actionPerformed(ActionEvent ae) {
					if (getSelectedSamples().size() < 1) {
						JOptionPane.showMessageDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this, 
								"Please select samples first!");
					} else {
						String title = "Enter a level for factor B (1-" + nFB + "):";
						if(factorA.isSelected())
							title ="Enter a level for factor A (1-" + nFA + "):";
						String inputValue = JOptionPane.showInputDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this,
								title, 1);
						if(inputValue == null) {
							return;
						}
						else {
							try {
								int input = Integer.parseInt(inputValue);
								boolean isA = factorA.isSelected();
								if(isA) {
									// The upper bound is checked before the sign, so 0 or a
									// negative value reaches the positive-integer message below.
									if(input > nFA) {
										JOptionPane.showMessageDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this, 
												"Input level is too large!");
										return;
									}
								}
								else {
									if(input > nFB) {
										JOptionPane.showMessageDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this, 
												"Input level is too large!");
										return;
									}
								}
								if (input > 0) {
									// Only the selected factor's map changes; the other level of
									// each sample stays as it was.
									for (Object sel : getSelectedSamples()) {
										if(isA) 
											sampleGroupIDMapFA.put(sel, new Integer(input));
										else
											sampleGroupIDMapFB.put(sel, new Integer(input));
									}
									groupSelectionsChanged();
								} else {
									JOptionPane.showMessageDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this, 
											"Please enter a positive integer!");
								}
							} catch (NumberFormatException ex) {
								JOptionPane.showMessageDialog(NCTR.app.arraytrack.vs2.analysis.twowayANOVA.TwowayANOVASampleSelectPanel.this, 
										"Please enter a positive integer!");
							}
						}
					}
				}
			};
		}
		
		return assignToGroupAction;
	}

	/**
	 * Repaints the row headers first, then tells listeners the grouping changed.
	 */
	protected void groupSelectionsChanged() {
		selectPanelRepaint();
		fireStateChanged();
	}
	
	protected void fireStateChanged() {
		ChangeEvent ce = new ChangeEvent(this);
		for (ChangeListener cl : changeListeners) {
			cl.stateChanged(ce);
		}
	}
	
	public void addChangeListener(ChangeListener cl) {
		changeListeners.add(cl);
	}

	public void removeChangeListener(ChangeListener cl) {
		changeListeners.remove(cl);
	}

	public Action getAssignToExistingGroupAction() {
		return null;
	}

	public Action getAssignToNewGroupAction() {
		return null;
	}

	public Action getAssignGroupByColumnAction() {
		return assignGroupByColumnAction;
	}

	public Action getClearAllGroupsAction() {
		MultiIcon icon = new MultiIcon();
		icon.addIcon(ImageIcons.getMinusIcon());
		icon.addIcon(ImageIcons.getMinusIcon());
		// Clears both factor maps but leaves the channel-swap set alone.
		if (clearAllGroupsAction == null) {
			clearAllGroupsAction = new AbstractAction ("Clear all groups", icon) {
				public void actionPerformed(ActionEvent ae) {
					sampleGroupIDMapFA.clear();
					sampleGroupIDMapFB.clear();
					groupSelectionsChanged();
				}
			};
		}
		
		return clearAllGroupsAction;
	}

	public Action getClearGroupAction() {
		return null;
	}

	public Set<DbDataSetDescr> getDataSetsNeedingChannelSwap() {
		Set<DbDataSetDescr> channel_swap_dsets = new HashSet<DbDataSetDescr>();
		for (DbDataSetDescr dset : choiceDataSets) {
			// Matches on hybId, the same key the group maps use.
			if (samplesNeedingChannelSwap.contains(dset.hybId())) {
				channel_swap_dsets.add(dset);
			}
		}
		return channel_swap_dsets;
	}

	public Map<Long, List<Double>> getHybToGrpMap() {
		return null;
	}

	public JMenuBar getMenuBar() {
		JMenuBar mb = new JMenuBar();

        /*
		 * Edit Menu
		 * 
		 */
		{
			JMenu edit_menu = new JMenu("Edit");
			edit_menu.add(getSelectAllAction());
			mb.add(edit_menu);
		}

		/*
		 * Groups Menu
		 * 
		 */
		{
			JMenu grps_menu = new JMenu("Groups");
			grps_menu.add(getAssignToGroupAction());
			grps_menu.addSeparator();
			grps_menu.add(getUnassignAction());
			grps_menu.addSeparator();
			grps_menu.add(getClearAllGroupsAction());
			// The Datasets menu is added to the bar before Groups, so it appears to its left.
			JMenu dsets_menu = new JMenu("Datasets");
			dsets_menu.add(getSwapChannelsAction());
			mb.add(dsets_menu);
			mb.add(grps_menu);
		}
		return mb;
	}

	public List<DbDataSetDescr> getAllDataSetDescriptions() {
		return choiceDataSets;
	}

	/**
	 * Returns nFA*nFB sets indexed by cell, or an empty list when nothing is assigned or the
	 * assignment is inconsistent (a dialog is shown in that case). Equal map sizes alone do not
	 * prove the keys match, so the loop below still rejects any data set that has only one of its
	 * two levels.
	 */
	public List<Set<DbDataSetDescr>> getGroupSelections() {

		List<Set<DbDataSetDescr>> grps = new ArrayList<Set<DbDataSetDescr>>();

		if(sampleGroupIDMapFA.size() != sampleGroupIDMapFB.size()) {
			JOptionPane.showMessageDialog(this,
					"Sample groups are not assigned correctly!");
			return grps;
		}
		
		if(sampleGroupIDMapFA.size() == 0) {
			return grps;
		}
				
		int max_grp_num = nFA*nFB;
		for (int i = 0; i < max_grp_num; i++) {
			grps.add(new HashSet<DbDataSetDescr>());
		}
		
		for (DbDataSetDescr dset : choiceDataSets) {
			Integer grp_numA = sampleGroupIDMapFA.get(dset.hybId());
			Integer grp_numB = sampleGroupIDMapFB.get(dset.hybId());
			// Data sets with neither level are simply left out of the design.
			if (grp_numA == null && grp_numB == null) {
				continue;
			}
			if (grp_numA == null || grp_numB == null) {
				JOptionPane.showMessageDialog(this,
						"Some samples are not grouped correctly!");
				return new ArrayList<Set<DbDataSetDescr>>();
			}

			// With nFB=3, a sample at A2,B3 lands at index (2-1)*3+3-1=5, which is cell id 6. The
			// index stays in range because assignments above the current counts are rejected or
			// pruned.
			grps.get((grp_numA-1)*nFB +grp_numB-1).add(dset);
		}
		return grps;
	}

	public Action getUnassignAction() {
		if (unassignAction == null) {
			unassignAction = new AbstractAction ("Unassign selected",  ImageIcons.getMinusIcon()) {
				public void actionPerformed(ActionEvent ae) {
					// Removes only the selected factor's level, which leaves the sample
					// half-assigned until it is reassigned or fully cleared.
					for (Object sel : getSelectedSamples()) {
						if(factorA.isSelected())
							sampleGroupIDMapFA.remove(sel);
						else 
							sampleGroupIDMapFB.remove(sel);
					}
					groupSelectionsChanged();
				}
			};
		}
		
		return unassignAction;
	}

	public Action getSelectAllAction() {
		return null;
	}

	public Action getSwapChannelsAction() {
		Icon icon = ImageIcons.getChannelSwapIcon();
		if (swapChannelsAction == null) {
			swapChannelsAction = new AbstractAction ("Swap Channels on Selected Datasets", icon) {
				public void actionPerformed(ActionEvent ae) {
					// Each press flips membership, so pressing twice on the same sample undoes the
					// swap. Only a repaint follows; change listeners are not notified.
					for (Object sample : getSelectedSamples()) {
						if (samplesNeedingChannelSwap.contains(sample)) {
							samplesNeedingChannelSwap.remove(sample);
						} else {
							samplesNeedingChannelSwap.add(sample);
						}
					}
					selectPanelRepaint();
				}
			};
		}
		
		return swapChannelsAction;
	}

	protected Object getSampleForRow(int rix)
	{
		return null;
	}

	protected String getRowHeaderText(int rix)
	{
		return null;
	}

	protected List<Object> getSelectedSamples()
	{
		return null;
	}
	
	protected void selectPanelRepaint()
	{
	}
	
	@SuppressWarnings("serial")
	public JToolBar getToolBar() {

		return null;
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// The count changes only for a valid value (convertTextField returns -1 otherwise) that
		// differs from the current one. Once it changes, levels above the new count are pruned.
		int nL=-1;
		if(e.getSource().equals(jNumA)) {
			nL = convertTextField(jNumA);
			if(nL>0 && nL != nFA) {
				nFA = nL;
				checkGroupIDLevels(nFA, this.sampleGroupIDMapFA);
			}
		}
		else if (e.getSource().equals(jNumB)) {
			nL = convertTextField(jNumB);
			if(nL>0 && nL != nFB) {
				nFB = nL;
				checkGroupIDLevels(nFB, this.sampleGroupIDMapFB);

			}
		}
	}
	
	/**
	 * Collects the keys first and removes them afterwards, so the map is not changed while its
	 * entry set is being iterated. Lowering nFA from 4 to 3, for example, unassigns every sample
	 * at A level 4. Listeners are notified only if something was removed.
	 */
	private void checkGroupIDLevels(int maxLevel, Map<Object, Integer> idMaps) {
		ArrayList<Object> objs = new ArrayList<Object>();
		for (Map.Entry<Object, Integer> pair : idMaps.entrySet()) {
			if(pair.getValue().intValue() > maxLevel)
				objs.add(pair.getKey());
		}
		if(objs.size()> 0) {
			for (Object obj : objs) {
				idMaps.remove(obj);
			}
			groupSelectionsChanged();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int nL=-1;
		if(e.getSource().equals(jNumA)) {
			nL = convertTextField(jNumA);
			if(nL>0 && nL != nFA) {
				nFA = nL;
				checkGroupIDLevels(nFA, this.sampleGroupIDMapFA);
			}
		}
		else if (e.getSource().equals(jNumB)) {
			nL = convertTextField(jNumB);
			if(nL>0 && nL != nFB) {
				nFB = nL;
				checkGroupIDLevels(nFB, this.sampleGroupIDMapFB);
			}
		}
	}

	/**
	 * Parses the field. Text below 2 or text that is not a number restores the field to the
	 * current count, shows a message and returns -1, so callers leave the count unchanged.
	 */
	private int convertTextField(JTextField jNum) {
		int nL = -1;
		try{
			nL = Integer.parseInt(jNum.getText());				
			if(nL<2) {
				if(jNum.equals(jNumA))
					jNum.setText(String.valueOf(nFA));
				else
					jNum.setText(String.valueOf(nFB));
				JOptionPane.showMessageDialog(this,
						"Each factor should have two or more levels!");
				return -1;
			}
		}
		catch(NumberFormatException ex) {
			if(jNum.equals(jNumA))
				jNum.setText(String.valueOf(nFA));
			else
				jNum.setText(String.valueOf(nFB));
			JOptionPane.showMessageDialog(this, "Please enter valid number of levels!");
			return -1;
		}
		return nL;
	}

}
