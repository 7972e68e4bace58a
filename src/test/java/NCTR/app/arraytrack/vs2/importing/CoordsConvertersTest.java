/*
 * Loads coordinate converters through the two lookups the importer uses, by converter class name
 * and by array type name, then checks the getRowCol results and one rejected input.
 */
package NCTR.app.arraytrack.vs2.importing;

import static org.junit.Assert.*;

import org.junit.Test;

import NCTR.app.arraytrack.vs2.locconversion.AffyLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.ArrayTypeLocConverter;
import NCTR.app.arraytrack.vs2.locconversion.CoordsConversionException;

/**
 * The spot-coordinate converters, loaded by name as the importer loads them.
 */
public class CoordsConvertersTest {

	@Test
	public void blockConverterByName() throws Exception {
		ArrayTypeLocConverter cc = ArrayTypeLocConverter.instanceForConverter("BlockLocConverter");
		cc.setParameters(4, 20, 18);
		int[] rc = new int[2];
		cc.getRowCol(new String[] { "6", "3", "5" }, rc);
		// The expected row 25 equals 20 + 5, and column 21 equals 18 + 3.
		assertArrayEquals(new int[] { 25, 21 }, rc);
	}

	@Test(expected = CoordsConversionException.class)
	public void blockConverterRejectsRowOutsideBlock() throws Exception {
		ArrayTypeLocConverter cc = ArrayTypeLocConverter.instanceForConverter("BlockLocConverter");
		cc.setParameters(4, 20, 18);
		// Row 21 lies past the 20 given to setParameters, so the conversion throws.
		cc.getRowCol(new String[] { "1", "3", "21" }, new int[2]);
	}

	@Test
	public void affyConverterByArrayTypeName() throws Exception {
		ArrayTypeLocConverter cc = ArrayTypeLocConverter.instanceForArrayType("Affy");
		assertTrue(cc instanceof AffyLocConverter);
		cc.setParameters(10);
		// The results fit a 1-based index laid out 10 per row: 25 is the fifth spot of row 3, and
		// 20 is the tenth spot of row 2 rather than the first of row 3.
		assertArrayEquals(new int[] { 3, 5 }, cc.getRowCol("25"));
		assertArrayEquals(new int[] { 2, 10 }, cc.getRowCol("20"));
	}
}
