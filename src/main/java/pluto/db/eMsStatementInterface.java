/*
 * Contract for statements that bind to an eMsConnection and check SQL.
 */
package pluto.db;

public interface eMsStatementInterface {
	public void connectTo(pluto.db.eMsConnection conn) throws java.sql.SQLException;
	public void close();
	
	public boolean check ( String SQL);
}
