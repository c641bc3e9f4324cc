/*
 * Turns schedule content into outgoing HTML with click and open tracking. initProperty must run
 * first: it builds the per-schedule tracking URL (INSTANCE_TR_URL) from the static TR_URL plus
 * encoded schedule values. execute_ContentProcess then strips mapping images and, only when
 * tracking is on and the content is HTML, rewrites every http link and adds a hidden open-tracking
 * image. The tracked links are written to the database. The inherited TMP_BUFFER is shared by
 * these steps and is reset before each use, so they must not overlap within one instance. The
 * ${...} markers are left unresolved here, for later substitution.
 */
package mercury.contents.auto.producer;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import mercury.contents.common.parser.LinkParser;
import mercury.contents.common.producer.CommonContentPD;
import mercury.contents.common.util.LinkContent;
import mercury.contents.common.util.MappingImgStripper;
import mercury.contents.common.util.TrackingInfoConvertor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsPreparedStatement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * 컨텐츠 제작모듈 클래스
 */
public class BasicContentPD extends CommonContentPD
{
	private final static Logger log = LoggerFactory.getLogger(BasicContentPD.class);
	
    protected static String CONTENT_STORE_DIRECTORY = null;
    protected static String TR_URL = null;
    protected static String QUERY_INSERT_LINK_INFO = null;

    // 스케줄별 트랙킹 URL
    protected String INSTANCE_TR_URL = null;

    // 웹마케터 관련 설정
    protected static String AMC_URL = null;
    protected static String AMC_SID = null;
    protected static String AMC_USE_YN = null;
    
    // 시스템 설정 프로퍼티
    static
    {
        try
        {
        	// 시스템설정파일에서 값을 Get한다.
            QUERY_INSERT_LINK_INFO = SqlManager.getQuery("COMMON", "QUERY_INSERT_LINK_INFO");
            CONTENT_STORE_DIRECTORY = eMsSystem.getProperty("content.store.directory");
            // If tracking.url is "/tr", TR_URL becomes
            // "/tr?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&". The
            // trailing "&" lets the encoded fields follow directly.
            TR_URL = eMsSystem.getProperty("tracking.url").concat("?${enc_mid}&${enc_s_type}&p_id=${p_id}&m_id=${m_id}&s_tp=${s_type}&");
            AMC_URL = eMsSystem.getProperty("amc.url","");
            AMC_SID = eMsSystem.getProperty("amc.sid","");
            AMC_USE_YN = eMsSystem.getProperty("amc.use.yn","N");
        }
        catch (Exception e)
        {
            log.error(e.getMessage());
            // Any missing query or property aborts the whole process while the class loads, so a
            // bad configuration never reaches content production.
            System.exit(1);
        }
    }

    /**
     * initProperty
     * @exception Exception  if an error occurs
     */
    @Override
    protected void initProperty(Properties prop) throws Exception
    {
    	super.initProperty(prop);
    	POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
        setName(POST_ID + " 's " + "BasicContentPD");
        // The work file id joins the post id with a serial date, which keeps repeated runs of one
        // post from sharing a file id.
        WORK_FILE_ID = POST_ID + "_real_" + Cal.getSerialDate();

        // 트랙킹 작업 처리를 위한 URL 생성
        TMP_BUFFER.setLength(0);
        TMP_BUFFER.append(TR_URL);
        TMP_BUFFER.append(TrackingInfoConvertor.enc_LIST_TABLE(SCHEDULE_INFO.getProperty("LIST_TABLE")));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_MAIL_ID(POST_ID));
        TMP_BUFFER.append("&");
        TMP_BUFFER.append(TrackingInfoConvertor.enc_SERVER_ID(SCHEDULE_INFO.getProperty("SERVER_ID")));
        TMP_BUFFER.append("&");
        // When QUE_CLOSE_DATE is absent, the close date falls back to Cal.getAddDayDate(7). The
        // tracking parser's updator later compares it as "TC" against the log date.
        TMP_BUFFER.append(TrackingInfoConvertor.enc_CLOSE(SCHEDULE_INFO.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(7))));
        // Built once per schedule and reused for every link and for the open image.
        // execute_ContentTrackingParsing depends on this having run.
        INSTANCE_TR_URL = TMP_BUFFER.toString();

        // 처리를 위한 쿼리 준비
        instance_ATTACH_CONTENT_SELECT_QUERY = StringUtil.ConvertString(SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_ATTACH_CONTENT"), SCHEDULE_INFO, "${", "}");
    }

    /**
     * 컨텐츠 변환 처리 메서드
     * @param source
     */
    @Override
    protected String execute_ContentProcess(String source)
            throws Exception
    {
    	if(log.isDebugEnabled()){
    		log.debug("src=>{}",source);
    	}
    	        
        // 매핑 이미지 처리
        source = MappingImgStripper.process(source);
        if(log.isDebugEnabled()){
    		log.debug("result=>{}",source);
    	}

        // HTML 컨텐츠에 트랙킹 적용
        if (SCHEDULE_INFO.getProperty("TRACKING_YN", "N").equalsIgnoreCase("Y") &&
                SCHEDULE_INFO.getProperty("CONTENT_TYPE", "T").equalsIgnoreCase("H"))
        {
            StringBuffer buffer = null;
            try
            {
                buffer = new StringBuffer(1024);
                // Tracking is applied only when TRACKING_YN is Y and CONTENT_TYPE is H. Text
                // content, and content whose type is missing (it defaults to T), is returned after
                // image stripping alone.
                return execute_ContentTrackingParsing(source, buffer);
            }
            finally
            {
                buffer = null;
            }
        }
        else
        {
            return source;
        }
    }

    /**
     * 매핑 헤더 가져오기
     * @return
     */
    @Override
    protected String getMappingHeader() throws Exception
    {
    	// A single space is returned when MAPPINGHEADER is absent, so callers never get null.
    	return SCHEDULE_INFO.getProperty("MAPPINGHEADER", " ");
    }

    /**
     * 트랙킹 작업 처리를 위한 메서드
     * @param source
     * @param tmpBuffer
     * @return
     * @exception Exception
     */
    protected String execute_ContentTrackingParsing(String source, StringBuffer tmpBuffer)
            throws Exception
    {
    	String       __FINAL_OUTPUT__   = source;
        LinkParser   __LINK_PARSER__    = null;
        LinkContent  __LINK_CONTENT__   = null;
        Object       __LINK_ELEMENT__   = null;
        Iterator     __ITERATOR__       = null;

        if (SCHEDULE_INFO.getProperty("CLICK_YN", "N").equalsIgnoreCase("Y"))
        {
            __LINK_PARSER__ = new LinkParser();
            __LINK_PARSER__.parse(__FINAL_OUTPUT__);

            // TMP_BUFFER collects the rewritten document, while tmpBuffer holds the tracking URL
            // of one link at a time.
            TMP_BUFFER.setLength(0);

            __ITERATOR__ = __LINK_PARSER__.iterator();
            while (__ITERATOR__.hasNext())
            {
                __LINK_ELEMENT__ = __ITERATOR__.next();
                if (__LINK_ELEMENT__ instanceof LinkContent)
                {
                    __LINK_CONTENT__ = (LinkContent) __LINK_ELEMENT__;
                    // Only URLs beginning with "http" (which includes https) are rewritten.
                    // Anchors, mailto links and relative links pass through unchanged.
                    if (__LINK_CONTENT__.getUrl().startsWith("http"))
                    {
                        tmpBuffer.setLength(0);
                        tmpBuffer.append(INSTANCE_TR_URL);
                        tmpBuffer.append("&").append(TrackingInfoConvertor.enc_KIND("C"));
                        tmpBuffer.append("&").append(TrackingInfoConvertor.enc_CID(__LINK_CONTENT__.getID()));
                        
                        // 클릭 정보
                        tmpBuffer.append("&c_id=").append(__LINK_CONTENT__.getID());
                        
                        // 웹마케터 키 연동
                        if( "Y".equals(AMC_USE_YN) ){
                            tmpBuffer.append("&amc_s_key=").append(SCHEDULE_INFO.getProperty("AMC_SITE_KEY","") );
                            tmpBuffer.append("&amc_c_key=").append(SCHEDULE_INFO.getProperty("AMC_WEB_KEY","") );
                        }
                        // 메시지 타입 정보
                        if(SCHEDULE_INFO.getProperty("MSG_TYPE") != null && SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") != null ){
                            tmpBuffer.append("&msg_type=").append(SCHEDULE_INFO.getProperty("MSG_TYPE"));
                            tmpBuffer.append("&msg_type_seq=").append(SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"));
                        }
                        
                        // ${enc_email} stays a placeholder, so one rewritten body serves every
                        // recipient until substitution.
                        tmpBuffer.append("&enc_email=${enc_email}"); 
                        
                        // URL= is appended last. TrackingApacheLogParser.parse cuts the query at
                        // "&URL=", which keeps the target address out of the parsed fields.
                        tmpBuffer.append("&URL=");
                        tmpBuffer.append(__LINK_CONTENT__.getUrl());

                        TMP_BUFFER.append(__LINK_CONTENT__.getLinkConvert(tmpBuffer.toString()));

                        // A tracked link stays in the parser's list, so it is later stored to the
                        // database.
                        continue;
                    }
                }
                TMP_BUFFER.append(__LINK_ELEMENT__.toString());
                // Every element that is not tracked is copied verbatim and then removed. This
                // leaves the list holding only LinkContent objects, which StroreTrackingInfoToDB
                // casts without checking.
                __ITERATOR__.remove();
            }

            __FINAL_OUTPUT__ = TMP_BUFFER.toString();
            StroreTrackingInfoToDB(__LINK_PARSER__);
            // The list is cleared only after the database write, because that write iterates it.
            __LINK_PARSER__.clear();
        }

        String head = null;
        String tail = null;
        int idxBodyEnd = __FINAL_OUTPUT__.toLowerCase().indexOf("</body");
        // The search is case-insensitive. A match at index 0 counts as not found, so the image is
        // appended at the very end.
        if (idxBodyEnd > 0) {
        	// 원본 본문에 </body 가 있다면 그 앞에 추적용 IMG 태그를 추가한다.
        	head = __FINAL_OUTPUT__.substring(0, idxBodyEnd);
        	tail = __FINAL_OUTPUT__.substring(idxBodyEnd);
        } else {
        	// 태그가 없다면 트랙킹 이미지 태그를 말단에 붙인다.
        	head = __FINAL_OUTPUT__;
        	tail = "";
        }
        // The buffer is reset after __FINAL_OUTPUT__ has taken its string, so the earlier link
        // rewrite is not lost.
        TMP_BUFFER.setLength(0);

        TMP_BUFFER.append(head);
        TMP_BUFFER.append("<div style=\"display:none\">");
        TMP_BUFFER.append("<IMG width=0 height=0 src=\"");
        TMP_BUFFER.append(INSTANCE_TR_URL);
        // KIND O marks an open event, and C marks a click in the link loop, over the same base
        // URL.
        TMP_BUFFER.append("&").append(TrackingInfoConvertor.enc_KIND("O"));
        TMP_BUFFER.append("\">");
        // 웹마케터 오픈 트랙킹
        if( "Y".equals(AMC_USE_YN) ){
        	TMP_BUFFER.append("<IMG width=0 height=0 src='");
        	TMP_BUFFER.append(AMC_URL);
        	TMP_BUFFER.append("sid=");
        	TMP_BUFFER.append(AMC_SID);
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("p=w");
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("t=opn");
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("key=");
        	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("AMC_WEB_KEY"));
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("msgKey=");
            // The msgKey is MSG_TYPE_MSG_TYPE_SEQ only when both are present (for example, "A" and
            // "3" give "A_3"). Otherwise it is the POST_ID.
            if(SCHEDULE_INFO.getProperty("MSG_TYPE") != null && SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") != null ){
            	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("MSG_TYPE"));
            	TMP_BUFFER.append("_");
            	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ"));                        	
            }else{            	
            	TMP_BUFFER.append(SCHEDULE_INFO.getProperty("POST_ID"));
            }
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("data=");
        	// Only the JSON punctuation is URL-encoded, while the ${...} markers stay raw so later
        	// substitution can find them. The result starts like
        	// data=%7B%22p_id%22%3A%22${POST_ID}%22%2C.
        	TMP_BUFFER.append(URLEncoder.encode("{\"p_id\":\""));
        	TMP_BUFFER.append("${POST_ID}");
        	TMP_BUFFER.append(URLEncoder.encode("\","));
        	TMP_BUFFER.append(URLEncoder.encode("\"m_id\":\""));
        	TMP_BUFFER.append("${TMS_M_ID}");
        	TMP_BUFFER.append(URLEncoder.encode("\","));
        	TMP_BUFFER.append(URLEncoder.encode("\"enc_email\":\""));
        	TMP_BUFFER.append("${enc_email}");
        	TMP_BUFFER.append(URLEncoder.encode("\"}"));
        	TMP_BUFFER.append("&");
        	TMP_BUFFER.append("userId=");
        	TMP_BUFFER.append("${TMS_M_ID}");
            TMP_BUFFER.append("'>");
        }        
        TMP_BUFFER.append("</div>");
        TMP_BUFFER.append(tail);
        return TMP_BUFFER.toString();
    }

    /**
     * 링크 개체 분석정보를 DB에 저장하기 위한 메서드.
     * @param __LINK_INFOS__
     * @exception Exception if an error occurs
     */
    protected void StroreTrackingInfoToDB(List __LINK_INFOS__)
            throws Exception
    {
        // The connection is refreshed before the statement is bound to EMS_CONNECTION.
        refreshDBConnection();

        eMsPreparedStatement __PS_INSERT_LINK_INFO__ = null;
        try
        {
            __PS_INSERT_LINK_INFO__ = new eMsPreparedStatement(QUERY_INSERT_LINK_INFO, "${", "}");
            __PS_INSERT_LINK_INFO__.connectTo(EMS_CONNECTION);

            LinkContent __LINK_CONTENT__ = null;
            String      __TMP_CONTENT__  = null;

            Properties __LINK_UPDATE_PROPERTIES__ = new Properties();
            // The schedule values are copied so the per-link keys set below never alter
            // SCHEDULE_INFO. Each pass overwrites CLICK_ID, CLICK_DESC and LINK_URL.
            __LINK_UPDATE_PROPERTIES__.putAll(SCHEDULE_INFO);

            Iterator __ITERATOR__ = __LINK_INFOS__.iterator();
            while (__ITERATOR__.hasNext())
            {
                __LINK_CONTENT__ = (LinkContent) __ITERATOR__.next();

                __TMP_CONTENT__ = __LINK_CONTENT__.getContent();
                // Link text longer than LINK_LENGTH_LIMIT is cut. With a limit of 100, a
                // 150-character text keeps its first 100 characters.
                if (__TMP_CONTENT__.length() > eMsLocale.LINK_LENGTH_LIMIT)
                {
                    __TMP_CONTENT__ = __TMP_CONTENT__.substring(0, eMsLocale.LINK_LENGTH_LIMIT);
                }

                __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_ID", __LINK_CONTENT__.getID());
                __LINK_UPDATE_PROPERTIES__.setProperty("CLICK_DESC", __TMP_CONTENT__);
                __LINK_UPDATE_PROPERTIES__.setProperty("LINK_URL", __LINK_CONTENT__.getUrl());

                if(log.isDebugEnabled()){
                	log.debug("ID: " + __LINK_CONTENT__.getID());
                }
                if(log.isDebugEnabled()){
                	log.debug("Content: " + __TMP_CONTENT__);
                }
                if(log.isDebugEnabled()){
                	log.debug("URL:  " + __LINK_CONTENT__.getUrl());
                }
                try
                {
                    __PS_INSERT_LINK_INFO__.executeUpdate(__LINK_UPDATE_PROPERTIES__);
                }
                catch (SQLException e)
                {
                    // An SQL failure on one link is logged and the loop continues, so the
                    // remaining links are still inserted.
                    log.error(getName() + e);
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            // Errors that are not Exceptions are rethrown as Exception, so callers only need to
            // handle Exception.
            throw new Exception(e.toString());
        }
        finally
        {
            try
            {
                // Close errors are swallowed, so they cannot replace an exception already
                // propagating from the loop.
                __PS_INSERT_LINK_INFO__.close();
            }
            catch (Exception e)
            {}
        }
    }
}
