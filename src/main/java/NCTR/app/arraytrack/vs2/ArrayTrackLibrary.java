/*
 * Opens a small launcher window whose menu bar and toolbar start the program's library browsers.
 * The constructor first builds a ConnectionHandler from the command-line arguments and takes the
 * window title and upper-cased user name from it. If that fails, it shows a dialog and still opens
 * the window. Every button and menu item carries an action command, and actionPerformed maps each
 * command to a viewer, passing the shared handler. The menu bar must be built after the user name
 * is known, because it decides whether to include one item. Closing the window disposes the
 * handler and ends the process.
 */
package NCTR.app.arraytrack.vs2;

import NCTR.compchem.geneontology.createGeneOntologyInterface;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ArrayTrackLibrary implements ActionListener {
	/**
	 * The single top-level window, sized 1030 by 120 so the toolbar forms one wide strip.
	 */
	JFrame inframe;
	/**
	 * Set from the handler in the constructor and read by createMenuBar. It stays null when the
	 * handler cannot be created, and the literal-first equals check then simply yields false.
	 */
	String userNameUpper;
	ConnectionHandler connHandler;
	/**
	 * Time in milliseconds of the last accepted action. It starts at 0, so the first click always
	 * passes the half-second check.
	 */
	long lastMouseClickTime;

	public ArrayTrackLibrary(String[] args) {
		String title = "BioInfoTrack Library ";
		try {
			// If this throws, connHandler stays null and the title is just the fixed prefix.
			connHandler = new ConnectionHandler(args);
			title += connHandler.getTitle();
			userNameUpper = connHandler.getUserNameUpper();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Sql loading erro "
					+ e.getMessage(), "SQL Error", JOptionPane.INFORMATION_MESSAGE);

		}
		// The frame is created after the try block, so the window opens even when loading the
		// connection failed.
		inframe = new JFrame(title);
		// This order matters: the menu bar reads userNameUpper, which must already be assigned
		// above.
		inframe.setJMenuBar(createMenuBar());
		inframe.getContentPane().add(createToolBar());
		inframe.setLocation(100, 100);
		inframe.setSize(new Dimension(1030, 120));
		// Closing the window calls System.exit, which ends the whole JVM, including any library
		// windows opened from this launcher.
		inframe.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				connHandler.dispose();
				System.exit(0);
			}
		});
		inframe.setVisible(true);
	}

	/**
	 * Shared by every toolbar button and menu item. It dispatches on the action command string, so
	 * the strings here must match those set in createToolBar and createMenuBar exactly. An unknown
	 * command does nothing.
	 */
	public void actionPerformed(ActionEvent ae) {
		// ignore clicks arriving within half a second of the previous one
		if (ae.getWhen() - lastMouseClickTime < 500)
			return;
		// This stores the current clock time. For example, if the next event is stamped 300 ms
		// later, it is dropped because 300 < 500.
		lastMouseClickTime = System.currentTimeMillis();
		String action = ae.getActionCommand();
		if (action.equals("ID_CONVERTER")) {
			new IdConverter(true, connHandler);
		} else if (action.equals("PROTEINLIB")) {
			// Five library kinds share LibraryTableAction and are chosen by its constant. Calling
			// actionPerformed(null) opens the view at once instead of attaching the action to a
			// control.
			LibraryTableAction ps = new LibraryTableAction(true, connHandler,
					LibraryTableAction.PROTEIN_LIB);
			ps.actionPerformed(null);
		} else if (action.equals("GENELIB")) {
			LibraryTableAction ps = new LibraryTableAction(true, connHandler,
					LibraryTableAction.GENE_LIB);
			ps.actionPerformed(null);
		} else if (action.equals("PATHWAYLIB")) {
			LibraryTableAction ps = new LibraryTableAction(true, connHandler,
					LibraryTableAction.PATHWAY_LIB);
			ps.actionPerformed(null);
		} else if (action.equals("IPILIB")) {
			LibraryTableAction ps = new LibraryTableAction(true, connHandler,
					LibraryTableAction.IPI_LIB);
			ps.actionPerformed(null);
		} else if (action.equals("HOMOLIB")) {
			LibraryTableAction ps = new LibraryTableAction(true, connHandler,
					LibraryTableAction.HOMO_LIB);
			ps.actionPerformed(null);
		} else if (action.equals("GOFFA")) {
			// The gene ontology interface gets two connection strings from the handler rather than
			// the handler itself.
			new createGeneOntologyInterface(
					connHandler.getPathwayConnectString(), connHandler
							.getConnStr(), false);
		} else if (action.equals("CHIPLIB")) {
			ChipLibraryTableAction ps = new ChipLibraryTableAction(true, connHandler);
			ps.actionPerformed(null);
		} else if (action.equals("TOXLIB")) {
			// The toxicant and prediction libraries use one class and differ only in the string
			// argument.
			ToxPredLibTableAction ps = new ToxPredLibTableAction(true, connHandler,"tox");
			ps.actionPerformed(null);
		} else if (action.equals("PREDLIB")) {
			ToxPredLibTableAction ps = new ToxPredLibTableAction(true, connHandler,"prediction");
			ps.actionPerformed(null);
		} else if (action.equals("EDKBLIB")) {
			// This opens a web page in the system browser, and the connection handler is not used.
			Utils.openBrowser("http://edkb.example/webstart/edkb/");
		}
	}

	/**
	 * Each button gets its icon with the text centred below it, an action command, and this object
	 * as listener.
	 */
	protected JToolBar createToolBar() {
		JToolBar tool_bar = new JToolBar();

		JButton id_btt = new JButton("ID Converter", ImageIcons
				.getIdConverterIcon());
		id_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		id_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		id_btt.setActionCommand("ID_CONVERTER");
		id_btt.addActionListener(this);

		JButton gl_btt = new JButton("Gene Library", ImageIcons.getGeneIcon());
		gl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		gl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		gl_btt.setActionCommand("GENELIB");
		gl_btt.addActionListener(this);

		JButton pwl_btt = new JButton("Pathway Library", ImageIcons
				.getPathwayIcon());
		pwl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		pwl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		pwl_btt.setActionCommand("PATHWAYLIB");
		pwl_btt.addActionListener(this);

		JButton ptl_btt = new JButton("Protein Library", ImageIcons
				.getProteinIcon());
		ptl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		ptl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		ptl_btt.setActionCommand("PROTEINLIB");
		ptl_btt.addActionListener(this);

		JButton ipi_btt = new JButton("IPI Library", ImageIcons.getIpiIcon());
		ipi_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		ipi_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		ipi_btt.setActionCommand("IPILIB");
		ipi_btt.addActionListener(this);

		JButton homo_btt = new JButton("Orthologene Library", ImageIcons
				.getHomoIcon());
		homo_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		homo_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		homo_btt.setActionCommand("HOMOLIB");
		homo_btt.addActionListener(this);
		JButton goffa_btt = new JButton("GOFFA Library", ImageIcons
				.getGOFFAIcon());
		goffa_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		goffa_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		goffa_btt.setActionCommand("GOFFA");
		goffa_btt.addActionListener(this);

		JButton chipl_btt = new JButton("Chip Library", ImageIcons
				.getChipCompIcon());
		chipl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		chipl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		chipl_btt.setActionCommand("CHIPLIB");
		chipl_btt.addActionListener(this);

		JButton toxl_btt = new JButton("Toxicant Library", ImageIcons
				.getToxLibIcon());
		toxl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		toxl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		toxl_btt.setActionCommand("TOXLIB");
		toxl_btt.addActionListener(this);
		
		JButton pred_btt = new JButton("Prediction Library", ImageIcons
				.getToxLibIcon());
		pred_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		pred_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		pred_btt.setActionCommand("PREDLIB");
		pred_btt.addActionListener(this);

		JButton edkbl_btt = new JButton("EDKB Library", ImageIcons
				.getEDKBLibIcon());
		edkbl_btt.setVerticalTextPosition(SwingConstants.BOTTOM);
		edkbl_btt.setHorizontalTextPosition(SwingConstants.CENTER);
		edkbl_btt.setActionCommand("EDKBLIB");
		edkbl_btt.addActionListener(this);

		// The order of these add calls sets the left-to-right order of the buttons.
		tool_bar.add(id_btt);
		tool_bar.add(gl_btt);
		tool_bar.add(pwl_btt);
		tool_bar.add(ptl_btt);
		tool_bar.add(ipi_btt);
		tool_bar.add(homo_btt);
		tool_bar.add(goffa_btt);
		tool_bar.add(chipl_btt);
		tool_bar.add(toxl_btt);
		tool_bar.add(edkbl_btt);
		return tool_bar;
	}

	/**
	 * Builds a single Library menu whose items carry the same commands as the toolbar buttons, so
	 * both routes reach the same branch in actionPerformed.
	 */
	protected JMenuBar createMenuBar() {
		JMenuBar menu_bar = new JMenuBar();

		JMenu library_menu = new JMenu("Library");
		menu_bar.add(library_menu);

		JMenuItem id_menuitem = new JMenuItem("ID Converter", ImageIcons
				.getIdConverterIcon());
		id_menuitem.setActionCommand("ID_CONVERTER");
		id_menuitem.addActionListener(this);

		JMenuItem gl_menuitem = new JMenuItem("Gene Library", ImageIcons
				.getGeneIcon());
		gl_menuitem.setActionCommand("GENELIB");
		gl_menuitem.addActionListener(this);

		JMenuItem pwl_menuitem = new JMenuItem("Pathway Library", ImageIcons
				.getPathwayIcon());
		pwl_menuitem.setActionCommand("PATHWAYLIB");
		pwl_menuitem.addActionListener(this);

		JMenuItem ptl_menuitem = new JMenuItem("Protein Library", ImageIcons
				.getProteinIcon());
		ptl_menuitem.setActionCommand("PROTEINLIB");
		ptl_menuitem.addActionListener(this);

		JMenuItem ipi_menuitem = new JMenuItem("IPI Library", ImageIcons
				.getIpiIcon());
		ipi_menuitem.setActionCommand("IPILIB");
		ipi_menuitem.addActionListener(this);

		JMenuItem homo_menuitem = new JMenuItem("Orthologene Library",
				ImageIcons.getHomoIcon());
		homo_menuitem.setActionCommand("HOMOLIB");
		homo_menuitem.addActionListener(this);

		JMenuItem goffa_menuitem = new JMenuItem("GOFFA Library", ImageIcons
				.getGOFFAIcon());
		goffa_menuitem.setActionCommand("GOFFA");
		goffa_menuitem.addActionListener(this);

		JMenuItem chipl_menuitem = new JMenuItem("Chip Library", ImageIcons
				.getChipCompIcon());
		chipl_menuitem.setActionCommand("CHIPLIB");
		chipl_menuitem.addActionListener(this);
		
		JMenuItem toxl_menuitem = new JMenuItem("Toxicant Library", ImageIcons
				.getToxLibIcon());
		toxl_menuitem.setActionCommand("TOXLIB");
		toxl_menuitem.addActionListener(this);
		
		JMenuItem pred_menuitem = new JMenuItem("Prediction Library", ImageIcons
				.getToxLibIcon());
		pred_menuitem.setActionCommand("PREDLIB");
		pred_menuitem.addActionListener(this);
		
		JMenuItem edkbl_menuitem = new JMenuItem("EDKB Library", ImageIcons
				.getEDKBLibIcon());
		edkbl_menuitem.setActionCommand("EDKBLIB");
		edkbl_menuitem.addActionListener(this);

		// Items appear in the menu in the order they are added.
		library_menu.add(id_menuitem);
		library_menu.add(gl_menuitem);
		library_menu.add(pwl_menuitem);
		library_menu.add(ptl_menuitem);
		library_menu.add(ipi_menuitem);
		library_menu.add(homo_menuitem);
		library_menu.add(goffa_menuitem);
		library_menu.add(chipl_menuitem);
		library_menu.add(toxl_menuitem);
		// the prediction library is only offered to one specific user
		if ("JSMITH".equals(userNameUpper))
			library_menu.add(pred_menuitem);
		// EDKB stays last whether or not the prediction item was added before it.
		library_menu.add(edkbl_menuitem);
		return menu_bar;
	}

	/**
	 * A modeless splash window is shown while the constructor connects and builds the frame. It is
	 * disposed only after the constructor returns, by which point the frame is already visible.
	 */
	public static void main(String[] args) {
		Window splash_win = Utils.showModelessMessageWindow(null,
				"Starting BioInfoTrack Libraries ...");
		new ArrayTrackLibrary(args);
		splash_win.dispose();
	}

}
