/*
 * Builds a "Link to Gene Library" menu whose items search library tables for the genes that a
 * GenesSelectable caller has selected. Each item carries an action command string. actionPerformed
 * turns that string into a library key and an identifier type, then reads the selection and trims,
 * checks and deduplicates it. It hands the resulting set to LibraryTableAction, or to
 * ChipLibraryTableAction for the chip item. A separate branch passes the raw selection and two
 * connection strings from the shared ArrayTrackDesk to createGeneOntologyInterface. The menu keeps
 * no search state of its own, because the selection is read again on every click.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.ChipLibraryTableAction;
import NCTR.app.arraytrack.vs2.LibraryTableAction;
import NCTR.compchem.geneontology.createGeneOntologyInterface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu that links the genes selected in clustering to the gene library
 * searches and the chip library.
 */
class GeneSearchMenu
    extends JMenu
    implements ActionListener {

  /**
   * Source of the genes to search; set once by the constructor and asked for its current selection
   * at the start of every actionPerformed call.
   */
  GenesSelectable genesSelectable = null;

  /**
   * Action command strings, one per library and identifier kind; actionPerformed maps each to a
   * library key and a type, e.g. ORTHOLOGENELIB_IPI gives lib "HOMOLOGENE_HMR" and type "IPINAME".
   */
  static final String ORTHOLOGENELIB_GENENAME = "By Gene Name in Orthologene Library";
  static final String ORTHOLOGENELIB_GENEBANKACC = "By GenebankAcc in Orthologene Library";
  static final String ORTHOLOGENELIB_IPI = "By IPI in Orthologene Library";
  static final String ORTHOLOGENELIB_LOCUS = "By Locus in Orthologene Library";
  static final String ORTHOLOGENELIB_SWISSPROTACC = "By SwissprotACC in Orthologene Library";
  static final String ORTHOLOGENELIB_UNIGENEID = "By Unigeneid in Orthologene Library";

  static final String PROTEINLIB_GENENAME = "By Gene Name in Protein Library";
  static final String PROTEINLIB_GENEBANKACC = "By GenebankAcc in Protein Library";
  static final String PROTEINLIB_IPI = "By IPI in Protein Library";
  static final String PROTEINLIB_LOCUS = "By Locus in Protein Library";
  static final String PROTEINLIB_SWISSPROTACC = "By SwissprotACC in Protein Library";
  static final String PROTEINLIB_UNIGENEID = "By Unigeneid in Protein Library";

  /**
   * The PATHWATLIB_ spelling is used as it stands by both the constructor and actionPerformed, so
   * renaming it means changing both.
   */
  static final String PATHWATLIB_GENENAME = "By Gene Name in Pathway Library";
  static final String PATHWATLIB_GENEBANKACC = "By GenebankAcc in Pathway Library";
  static final String PATHWATLIB_IPI = "By IPI in Pathway Library";
  static final String PATHWATLIB_LOCUS = "By Locus in Pathway Library";
  static final String PATHWATLIB_SWISSPROTACC = "By SwissprotACC in Pathway Library";
  static final String PATHWATLIB_UNIGENEID = "By Unigeneid in Pathway Library";

  /**
   * Gene library commands map to the library key "LOCUSALL" in actionPerformed.
   */
  static final String GENELIB_GENENAME = "By Gene Name in Gene Library";
  static final String GENELIB_GENEBANKACC = "By GenebankAcc in Gene Library";
  static final String GENELIB_IPI = "By IPI in Gene Library";
  static final String GENELIB_LOCUS = "By Locus in Gene Library";
  static final String GENELIB_SWISSPROTACC = "By SwissprotACC in Gene Library";
  static final String GENELIB_UNIGENEID = "By Unigeneid in Gene Library";

  static final String IPILIB_GENENAME = "By Gene Name in IPI Library";
  static final String IPILIB_GENEBANKACC = "By GenebankAcc in IPI Library";
  static final String IPILIB_IPI = "By IPI in IPI Library";
  static final String IPILIB_LOCUS = "By Locus in IPI Library";
  static final String IPILIB_SWISSPROTACC = "By SwissprotACC in IPI Library";
  static final String IPILIB_UNIGENEID = "By Unigeneid in IPI Library";

  /**
   * CHIPLIB is both the command of the chip item and the value stored in lib, and later
   * comparisons test lib against it.
   */
  static final String GOFFALIB = "Goffa Library";
  static final String CHIPLIB = "Chip Library(SPOT ID only)";

  /**
   * Unnumbered items belong to the gene library, and suffixes 1 to 4 belong to the protein,
   * pathway, IPI and orthologene submenus, in that order.
   */
  JMenu jMenuProteinLib, jMenuPathwayLib, jMenuIPILib, jMenuHOMOLOGENE_HMRLib,
      jMenuGeneLib;
  JMenuItem jMenuItemGoffa, jMenuGeneName, jMenuLocusID, jMenuGeneBankACC,
      jMenuUnigenID, jMenuSwissProtAcc, jMenuIPIName, jMenuChipLib, jMenuGeneName1,
      jMenuLocusID1, jMenuGeneBankACC1, jMenuUnigenID1, jMenuSwissProtAcc1,
      jMenuIPIName1, jMenuGeneName2, jMenuLocusID2, jMenuGeneBankACC2,
      jMenuUnigenID2, jMenuSwissProtAcc2, jMenuIPIName2, jMenuGeneName3,
      jMenuLocusID3, jMenuGeneBankACC3, jMenuUnigenID3, jMenuSwissProtAcc3,
      jMenuIPIName3, jMenuGeneName4, jMenuLocusID4, jMenuGeneBankACC4,
      jMenuUnigenID4, jMenuSwissProtAcc4, jMenuIPIName4;

  /**
   * Wires every search item to this listener; the caller must be non-null, since actionPerformed
   * dereferences it on each click.
   */
  public GeneSearchMenu(GenesSelectable caller) {

    genesSelectable = caller;
    setText("Link to Gene Library");

    jMenuProteinLib = new JMenu("Protein Library");
    jMenuPathwayLib = new JMenu("Pathway Library");
    jMenuIPILib = new JMenu("IPI Library");
    jMenuHOMOLOGENE_HMRLib = new JMenu("Orthologene Library");
    jMenuGeneLib = new JMenu("Gene Library");
    jMenuItemGoffa = new JMenuItem("GOFFA Library");
    jMenuGeneName = new JMenuItem("Gene Name");
    jMenuLocusID = new JMenuItem("Locus ID");
    jMenuGeneBankACC = new JMenuItem("GeneBankAcc");
    jMenuUnigenID = new JMenuItem("UniGene ID");
    jMenuSwissProtAcc = new JMenuItem("SwissProtAcc");
    jMenuIPIName = new JMenuItem("IPI Name");
    jMenuChipLib = new JMenuItem("Chip Library(SPOT ID only)");
    // No setActionCommand here, so Swing reports the item's label as its command, and that label
    // equals CHIPLIB; changing either string alone breaks the chip branch.
    jMenuChipLib.addActionListener(this);

    jMenuGeneName1 = new JMenuItem("Search Gene Name");
    jMenuLocusID1 = new JMenuItem("Search Locus ID");
    jMenuGeneBankACC1 = new JMenuItem("Search GeneBankAcc");
    jMenuUnigenID1 = new JMenuItem("Search UniGene ID");
    jMenuSwissProtAcc1 = new JMenuItem("Search SwissProtAcc");
    jMenuIPIName1 = new JMenuItem("Search IPI Name");

    jMenuGeneName2 = new JMenuItem("Search Gene Name");
    jMenuLocusID2 = new JMenuItem("Search Locus ID");
    jMenuGeneBankACC2 = new JMenuItem("Search GeneBankAcc");
    jMenuUnigenID2 = new JMenuItem("Search UniGene ID");
    jMenuSwissProtAcc2 = new JMenuItem("Search SwissProtAcc");
    jMenuIPIName2 = new JMenuItem("Search IPI Name");

    jMenuGeneName3 = new JMenuItem("Search Gene Name");
    jMenuLocusID3 = new JMenuItem("Search Locus ID");
    jMenuGeneBankACC3 = new JMenuItem("Search GeneBankAcc");
    jMenuUnigenID3 = new JMenuItem("Search UniGene ID");
    jMenuSwissProtAcc3 = new JMenuItem("Search SwissProtAcc");
    jMenuIPIName3 = new JMenuItem("Search IPI Name");

    jMenuGeneName4 = new JMenuItem("Search Gene Name");
    jMenuLocusID4 = new JMenuItem("Search Locus ID");
    jMenuGeneBankACC4 = new JMenuItem("Search GeneBankAcc");
    jMenuUnigenID4 = new JMenuItem("Search UniGene ID");
    jMenuSwissProtAcc4 = new JMenuItem("Search SwissProtAcc");
    jMenuIPIName4 = new JMenuItem("Search IPI Name");

    // The gene library items and the chip item are placed directly on this menu rather than in a
    // submenu.
    this.add(jMenuGeneName);
    this.add(jMenuGeneBankACC);
    this.add(jMenuIPIName);
    this.add(jMenuLocusID);
    this.add(jMenuSwissProtAcc);
    this.add(jMenuUnigenID);
    this.add(jMenuChipLib);

    // Each numbered set of six items goes into its own submenu, in the same order as the top-level
    // items.
    jMenuProteinLib.add(jMenuGeneName1);
    jMenuProteinLib.add(jMenuGeneBankACC1);
    jMenuProteinLib.add(jMenuIPIName1);
    jMenuProteinLib.add(jMenuLocusID1);
    jMenuProteinLib.add(jMenuSwissProtAcc1);
    jMenuProteinLib.add(jMenuUnigenID1);

    jMenuPathwayLib.add(jMenuGeneName2);
    jMenuPathwayLib.add(jMenuGeneBankACC2);
    jMenuPathwayLib.add(jMenuIPIName2);
    jMenuPathwayLib.add(jMenuLocusID2);
    jMenuPathwayLib.add(jMenuSwissProtAcc2);
    jMenuPathwayLib.add(jMenuUnigenID2);

    jMenuIPILib.add(jMenuGeneName3);
    jMenuIPILib.add(jMenuGeneBankACC3);
    jMenuIPILib.add(jMenuIPIName3);
    jMenuIPILib.add(jMenuLocusID3);
    jMenuIPILib.add(jMenuSwissProtAcc3);
    jMenuIPILib.add(jMenuUnigenID3);

    jMenuHOMOLOGENE_HMRLib.add(jMenuGeneName4);
    jMenuHOMOLOGENE_HMRLib.add(jMenuGeneBankACC4);
    jMenuHOMOLOGENE_HMRLib.add(jMenuIPIName4);
    jMenuHOMOLOGENE_HMRLib.add(jMenuLocusID4);
    jMenuHOMOLOGENE_HMRLib.add(jMenuSwissProtAcc4);
    jMenuHOMOLOGENE_HMRLib.add(jMenuUnigenID4);

    // Dispatch relies on the action command, not the label, because labels such as "Search Gene
    // Name" repeat across four submenus.
    jMenuGeneName.addActionListener(this);
    jMenuGeneName.setActionCommand(GENELIB_GENENAME);
    jMenuGeneBankACC.addActionListener(this);
    jMenuGeneBankACC.setActionCommand(GENELIB_GENEBANKACC);
    jMenuIPIName.addActionListener(this);
    jMenuIPIName.setActionCommand(GENELIB_IPI);
    jMenuLocusID.addActionListener(this);
    jMenuLocusID.setActionCommand(GENELIB_LOCUS);
    jMenuSwissProtAcc.addActionListener(this);
    jMenuSwissProtAcc.setActionCommand(GENELIB_SWISSPROTACC);
    jMenuUnigenID.addActionListener(this);
    jMenuUnigenID.setActionCommand(GENELIB_UNIGENEID);

    jMenuGeneName1.addActionListener(this);
    jMenuGeneName1.setActionCommand(PROTEINLIB_GENENAME);
    jMenuGeneBankACC1.addActionListener(this);
    jMenuGeneBankACC1.setActionCommand(PROTEINLIB_GENEBANKACC);
    jMenuIPIName1.addActionListener(this);
    jMenuIPIName1.setActionCommand(PROTEINLIB_IPI);
    jMenuLocusID1.addActionListener(this);
    jMenuLocusID1.setActionCommand(PROTEINLIB_LOCUS);
    jMenuSwissProtAcc1.addActionListener(this);
    jMenuSwissProtAcc1.setActionCommand(PROTEINLIB_SWISSPROTACC);
    jMenuUnigenID1.addActionListener(this);
    jMenuUnigenID1.setActionCommand(PROTEINLIB_UNIGENEID);

    jMenuGeneName2.addActionListener(this);
    jMenuGeneName2.setActionCommand(PATHWATLIB_GENENAME);
    jMenuGeneBankACC2.addActionListener(this);
    jMenuGeneBankACC2.setActionCommand(PATHWATLIB_GENEBANKACC);
    jMenuIPIName2.addActionListener(this);
    jMenuIPIName2.setActionCommand(PATHWATLIB_IPI);
    jMenuLocusID2.addActionListener(this);
    jMenuLocusID2.setActionCommand(PATHWATLIB_LOCUS);
    jMenuSwissProtAcc2.addActionListener(this);
    jMenuSwissProtAcc2.setActionCommand(PATHWATLIB_SWISSPROTACC);
    jMenuUnigenID2.addActionListener(this);
    jMenuUnigenID2.setActionCommand(PATHWATLIB_UNIGENEID);

    jMenuGeneName3.addActionListener(this);
    jMenuGeneName3.setActionCommand(IPILIB_GENENAME);
    jMenuGeneBankACC3.addActionListener(this);
    jMenuGeneBankACC3.setActionCommand(IPILIB_GENEBANKACC);
    jMenuIPIName3.addActionListener(this);
    jMenuIPIName3.setActionCommand(IPILIB_IPI);
    jMenuLocusID3.addActionListener(this);
    jMenuLocusID3.setActionCommand(IPILIB_LOCUS);
    jMenuSwissProtAcc3.addActionListener(this);
    jMenuSwissProtAcc3.setActionCommand(IPILIB_SWISSPROTACC);
    jMenuUnigenID3.addActionListener(this);
    jMenuUnigenID3.setActionCommand(IPILIB_UNIGENEID);

    jMenuGeneName4.addActionListener(this);
    jMenuGeneName4.setActionCommand(ORTHOLOGENELIB_GENENAME);
    jMenuGeneBankACC4.addActionListener(this);
    jMenuGeneBankACC4.setActionCommand(ORTHOLOGENELIB_GENEBANKACC);
    jMenuIPIName4.addActionListener(this);
    jMenuIPIName4.setActionCommand(ORTHOLOGENELIB_IPI);
    jMenuLocusID4.addActionListener(this);
    jMenuLocusID4.setActionCommand(ORTHOLOGENELIB_LOCUS);
    jMenuSwissProtAcc4.addActionListener(this);
    jMenuSwissProtAcc4.setActionCommand(ORTHOLOGENELIB_SWISSPROTACC);
    jMenuUnigenID4.addActionListener(this);
    jMenuUnigenID4.setActionCommand(ORTHOLOGENELIB_UNIGENEID);

    jMenuItemGoffa.addActionListener(this);

  }

  /**
   * Resolves the clicked item's command to a (lib, type) pair through a chain of string
   * comparisons, then runs one search for the whole selection; if lib stays null, no search is
   * run.
   */
  public void actionPerformed(ActionEvent e) {
    String cmd = e.getActionCommand();
    String lib = null;
    String type = null;

    // The selection is fetched before the command is checked, so it is read even for commands that
    // lead to no search.
    String[] genes = genesSelectable.getSelectedGenes();

    // The GO branch uses the untrimmed, unfiltered selection and leaves lib null, so the search
    // block below is skipped; any exception raised while building the interface is shown in a
    // message dialog.
    if (cmd.equals(GOFFALIB)) {
      try {
        // The pathway connection string is passed as the first connection argument, and the
        // general connection string as the second.
        String genebankConn = ArrayTrackDesk.getSharedInstance().getPathwayConnectString();
        String conn =
            ArrayTrackDesk.getSharedInstance().getConnStr();

        new createGeneOntologyInterface(genes, genebankConn, conn);
      }
      catch (Exception ex) {
        ClUtils.ErrorMessage("Canll GoffaLib Failed");
      }
    }
    else if (cmd.equals(GENELIB_GENEBANKACC)) {
      // Every branch below pairs a library key (LOCUSALL, PROTEINLIB, PATHWAYALL, IPI or
      // HOMOLOGENE_HMR) with an identifier type, e.g. PROTEINLIB_LOCUS gives lib "PROTEINLIB" and
      // type "LOCUSID".
      lib = "LOCUSALL";
      type = "GENEBANKACC";
    }
    else if (cmd.equals(PROTEINLIB_GENEBANKACC)) {
      lib = "PROTEINLIB";
      type = "GENEBANKACC";
    }
    else if (cmd.equals(PATHWATLIB_GENEBANKACC)) {
      lib = "PATHWAYALL";
      type = "GENEBANKACC";
    }
    else if (cmd.equals(IPILIB_GENEBANKACC)) {
      lib = "IPI";
      type = "GENEBANKACC";
    }
    else if (cmd.equals(ORTHOLOGENELIB_GENEBANKACC)) {
      lib = "HOMOLOGENE_HMR";
      type = "GENEBANKACC";
    }
    else if (cmd.equals(GENELIB_GENENAME)) {
      lib = "LOCUSALL";
      type = "GENENAME";
    }
    else if (cmd.equals(PROTEINLIB_GENENAME)) {
      lib = "PROTEINLIB";
      type = "GENENAME";
    }
    else if (cmd.equals(PATHWATLIB_GENENAME)) {
      lib = "PATHWAYALL";
      type = "GENENAME";
    }
    else if (cmd.equals(IPILIB_GENENAME)) {
      lib = "IPI";
      type = "GENENAME";
    }
    else if (cmd.equals(ORTHOLOGENELIB_GENENAME)) {
      lib = "HOMOLOGENE_HMR";
      type = "GENENAME";
    }
    else if (cmd.equals(GENELIB_IPI)) {
      lib = "LOCUSALL";
      type = "IPINAME";
    }
    else if (cmd.equals(PROTEINLIB_IPI)) {
      lib = "PROTEINLIB";
      type = "IPINAME";
    }
    else if (cmd.equals(PATHWATLIB_IPI)) {
      lib = "PATHWAYALL";
      type = "IPINAME";
    }
    else if (cmd.equals(IPILIB_IPI)) {
      lib = "IPI";
      type = "IPINAME";
    }
    else if (cmd.equals(ORTHOLOGENELIB_IPI)) {
      lib = "HOMOLOGENE_HMR";
      type = "IPINAME";
    }
    else if (cmd.equals(GENELIB_LOCUS)) {
      lib = "LOCUSALL";
      type = "LOCUSID";
    }
    else if (cmd.equals(PROTEINLIB_LOCUS)) {
      lib = "PROTEINLIB";
      type = "LOCUSID";
    }
    else if (cmd.equals(PATHWATLIB_LOCUS)) {
      lib = "PATHWAYALL";
      type = "LOCUSID";

    }
    else if (cmd.equals(IPILIB_LOCUS)) {
      lib = "IPI";
      type = "LOCUSID";

    }
    else if (cmd.equals(ORTHOLOGENELIB_LOCUS)) {
      lib = "HOMOLOGENE_HMR";
      type = "LOCUSID";

    }
    else if (cmd.equals(GENELIB_SWISSPROTACC)) {
      lib = "LOCUSALL";
      type = "SWISSPROT_ACC_NUMBER";

    }
    else if (cmd.equals(PROTEINLIB_SWISSPROTACC)) {
      lib = "PROTEINLIB";
      type = "SWISSPROT_ACC_NUMBER";

    }
    else if (cmd.equals(PATHWATLIB_SWISSPROTACC)) {
      lib = "PATHWAYALL";
      type = "SWISSPROT_ACC_NUMBER";

    }
    else if (cmd.equals(IPILIB_SWISSPROTACC)) {
      lib = "IPI";
      type = "SWISSPROT_ACC_NUMBER";
    }
    else if (cmd.equals(ORTHOLOGENELIB_SWISSPROTACC)) {
      lib = "HOMOLOGENE_HMR";
      type = "SWISSPROT_ACC_NUMBER";
    }
    else if (cmd.equals(GENELIB_UNIGENEID)) {
      lib = "LOCUSALL";
      type = "UNIGENEID";
    }
    else if (cmd.equals(PROTEINLIB_UNIGENEID)) {
      lib = "PROTEINLIB";
      type = "UNIGENEID";
    }
    else if (cmd.equals(PATHWATLIB_UNIGENEID)) {
      lib = "PATHWAYALL";
      type = "UNIGENEID";

    }
    else if (cmd.equals(IPILIB_UNIGENEID)) {
      lib = "IPI";
      type = "UNIGENEID";
    }
    else if (cmd.equals(ORTHOLOGENELIB_UNIGENEID)) {
      lib = "HOMOLOGENE_HMR";
      type = "UNIGENEID";
    }
    else if (cmd.equals(CHIPLIB)) {
      // type stays null for the chip library; the numeric check below tests lib first, so type is
      // dereferenced only when lib is not CHIPLIB.
      lib = CHIPLIB;
    }
    else {
      // Any command not listed above leaves lib null, so only this console line results.
      System.out.println("null menu item");
    }

    // The HashSet drops duplicates after trimming, so " 123" and "123" become one entry, and the
    // order in which genes reach the search is not kept.
    if (lib != null) {
      HashSet<String> set = new HashSet<String> ();
      for (int i = 0; i < genes.length; i++) {

        // Each entry is trimmed, and entries that are blank after trimming are skipped instead of
        // rejected.
        String gene = genes[i].trim();
        if (gene.length() > 0) {

          // SPOT IDs and locus IDs must be numeric
          if (lib.equals(CHIPLIB) || type.equals("LOCUSID")) {
            try {
              // Accepts anything Integer.parseInt accepts, e.g. "42" or "-7", and rejects "12a" as
              // well as numbers beyond the int range, such as "9999999999".
              Integer.parseInt(gene);
            }
            catch (NumberFormatException ex) {
              if (lib.equals(CHIPLIB)) {
                ClUtils.ErrorMessage("Not valid SPOT ID!");
              }
              else {
                ClUtils.ErrorMessage("Not valid LOCUS ID!");
              }
              // A single bad entry cancels the whole search, not just that entry.
              return;
            }
          }

          // Only entries that are non-blank and, where required, numeric reach the set.
          set.add(gene);
        }

      }
      // Reached, for example, when every selected entry is blank, or when the selection array is
      // empty.
      if (set.size() == 0) {
        ClUtils.ErrorMessage("Gene list is empty!");
        return;
      }

      // Chip searches pass only the ID set; the other libraries also pass the identifier type,
      // which tells the search which field to match.
      if (lib.equals(CHIPLIB)) {
        new ChipLibraryTableAction(false,
                                   ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                   false).doSearch(set);
      }
      else {
        // Both Exception and Error are caught, so a failure while creating or running the library
        // search ends in the dialog instead of reaching the event thread.
        try {
          new LibraryTableAction(false,
                                 ArrayTrackDesk.getSharedInstance().getConnectionHandler(),
                                 lib,
                                 false).doSearch(type, set);
        }
        catch (Exception ex) {
          ClUtils.ErrorMessage("Call LibraryTableAction Failed");
        }
        catch (Error er) {
          ClUtils.ErrorMessage("Call LibraryTableAction Failed");
        }
      }
    }
  }

}
