/*
 * Builds one window that lists the .phe phenotypes of a .ped/.map pair found in the data folder,
 * runs a PLINK association test on a worker thread, fills a table from the .assoc or .qassoc
 * output and passes that file to Haploview. resultsFile is set by the worker only after a
 * successful run, and viewInHaploview refuses to start until then.
 */
package edu.harvard.mgh.purcell.gPLINK2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Stand-in for gPLINK 2 (the graphical front end of PLINK, a separate Java program that no registry
 * serves), started by the SNP desk's "Analysis by PLINK" as
 * {@code GPLINK <data folder> <Haploview.jar> <plink command>}. It runs the given PLINK command
 * (Debian's plink1.9) on the fileset the desk exported into the data folder (.map, .ped, .phe),
 * shows the association results and opens them in Haploview (the given Haploview.jar), which
 * sends SNP lists back to the desk.
 */
public class GPLINK extends JFrame {
	static final String PED_PHENOTYPE = "Phenotype of the .ped file";

	String dataFolder;
	String haploviewJar;
	String plinkCmd;
	String fileset;
	JComboBox phenoCombo;
	JTextArea log = new JTextArea(12, 80);
	JTable results = new JTable();
	File resultsFile;

	public GPLINK(String data_folder, String haploview_jar, String plink_cmd) {
		super("gPLINK - " + data_folder);
		dataFolder = data_folder;
		haploviewJar = haploview_jar;
		plinkCmd = plink_cmd;
		fileset = findFileset(new File(data_folder));

		phenoCombo = new JComboBox();
		phenoCombo.addItem(PED_PHENOTYPE);
		for (String name : phenotypeNames())
			phenoCombo.addItem(name);
		JButton run = new JButton("Run Association");
		run.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				runAssociation();
			}
		});
		JButton haploview = new JButton("View in Haploview");
		haploview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				viewInHaploview();
			}
		});
		JPanel top = new JPanel();
		top.add(new JLabel("Fileset: " + (fileset != null ? fileset : "none found")));
		top.add(new JLabel("Phenotype:"));
		top.add(phenoCombo);
		top.add(run);
		top.add(haploview);
		log.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(log), new JScrollPane(results));
		split.setResizeWeight(0.4);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(900, 600);
	}

	/** The name shared by the .map and .ped files of the folder. */
	static String findFileset(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		for (File f : files) {
			String name = f.getName();
			if (name.endsWith(".ped") && new File(dir, name.substring(0, name.length() - 4) + ".map").exists())
				return name.substring(0, name.length() - 4);
		}
		return null;
	}

	/** The phenotype names of the .phe file's "FID IID name..." header line, if it has one. */
	List<String> phenotypeNames() {
		List<String> names = new ArrayList<String>();
		if (fileset == null)
			return names;
		File phe = new File(dataFolder, fileset + ".phe");
		try (BufferedReader br = new BufferedReader(new FileReader(phe))) {
			String line = br.readLine();
			if (line != null) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 2 && f[0].equals("FID") && f[1].equals("IID"))
					for (int i = 2; i < f.length; i++)
						names.add(f[i]);
			}
		} catch (IOException e) {
			// no phenotype file: only the .ped phenotype
		}
		return names;
	}

	void runAssociation() {
		if (fileset == null) {
			JOptionPane.showMessageDialog(this, "No .ped/.map fileset in " + dataFolder, "gPLINK",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		final String base = dataFolder + File.separator + fileset;
		final List<String> cmd = new ArrayList<String>();
		cmd.add(plinkCmd);
		cmd.add("--file");
		cmd.add(base);
		final String pheno = (String) phenoCombo.getSelectedItem();
		if (!PED_PHENOTYPE.equals(pheno)) {
			cmd.add("--pheno");
			cmd.add(base + ".phe");
			cmd.add("--pheno-name");
			cmd.add(pheno);
		}
		// Only the basic association test is offered, with --allow-no-sex always added, whereas
		// gPLINK itself builds many kinds of PLINK commands from its dialogs.
		cmd.add("--assoc");
		cmd.add("--allow-no-sex");
		cmd.add("--out");
		cmd.add(base);
		log.setText(String.join(" ", cmd) + "\n");
		new Thread() {
			public void run() {
				try {
					Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
					BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = out.readLine()) != null) {
						final String l = line.replace("\b", "");
						SwingUtilities.invokeLater(() -> log.append(l + "\n"));
					}
					int rc = p.waitFor();
					// a quantitative phenotype gives .qassoc, a case/control one .assoc
					File qassoc = new File(base + ".qassoc"), assoc = new File(base + ".assoc");
					File res = qassoc.exists() && (!assoc.exists() || qassoc.lastModified() >= assoc.lastModified()) ? qassoc : assoc;
					if (rc != 0 || !res.exists())
						throw new IOException("PLINK ended with code " + rc);
					final List<String[]> rows = readWhitespaceTable(res);
					resultsFile = res;
					SwingUtilities.invokeLater(() -> showResults(rows));
				} catch (Exception e) {
					SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(GPLINK.this,
							"PLINK could not run: " + e.getMessage(), "gPLINK", JOptionPane.ERROR_MESSAGE));
				}
			}
		}.start();
	}

	static List<String[]> readWhitespaceTable(File f) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().length() > 0)
					rows.add(line.trim().split("\\s+"));
		}
		return rows;
	}

	void showResults(List<String[]> rows) {
		Object[][] data = new Object[rows.size() - 1][];
		for (int i = 1; i < rows.size(); i++)
			data[i - 1] = rows.get(i);
		results.setModel(new DefaultTableModel(data, rows.get(0)));
	}

	void viewInHaploview() {
		if (resultsFile == null) {
			JOptionPane.showMessageDialog(this, "Run an analysis first.", "gPLINK", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			new ProcessBuilder("java", "-jar", haploviewJar, "-plink", resultsFile.getPath()).inheritIO().start();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Could not start Haploview: " + e.getMessage(), "gPLINK",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void main(String[] args) {
		// args: data folder, Haploview jar, plink command
		final String data_folder = args[0];
		final String haploview_jar = args.length > 1 ? args[1] : "Haploview.jar";
		final String plink_cmd = args.length > 2 ? args[2] : "plink";
		SwingUtilities.invokeLater(() -> new GPLINK(data_folder, haploview_jar, plink_cmd).setVisible(true));
	}
}
