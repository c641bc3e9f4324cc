/*
 * Handles a stop request for a running log search by adding THREAD_NAME to SendLogFindActor's
 * stop_list when run_list holds that name, so the search with that name ends at its next check.
 */
package pluto.net.communicator;

import java.util.Properties;

import pluto.util.Cal;

public class SendLogFindStopActor extends pluto.lang.Name implements InfoActor {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SendLogFindStopActor.class.getName());

    public SendLogFindStopActor(){
            this.setName("SendLogFindStopActor"+Cal.getSerialDate());
   }

   public void execute(InfoBeans args) throws Exception {
          log.info("[execute SendLogFindStopActor]...[start]");
          Properties prop   =  args.getArgs();
          String      thread_name     =  prop.getProperty("THREAD_NAME");

          if (SendLogFindActor.run_list.contains(thread_name)) SendLogFindActor.stop_list.add(thread_name);
          // RESULT reports the stop even when the name was not in run_list and nothing was queued.
          prop.setProperty("RESULT", "[thread stop]"+thread_name);
          log.info("[execute SendLogFindStopActor]...[end]");
    }
}
