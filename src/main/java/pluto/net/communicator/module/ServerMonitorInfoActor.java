/*
 * Copies the JVM's current total and free memory, in bytes as decimal strings, into the properties
 * held by the incoming InfoBeans.
 */
package pluto.net.communicator.module;

import java.util.Properties;

import pluto.net.communicator.InfoActor;
import pluto.net.communicator.InfoBeans;

public class ServerMonitorInfoActor implements InfoActor {

	@Override
	public void execute(InfoBeans arg) throws Exception {
		Properties prop = arg.getArgs();
		
		prop.setProperty("SERVER TOTAL MEM",String.valueOf(Runtime.getRuntime().totalMemory()));
		prop.setProperty("SERVER FREE MEM",String.valueOf(Runtime.getRuntime().freeMemory()));
	}

}
