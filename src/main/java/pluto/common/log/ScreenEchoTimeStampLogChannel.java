/*
 * Channel whose write passes each record unchanged to TimeStampLogChannel.
 */
package pluto.common.log;

public class ScreenEchoTimeStampLogChannel extends TimeStampLogChannel {
    public void write(String log) throws Exception {
        super.write(log);
    }
}
