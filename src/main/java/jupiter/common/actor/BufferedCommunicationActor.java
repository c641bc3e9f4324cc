package jupiter.common.actor;

import pluto.util.recycle.BufferBin;

/**
 * A pool worker: BufferedAgentPool hands it its bin, thread group, index, delay and RSET limit;
 * its run() then takes the bin's spools on that thread.
 */
public interface BufferedCommunicationActor extends Runnable
{
	public void setParameter(BufferBin bin, ThreadGroup group, int name_idx, Integer inter_delay, int rset);

	public void setDomain(String domain);
}
