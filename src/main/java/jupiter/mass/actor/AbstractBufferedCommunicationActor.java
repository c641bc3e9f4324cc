/*
 * Runs a mail-sending worker on its own thread. The worker repeatedly takes recipient spool
 * entries from a shared BufferBin into RCPT_TO, hands each one to the subclass's work(), and
 * closes the connection after every entry. setParameter must come before execute, because it
 * creates the thread that execute starts. Results are written through start_process,
 * success_process and error_process, which read an RCPT_ARRAY filled by parseMemberInfoOnly or by
 * subclasses. The static counters are shared by every actor instance.
 */
package jupiter.mass.actor;

import java.util.concurrent.atomic.AtomicInteger;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.ErrorSpoolLogger;
import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;

import venus.spool.common.parser.MultiSpoolTokenizer;
import venus.spool.common.parser.SpoolAnalyzer;

public abstract class AbstractBufferedCommunicationActor extends SmtpCommunicator implements BufferedCommunicationActor, Bufferable
{
	private static final Logger			log													= LoggerFactory.getLogger(AbstractBufferedCommunicationActor.class);
	
	public static final int				RCPT_CONTAIN_LIMIT									= 5;
	
	public static final String			PARSING_RESULT_OK									= "OK";
	
	public static final String			PARSING_RESULT_CONTENT_INFO_FAIL					= "UNREGIST CONTENT INFO";
	
	/**
	 * Holds one recipient's parsed fields by fixed index: 0 send type, 1 post ID, 2 member ID, 3
	 * token, 5 next-step spool, 6 error text, 7 domain, 9 step, 10 list table, 11 TOKEN_ENCRYPT.
	 * The array is reused for every entry.
	 */
	protected String[]					RCPT_ARRAY											= new String[16];
	
	protected BufferBin					INNER_BUFFERED_BIN									= null;
	
	protected volatile boolean			alive												= false;
	private Thread						inner_worker										= null;
	protected int						connection_delay									= 0;
	protected int						rset_count											= 10;
	
	protected PlutoLinkedList			PARSED_RCPT_INFO									= null;
	protected MultiSpoolTokenizer		RCPT_INFO_TOKEN										= null;
	
	protected SpoolAnalyzer				SPOOL_ANALYZER										= null;
	
	/**
	 * <pre>
	 * 멀티발송 로그를 위한 총 발송량
	 * </pre>
	 */
	protected static AtomicInteger		totalSendCount										= new AtomicInteger(0);
	/**
	 * <pre>
	 * 멀티발송 로그를 위한 발송시간
	 * </pre>
	 */
	protected static Integer			spareMinute											= 0;

	public AbstractBufferedCommunicationActor() throws Exception
	{
		super(false);
		PARSED_RCPT_INFO = new PlutoLinkedList();
		RCPT_INFO_TOKEN = new MultiSpoolTokenizer("<*>");
		SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();

	}

	public void setBufferBin(BufferBin bin)
	{
		INNER_BUFFERED_BIN = bin;
	}

	/**
	 * Must run before execute(). The thread name joins the bin name and the index, so bin "B" with
	 * index 3 gives "B_Worker_3". A null delay becomes 0.
	 */
	public void setParameter(BufferBin bin, ThreadGroup group, int name_idx, Integer inter_delay, int rset)
	{
		String name = bin.getName() + "_Worker_" + String.valueOf(name_idx);

		setBufferBin(bin);
		setName(name);
		connection_delay = inter_delay == null ? 0 : inter_delay.intValue();
		if(log.isDebugEnabled())
		{
			log.debug(name + "=>INIT ORG SLEEP VALUE:" + inter_delay);
			log.debug(name + "=>INIT CONVERT SLEEP VALUE:" + connection_delay);
		}
		rset_count = rset;
		AGENT_IDX = name_idx;
		inner_worker = new Thread(group, this, name);
	}

	/**
	 * Starts the thread built in setParameter; before that, inner_worker is null and this throws a
	 * NullPointerException.
	 */
	public void execute()
	{
		inner_worker.start();
	}

	/**
	 * Resets the send state and closes the connection through clean(), then asks the bin to
	 * release this actor. run() calls it when its loop ends.
	 */
	public void destroy()
	{
		log.error(" Call destroy Method... from : " + Thread.currentThread().getName());
		clean();
		INNER_BUFFERED_BIN.destroy(this);
	}

	/**
	 * Clearing alive stops run() after its current entry. notifyAll wakes any thread waiting on
	 * this actor's monitor.
	 */
	public void setEnd()
	{
		log.error(" Call setEnd Method... from : " + Thread.currentThread().getName());
		alive = false;
		synchronized(this)
		{
			this.notifyAll();
		}
	}

	/**
	 * Ignores the domain passed by callers; clean() still sets the field to null directly.
	 */
	@Override
	public void setDomain(String domain)
	{
		
	}
	
	public void clean()
	{
		sendState.reset();
		domain = null;
		RCPT_TO = null;
		super.close();
	}

	public void run()
	{
		alive = true;
		synchronized(this)
		{
			this.notifyAll();
		}

		while(alive)
		{
			// get a buffered spool from buffer
			int bufferSize = INNER_BUFFERED_BIN.getBufferSize();
			log.debug("getBufferSize()... bufferSize: {}", bufferSize);
			// An empty buffer resets the static counters shared by all actors, so the multi-send
			// log totals start over.
			if(bufferSize < 1)
			{
				log.debug("Buffer is empty...");
				spareMinute = 0;
				totalSendCount = new AtomicInteger(0);
			}

			while(RCPT_TO == null && alive) RCPT_TO = INNER_BUFFERED_BIN.popup();
			if(RCPT_TO == null) continue;

			// work
			try
			{
				work();
			}
			catch(Throwable error)
			{
				log.error(" is catch Throwable : " + error.toString());
				log(StringConvertUtil.exToString(getName(), error));
				// Any failure marks the whole entry with code 99 and reports it through
				// all_error_process. Only ThreadDeath also stops the loop; other errors move on to
				// the next entry.
				sendState.set(error.toString(), "99");
				all_error_process();
				if(error instanceof ThreadDeath) alive = false;
			}
			finally
			{
				closeConnection();
			}
			if(alive == false) break;
		} // end of main loop

		log(getName() + " is die....");
		destroy();
	}

	public void log(String log)
	{
		INNER_BUFFERED_BIN.log(log);
	}

	protected abstract void all_success_process();

	protected void success_process(String[] _AGENT_ARRAY_)
	{
		resultLog(_AGENT_ARRAY_, "54", "00", sendState.getMESSAGE(), (short) 2, sendState.getMGS_SEQ());
	}

	protected void start_process(String[] _AGENT_ARRAY_)
	{
		resultLog(_AGENT_ARRAY_, "54", "--", "250 Start", (short) 1, sendState.getMGS_SEQ());
	}

	protected void error_process(String[] _AGENT_ARRAY_)
	{
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), sendState.getMESSAGE(), sendState.getLogLevel(), sendState
				.getMGS_SEQ());
	}

	/**
	 * Fills only the member slots, so slots 4 and 12–15 keep earlier values. The step is always
	 * raised by one before compose, so slot 5 holds the next step's spool, or null when there is
	 * none. On failure, slot 6 gets the exception text and the method returns false.
	 */
	protected boolean parseMemberInfoOnly(Object target)
	{
		try
		{
			SPOOL_ANALYZER.parse(target.toString());
			RCPT_ARRAY[0] = SPOOL_ANALYZER.getSendType();
			RCPT_ARRAY[1] = SPOOL_ANALYZER.getPostID();
			RCPT_ARRAY[2] = SPOOL_ANALYZER.getMemberID();
			RCPT_ARRAY[9] = SPOOL_ANALYZER.getStep();
			RCPT_ARRAY[3] = SPOOL_ANALYZER.getTokenID();
			RCPT_ARRAY[7] = SPOOL_ANALYZER.getDomain();
			RCPT_ARRAY[10] = SPOOL_ANALYZER.getListTable();
			RCPT_ARRAY[11] = SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");
			SPOOL_ANALYZER.setStep(SPOOL_ANALYZER.getIntStep() + 1);
			if (SPOOL_ANALYZER.isNextSpoolValid())
				RCPT_ARRAY[5] = SPOOL_ANALYZER.compose();
			else
				RCPT_ARRAY[5] = null;
			return true;
		}
		catch(Exception e)
		{
			if(log.isDebugEnabled()) log.error(target.toString(), e);
			log("error=>".concat(StringConvertUtil.exToString(e)));
			RCPT_ARRAY[6] = e.toString();
			ErrorSpoolLogger.put(target.toString().concat(" =>").concat(e.toString()));
			return false;
		}
	}

	/**
	 * Splits RCPT_TO with the "<*>" tokenizer into PARSED_RCPT_INFO, dropping blank tokens, and
	 * returns the domain the tokenizer found. It returns null when no token remains or when
	 * parsing fails.
	 */
	protected String splitRcptInfo()
	{
		try
		{
			RCPT_INFO_TOKEN.parse(RCPT_TO.toString());
			PARSED_RCPT_INFO.clear();
			String NEXT;
			while(RCPT_INFO_TOKEN.hasMoreTokens())
			{
				NEXT = RCPT_INFO_TOKEN.nextToken();
				if(NEXT.trim().length() < 1) continue;
				PARSED_RCPT_INFO.add(NEXT);
			}
			if(PARSED_RCPT_INFO.size() == 0) return null;
			return RCPT_INFO_TOKEN.getDomain();
		}
		catch(Exception e)
		{
			if(log.isDebugEnabled()) log.error(RCPT_TO.toString(), e);
			ErrorSpoolLogger.put(RCPT_TO.toString().concat(" =>").concat(e.toString()));
			return null;
		}
		finally
		{
			// Always clears RCPT_TO so run() fetches a new entry on its next pass.
			RCPT_TO = null;
		}
		
	}

	protected abstract void work() throws Exception;

	protected abstract void all_start_process();

	protected abstract void all_error_process();
}
