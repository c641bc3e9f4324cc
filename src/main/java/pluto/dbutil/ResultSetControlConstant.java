/*
 * Record type bytes for the result-set file format, and the value read returns at end of stream.
 */
package pluto.dbutil;

public interface ResultSetControlConstant {
	public static final int EOF = -1;
	public static final int TYPE_END = 0x30;
	public static final int TYPE_HEADER = 0x31;
	public static final int TYPE_BODY = 0x32;
}
