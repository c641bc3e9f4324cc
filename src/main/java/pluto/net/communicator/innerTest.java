/*
 * Runs a standalone monitor server on port 9001. It initializes ServerStatusInfo from fixed
 * properties, then accepts connections in an endless loop and starts a MonitorWorker thread for
 * each socket. Errors while accepting are logged and followed by a ten-second pause before the
 * next accept.
 */
package pluto.net.communicator;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class innerTest {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(innerTest.class.getName());
      
   public static void main(String [] arg) throws Exception{
       Properties prop   =  new Properties();
       prop.setProperty("server.key", "M1S001");
       prop.setProperty("refresh.cycle","10000");
       prop.setProperty("date.format","yyyy-MM-dd  HH:mm:ss");
       ServerStatusInfo.init(prop);
       ServerSocket s_socket           =  null;
       try{
          s_socket       = new ServerSocket(9001,10);

          while(true){
             try{
                  Socket  ReceiveSocket  =  s_socket.accept();
                  // Only the counter call is inside this loop, so each connection adds ten to the
                  // pushed count and then starts exactly one worker.
                  for(int i=0; i < 10; i++)
                     ServerStatusInfo.plusPushedCnt();
                       //-member Thread-
                         MonitorWorker  myWorker = new MonitorWorker(pluto.lang.eMsLocale.EMS_ROOT_THREAD_GROUP, "Actor#".concat(ReceiveSocket.getInetAddress().getHostAddress()).concat("@").concat(String.valueOf(System.currentTimeMillis())), ReceiveSocket);
                         // The worker's name joins the client address and the current millisecond.
                         myWorker.start();
             }catch(Exception w){
                  log.error("error", w);
                  try{
                       Thread.sleep(10000);
                  }catch(Exception dont){}
             }
          }
       }catch(Exception e){
          log.error("Exception", e);
       }finally{
          if(s_socket != null){
              try{ s_socket.close(); }catch(Exception e){}
          }
       }
   }
}
