package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.mail.SendState;

/**
 * Delivers each recipient's rendered mail over SMTP: connect to the domain's MX, HELO, MAIL FROM,
 * RCPT TO, DATA, body, QUIT. Every step's outcome is logged through resultLog.
 */
public class MailSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor
{
	private static final Logger log = LoggerFactory.getLogger(MailSingleRcptBufferedCommunicationActor.class);

	public MailSingleRcptBufferedCommunicationActor() throws Exception
	{
	}

	@Override
	protected void work() throws Exception
	{
		CURR_STEP = -1;
		// Takes spool groups until the bin is empty; each group holds one domain's recipients.
		while(true)
		{
			if(RCPT_TO == null) RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
			if(RCPT_TO == null) break;

			if(log.isDebugEnabled()) log("pop up:" + RCPT_TO.toString());

			if(splitRcptInfo() == null) continue;

			while(PARSED_RCPT_INFO.size() > 0)
			{
				// parseRcptInfo has already logged a recipient it cannot render
				if(!parseRcptInfo(PARSED_RCPT_INFO.removeFirst())) continue;

				if(connection_delay > 0)
				{
					try
					{
						Thread.sleep(connection_delay);
					}
					catch(Exception e)
					{}
				}

				start_process(RCPT_ARRAY);
				try
				{
					if(deliver()) success_process(RCPT_ARRAY);
					else _error_process();
				}
				finally
				{
					closeConnection();
					CURR_STEP = -1;
				}
			}
		}
	}

	/**
	 * Runs the dialogue for RCPT_ARRAY's recipient and stops at the first failed step, whose
	 * result stays in sendState.
	 */
	protected boolean deliver()
	{
		String que_step = RCPT_ARRAY[9];
		String mailFrom = RCPT_ARRAY[6];

		connect(RCPT_ARRAY[7], que_step);
		if(sendState.isError()) return false;

		String helo = mailFrom != null && mailFrom.indexOf('@') > 0 ? mailFrom.substring(mailFrom.indexOf('@') + 1) : "localhost";
		step(SendState.HELO, helo, domain, que_step);
		if(sendState.isError()) return false;

		step(SendState.MAIL_FROM, mailFrom, domain, que_step);
		if(sendState.isError()) return false;

		step(SendState.RCPT_TO, RCPT_ARRAY[3], domain, que_step);
		if(sendState.isError()) return false;

		step(SendState.DATA, null, domain, que_step);
		if(sendState.isError()) return false;

		if(eMsLocale.MGS_FLAG)
		{
			step(SendState.SEQ, null, domain, que_step);
			if(sendState.isError()) return false;
		}

		step(SendState.DATA_BODY, RCPT_ARRAY[4], domain, que_step);
		return !sendState.isError();
	}

	@Override
	protected void all_error_process()
	{
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
