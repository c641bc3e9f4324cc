/*
 * Database-writing stage that turns a record into a result string, manages its own eMsConnection,
 * brackets work between setStart and setEnd, and can take a default updator.
 */
package pluto.log;

import pluto.db.eMsConnection;

public interface LogUpdator extends Log
{
	public String update(Object info) throws Exception;

	public void setUpdateRules(Object rules) throws Exception;
	public void init_connection(eMsConnection connection) throws Exception;
	public void clear_connection();
	public void ensureDBConnection() throws Exception;

	public void setStart() 	throws Exception;
	public void setEnd() 	throws Exception;

	public void setDefaultUpdator(LogUpdator updator);
}
