package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The scanner flag converters that turn the flags of imported raw data into the stored integers.
 */
public class FlagConvertersTest {

	@Test
	public void agilentFlags() throws FlagConversionException {
		AgilentFlagConverter c = new AgilentFlagConverter();
		assertEquals(0, c.flagFromString("P"));
		assertEquals(0, c.flagFromString(""));
		assertEquals(-15, c.flagFromString("M"));
		// suffix L is tested before suffix S
		assertEquals(-30, c.flagFromString("SL"));
		assertEquals(-10, c.flagFromString("XS"));
		assertEquals(-200, c.flagFromString("C"));
	}

	@Test(expected = FlagConversionException.class)
	public void agilentRejectsUnknownFlag() throws FlagConversionException {
		new AgilentFlagConverter().flagFromString("Q");
	}

	@Test
	public void gehcFallsBackToPValues() throws FlagConversionException {
		// the converter the importer uses for GEHC (CodeLink) arrays
		FlagConverter c = new EitherFlagConverter(new GEHCFlagConverter(), new PMAUPValFlagConverter());
		assertEquals(-22, c.flagFromString("Cs"));
		assertEquals(-41, c.flagFromString("IX"));
		assertEquals(0, c.flagFromString("0.01"));
		assertEquals(-15, c.flagFromString("0.05"));
		assertEquals(-30, c.flagFromString("0.5"));
		try {
			c.flagFromString("xyz");
			fail("neither converter accepts xyz");
		} catch (FlagConversionException e) {
			assertTrue(e.getMessage().contains("attempt 2"));
		}
	}

	@Test
	public void illuminaDetectionPValues() throws FlagConversionException {
		IlluminaFlagConverter c = new IlluminaFlagConverter();
		assertEquals(-30, c.flagFromString("0.95"));
		assertEquals(0, c.flagFromString("0.99"));
	}
}
