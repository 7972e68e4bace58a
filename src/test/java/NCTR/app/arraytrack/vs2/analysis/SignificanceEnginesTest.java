/*
 * Calls the t-test and ANOVA engines directly on three fixed five-value samples. The t-test gets
 * the first two samples as groups and ANOVA gets all three. Each p-value must agree with R within
 * 1e-7.
 */
package NCTR.app.arraytrack.vs2.analysis;

import static org.junit.Assert.*;

import org.junit.Test;

/** T-test and one-way ANOVA p-values against R (t.test(var.equal=TRUE), summary(aov())). */
public class SignificanceEnginesTest {

	static final double[] G1 = {5.1, 4.9, 5.6, 5.8, 6.0}, G2 = {6.3, 6.9, 7.1, 6.5, 7.4}, G3 = {5.5, 5.9, 6.1, 6.4, 5.2};

	@Test
	public void pooledTTestPValueMatchesR() {
		ISignificanceTestResult res = new TTestEngine().doTest(new double[][] {G1, G2}, "gene", null);
		assertEquals(0.001500947004, res.getPValue(), 1e-7);
		assertEquals("gene", res.getTestId());
	}

	@Test
	public void oneWayAnovaPValueMatchesR() {
		ISignificanceTestResult res = new ANOVAEngine().doTest(new double[][] {G1, G2, G3}, "gene", null);
		assertEquals(0.001515206276, res.getPValue(), 1e-7);
	}
}
