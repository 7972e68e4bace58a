/*
 * Abstract data-set source. Subclasses count and load ArrayData; loadArrayDatasAsync runs
 * loadArrayDatas(true) on a new thread and passes the result to a listener.
 */
package NCTR.app.arraytrack.vs2;

import javax.swing.SwingUtilities;

public abstract class DataSourceSelections {

  public abstract int numDataSets();

  public abstract ArrayData[] loadArrayDatas(boolean is_load_measurements);

  public void loadArrayDatasAsync(final DataSetsLoadingListener dsll, String msg_while_loading) {
    Thread loading_thread = new Thread() {
      public void run() {
        final ArrayData[] array_datas = loadArrayDatas(true);
        // A null result means the listener is never called.
        if (array_datas != null) {
          // invokeLater runs the listener on the Swing event thread, where it can update
          // components.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              dsll.dataLoadingFinished(this, array_datas);
            }
          });
        }
      }
    };
    loading_thread.start();
  }

}
