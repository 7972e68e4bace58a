/*
 * Holds the output of one k-means run and reshapes it for heatmap and scatter views. The
 * constructor records the table, the selected indices and the run settings. initResults then
 * stores the cluster vectors and builds Data, objNames, rowIndexMap and group_names, with rows
 * sorted by cluster and the centers appended. generateXYZ must follow initResults because it reads
 * Data; it fills scores on a background thread and then signals the listener, while setXYZ sets
 * scores directly and signals at once.
 */
package NCTR.app.arraytrack.vs2.analysis.clustering;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

class KmeansResults {
  String methodName;

  int numberOfCenters;
  int numberOfIterations;
  int nstart;

  int[] clusters = null;
  int[] size = null;
  double[] withinss = null;
  double[][] centers = null;

  String[] objNames = null;
  String[] featureName = null;

  int[] groupIDofSample = null;

  /**
   * Filled by initResults: sample rows grouped by cluster, followed by one row per center.
   */
  double[][] Data = null;    //for PCA
  double[][] scores = null;
  TableFrame tableFrame = null;

  int[] rowIndex = null;
  int[] colIndex = null;
  /**
   * Maps each sample row of Data back to its row in the data passed to initResults; center rows
   * have no entry.
   */
  int[] rowIndexMap = null;

  /**
   * Index 0 lists the center names; index i holds the names of the samples in cluster i.
   */
  List<String>[] group_names = null; //for heatmap

  DataObjForKmeansBarchart dataForBarchart = null;  //for k-means barchart

  /**
   * setXYZ
   *
   * @param XYZ double[][]
   * @param listener ActionListener
   */
  public void setXYZ(double[][] XYZ, ActionListener listener) {
    // Stores the given coordinates as they are and notifies the listener synchronously with id
    // 1001, unlike generateXYZ, which computes them on another thread.
    scores = XYZ;

    //notify the listener that scores data is ok
    ActionEvent ae = new ActionEvent(this, 1001, "Scatter data is ok");
    listener.actionPerformed(ae);
  }

  /**
   * setSampleGroupID
   *
   * @param grpID int[]
   */
  public void setSampleGroupID(int[] grpID) {
    groupIDofSample = grpID;
  }

  public void setBarchartData(DataObjForKmeansBarchart dataForBarchart) {
    this.dataForBarchart = dataForBarchart;
  }

  /**
   * use PCA to compute Coordinates XYZ for 3D scatterPlot
   *
   * @param listener ActionListener
   */
  public void generateXYZ(final ActionListener listener) {
    // Runs on a separate thread, so scores is assigned and the listener is called from that
    // thread; read scores only after the event arrives.
    Thread t = new Thread() {
      public void run() {
        try {
          int rows = Data.length;
          int cols = Data[0].length;
          double[][] xyz = new double[rows][3];

          // PCA receives this copy rather than Data itself.
          double[][] tmpData = new double[Data.length][Data[0].length];
          for (int i = 0; i < tmpData.length; i++) {
            for (int j = 0; j < tmpData[0].length; j++) {
              tmpData[i][j] = Data[i][j];
            }
          }

          // More than three features are projected onto principal components. With three or fewer,
          // the raw columns are used and missing axes repeat the last available column, e.g. two
          // columns give (x, y, y).
          if (cols > 3) {
            try {
              PCAResults pca_results = null;
              pca_results = new PCAEngine().doPCA(tmpData, null, null, false);
              // When PCA returns fewer than three score columns, the last one is reused for the
              // missing axes, matching the raw-column cases below.
              if (pca_results.getScoresMatrix().getColumnDimension() > 2) {
                for (int i = 0; i < xyz.length; i++) {
                  for (int j = 0; j < 3; j++) {
                    xyz[i][j] = pca_results.getScoresMatrix().get(i, j);
                  }
                }
              }
              else if (pca_results.getScoresMatrix().getColumnDimension() == 2) {
                for (int i = 0; i < xyz.length; i++) {
                  xyz[i][0] = pca_results.getScoresMatrix().get(i, 0);
                  xyz[i][1] = xyz[i][2] = pca_results.getScoresMatrix().get(i, 1);
                }
              }
              else {
                for (int i = 0; i < xyz.length; i++) {
                  xyz[i][0] = xyz[i][1] = xyz[i][2] = pca_results.getScoresMatrix().get(i, 0);
                }
              }
            }
            catch (Exception e) {
              // A PCA failure shows an error and returns without setting scores or calling the
              // listener.
              ClUtils.ErrorMessage("K-Means + PCA" + e.getMessage());
              return;
            }
          }
          else if (cols == 3) {
            for (int i = 0; i < xyz.length; i++) {
              xyz[i][0] = Data[i][0];
              xyz[i][1] = Data[i][1];
              xyz[i][2] = Data[i][2];
            }
          }
          else if (cols == 2) {
            for (int i = 0; i < xyz.length; i++) {
              xyz[i][0] = Data[i][0];
              xyz[i][1] = Data[i][1];
              xyz[i][2] = Data[i][1];
            }
          }
          else { //n = 1
            // With one feature all three axes carry the same value, so the points lie on a
            // diagonal line.
            for (int i = 0; i < xyz.length; i++) {
              xyz[i][0] = xyz[i][1] = xyz[i][2] = Data[i][0];
            }
          }
          scores = xyz;

          //notify the listener that scores data is ok
          ActionEvent ae = new ActionEvent(this,
                                           java.awt.event.ActionEvent.ACTION_FIRST, "Scatter data is ok");
          listener.actionPerformed(ae);
        }
        catch (Exception e) {
          // Other failures, such as a null or empty Data, are only printed, and the listener is
          // not notified.
          System.out.println(e.getMessage());
        }
      }
    };
    t.start();
  }

  public KmeansResults(TableFrame tframe, int[] rowIndex, int[] colIndex, String method_name,
                         int numberOfCenters, int numberOfIterations, int nstart) {
    this.tableFrame = tframe;
    this.rowIndex = rowIndex;
    this.colIndex = colIndex;

    this.methodName = method_name;
    this.numberOfCenters = numberOfCenters;
    this.numberOfIterations = numberOfIterations;
    this.nstart = nstart;
  }

  public void initResults(double[][] data, int[] clusters, double[][] centers,
                          double[] withinss, int[] size, String[] objName,
                          String[] featureName) {
    this.clusters = clusters;
    this.centers = centers;
    this.withinss = withinss;
    this.size = size;
    this.featureName = featureName;

    //prepare for heatmap
    int newRows = data.length + (int) numberOfCenters;
    Data = new double[newRows][(int) this.centers[0].length];
    int rows = data.length;
    int cols = data[0].length;

    objNames = new String[newRows];

    int acc = 0;

    this.rowIndexMap = new int[rows];

    // Cluster labels are taken as 1..numberOfCenters. Samples are copied cluster by cluster and
    // keep their original order inside each cluster, e.g. clusters {2,1,2} give Data rows 1,0,2
    // and rowIndexMap {1,0,2}.
    for (int i = 0; i < numberOfCenters; i++) {
      for (int j = 0; j < rows; j++) {
        if (clusters[j] == (i + 1)) {
          for (int k = 0; k < cols; k++) {
            Data[acc][k] = data[j][k];
          }
          rowIndexMap[acc] = j;
          objNames[acc++] = objName[j];
        }
      }
    }

    // Centers follow the samples, so once every sample has been placed, center i sits at row rows
    // + i.
    for (int i = 0; i < numberOfCenters; i++) {
      for (int k = 0; k < cols; k++) {
        Data[acc][k] = centers[i][k];
      }
      objNames[acc++] = "Center [cluster_" + (i + 1) + "]";
    }

    //group_names for heatmap
    List<List<String>> gName = new ArrayList<List<String>> ();
    for (int i = 0; i < numberOfCenters + 1; i++) {
      gName.add(new ArrayList<String> ());
    }

    //sample names of each cluster for heatmap
    acc = 0;
    // Relies on size[i] equalling the number of samples labelled i+1, so that acc walks the same
    // blocks of objNames written above.
    for (int i = 0; i < numberOfCenters; i++) {
      for (int j = 0; j < this.size[i]; j++) {
        gName.get(i + 1).add(objNames[acc++]);
      }
    }

    //update sample names of centers for heatmap
    for (int i = 0; i < numberOfCenters; i++) {
      // acc now points at the first center row, so slot 0 collects the center names.
      gName.get(0).add(objNames[acc++]);
    }

    //list of list ---> array
    group_names = new ArrayList[numberOfCenters + 1];
    // toArray fills group_names in place because it has exactly numberOfCenters + 1 slots.
    gName.toArray(group_names);
  }

}
