/*
 * Runs the schema generator and the tables-list generator through their main methods with
 * System.out captured. The generated XML is parsed back with RuntimeXMLLoadedSchema and checked
 * for column types, keys, nullability and the foreign key from ORDERS to CUSTOMER. The SHOP schema
 * is created again before each test and dropped after it.
 */
package NCTR.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import NCTR.database.Field;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The schema description generators run as their command lines give them, on an
 * H2 schema, and the generated XML read back through its DTD.
 */
public class SchemaXMLGeneratorTest
{
	/**
	 * USER=sa in the URL lets getConnection(URL) connect without separate credentials.
	 */
	static final String URL = "jdbc:h2:mem:schemagen;MODE=Oracle;DB_CLOSE_DELAY=-1;USER=sa";
	Connection conn;

	@Before
	public void createSchema() throws Exception
	{
		conn = DriverManager.getConnection(URL);
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE SCHEMA SHOP");
		stmt.execute("CREATE TABLE SHOP.CUSTOMER (CUSTID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40) NOT NULL)");
		stmt.execute("CREATE TABLE SHOP.ORDERS (ORDERID NUMBER(10) PRIMARY KEY, CUSTID NUMBER(10) REFERENCES SHOP.CUSTOMER(CUSTID), " +
			"PLACED DATE, AMOUNT NUMBER(8,2))");
		stmt.close();
	}

	@After
	public void dropSchema() throws Exception
	{
		conn.createStatement().execute("DROP SCHEMA SHOP CASCADE");
		conn.close();
	}

	/**
	 * Output is captured in UTF-8 and decoded in UTF-8. The finally block puts System.out back
	 * even when main throws. schema_gen picks which generator runs.
	 */
	private static String runMain(String[] args, boolean schema_gen) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			if (schema_gen)
				SchemaXMLGenerator.main(args);
			else
				TablesListGenerator.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void generatedSchemaXmlIsReadBackWithFieldsAndForeignKeys() throws Exception
	{
		String xml = runMain(new String[] {"shop", "org.h2.Driver", URL, "sa", ""}, true);
		assertTrue(xml, xml.contains("<!DOCTYPE spreadsheet-schema"));

		RuntimeXMLLoadedSchema schema = new RuntimeXMLLoadedSchema(new StringReader(xml));
		// The schema was requested in lower case, yet the name read back is upper case.
		assertEquals("SHOP", schema.getName());
		Field[] fields = schema.getFieldsForTable("SHOP.ORDERS");
		// Columns come back in declared order, so AMOUNT is at index 3. Its NUMBER(8,2) type reads
		// back as NUMERIC with scale 2.
		assertEquals(4, fields.length);
		assertEquals("AMOUNT", fields[3].fieldName());
		assertEquals(Types.NUMERIC, fields[3].jdbcType());
		assertEquals(2, fields[3].scale());
		assertTrue(fields[0].isKey());
		// CUSTOMER.NAME is declared NOT NULL and is the second column.
		assertTrue(schema.getFieldsForTable("SHOP.CUSTOMER")[1].isKnownToBeNotNullable());

		// One link is expected, made of one component that maps ORDERS.CUSTID to CUSTOMER.CUSTID.
		Set<FkLink> links = schema.getFkLinks("SHOP.ORDERS", "SHOP.CUSTOMER");
		assertEquals(1, links.size());
		FkLink.FkComp comp = links.iterator().next().getComponents().get(0);
		assertEquals("CUSTID", comp.getFkComponentName());
		assertEquals("CUSTID", comp.getPkComponentRefd());
	}

	@Test
	public void tablesListNamesTheSchemasTables() throws Exception
	{
		// Each table name is preceded by a space and qualified with the schema, unless
		// "-noqualify" is given.
		assertEquals(" SHOP.CUSTOMER SHOP.ORDERS", runMain(new String[] {"shop", "org.h2.Driver", URL}, false));
		assertEquals(" CUSTOMER ORDERS", runMain(new String[] {"-noqualify", "shop", "org.h2.Driver", URL, "table"}, false));
	}
}
