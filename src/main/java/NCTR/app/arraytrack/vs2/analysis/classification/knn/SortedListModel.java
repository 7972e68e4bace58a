/*
 * Keeps a list of positions into the wrapped model and rebuilds it on every change there and on
 * each setSorted call; getElementAt reads through that list, so elements are not copied.
 */
package NCTR.app.arraytrack.vs2.analysis.classification.knn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A view of another ListModel that shows its elements either in their own order or sorted by
 * their text. It follows every change of the underlying model.
 */
public class SortedListModel extends AbstractListModel
{
	private static final long serialVersionUID = 1L;

	private ListModel unsortedModel;
	private boolean sorted = false;
	/**
	 * index.get(i) is the position in the wrapped model of shown row i.
	 */
	private List<Integer> index = new ArrayList<Integer>();

	public SortedListModel(ListModel unsorted)
	{
		unsortedModel = unsorted;
		unsortedModel.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				rebuild();
			}
			public void intervalRemoved(ListDataEvent e) {
				rebuild();
			}
			public void contentsChanged(ListDataEvent e) {
				rebuild();
			}
		});
		rebuild();
	}

	public void setSorted(boolean b)
	{
		sorted = b;
		rebuild();
	}

	private void rebuild()
	{
		index.clear();
		for (int i = 0; i < unsortedModel.getSize(); i++)
			index.add(i);
		if (sorted)
		{
			// Compares toString texts ignoring case; Collections.sort is stable, so equal texts
			// keep their order, e.g. "b", "A", "C" shows as A, b, C.
			Collections.sort(index, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return String.valueOf(unsortedModel.getElementAt(a)).compareToIgnoreCase(String.valueOf(unsortedModel.getElementAt(b)));
				}
			});
		}
		// Reports the whole range as changed; an empty list reports the range 0 to 0.
		fireContentsChanged(this, 0, Math.max(index.size() - 1, 0));
	}

	public Object getElementAt(int i)
	{
		return unsortedModel.getElementAt(index.get(i));
	}

	public int getSize()
	{
		return index.size();
	}
}
