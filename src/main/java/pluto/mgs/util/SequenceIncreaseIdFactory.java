/*
 * Hands out sequence ids as decimal strings from an atomic counter that starts at 10000000. When
 * run is started on a thread, it calls the parent's run and then wakes once a day. If the counter
 * has passed 2047483647 by then, it sets it back to 10000000. The counter is the only state that
 * createSequence and run share.
 */
package pluto.mgs.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * シーケンス独自発行用クラス
 */
public class SequenceIncreaseIdFactory extends SequenceIdFactory implements Runnable
{
    private static final Logger log = LoggerFactory.getLogger(SequenceIncreaseIdFactory.class);
    private AtomicInteger id = new AtomicInteger(10000000);

    @Override public void run()
    {
        super.run();
        while (true)
        {
            try
            {
                Thread.sleep(1 * 24 * 60 * 60 * 1000L);
                // If the value is above 2047483647, it is reset to
                // 10000000.
                if (id.get() > 2047483647)
                {
                    id.set(10000000);
                }
            }
            catch (Exception e)
            {
                log.error("Exception",e);
            }
        }
    }

    /**
     * SequenceIdを生成して返す。
     * @return String
     */
    @Override public String createSequence()
    {
        // getAndIncrement returns the value from before the increment, so the first call yields
        // "10000000" and concurrent callers each get a distinct number between resets.
        return ""+id.getAndIncrement();
    }
}
