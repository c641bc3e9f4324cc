/*
 * Restarts a Windows service by running net stop and then net start for it, waiting for each
 * command to finish before going on.
 */
package pluto.net.communicator.module;

import pluto.net.communicator.InfoActor;
import pluto.net.communicator.InfoBeans;
import pluto.net.communicator.SendLogFindActor;

public class WindowApacheRestartInfoActor implements InfoActor {

	@Override
	public void execute(InfoBeans arg) throws Exception {
		Runtime __RUNTIME__ = Runtime.getRuntime();

		Process __PROCESS__ = __RUNTIME__.exec("net stop apache");
		__PROCESS__.waitFor();
		SendLogFindActor.closeProcess(__PROCESS__);
		
		// Ten-second pause between stop and start; an interrupted sleep is ignored and start runs
		// sooner.
		try{
			Thread.sleep(10*1000);
		}catch(Exception e){
		}
		__PROCESS__ = __RUNTIME__.exec("net start apache");
		__PROCESS__.waitFor();
		SendLogFindActor.closeProcess(__PROCESS__);
	}
}
