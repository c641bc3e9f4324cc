/*
 * Schedules a process exit: execute logs a warning and returns at once, while a new thread waits
 * five seconds and then calls System.exit with status 1.
 */
package pluto.net.communicator.module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.net.communicator.InfoActor;
import pluto.net.communicator.InfoBeans;

public class ServerShutdownInfoActor implements InfoActor {
	
	private static final Logger log = LoggerFactory.getLogger(ServerShutdownInfoActor.class);

	@Override
	public void execute(InfoBeans arg) throws Exception {
		
		Runnable run = new Runnable(){
			public void run(){
				// An interrupted sleep is ignored, so the exit then comes sooner.
				try{
					Thread.sleep(5000);
				}catch(Exception e){
				}
				log.error("Server is Shutdown");
				System.exit(1);
			}
		};
		
		log.error("Server going to Shutdown.... in 5sec....");
		
		Thread stop = new Thread(run);
		stop.start();

	}

}
