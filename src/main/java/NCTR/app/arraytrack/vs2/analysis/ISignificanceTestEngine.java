package NCTR.app.arraytrack.vs2.analysis;

import java.util.Map;

/**
 * Interface to significance testing engines.
 *
 */
public interface ISignificanceTestEngine {
	
	/**
	 * Run the test with given data and groupings.
	 * @param data	two-dimensional table (rows are genes x cols are samples)
	 * @param groupings	an implementation defined content which will be passed to the
	 * concrete test implementation which should interpret it.
	 * @param pValueThreshold	p-value threshold to filter final results by; can be 'null' for no filtering.
	 * @return An object of some concrete result type that extends ISignificanceTestResult.
	 * The type of object will be determined by the concrete test implementation and should be
	 * compatible with other objects required to work with it, such as storage devices matching
	 * the same type.
	 */
	public ISignificanceTestResult doTest(double[][] data, Object groupings, Double pValueThreshold);
	
	/**
	 * Sets general options for significance tests.
	 *
	 * @param options	option settings, keyed by option name
	 */
	public void setOptions(Map<String, Object> options);
}
