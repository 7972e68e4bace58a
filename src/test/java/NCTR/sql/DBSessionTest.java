/*
 * Exercises the forms framework's session: the database URL, table descriptions, inserts and
 * cached query results.
 */
package NCTR.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import NCTR.util.SessionEnv;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import org.junit.Test;

/**
 * The forms framework's session on an H2 database named by the "db.jdbcString"
 * session setting: table descriptions (schema, fields, keys) read once, records
 * inserted through them, cached query results dropped when a table changes.
 */
public class DBSessionTest
{
	@Test
	public void describesTablesOnceAndWritesThroughTheSessionConnection() throws Exception
	{
		// The URL has to be set as a session property before loadDBDriver and getConnection are
		// called.
		SessionEnv.setProperty("db.jdbcString", "jdbc:h2:mem:dbsession;MODE=Oracle;DB_CLOSE_DELAY=-1");
		DBSession.setCacheConnectString(true);
		DBSession.loadDBDriver();
		Connection conn = DBSession.getConnection();
		conn.createStatement().execute("CREATE TABLE PUBLICATION (PUBID NUMBER(10) PRIMARY KEY, TITLE VARCHAR2(80))");

		DBTableDesc desc = DBSession.getDBTableDesc("publication");
		// Names are matched without regard to case, and a description is read only once: both
		// spellings return the same object. The full name is qualified with H2's default schema,
		// PUBLIC.
		assertSame(desc, DBSession.getDBTableDesc("PUBLICATION"));
		assertEquals("PUBLIC.PUBLICATION", desc.FullTableName);
		assertEquals(2, desc.getNumFields());
		assertTrue(desc.isKey(desc.getFieldIndex("PUBID")));

		// Values are given in field order, PUBID then TITLE.
		desc.insert(new Object[] {Integer.valueOf(7), "Estrogen receptor binding"});
		// The row is read through a separate connection, so the insert must be visible outside the
		// session's own connection.
		ResultSet rs = DBSession.getNewConnection().createStatement().executeQuery("SELECT TITLE FROM PUBLICATION WHERE PUBID = 7");
		assertTrue(rs.next());
		assertEquals("Estrogen receptor binding", rs.getString(1));

		// Only keys with the cached-results prefix are dropped when the table's observers are
		// notified. "other" is kept.
		String key = DBSession.getCachedQueryResultsKeyPrefix() + "select title from publication";
		DBSession.storeObject(key, new Vector());
		DBSession.storeObject("other", "kept");
		desc.notifyObservers();
		assertNull(DBSession.retrieveObject(key));
		assertEquals("kept", DBSession.retrieveObject("other"));
		assertTrue(DBSession.closeOneConnection(conn));
	}
}
