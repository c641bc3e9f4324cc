package pluto.mail.filter;

import java.util.Properties;

/**
 * A return-mail filter registered by PatternFilterContainer: built by its no-argument constructor,
 * then given the filter element's ext values.
 */
public interface ReturnFilter
{
	public void init(Properties prop) throws Exception;
}
