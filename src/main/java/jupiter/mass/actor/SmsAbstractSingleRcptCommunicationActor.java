package jupiter.mass.actor;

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
import pluto.util.convert.TrackingInfoConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.handler.LongMappingSpoolReader;
import venus.spool.common.parser.SpoolHashParser;

public abstract class SmsAbstractSingleRcptCommunicationActor extends AbstractBufferedCommunicationActor 
{
    private static final Logger log = LoggerFactory.getLogger(SmsAbstractSingleRcptCommunicationActor.class);
    /**
     * Splits mapping lines that do not start with #P#:. The delimiter is reset from the post's
     * spool settings before each parse, so the "|" given here is only its starting value.
     */
    protected SpoolHashParser SPOOL_TO_HASH_PARSER = new SpoolHashParser("|");
    protected SimpleHash _DEFAULT_HASH_ = new SimpleHash();

    public SmsAbstractSingleRcptCommunicationActor() throws Exception
    { }

    /**
     * Returns true only when slot 4 holds a rendered body. On every false return, start and error
     * have already been logged for the recipient, so callers just skip it.
     */
    protected boolean parseRcptInfo(Object target) 
    {
        try
        {
            // Clears the slots this method sets before parsing, so a failure partway through never
            // passes values from the previous recipient to start_process and error_process.
            RCPT_ARRAY[0] = null;
            RCPT_ARRAY[1] = null;
            RCPT_ARRAY[2] = null;
            RCPT_ARRAY[3] = null; // TO ADDRESS
            RCPT_ARRAY[7] = null;
            RCPT_ARRAY[6] = null; // RETURN PATH
            RCPT_ARRAY[9] = null;
            RCPT_ARRAY[10] = null;
            RCPT_ARRAY[5] = null;// NEXT SPOOL
            RCPT_ARRAY[4] = null; // MESSAGE BODY

            RCPT_ARRAY[12] = null;
	        RCPT_ARRAY[13] = null;
            RCPT_ARRAY[14] = null;

            SPOOL_ANALYZER.parse(target.toString());
            RCPT_ARRAY[0] = SPOOL_ANALYZER.getSendType();
            RCPT_ARRAY[1] = SPOOL_ANALYZER.getPostID();
            RCPT_ARRAY[2] = SPOOL_ANALYZER.getMemberID();
            RCPT_ARRAY[3] = SPOOL_ANALYZER.getTokenID(); // TO ADDRESS
            RCPT_ARRAY[7] = SPOOL_ANALYZER.getDomain();
            RCPT_ARRAY[9] = SPOOL_ANALYZER.getStep() ;
            RCPT_ARRAY[10] = SPOOL_ANALYZER.getListTable() ;

            RCPT_ARRAY[12] = SPOOL_ANALYZER.getRowid() ;
	        RCPT_ARRAY[13] = SPOOL_ANALYZER.getOs() ;
            RCPT_ARRAY[14] = SPOOL_ANALYZER.getNotiflag();

            String _POST_ID_ = SPOOL_ANALYZER.getPostID();
            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(_POST_ID_) ;
            SpoolInfo sendSpoolInfo = SpoolInfoManager.getSpoolInfo(_POST_ID_) ;
            // Without content info there is no return path or body template, so the recipient is
            // failed here, with the post id appended to the error spool line.
            if (sendContentInfo == null)
            {
                RCPT_ARRAY[6] = "UNREGIST CONTENT INFO";
                ErrorSpoolLogger.put(target.toString().concat(" =>").concat(RCPT_ARRAY[6]).concat(":").concat(_POST_ID_));

                sendState.set("900 CANNOT FIND CONTENT INFO", "99");
                start_process(RCPT_ARRAY);
                error_process(RCPT_ARRAY);
                return false;
            }

            // This return path is provisional; it is overwritten below from the member data once
            // the mapping is parsed.
            RCPT_ARRAY[6] = sendContentInfo.getReturnPath();

            String MEMBER_TOKEN = SPOOL_ANALYZER.getTokenID();
            String MEMBER_ID    = SPOOL_ANALYZER.getMemberID();
            String MEMBER_NAME  = SPOOL_ANALYZER.getMemberName();

            String MAPPING = SPOOL_ANALYZER.getMapping();
            // Parsed here so that a non-numeric step fails before any member data is read; the
            // value is used later to advance the step for the next spool.
            int STEP = Integer.parseInt(SPOOL_ANALYZER.getStep());
            
            ByteArrayOutputStream INNER_BYTE_ARRAY = new ByteArrayOutputStream(18000);
            
            if (MAPPING != null && MAPPING.startsWith("isam://") == true) 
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
            else if (MAPPING != null && MAPPING.startsWith("file://") == true) 
            {
                synchronized (INNER_BYTE_ARRAY) 
                {
                    INNER_BYTE_ARRAY.reset();
                    FileElement.putFileBodyToStream(MAPPING.substring(7), INNER_BYTE_ARRAY);
                    MAPPING = INNER_BYTE_ARRAY.toString(eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
                }
            }

            _MEMBER_HASH_.clear();
            // Mapping text starting with #P#: goes through StringConvertUtil. Anything else is
            // split on the spool delimiter and keyed by the spool's header key map, with the spool
            // defaults applied.
            if(MAPPING.startsWith("#P#:")) 
            {
                StringConvertUtil.ConvertStringToSimpleHash(_MEMBER_HASH_, MAPPING);
            } 
            else 
            {
                SPOOL_TO_HASH_PARSER.setDelim(sendSpoolInfo.getSpoolDelimit());
                SPOOL_TO_HASH_PARSER.parse(_MEMBER_HASH_, MAPPING, sendSpoolInfo.getHEADER_KEY_MAP("|"), sendSpoolInfo.getDefaultSimpleHashMapping());
            }

            // The sender put in slot 6 is FROM_EMAIL when the member data has it; otherwise it is
            // FROM_NUMBER, which may also be null.
            RCPT_ARRAY[6] = _MEMBER_HASH_.getAsString("FROM_EMAIL") == null ? _MEMBER_HASH_.getAsString("FROM_NUMBER") : _MEMBER_HASH_.getAsString("FROM_EMAIL");

            // SERIAL_MAPPING holds further fields packed with the spool's serial delimiter, and
            // they are parsed into the same hash.
            if(_MEMBER_HASH_.containsKey("SERIAL_MAPPING"))
            {
                SPOOL_TO_HASH_PARSER.parseSerialMapping(
                    _MEMBER_HASH_, _MEMBER_HASH_.getAsString("SERIAL_MAPPING"), sendSpoolInfo.getSerialDelimit());
            }

            // Spool-level identity is put after the mapping parse, so these keys replace any
            // mapping fields with the same names.
            _MEMBER_HASH_.put("m_id"   , MEMBER_ID);
            _MEMBER_HASH_.put("m_email" , MEMBER_TOKEN);
            _MEMBER_HASH_.put("m_name" , MEMBER_NAME);
            _MEMBER_HASH_.put("p_id"   , _POST_ID_);

            _MEMBER_HASH_.put("TMS_M_ID"   , MEMBER_ID);
            _MEMBER_HASH_.put("TMS_M_TOKEN" , MEMBER_TOKEN);
            _MEMBER_HASH_.put("TMS_M_NAME" , MEMBER_NAME);

            // A member id with an underscore after its first character is split on the last
            // underscore: abc_12 gives TMS_M_ID abc and TMS_M_ID_SEQ 12. An id that starts with an
            // underscore, or has none, keeps the full id.
            int idx_member_sep = MEMBER_ID.lastIndexOf("_");
            if(idx_member_sep > 0)
            {
                _MEMBER_HASH_.put("TMS_M_ID"   , MEMBER_ID.substring(0, idx_member_sep));
                _MEMBER_HASH_.put("TMS_M_ID_SEQ"   , MEMBER_ID.substring(idx_member_sep + 1));
            }

            // Encoded tracking values for the template, derived from the post id, member id, send
            // type and limit date.
            _MEMBER_HASH_.put("enc_p_id"   , TrackingInfoConvertor.enc_MAIL_ID(_POST_ID_));
            _MEMBER_HASH_.put("enc_mid"   , TrackingInfoConvertor.enc_MEMBER_ID(MEMBER_ID));
            _MEMBER_HASH_.put("enc_s_type"   , TrackingInfoConvertor.enc_SEND_TYPE(SPOOL_ANALYZER.getSendType()));
            _MEMBER_HASH_.put("enc_t_close"   , TrackingInfoConvertor.enc_CLOSE(SPOOL_ANALYZER.getLimitDate()));
            _MEMBER_HASH_.put("statics", StaticModels.INSTANCE);

            // When the analyzer reports a further spool, the same line is recomposed with step
            // plus one into slot 5, so step 2 becomes 3; otherwise slot 5 is null.
            if (SPOOL_ANALYZER.isNextSpoolValid()) 
            {
                SPOOL_ANALYZER.setStep(STEP + 1);
                RCPT_ARRAY[5] = SPOOL_ANALYZER.compose();
            } 
            else 
            {
                RCPT_ARRAY[5] = null;
            }

            // Rendering uses the member hash built above, plus the spool default mapping and the
            // content's schedule info.
            RCPT_ARRAY[4] = sendContentInfo.getResultMailBody(_MEMBER_HASH_, sendSpoolInfo.getDefaultMapping(), sendContentInfo.getScheduleInfo());
            return true;

        } 
        catch (Throwable thw) 
        {
            // The stack trace is written only at debug level; the plain log line and the error
            // spool line are written for every failure.
            if (log.isDebugEnabled())
            {
                log.error(thw.getMessage(), thw);
            }

            log("error=>".concat(StringConvertUtil.exToString(thw)));
            RCPT_ARRAY[6] = thw.toString();
            ErrorSpoolLogger.put(target.toString().concat(" =>").concat(RCPT_ARRAY[6]));

            sendState.set("900 MAIL INFO MAKE ERROR=>" + RCPT_ARRAY[6], "99");
            start_process(RCPT_ARRAY);
            error_process(RCPT_ARRAY);

            return false;
        }
    }

    @Override
    protected void all_start_process() 
    { }

    @Override
    protected void all_success_process()
    { }

    @Override
    protected void all_error_process()
    { }

    /**
     * Log level 6 reports through all_error_process, which this class leaves empty; any other
     * level logs only the current recipient.
     */
    protected void _error_process()
    {
        switch(sendState.getLogLevel())
        {
            case 0x6:
                all_error_process();
            break;

            default:
                error_process(RCPT_ARRAY);
        }
    }

    /**
     * Takes every queued recipient off the list and fails each one. Entries that
     * parseMemberInfoOnly rejects are dropped without being logged here.
     */
    protected void parsedListAllErrorProcess() 
    {
        while (PARSED_RCPT_INFO.size() > 0) 
        {
            Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();

            if(!parseMemberInfoOnly(NEXT_SPOOL)) 
                continue;

            start_process(RCPT_ARRAY);
            error_process(RCPT_ARRAY);
        }
    }

    @Override
    protected abstract void work() throws Exception ;
}
