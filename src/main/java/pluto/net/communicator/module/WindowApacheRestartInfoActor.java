package pluto.net.communicator.module;

import pluto.net.communicator.InfoActor;
import pluto.net.communicator.InfoBeans;

public class WindowApacheRestartInfoActor implements InfoActor {

	@Override
	public void execute(InfoBeans arg) throws Exception {
		Runtime __RUNTIME__ = Runtime.getRuntime();

		// Each command is awaited before the next one starts, with a 10 second pause between stop
		// and start.
		Process __PROCESS__ = __RUNTIME__.exec("net stop apache");
		__PROCESS__.waitFor();
		__PROCESS__.getInputStream().close(); __PROCESS__.getErrorStream().close(); __PROCESS__.getOutputStream().close();
		
		try{
			Thread.sleep(10*1000);
		}catch(Exception e){
		}
		__PROCESS__ = __RUNTIME__.exec("net start apache");
		__PROCESS__.waitFor();
		__PROCESS__.getInputStream().close(); __PROCESS__.getErrorStream().close(); __PROCESS__.getOutputStream().close();
	}
}
