package edu.mit.wi.haploview;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import NCTR.app.arraytrack.vs2.SNP.haploview.FileTransferInterface;

/**
 * Stand-in for Haploview (a separate Java program that no registry serves), as gPLINK starts it:
 * {@code java -jar Haploview.jar -plink <PLINK results file>}. It shows the PLINK results table and
 * sends the selected rows (or all of them) back to the SNP desk as a SNP list through the desk's
 * RMI service "SNPTRACK-SERVER" (FileTransferInterface.saveListToDB), with the results file's
 * folder as the PLINK data path, which names the experiment.
 */
public class HaploView extends JFrame {
	static final int RMI_PORT = 1099;

	File resultsFile;
	List<String[]> rows;
	JTable table;

	public HaploView(File results_file) throws IOException {
		super("Haploview - " + results_file.getName());
		resultsFile = results_file;
		rows = new ArrayList<String[]>();
		try (BufferedReader br = new BufferedReader(new FileReader(results_file))) {
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().length() > 0)
					rows.add(line.trim().split("\\s+"));
		}
		if (rows.isEmpty())
			throw new IOException("No results in " + results_file);
		Object[][] data = new Object[rows.size() - 1][];
		for (int i = 1; i < rows.size(); i++)
			data[i - 1] = rows.get(i);
		table = new JTable(new DefaultTableModel(data, rows.get(0)));
		table.setAutoCreateRowSorter(true);
		JButton send = new JButton("Send SNP List to SNPTrack...");
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				sendSNPList();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(send);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(800, 500);
	}

	/** The header line and the selected rows (all rows when none is selected), tab-separated. */
	String listText() {
		String newline = System.getProperty("line.separator", "\n");
		StringBuilder sb = new StringBuilder(String.join("\t", rows.get(0))).append(newline);
		int[] sel = table.getSelectedRows();
		if (sel.length == 0) {
			for (int i = 1; i < rows.size(); i++)
				sb.append(String.join("\t", rows.get(i))).append(newline);
		} else {
			for (int view_row : sel)
				sb.append(String.join("\t", rows.get(table.convertRowIndexToModel(view_row) + 1))).append(newline);
		}
		return sb.toString();
	}

	void sendSNPList() {
		String name = JOptionPane.showInputDialog(this, "SNP list name:");
		if (name == null || name.trim().length() == 0)
			return;
		String notes = JOptionPane.showInputDialog(this, "Notes:");
		try {
			FileTransferInterface server = (FileTransferInterface) Naming
					.lookup("rmi://localhost:" + RMI_PORT + "/SNPTRACK-SERVER");
			server.saveListToDB(name.trim(), resultsFile.getAbsoluteFile().getParent(), notes != null ? notes : "",
					listText());
			JOptionPane.showMessageDialog(this, "The SNP list \"" + name.trim() + "\" was sent to SNPTrack.");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Could not reach SNPTrack: " + e.getMessage(), "Haploview",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void main(String[] args) {
		String results = null;
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("-plink"))
				results = args[i + 1];
		if (results == null) {
			System.err.println("usage: HaploView -plink <PLINK results file>");
			System.exit(1);
		}
		final File f = new File(results);
		SwingUtilities.invokeLater(() -> {
			try {
				new HaploView(f).setVisible(true);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), "Haploview", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		});
	}
}
