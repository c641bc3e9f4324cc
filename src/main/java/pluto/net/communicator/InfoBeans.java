/*
 * Holds one monitoring request as string properties: the server IP, port and handler under
 * reserved '#'-prefixed keys, and the command arguments in the same table. getArgs returns the
 * bean itself, so arguments, server fields and any result an actor writes back all share one map.
 */
package pluto.net.communicator;

import java.util.Properties;

/**
 * 모니터링 info 객체
 *  
 */
public class InfoBeans extends Properties {
	public static final String KEY_SERVER_IP = "#KEY_SERVER_IP";
	public static final String KEY_SERVER_PORT = "#KEY_SERVER_PORT";
	public static final String KEY_SERVER_HANDLER = "#KEY_SERVER_HANDLER";

	public InfoBeans() {

		super();
	}

	public String getServerIP() {

		return super.getProperty(KEY_SERVER_IP);
	}

	public void setServerIP(String serverIP) {

		super.setProperty(KEY_SERVER_IP, serverIP);
	}

	public int getServerPORT() {

		// The port is stored as text; if it was never set, Integer.parseInt receives null and
		// throws NumberFormatException.
		return Integer.parseInt(super.getProperty(KEY_SERVER_PORT));
	}

	public void setServerPORT(int serverPORT) {
		
		super.setProperty(KEY_SERVER_PORT, String.valueOf(serverPORT));
	}

	public String getHandler() {

		return super.getProperty(KEY_SERVER_HANDLER);
	}

	public void setHandler(String handler) {

		super.setProperty(KEY_SERVER_HANDLER, handler);

	}

	/**
     * 해당 명령에 따른 인자값을 리턴합니다.
     */
    public Properties getArgs() {
        // Writes to the returned Properties, such as the RESULT an actor sets, land in this bean.
        return this;
    }
    /*
     * 인자값을 설정합니다.
     */
    public void setArgs(Properties args) {
        // Copies every entry in, replacing values whose keys already exist, including the reserved
        // server keys.
        putAll(args);
    }
}
