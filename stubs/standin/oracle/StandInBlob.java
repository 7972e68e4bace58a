/*
 * Stands in for the Oracle server's LOB locator: the oracle.sql.BLOB that a SELECT ... FOR UPDATE
 * returns. What the program writes into it (setBytes, setBinaryStream, getBinaryOutputStream,
 * truncate) is written back into the selected row on H2, in the program's transaction.
 */
package standin.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import oracle.sql.BLOB;

class StandInBlob extends BLOB {

	private final Connection conn;
	private final String updateSql;
	private final List<Object[]> whereParams;
	private byte[] data;

	StandInBlob(Connection conn, String updateSql, List<Object[]> whereParams, byte[] data) {
		super();
		this.conn = conn;
		this.updateSql = updateSql;
		this.whereParams = whereParams;
		this.data = data;
	}

	private void store() throws SQLException {
		if (updateSql == null)
			throw new SQLException("ORA-22920: row containing the LOB value is not locked");
		try (PreparedStatement ps = conn.prepareStatement(updateSql)) {
			ps.setBytes(1, data);
			for (Object[] p : whereParams) {
				Object[] a = ((Object[])p[1]).clone();
				a[0] = (Integer)a[0] + 1;
				try {
					((Method)p[0]).invoke(ps, a);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof SQLException ? (SQLException)e.getCause() : new SQLException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new SQLException(e);
				}
			}
			ps.executeUpdate();
		}
	}

	@Override
	public long length() { return data.length; }

	@Override
	public byte[] getBytes(long pos, int length) {
		int from = (int)Math.min(pos - 1, data.length);
		return Arrays.copyOfRange(data, from, (int)Math.min(data.length, from + (long)length));
	}

	/** Copies up to length bytes from 1-based position pos into buf; the number copied. */
	@Override
	public int getBytes(long pos, int length, byte[] buf) {
		byte[] part = getBytes(pos, Math.min(length, buf.length));
		System.arraycopy(part, 0, buf, 0, part.length);
		return part.length;
	}

	@Override
	public InputStream getBinaryStream() { return new ByteArrayInputStream(data); }

	@Override
	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(getBytes(pos, (int)length));
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		int at = (int)pos - 1;
		if (at + len > data.length)
			data = Arrays.copyOf(data, at + len);
		System.arraycopy(bytes, offset, data, at, len);
		store();
		return len;
	}

	@Override
	public int putBytes(long pos, byte[] bytes) throws SQLException { return setBytes(pos, bytes); }

	@Override
	public OutputStream getBinaryOutputStream() { return setBinaryStream(1L); }

	@Override
	public OutputStream getBinaryOutputStream(long pos) { return setBinaryStream(pos); }

	@Override
	public OutputStream setBinaryStream(long pos) {
		final int at = (int)pos - 1;
		return new ByteArrayOutputStream() {
			private boolean closed;
			@Override
			public void close() throws IOException {
				if (closed) return;
				closed = true;
				byte[] b = toByteArray();
				data = Arrays.copyOf(data, Math.max(data.length, at + b.length));
				System.arraycopy(b, 0, data, at, b.length);
				try {
					store();
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	@Override
	public void truncate(long len) throws SQLException {
		data = Arrays.copyOf(data, (int)len);
		store();
	}

	@Override
	public void trim(long len) throws SQLException { truncate(len); }

	@Override
	public boolean isEmptyLob() { return data.length == 0; }

	@Override
	public void free() {}

	/**
	 * In this stub, close and open are ignored and isOpen always gives true, unlike the Oracle
	 * driver, where isOpen is true only between open and close.
	 */
	@Override
	public void close() {}

	@Override
	public void open(int mode) {}

	@Override
	public boolean isOpen() { return true; }

	@Override
	public boolean isTemporary() { return false; }

	/**
	 * This stub gives a fixed chunk size, unlike the Oracle driver, which asks the server for the
	 * chunk size of the LOB.
	 */
	@Override
	public int getChunkSize() { return 8192; }

	@Override
	public int getBufferSize() { return 8192; }
}
