/*
 * Filter result that inherits the FilterLog keys and reports whether it is valid.
 */
package pluto.mail.filter;

public interface FilteringResult extends FilterLog
{
	public boolean isValid();
}
