/*
 * Turns one recipient spool line into a rendered message. parseRcptInfo parses the line and looks
 * up content and spool info by post ID. It then loads the member's mapping data inline, from an
 * isam range or from a file, builds _MEMBER_HASH_ from it plus member and encoded tracking values,
 * and renders the body into RCPT_ARRAY slot 4. Any failure there logs a start result and an error
 * result and returns false. parsedListAllErrorProcess reports the entries still queued in
 * PARSED_RCPT_INFO as failed.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.ChannelType;

import freemarker20.ext.beans.StaticModels;
import freemarker20.template.SimpleHash;

import java.io.ByteArrayOutputStream;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.convert.SHA256;
import pluto.util.convert.TrackingInfoConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.handler.LongMappingSpoolReader;
import venus.spool.common.parser.SpoolHashParser;

public abstract class AbstractSingleRcptCommunicationActor extends AbstractBufferedCommunicationActor
{
	private static final Logger		log	= LoggerFactory
												.getLogger(AbstractSingleRcptCommunicationActor.class);

	protected SpoolHashParser		SPOOL_TO_HASH_PARSER				= new SpoolHashParser("|");

	protected SimpleHash			_DEFAULT_HASH_						= new SimpleHash();

	public AbstractSingleRcptCommunicationActor() throws Exception
	{
	}

	protected boolean parseRcptInfo(Object target)
	{
		try
		{
			// Clears every slot except 8 so nothing carries over from the previous recipient.
			RCPT_ARRAY[0] = null;
			RCPT_ARRAY[1] = null;
			RCPT_ARRAY[2] = null;
			RCPT_ARRAY[3] = null;
			RCPT_ARRAY[7] = null;
			RCPT_ARRAY[6] = null;
			RCPT_ARRAY[9] = null;
			RCPT_ARRAY[10] = null;
			RCPT_ARRAY[5] = null;
			RCPT_ARRAY[4] = null;
			RCPT_ARRAY[12] = null;
			RCPT_ARRAY[13] = null;
			RCPT_ARRAY[14] = null;
			RCPT_ARRAY[15] = null;
			RCPT_ARRAY[11] = null;
			
			SPOOL_ANALYZER.parse(target.toString());
			
			RCPT_ARRAY[0] = SPOOL_ANALYZER.getSendType();
			RCPT_ARRAY[1] = SPOOL_ANALYZER.getPostID();
			RCPT_ARRAY[2] = SPOOL_ANALYZER.getMemberID();
			RCPT_ARRAY[3] = SPOOL_ANALYZER.getTokenID();
			RCPT_ARRAY[7] = SPOOL_ANALYZER.getDomain();
			RCPT_ARRAY[9] = SPOOL_ANALYZER.getStep();
			RCPT_ARRAY[10] = SPOOL_ANALYZER.getListTable();
			RCPT_ARRAY[12] = SPOOL_ANALYZER.getRowid();
			RCPT_ARRAY[13] = SPOOL_ANALYZER.getOs();
			RCPT_ARRAY[14] = SPOOL_ANALYZER.getNotiflag();
			RCPT_ARRAY[15] = SPOOL_ANALYZER.getPriority();
			RCPT_ARRAY[11] = SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT");
			
			String _POST_ID_ = SPOOL_ANALYZER.getPostID();
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(_POST_ID_);
			SpoolInfo sendSpoolInfo = SpoolInfoManager.getSpoolInfo(_POST_ID_);

			// Without content info, the entry is written to the error spool with its post ID and
			// reported with code 99; no body is rendered.
			if(sendContentInfo == null)
			{
				RCPT_ARRAY[6] = PARSING_RESULT_CONTENT_INFO_FAIL;
				ErrorSpoolLogger.put(target.toString().concat(" =>").concat(PARSING_RESULT_CONTENT_INFO_FAIL).concat(":").concat(_POST_ID_));
				sendState.set("900 CANNOT FIND CONTENT INFO", "99");
				start_process(RCPT_ARRAY);
				error_process(RCPT_ARRAY);
				return false;
			}

			// On success, slot 6 carries the return path rather than error text.
			RCPT_ARRAY[6] = sendContentInfo.getReturnPath();

			String MEMBER_TOKEN = SPOOL_ANALYZER.getTokenID();
			String MEMBER_ID = SPOOL_ANALYZER.getMemberID();
			String MEMBER_NAME = SPOOL_ANALYZER.getMemberName();
			String MAPPING = SPOOL_ANALYZER.getMapping();
			SPOOL_ANALYZER.getRowid();
			SPOOL_ANALYZER.getOs();
			SPOOL_ANALYZER.getNotiflag();
				
			// A non-numeric step throws here and is handled by the catch below.
			int STEP = Integer.parseInt(SPOOL_ANALYZER.getStep());

			ByteArrayOutputStream INNER_BYTE_ARRAY = new ByteArrayOutputStream(18000);
			if(MAPPING != null && MAPPING.startsWith("isam://"))
			{
				INNER_BYTE_ARRAY.reset();

				int idx_of_comma = MAPPING.indexOf(",", 7);
				int idx_of_at = MAPPING.indexOf("@", idx_of_comma);
				long start = Long.parseLong(MAPPING.substring(7, idx_of_comma));
				long end = Long.parseLong(MAPPING.substring(idx_of_comma + 1, idx_of_at));
				LongMappingSpoolReader reader = LongMappingSpoolReader.getInstance(MAPPING.substring(idx_of_at + 1).replace('\\', '/'));
				reader.inner_get(start, end, INNER_BYTE_ARRAY);
				MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
			}
			else if(MAPPING != null && MAPPING.startsWith("file://"))
			{
				synchronized(INNER_BYTE_ARRAY)
				{
					INNER_BYTE_ARRAY.reset();
					FileElement.putFileBodyToStream(MAPPING.substring(7), INNER_BYTE_ARRAY);
					MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
				}
			}

			// The hash is reused between recipients, so it must be emptied before filling.
			_MEMBER_HASH_.clear();

			if(MAPPING != null && MAPPING.startsWith("#P#:")) // advanced_mapping is on
			{
				StringConvertUtil.ConvertStringToSimpleHash(_MEMBER_HASH_, MAPPING);
			}
			else if(MAPPING != null)
			{
				// Plain mapping text is split on the spool's own delimiter and keyed by its header
				// names.
				SPOOL_TO_HASH_PARSER.setDelim(sendSpoolInfo.getSpoolDelimit());
				SPOOL_TO_HASH_PARSER.parse(_MEMBER_HASH_, MAPPING, sendSpoolInfo.getHEADER_KEY_MAP("|"), sendSpoolInfo.getDefaultSimpleHashMapping());
			}

			if(_MEMBER_HASH_.containsKey("SERIAL_MAPPING")) // serial parsing is on
			{
				// Expands the SERIAL_MAPPING value, split by the serial delimiter, into the same
				// hash.
				SPOOL_TO_HASH_PARSER.parseSerialMapping(_MEMBER_HASH_, _MEMBER_HASH_.getAsString("SERIAL_MAPPING"), sendSpoolInfo.getSerialDelimit());
			}

			// 보안 플래그: "값^헤더" 형식이면 헤더 부분은 TEST_ATTACH_HEADER로 설정
			String sAdditionalInfo = SPOOL_ANALYZER.getSecureFlag();
			
			if(!StringUtil.isNull(sAdditionalInfo) && !sAdditionalInfo.equalsIgnoreCase("null"))
			{
				// The caret must come after at least one character. "A1^X-Hdr" gives EMS_M_SECURE
				// "A1" and header "X-Hdr", while "^X-Hdr" is stored whole as EMS_M_SECURE.
				int idxAdditionalInfo = sAdditionalInfo.indexOf("^");
				
				if (idxAdditionalInfo > 0)
				{
					_MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo.substring(0,idxAdditionalInfo ));
					sendContentInfo.getScheduleInfo().setProperty("TEST_ATTACH_HEADER", sAdditionalInfo.substring(idxAdditionalInfo+1) );
				}
				else
				{
					_MEMBER_HASH_.put("EMS_M_SECURE", sAdditionalInfo);
				}
			}
		
			// The token fills the email and phone keys alike; TMS_M_ID may be replaced just below.
			_MEMBER_HASH_.put("m_id", MEMBER_ID);
			_MEMBER_HASH_.put("m_email", MEMBER_TOKEN);
			_MEMBER_HASH_.put("m_name", MEMBER_NAME);
			_MEMBER_HASH_.put("p_id", _POST_ID_);
			
			_MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID);
			_MEMBER_HASH_.put("EMS_M_ID", MEMBER_ID);
			_MEMBER_HASH_.put("TMS_M_TOKEN", MEMBER_TOKEN);
			_MEMBER_HASH_.put("TMS_M_EMAIL", MEMBER_TOKEN);
			_MEMBER_HASH_.put("EMS_M_TOKEN", MEMBER_TOKEN);
			_MEMBER_HASH_.put("EMS_M_EMAIL", MEMBER_TOKEN);
			
			_MEMBER_HASH_.put("EMS_M_PHONE", MEMBER_TOKEN);
			
			_MEMBER_HASH_.put("TMS_M_NAME", MEMBER_NAME);
			_MEMBER_HASH_.put("EMS_M_NAME", MEMBER_NAME);

			String channelType = sendContentInfo.getScheduleInfo().getProperty("CHANNEL_TYPE", ""); // 채널구분
			if(!ChannelType.PUSH.getCode().equals(channelType)) { // 푸시 채널이 아닌 경우에만 TMS_M_PHONE 설정
				_MEMBER_HASH_.put("TMS_M_PHONE", MEMBER_TOKEN);
			}
			// When an underscore follows the first character, the ID is split at the last
			// underscore. "user_7" gives TMS_M_ID "user" and TMS_M_ID_SEQ "7", while m_id and
			// EMS_M_ID keep "user_7".
			int idx_member_sep = MEMBER_ID.lastIndexOf("_");
			if(idx_member_sep > 0)
			{ // m_id와 별개로 시리얼 형태로 m_id를 보유한 경우		
				_MEMBER_HASH_.put("TMS_M_ID", MEMBER_ID.substring(0, idx_member_sep));
				_MEMBER_HASH_.put("TMS_M_ID_SEQ", MEMBER_ID.substring(idx_member_sep + 1));
			}

			_MEMBER_HASH_.put("enc_p_id", TrackingInfoConvertor.enc_MAIL_ID(_POST_ID_));
			_MEMBER_HASH_.put("enc_mid", TrackingInfoConvertor.enc_MEMBER_ID(MEMBER_ID));
			_MEMBER_HASH_.put("enc_email", SHA256.encode(MEMBER_TOKEN));
			_MEMBER_HASH_.put("enc_s_type", TrackingInfoConvertor.enc_SEND_TYPE(SPOOL_ANALYZER.getSendType()));
			_MEMBER_HASH_.put("enc_t_close", TrackingInfoConvertor.enc_CLOSE(SPOOL_ANALYZER.getLimitDate()));

			_MEMBER_HASH_.put("statics", StaticModels.INSTANCE);
			// Only s_type maps CAMP to MASS; enc_s_type above was built from the raw send type.
			String s_type = SPOOL_ANALYZER.getSendType();
			if(s_type.equals("CAMP"))
			{
				s_type = "MASS";
			}
			_MEMBER_HASH_.put("s_type", s_type);

			// The step is raised only when a next spool exists, and slot 5 gets that composed
			// spool.
			if(SPOOL_ANALYZER.isNextSpoolValid()) {
				SPOOL_ANALYZER.setStep(STEP + 1);
				RCPT_ARRAY[5] = SPOOL_ANALYZER.compose();
			}
			else
				RCPT_ARRAY[5] = null;


			// Rendered last so the body sees every value put into the hash above.
			RCPT_ARRAY[4] = sendContentInfo.getResultMailBody(_MEMBER_HASH_, sendSpoolInfo.getDefaultMapping(), sendContentInfo.getScheduleInfo());
			return true;
		}
		catch(Throwable thw)
		{
			log.error(getName(), thw);
			log("error=>".concat(StringConvertUtil.exToString(thw)));
			RCPT_ARRAY[6] = thw.toString();
			ErrorSpoolLogger.put(target.toString().concat(" =>").concat(thw.toString()));
			sendState.set("900 MAIL INFO MAKE ERROR=>" + thw.toString(), "99");
			start_process(RCPT_ARRAY);
			error_process(RCPT_ARRAY);
			return false;
		}
	}

	protected void all_success_process()
	{
	}

	protected void all_start_process()
	{
	}

	/**
	 * Log level 6 reports the failure for the whole entry through all_error_process; any other
	 * level reports just the current recipient.
	 */
	protected void _error_process()
	{
		switch(sendState.getLogLevel())
		{
		case 6 :
			all_error_process();
			break;
		default :
			error_process(RCPT_ARRAY);
			break;
		}
	}

	protected void all_error_process()
	{

	}

	/**
	 * Drains PARSED_RCPT_INFO, logging a start result and an error result with the current
	 * sendState for each entry. Entries that parseMemberInfoOnly cannot parse are skipped, since
	 * it has already written them to the error spool.
	 */
	protected void parsedListAllErrorProcess()
	{
		Object NEXT_SPOOL;
		while(PARSED_RCPT_INFO.size() > 0)
		{
			NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
			if(!parseMemberInfoOnly(NEXT_SPOOL)) continue;

			start_process(RCPT_ARRAY);
			error_process(RCPT_ARRAY);
		}
	}

	protected abstract void work() throws Exception;
}
