/*
 * Record-type markers shared by the result-set reader and writer.
 */
package pluto.io;

public interface eMsResultSetStream {
	
	public static final int TYPE_END    = 48;
	public static final int TYPE_HEADER = 49;
	public static final int TYPE_BODY   = 50;
	
}
