/*
 * Callback that receives the loaded array data sets when a background load completes.
 */
package NCTR.app.arraytrack.vs2;

public interface DataSetsLoadingListener {

  public void dataLoadingFinished(Object source, ArrayData[] loaded_array_datas);

}
