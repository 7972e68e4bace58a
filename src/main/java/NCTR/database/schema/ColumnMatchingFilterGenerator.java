/*
 * Builds a SQL filter on a target table from the values of matching columns in a source table.
 * Columns match when their display names agree ignoring case and their JDBC types are equal and
 * neither CLOB nor BLOB. When prompting is allowed, a dialog lets the user pick one pair instead.
 * With one matched column of String or Number class, the distinct source values become an
 * alternatives filter on the target column, and helper methods render source rows as SQL value
 * lists.
 */
package NCTR.database.schema;

import NCTR.database.Field;
import NCTR.database.TableEdit;
import NCTR.util.Pair;
import NCTR.util.StringUtilities;
import NCTR.util.UserCanceledException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * For use with CrossTableEditFilteringHandler. Checks both tables for
 * columns with matching names and datatypes.<p>
 *
 * When a single matched column holds strings or numbers, the target
 * column is filtered to match any of the values from the source rows.
 */
public class ColumnMatchingFilterGenerator implements FilterGenerator {

/**
 * Returns a filter and its description when a single matched column
 * holds strings or numbers, an exclude-all filter when the source has
 * no records, else null.
 */
	@Override
 	public Pair<String, String> generateFilterFromTo(TableEdit src_te, TableEdit tgt_te,
									  boolean only_selected_rows_of_src,
									  boolean allow_prompt_for_options)
		throws SQLException, UserCanceledException {
		// Counts the rows the filter draws on: either the selected rows, which may include
		// non-data rows, or the inclusive data range, where -1 marks no data rows. For example,
		// first 3 and last 7 give 5.
		int val_count = only_selected_rows_of_src
			? src_te.getSelectedRows().length
			: (src_te.getFirstDataRowIndex() == -1
					   ? 0
					   : src_te.getLastDataRowIndex() - src_te.getFirstDataRowIndex() + 1);

		// With no source rows, the result is a filter described as excluding all target rows.
		if (val_count == 0)
			return Pair.make("6=9", "Exclude all: No records in filter source");

		List<ColMatch> col_matches = new ArrayList<ColMatch>();
		// Source columns are scanned from last to first, and for each one the break keeps only the
		// highest-index qualifying target column. A source column therefore matches at most once,
		// though one target column may match several source columns.
		for (int src_vcix = src_te.getColumnCount() - 1; src_vcix >= 0; --src_vcix) {
			Field src_field = src_te.getField(src_vcix);
			for (int tgt_vcix = tgt_te.getColumnCount() - 1; tgt_vcix >= 0; --tgt_vcix) {
				Field tgt_field = tgt_te.getField(tgt_vcix);
				if (tgt_field.displayName().equalsIgnoreCase(src_field.displayName()) &&
					 tgt_field.jdbcType() == src_field.jdbcType() &&
					 tgt_field.jdbcType() != Types.CLOB &&
					 tgt_field.jdbcType() != Types.BLOB) {
					col_matches.add(new ColMatch(src_vcix, src_field, tgt_vcix, tgt_field));
					break;
				}
			}
		}

		// Without matches and without a prompt, no filter can be offered.
		if (col_matches.size() == 0 && !allow_prompt_for_options)
			return null;

		// The prompt runs even when matches were found, and its single chosen pair replaces them;
		// a cancelled or incomplete choice becomes a UserCanceledException.
		if (allow_prompt_for_options) {
			col_matches = promptChooseMatchedColumns(src_te, tgt_te, col_matches);
			if (col_matches == null) {
				throw new UserCanceledException();
			}
		}

		String filter, descr;
		// The column class is checked on the target column, while the values are taken from the
		// source column.
		if (col_matches.size() == 1 &&
			(tgt_te.getColumnClass(col_matches.get(0).tgtViewCix()) == String.class ||
			 Number.class.isAssignableFrom
			 (tgt_te.getColumnClass(col_matches.get(0).tgtViewCix())) )) {
			// Values are gathered as strings with nulls skipped and duplicates merged, so
			// val_count in the description can be larger than the number of alternatives.
			Set<String> str_vals = getStringValues(src_te, col_matches.get(0).srcViewCix(),
												   only_selected_rows_of_src);
			int tgt_vcix = col_matches.get(0).tgtViewCix();
			filter = tgt_te.createAlternativesFilter(tgt_vcix, str_vals, false);
			descr = val_count + " values for " + col_matches.get(0).tgtField().displayName();
			return Pair.make(filter, descr);
		}
		else {
			// Source indices and target SQL expressions are kept in the same order, so each value
			// tuple lines up with the column list.
			List<Integer> matched_src_vcixs = new ArrayList<Integer>(col_matches.size());
			List<String> matched_tgt_field_exprs = new ArrayList<String>(col_matches.size());
			for (ColMatch m : col_matches) {
				matched_src_vcixs.add(m.srcViewCix());
				matched_tgt_field_exprs.add(tgt_te.getSQLExpression(m.tgtViewCix()));
			}
			String combined_tgt_field_exprs_str = StringUtilities.stringFrom(matched_tgt_field_exprs);
			// Several target expressions are wrapped in parentheses to compare as a row value; a
			// single one stays bare. For example, one column E with row values v1 and v2 gives E
			// IN (v1,v2).
			filter =
				(col_matches.size() == 1 ? "" : "(") +
				combined_tgt_field_exprs_str +
				(col_matches.size() == 1 ? "" : ")") +
				" IN " + getValuesAsTupleListExpression(src_te, matched_src_vcixs,
															 only_selected_rows_of_src);
			descr = val_count + " values for " + combined_tgt_field_exprs_str;
		}

		return null;
	}

	/**
	 * Builds the parenthesized, comma-separated list of row tuples for an IN clause, or returns
	 * null when no data row is found.
	 */
	protected String getValuesAsTupleListExpression(TableEdit te,
												  List<Integer> vcixs,
												  boolean selected_rows_only) {
		StringBuilder str_buf = new StringBuilder();

		if (selected_rows_only) {
			int[] sel_rixs = te.getSelectedRows();
			// Skips leading selected rows that are not data rows; the first data row's tuple opens
			// the list.
			int ix = 0;
			for (; ix < sel_rixs.length; ix++)
				if (te.isDataRow(sel_rixs[ix]))
					break;
			if (ix < sel_rixs.length) { // must be at least 1 data row
				str_buf.append('(').append(getValuesAsTupleExpression(te, sel_rixs[ix], vcixs));
				// Ensure enough capacity on the first concat:
				int guess_buf_size = sel_rixs.length * str_buf.length();
				// Example: 100 selected rows and a first append of 8 characters give 800 / 2 = 400
				// characters reserved.
				str_buf.ensureCapacity(guess_buf_size / 2);
				for (ix = ix + 1; ix < sel_rixs.length; ix++)
				{
					int rix = sel_rixs[ix];
					// Non-data rows inside the selection are skipped.
					if (te.isDataRow(rix))
						str_buf.append(",").append(getValuesAsTupleExpression(te, rix, vcixs));
				}
			}
		}
		else {
			int first_data_rix = te.getFirstDataRowIndex();
			if (first_data_rix != -1) {
				str_buf.append('(').append(getValuesAsTupleExpression(te, first_data_rix, vcixs));
				// Ensure enough capacity on the first concat:
				int guess_buf_size = te.getRowCount() * str_buf.length();
				str_buf.ensureCapacity(guess_buf_size / 2);
				int last_row_ix = te.getLastDataRowIndex();
				// Every row from the first to the last data index is taken as a data row, without
				// the isDataRow check used for selections.
				for (int rix = first_data_rix + 1; rix <= last_row_ix; rix++) {
					str_buf.append(",").append(getValuesAsTupleExpression(te, rix, vcixs));
				}
			}
		}
		// The buffer is empty only when no data row was found, since any tuple first appends '('.
		if (str_buf.length()>0) {
			str_buf.append(')');
			return str_buf.toString();
		}
		else return null;
	}

	/**
	 * Collects the distinct non-null values of one column as strings, from the selected data rows
	 * or from the whole data range; it returns an empty set when there are none.
	 */
	protected Set<String> getStringValues(TableEdit te, int vcix, boolean selected_rows_only) {
		// Initial capacity comes from the row count, which also counts non-data rows.
		Set<String> vals = new HashSet<String>
			(selected_rows_only ? te.getSelectedRows().length : te.getRowCount());

		if (selected_rows_only) {
			int[] sel_rixs = te.getSelectedRows();
			for (int ix = 0; ix < sel_rixs.length; ++ix) {
				int rix = sel_rixs[ix];
				if (te.isDataRow(rix)) {
					Object val = te.getValueAt(rix, vcix);
					if (val != null)
						vals.add(val.toString());
				}
			}
			return vals;
		}

		int first_data_rix = te.getFirstDataRowIndex();
		int last_row_ix = te.getLastDataRowIndex();
		if (first_data_rix != -1) {
			for (int rix = first_data_rix; rix <= last_row_ix; ++rix) {
				Object val = te.getValueAt(rix, vcix);
				if (val != null)
				vals.add(val.toString());
			}
			return vals;
		}
		return vals;
	}

	/**
	 * Renders one row's values for the given columns: a single column gives the bare SQL value,
	 * and several give (v1,v2,...).
	 */
	protected String getValuesAsTupleExpression(TableEdit te, int rix, List<Integer> vcixs) {
		StringBuilder buf = new StringBuilder();
		if (vcixs.size() != 1) buf.append('(');
		boolean past_first_val = false;
		for (int vcix: vcixs) {
			if (!past_first_val) past_first_val = true;
			else buf.append(',');
			buf.append(te.getSQLStringValueAt(rix, vcix));
		}
		if (vcixs.size() != 1) buf.append(')');
		return buf.toString();
	}

	/**
	 * @return null if no matching could be made.
	 */
	public List<ColMatch> promptChooseMatchedColumns(TableEdit src_te, TableEdit tgt_te,
														  final List<ColMatch> default_matched_cols) {

		// Lists every column of both tables in view order, so a list index equals the view index
		// that the listener below selects by.
		List<ColumnItem> src_cols = new ArrayList<ColumnItem>();
		List<ColumnItem> tgt_cols = new ArrayList<ColumnItem>();

		for (int src_ix = 0; src_ix < src_te.getColumnCount(); ++src_ix)
			src_cols.add(new ColumnItem(src_te.getColumnModel().getColumn(src_ix), src_ix));
		for (int tgt_ix = 0; tgt_ix < tgt_te.getColumnCount(); ++tgt_ix)
			tgt_cols.add(new ColumnItem(tgt_te.getColumnModel().getColumn(tgt_ix), tgt_ix));

		final JList src_jlist = new JList(src_cols.toArray());
		src_jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final JScrollPane src_scroller = new JScrollPane(src_jlist);
		src_scroller.setPreferredSize(new Dimension(200, 200));
		src_scroller.setBorder(BorderFactory.createTitledBorder("Source Table"));

		final JList tgt_jlist = new JList(tgt_cols.toArray());
		tgt_jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final JScrollPane tgt_scroller = new JScrollPane(tgt_jlist);
		tgt_scroller.setPreferredSize(new Dimension(200, 200));
		tgt_scroller.setBorder(BorderFactory.createTitledBorder("Target Table"));
		JPanel input_pnl = new JPanel(new BorderLayout());
		JLabel info_lbl = new JLabel("Select 1 column from the source and target tables for matching with:");
		input_pnl.add(info_lbl, BorderLayout.NORTH);
		JPanel side_by_side_pnl = new JPanel(new FlowLayout());
		side_by_side_pnl.add(src_scroller);
		side_by_side_pnl.add(tgt_scroller);
		input_pnl.add(side_by_side_pnl, BorderLayout.CENTER);

		// Choosing a source column selects the target of its default match in the target list,
		// when that index lies within the list, and scrolls to it.
		src_jlist.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent lse) {
					ColumnItem src_col_item = (ColumnItem)src_jlist.getSelectedValue();
					if (src_col_item == null) return;
					int src_cix = src_col_item.getViewCix();
					for (ColMatch col_match : default_matched_cols) {
						if (col_match.srcViewCix() == src_cix &&
							 col_match.tgtViewCix() < tgt_jlist.getModel().getSize()) {
							tgt_jlist.setSelectedIndex(col_match.tgtViewCix());
							tgt_scroller.scrollRectToVisible(tgt_jlist.getCellBounds(col_match.tgtViewCix(),
																						  col_match.tgtViewCix()));
						}
					}
				}
			});

		// Blocks until the dialog closes; tgt_te serves as its parent component.
		int choice =  JOptionPane.showOptionDialog(tgt_te, input_pnl,
																	 "Select Column Pair", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
																	 null, null, null);

		if (choice != JOptionPane.OK_OPTION) return null;

		ColumnItem src_col_item = (ColumnItem)src_jlist.getSelectedValue();
		ColumnItem tgt_col_item = (ColumnItem)tgt_jlist.getSelectedValue();

		// Pressing OK without a selection on both sides counts as no matching.
		if (src_col_item == null || tgt_col_item == null) return null;

		// The result holds exactly one pair, built from the two selections.
		List<ColMatch> match = new ArrayList<ColMatch>();
		match.add(new ColMatch(src_col_item.getViewCix(), src_te.getField(src_col_item.getViewCix()),
										   tgt_col_item.getViewCix(), tgt_te.getField(tgt_col_item.getViewCix())));
		return match;
	}
}
