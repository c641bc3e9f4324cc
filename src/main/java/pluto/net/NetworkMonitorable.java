package pluto.net;

/**
 * NetworkMonitorable Network Connection Monitor interface
 * 
 */
public interface NetworkMonitorable {
	
    /**
     * Implementations decide whether a session has exceeded its timeout, so a monitor can kill it.
     */
    public boolean isIdle();
    public void killSession();
    public String getConnectHost();
    public String getName();
}
