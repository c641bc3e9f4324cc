/*
 * Wraps a JDBC result set so that column text passes through the owning connection's decode step,
 * and exports the current row to a map, a pipe-joined line, a bracketed string or a delimited
 * writer. The constructors read the metadata once and cache the column count and an upper-cased,
 * pipe-joined header. The row methods loop over that cached count and read the current cursor row,
 * so callers must call next() before reading. Column keys come from labels when the database type
 * is "mysql" and from names otherwise. That type comes from eMsLocale.DB_TYPE unless a dbType
 * argument is given. Stream readers borrow pooled buffers and return them in finally.
 */
package pluto.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.io.eMsFileWriter;
import pluto.lang.ByteArrayContainer;
import pluto.lang.CharArrayContainer;
import pluto.lang.eMsLocale;
import pluto.util.convert.DelimConvertor;

public class eMsResultSet {
	private final static Logger log = LoggerFactory.getLogger(eMsResultSet.class);
	
	private eMsConnection EMS_CONNECTION = null;
	
	private java.sql.ResultSet rs = null;
	private java.sql.ResultSetMetaData rsmt = null;
	/**
	 * Stays -1 until a constructor reads it from the metadata.
	 */
	private int colcount = -1;
	/**
	 * Upper-cased column keys joined by "|", for example "ID|NAME" for two columns.
	 */
	private String HEADER_MAP = null;
	
	public eMsResultSet (eMsConnection conn, java.sql.ResultSet result) throws java.sql.SQLException {
		this.EMS_CONNECTION = conn;
		
		rs = result;
		rsmt = rs.getMetaData();
		colcount = rsmt.getColumnCount();

		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(256);
			buffer.setLength(0);
			for ( int i=1; i<=colcount; i++ ) {				
				// A column label is the alias from an AS clause when the query gives one, while a
				// column name can be the underlying column's name.
				if ( "mysql".equals(eMsLocale.DB_TYPE) )
					buffer.append(rsmt.getColumnLabel(i).toUpperCase());
				else 
					buffer.append(rsmt.getColumnName(i).toUpperCase());
				buffer.append("|");
			}
			// Drops the trailing "|". With zero columns the length is 0, and setLength(-1) throws
			// StringIndexOutOfBoundsException.
			buffer.setLength(buffer.length()-1);
			
			HEADER_MAP = buffer.toString();
		} catch ( java.sql.SQLException e ) {
			throw e;
		} finally {
			buffer = null;
		}
	}
	
	/**
	 * Same steps as the other constructor, except that the label-or-name choice uses the dbType
	 * argument instead of eMsLocale.DB_TYPE.
	 */
	public eMsResultSet (eMsConnection conn, java.sql.ResultSet result, String dbType) throws java.sql.SQLException {
		this.EMS_CONNECTION = conn;
		
		rs = result;
		rsmt = rs.getMetaData();
		colcount = rsmt.getColumnCount();

		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(256);
			buffer.setLength(0);
			for ( int i=1; i<=colcount; i++ ) {				
				if ( "mysql".equals(dbType) )
					buffer.append(rsmt.getColumnLabel(i).toUpperCase());
				else 
					buffer.append(rsmt.getColumnName(i).toUpperCase());
				buffer.append("|");
			}
			buffer.setLength(buffer.length()-1);
			
			HEADER_MAP = buffer.toString();
		} catch ( java.sql.SQLException e ) {
			throw e;
		} finally {
			buffer = null;
		}
	}
	
	public java.sql.ResultSet getResultSet () { return rs; }
	public String getHeaderString () { return HEADER_MAP; }
	public ResultSetMetaData getMetaData() throws SQLException {
		return this.rsmt;
	}
	public int getColumnCount() { return this.colcount; }

	public final String getIN_CHARSET() { return EMS_CONNECTION.getIN_CHARSET(); }	
	public final String getOUT_CHARSET() { return EMS_CONNECTION.getOUT_CHARSET(); }
	public final String getBASE_CHARSET() { return EMS_CONNECTION.getBASE_CHARSET(); }
	
	public boolean next() throws SQLException {
		try {
			// Puts an idle limit of 600 on the connection while the driver fetches the row. The
			// finally releases it whether next() returns or throws.
			this.EMS_CONNECTION.setIdleLimitTime(600);
			
			return rs.next();
		} catch ( java.sql.SQLException e ) {
			throw e;
		} finally {
			this.EMS_CONNECTION.releaseIdleLimitTime();
		}
	}
	
	public void close() {
		try {
			// Any failure while closing is ignored, so close() never throws.
			rs.close();
		} catch ( Exception e ) {	}
	}
	
	public String getString ( int idx ) throws SQLException {
		try {
			// The raw driver string is converted by the connection's decode before it is returned.
			return this.EMS_CONNECTION.decode( rs.getString(idx) );
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	public String getString ( String name ) throws SQLException {
		try {
			return this.EMS_CONNECTION.decode( rs.getString(name) );
		} catch ( SQLException e ) {
			log.error(e.getMessage());
			throw e;
		}
	}
	
	public byte[] getStringAsByteArray ( int idx ) throws SQLException {
		try {
			// Returns the connection's byte-array decoding of the column text rather than a
			// String.
			return this.EMS_CONNECTION.decodeByteArray( rs.getString(idx) );
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	public byte[] getStringAsByteArray( String name ) throws SQLException {
		try {
			return this.EMS_CONNECTION.decodeByteArray( rs.getString(name) );
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	public int getInt ( int idx ) throws SQLException {
		try {
			return rs.getInt(idx);
		} catch ( SQLException e ) {
			throw e;
		}
	}

	public int getInt ( String name ) throws SQLException {
		try {
			return rs.getInt(name);
		} catch ( SQLException e ) {
			throw e;
		}
	}

	public Timestamp getTimestamp ( int idx ) throws SQLException {
		try {
			return rs.getTimestamp(idx);
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	public java.io.InputStream getBinaryStream ( int idx ) throws SQLException {
		try {
			return rs.getBinaryStream(idx);
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	public java.io.InputStream getBinaryStream ( String name ) throws SQLException {
		try {
			return rs.getBinaryStream(name);
		} catch ( SQLException e ) {
			throw e;
		}
	}
	
	/**
	 * A null charset makes the conversion use the connection's output charset.
	 */
	public String getBinaryStreamAsString (int idx) throws Exception {
		return getBinaryStreamAsString(idx, null);
	}
	
	public String getBinaryStreamAsString (int idx, String charset) throws Exception {

		try {
			return ConvertBinaryStreamToString(rs.getBinaryStream(idx), charset);
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	public String getBinaryStreamAsString (String name) throws Exception {
		return getBinaryStreamAsString(name, null);
	}
	
	public String getBinaryStreamAsString (String name, String charset) throws Exception {

		try {
			return ConvertBinaryStreamToString(rs.getBinaryStream(name), charset);
		} catch ( Exception e ) {
			throw e;
		}
	}

	/**
	 * Reads the whole stream and decodes it with the given charset,
	 * or with the connection's output charset when none is given.
	 */
	protected final String ConvertBinaryStreamToString (java.io.InputStream in, String charset) throws Exception {
		// A null stream, such as one from an SQL NULL column, yields "" rather than null.
		if ( in==null ) return "";

		int bytes = 0;
		eMsByteArrayOutputStream __BUFFER__ = null;
		byte[] buffer = null;
		try {
			__BUFFER__ = eMsByteArrayOutputStream.getInstance();
			// The buffer comes from a pool, so it is emptied first; otherwise bytes left by an
			// earlier user would lead the result.
			__BUFFER__.flush();
			__BUFFER__.reset();
			
			buffer = ByteArrayContainer.getInstance();
			// read returns -1 only at end of stream; a read of 0 bytes appends nothing and the
			// loop continues.
			for ( ; (bytes=in.read(buffer))>=0; ) __BUFFER__.write(buffer, 0, bytes);
			
			__BUFFER__.flush();
			
			return __BUFFER__.toString( (charset==null ? EMS_CONNECTION.getOUT_CHARSET() : charset) );
		} catch ( Exception e ) {
			throw e;
		} finally {
			// The stream is closed and both pooled arrays are returned even when reading or
			// decoding fails.
			try {
				in.close();
			} catch ( Exception e ) {
			}

			ByteArrayContainer.recycleInstance(buffer);
			eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
		}
	}
	
	/**
	 * Chooses a reader from the declared column type. LONGVARCHAR and CLOB are read as characters
	 * and then decoded. BLOB bytes are decoded with the connection's input charset. Every other
	 * type goes through getString and decode.
	 */
	public String getCharStreamAsString (int idx) throws Exception {

		try {
			int dataType = rsmt.getColumnType(idx);
			switch ( dataType ) {
			case Types.LONGVARCHAR:
			case Types.CLOB:
				if ( log.isDebugEnabled() ) {
					log.debug("======= " + idx + " ==========" );
					log.debug("CLOB");
				}
				
				return ConvertCharStreamToString(rs.getCharacterStream(idx));
				
			case Types.BLOB:
				if ( log.isDebugEnabled() ) {
					log.debug("======= " + idx + " ==========" );
					log.debug("BLOB");
				}
				// The one-argument overload is used here, so BLOB bytes are decoded with the input
				// charset and not the output charset.
				return ConvertBinaryStreamToString(rs.getBinaryStream(idx));
				
			default:
				if ( log.isDebugEnabled() ) {
					log.debug("======= " + idx + " ==========" );
					log.debug("DEFAULT STRING");
				}
				return this.EMS_CONNECTION.decode( rs.getString(idx) );
			}
		} catch ( Exception e ) {
			throw e;
		}
	}

	/**
	 * Reads the whole stream and decodes it with the connection's input charset.
	 */
	protected final String ConvertBinaryStreamToString (java.io.InputStream in) throws Exception {
		if ( in==null ) return "";

		int bytes = 0;
		eMsByteArrayOutputStream __BUFFER__ = null;
		byte[] buffer = null;
		try {
			__BUFFER__ = eMsByteArrayOutputStream.getInstance();
			
			buffer = ByteArrayContainer.getInstance();
			for ( ; (bytes=in.read(buffer))>=0; ) __BUFFER__.write(buffer, 0, bytes);
			
			// Decodes with the connection's input charset, whereas the two-argument version
			// defaults to the output charset.
			return __BUFFER__.toString(EMS_CONNECTION.getIN_CHARSET());
		} catch ( Exception e ) {
			throw e;
		} finally {
			try {
				in.close();
			} catch ( Exception e ) {
			}

			ByteArrayContainer.recycleInstance(buffer);
			eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
		}
	}
	
	protected final String ConvertCharStreamToString (java.io.Reader in) throws Exception {
		if ( in==null ) return "";

		int bytes = 0;
		StringBuffer __BUFFER__ = null;
		char[] buffer = null;
		try {
			__BUFFER__ = new StringBuffer(256);
			__BUFFER__.setLength(0);
			
			buffer = CharArrayContainer.getInstance();
			// The characters are collected first and then decoded once as a whole string.
			for ( ; (bytes=in.read(buffer))>=0; ) __BUFFER__.append(buffer, 0, bytes);
			
			return EMS_CONNECTION.decode(__BUFFER__.toString());
		} catch ( Exception e ) {
			throw e;
		} finally {
			try {
				in.close();
			} catch ( Exception e ) {
			}

			CharArrayContainer.recycleInstance(buffer);
		}
	}
	
	/**
	 * Puts each column's decoded value under its upper-cased key. A later column with the same key
	 * replaces the earlier one. When attach_full is true, it also stores under TOTAL_SPOOL_LINE
	 * every value, encoded by DelimConvertor and joined with "|". For example, "a" and "b" give
	 * "a|b" when encoding leaves them unchanged.
	 */
	public synchronized void putToMap( java.util.Map data, boolean attach_full ) throws Exception {
		StringBuffer buffer = null;
		try {			
			if ( attach_full ) {
				buffer = new StringBuffer(1024);
				buffer.setLength(0);
			}
			
			for ( int i=1; i<=colcount; i++ ) {
				if ( log.isDebugEnabled() ) {
					log.debug("source:" + rs.getString(i));
					log.debug("target:" + this.EMS_CONNECTION.decode(rs.getString(i)));
				}
				
				if ( "mysql".equals(eMsLocale.DB_TYPE) )
					data.put(rsmt.getColumnLabel(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
				else
					data.put(rsmt.getColumnName(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
				
				if ( attach_full ) {
					DelimConvertor.encodeToBuffer(buffer, this.EMS_CONNECTION.decode(rs.getString(i)));
					
					buffer.append("|");
				}
			}
			
			if ( attach_full ) {
				// Removes the separator that follows the last value.
				buffer.setLength(buffer.length()-1);
				data.put( "TOTAL_SPOOL_LINE", buffer.toString() );
			}
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( attach_full ) {
				buffer = null;
			}
		}
	}
	
	/**
	 * Same as the other putToMap, except that the label-or-name choice uses the dbType argument.
	 */
	public synchronized void putToMap ( java.util.Map data, boolean attach_full, String dbType ) throws Exception {
		StringBuffer buffer = null;
		try {			
			if ( attach_full ) {
				buffer = new StringBuffer(1024);
				buffer.setLength(0);
			}
			
			for ( int i=1; i<=colcount; i++ ) {
				if ( log.isDebugEnabled() ) {
					log.debug("source:" + rs.getString(i));
					log.debug("target:" + this.EMS_CONNECTION.decode(rs.getString(i)));
				}
				
				if ( "mysql".equals(dbType) )
					data.put(rsmt.getColumnLabel(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
				else
					data.put(rsmt.getColumnName(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
				
				if ( attach_full ) {
					DelimConvertor.encodeToBuffer(buffer, this.EMS_CONNECTION.decode(rs.getString(i)));
					
					buffer.append("|");
				}
			}
			
			if ( attach_full ) {
				buffer.setLength(buffer.length()-1);
				data.put( "TOTAL_SPOOL_LINE", buffer.toString() );
			}
		} catch ( Exception e ) {
			throw e;
		} finally {
			if ( attach_full ) {
				buffer = null;
			}
		}
	}
	
	/**
	 * Appends to the caller's buffer instead of a new one. The final setLength removes only the
	 * "|" this loop wrote last, so text the caller placed earlier is kept.
	 */
	public synchronized void putToMapAndStringBuffer(StringBuffer __INNER_STRING_BUFFER__, java.util.Map data) throws Exception {

		for ( int i=1; i<=colcount; i++ ) {
			if ( "mysql".equals(eMsLocale.DB_TYPE) )
				data.put(rsmt.getColumnLabel(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
			else
			data.put(rsmt.getColumnName(i).toUpperCase(),this.EMS_CONNECTION.decode(rs.getString(i)));
			
			DelimConvertor.encodeToBuffer(__INNER_STRING_BUFFER__, this.EMS_CONNECTION.decode(rs.getString(i)));
			
			__INNER_STRING_BUFFER__.append("|");
		}
		
		__INNER_STRING_BUFFER__.setLength(__INNER_STRING_BUFFER__.length()-1);
	}

	/**
	 * Produces one bracket pair per column, for example "[ID|7][NAME|x]". Values are decoded but
	 * not passed through DelimConvertor.
	 */
	public synchronized void putToString (StringBuffer data) throws Exception {
		try {			
			for ( int i=1; i<=colcount; i++ ) {
				data.append("[");
				if ( "mysql".equals(eMsLocale.DB_TYPE) )
					data.append(rsmt.getColumnLabel(i).toUpperCase());
				else
					data.append(rsmt.getColumnName(i).toUpperCase());
						
				data.append("|");
				
				data.append(this.EMS_CONNECTION.decode(rs.getString(i)));

				data.append("]");
			}
		} catch ( Exception e ) {
			throw e;
		}
	}
	
	/**
	 * Tab-separated, with values left unquoted.
	 */
	public synchronized void putToWriter ( eMsFileWriter out) throws Exception {

		putToWriter(out, "\t", false);
	}

	public synchronized void putToWriter ( eMsFileWriter out, String delim) throws Exception {

		putToWriter(out, delim, false);
	}
	
	/**
	 * Column 1 is written before the loop, so the delimiter appears only between columns. For
	 * example, delim "," with addTT true writes "1","a" and then ends the line. The method needs
	 * at least one column.
	 */
	public synchronized void putToWriter ( eMsFileWriter out, String delim, boolean addTT) throws Exception {

		if (addTT)	out.write("\"");
		out.write( DelimConvertor.encode(getString(1)) );
		if (addTT)	out.write("\"");
		
		for ( int i=2; i<=colcount; i++ ) {
			out.write(delim);
			if (addTT)	out.write("\"");
			out.write( DelimConvertor.encode(getString(i)) );
			if (addTT)	out.write("\"");
		}
		
		out.println();
	}
	
}
