/*
 * Implements the client side of an SMTP conversation over the socket handling inherited from
 * SocketReaderAgent; concrete subclasses supply log(String). connect() resolves the recipient
 * domain's MX list through LookupCacheManager, opens a socket to one host after another and reads
 * the greeting. The repeated step() calls then send one command each and grade the reply. Both
 * record their outcome in the shared sendState, whose code is "00" on success, and CURR_STEP
 * remembers the last stage reached. closeConnection() and resultLog() use CURR_STEP to decide
 * whether to send QUIT and whether a failed message is spooled again.
 */
package jupiter.common.communicator;

import freemarker20.template.SimpleHash;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.CodeAnalizer;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.FailedMailLogger;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.LookupUtil;
import pluto.mail.mx.MXSearchResult;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.mgs.util.TimeBasedSequenceIdFactory;
import pluto.net.SocketReaderAgent;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.SpoolingManager;

abstract public class SmtpCommunicator  extends pluto.net.SocketReaderAgent implements Log {

	private static final Logger log	= LoggerFactory.getLogger(SmtpCommunicator.class);

    /**
     * Holds the result of the most recent connect() or step(); each of them calls reset() first,
     * so callers must read it before the next call.
     */
    protected SendState sendState = new SendState();

    protected String domain   = null;

    protected Object RCPT_TO     = null;
    protected short  CURR_STEP   = -1;
    protected Composer composer = null;

    protected int AGENT_IDX = 0;

    /**
     * Per-instance timeouts, defaulting to the eMsLocale values; the connect timeout goes to
     * connect(), and the others are applied with setSoTimeout before a reply is read.
     */
    public int INSTANCE_TIMEOUT_CONNECT = eMsLocale.TIMEOUT_CONNECT;
    public int INSTANCE_TIMEOUT_INIT = eMsLocale.TIMEOUT_INIT;
    public int INSTANCE_TIMEOUT_HELO = eMsLocale.TIMEOUT_HELO;
    public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;
    public int INSTANCE_TIMEOUT_RCPT = eMsLocale.TIMEOUT_RCPT;
    public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;
    public int INSTANCE_TIMEOUT_DATABLOCK = eMsLocale.TIMEOUT_DATABLOCK;
    public int INSTANCE_TIMEOUT_RSET = eMsLocale.TIMEOUT_RSET;

    /**
     * Scratch buffer shared by connect(), which builds its failure summary here, and resultLog(),
     * which encodes the message id here; it is reused without copying.
     */
    protected StringBuffer TMP_BUFFER = null;

    protected static final boolean STEP_DEBUG = false;

    /**
     * Per-message values read by step(): POST_ID seeds the sequence id, and MAIL_BASE_CHAR_SET
     * chooses the encoding of every command sent.
     */
    protected SimpleHash _MEMBER_HASH_ = new SimpleHash();

    public SmtpCommunicator()
        throws Exception {
        this(false);
    }


    /**
     * The flag is passed straight to SocketReaderAgent; the composer is fetched once here and
     * reused by every resultLog() call.
     */
    public SmtpCommunicator(boolean regist)
        throws Exception {
        super(regist);
        TMP_BUFFER = new StringBuffer(256);
        composer = Composer.getComposerInstance();
    }

    public void setTIMEOUT_CONNECT(int timeout){
        INSTANCE_TIMEOUT_CONNECT = timeout;
    }

    public void setTIMEOUT_INIT(int timeout){
        INSTANCE_TIMEOUT_INIT = timeout;
    }

    public void setTIMEOUT_HELO(int timeout){
        INSTANCE_TIMEOUT_HELO = timeout;
    }

    public void setTIMEOUT_MAILFROM(int timeout){
        INSTANCE_TIMEOUT_MAILFROM = timeout;
    }

    public void setTIMEOUT_RCPT(int timeout){
        INSTANCE_TIMEOUT_RCPT = timeout;
    }

    public void setTIMEOUT_DATAINIT(int timeout){
        INSTANCE_TIMEOUT_DATAINIT = timeout;
    }

    public void setTIMEOUT_DATABLOCK(int timeout){
        INSTANCE_TIMEOUT_DATABLOCK = timeout;
    }

    public void setTIMEOUT_RSET(int timeout){
        INSTANCE_TIMEOUT_RSET = timeout;
    }

    /**
     * Accepts the queue step as text and fails with NumberFormatException if it is not a decimal
     * integer.
     */
    protected void step(short step, String extra, String domain, String que_step){
        step(step, extra, domain, Integer.parseInt(que_step));
    }

    /**
     * Runs one SMTP stage: it builds the command and its reply label and timeout, sends the
     * command, then reads replies until CodeAnalizer classifies one. The outcome is left in
     * sendState; que_step is not read here.
     */
    protected void step(short step, String extra, String domain, int que_step){
        CURR_STEP = step;
        sendState.reset();

        String receiveString, returnCode, initial, send_string = null;
        int amountTimeout = 0 ;
        switch (step) {
            case SendState.INIT: {
                initial = "INIT";
                amountTimeout = INSTANCE_TIMEOUT_INIT;
				break;
            }
            case SendState.HELO: {
                initial = "HELO";
                amountTimeout = INSTANCE_TIMEOUT_HELO;
                send_string = "HELO " + extra;
                break;
            }
            case SendState.MAIL_FROM: {
                initial = "MAILFROM";
                amountTimeout = INSTANCE_TIMEOUT_MAILFROM;
                send_string = "MAIL FROM: <".concat(extra).concat(">");
                break;
            }
            case SendState.RCPT_TO: {
                initial = "RCPT";
                amountTimeout = INSTANCE_TIMEOUT_RCPT;
                send_string = "RCPT TO: <".concat(extra).concat(">");
                break;
            }
            case SendState.DATA: {
                initial = "DATAINIT";
                amountTimeout = INSTANCE_TIMEOUT_DATAINIT;
                send_string = "DATA";
                break;
            }
            case SendState.DATA_BODY: {
                initial = "DATABODY";
                amountTimeout = INSTANCE_TIMEOUT_DATABLOCK;
                send_string = extra.concat("\r\n.");
                break;
            }
            case SendState.QUIT: {
                initial = "QUIT";
                send_string = "QUIT";
                amountTimeout = INSTANCE_TIMEOUT_RSET;
                break;
            }
            case SendState.SEQ: {
                // The generated id is stored on sendState before sending, so callers can read it
                // back even though no reply is checked for this step.
                String seq = TimeBasedSequenceIdFactory.seq(_MEMBER_HASH_.getAsString("POST_ID"));
                sendState.setMGS_SEQ(seq);
                initial = "SEQ";
                amountTimeout = INSTANCE_TIMEOUT_HELO;
                send_string = eMsLocale.MGS_SEQ_HEADER + seq;
                break;
            }
            case SendState.RELAY: {
                initial = "INIT";
                amountTimeout = INSTANCE_TIMEOUT_INIT;
                send_string = new StringBuilder().append(domain).append(":").append(25).toString();
                break;
            }
            case SendState.RSET: {
                initial = "RSET";
                send_string = "RSET";
                amountTimeout = INSTANCE_TIMEOUT_RSET;
                break;
            }
            // Unknown step values are recorded with code "99", and nothing is sent.
            default: {
                sendState.set("UNKNOWN COMMAND", "99");
                return;
            }
        }

        returnCode = null;
        receiveString = null;
        try {
            // A step value of 2 only reads a reply; every other step sends its command first.
            if(step != 2) {
                send(send_string.getBytes(_MEMBER_HASH_.getAsString("MAIL_BASE_CHAR_SET", eMsLocale.MAIL_BASE_CHAR_SET)));
            }
            // the sequence header gets no reply
            if(step == 97) {
                return;
            }
            // The timeout is set after sending, so it limits only the wait for the reply.
            CONNECTED_SOCKET.setSoTimeout(amountTimeout);
            // CodeAnalizer returns "continue" for replies that need another read. A null read is
            // turned into the text "000 SEND NULL" so that the analyzer always gets a string to
            // classify.
            do {
                receiveString = receive();
                if(receiveString == null){
                    receiveString = "000 SEND NULL";
                }
                returnCode = CodeAnalizer.searchReturnCode(initial.toLowerCase(), receiveString, domain);
            } while(returnCode != null && returnCode.equals("continue"));

            // A reply that the analyzer cannot classify is stored with code "95", and the raw
            // reply is kept in the message.
            if(returnCode == null) {
                sendState.set(initial + " Receive Unknown response => " + receiveString, "95");
                return;
            }

            // Any code other than "00" is passed through as the result code of the step.
            if(!returnCode.equals("00")) {
                sendState.set( initial + " receive[" + returnCode + "]=>" + receiveString, returnCode);
                return;
            }
        } catch (Exception ex) {
            // Every exception, including a read timeout, ends the step with code "90";
            // IOExceptions are labelled NetworkError and all other exceptions SystemError.
            FailedMailLogger.put(Thread.currentThread().getName() + ", " + getConnectHost() + ", step : " + step + ", time : " + getElapsedTime());
            if(ex instanceof IOException) {
                sendState.set( initial + " receive[" + ex.toString() + "]=>550  NetworkError", "90");
            } else {
                sendState.set( initial + " receive[" + ex.toString() + "]=>550  SystemError", "90");
            }
            return;
        }

        // On success the last reply line becomes the state message.
        sendState.set(receiveString, "00");
    }

    /**
     * Connects to a mail host for the domain and reads its greeting. DNS errors give code "20" for
     * an unknown host, or "90" for other lookup failures, and "80" means no socket could be
     * opened. Otherwise the code of the failed greeting step or "00" is returned through
     * sendState. step is used only in failure log lines and is passed on to step().
     */
    protected void connect(String domain, String step) {
        this.domain = domain;
        CURR_STEP	= SendState.CONNECT;
        sendState.reset();

        // The cached entry is shared with other threads, so the block below locks on it while
        // deciding whether to call touch().
        MXSearchResult __TARGET_DNS_LIST__ = LookupCacheManager.getMXSearchResult(domain);
        MXSearchResult RELAY_SERVER_LIST = null;
        if( eMsLocale.MGS_FLAG ) {
            RELAY_SERVER_LIST = LookupCacheManager.getMXrelayInfo();
        }

        synchronized( __TARGET_DNS_LIST__ ){
            if(log.isDebugEnabled()) {
                log.debug( "[__TARGET_DNS_LIST__]" + __TARGET_DNS_LIST__.toString() + "/" + __TARGET_DNS_LIST__.isError()  + "/" +  (__TARGET_DNS_LIST__.mxDomain == null));
            }

            if(log.isDebugEnabled()) {
                log.debug( "[CountErrorRaise]" + __TARGET_DNS_LIST__.getCountErrorRaise());
            }

            // touch() is called on the first use of an entry, on an errored entry whose error
            // count is still below 3, or once the entry is no longer valid; with a count of 3 or
            // more, the cached error is reused as is.
            boolean isFirst          = __TARGET_DNS_LIST__.getError_type() == Integer.MIN_VALUE && __TARGET_DNS_LIST__.mxDomain == null; //처음
            boolean isNotOverErrCnt  = __TARGET_DNS_LIST__.isError() && __TARGET_DNS_LIST__.getCountErrorRaise() < 3; // 오류시 2회 이하
            boolean isOverValidTime  = !__TARGET_DNS_LIST__.isValidTime();// 만료시간 초과 시,

            if( isFirst  ||  isNotOverErrCnt || isOverValidTime )  {
                if(log.isDebugEnabled()) {
                    log.debug( "[touch]" + __TARGET_DNS_LIST__.toString());
                }
                __TARGET_DNS_LIST__.touch();
            }
        }

        if (__TARGET_DNS_LIST__.isError()) {
            Throwable e = __TARGET_DNS_LIST__.getError();
            // Both NameNotKnownException and EOFException count as an unknown host; CONNECT_HOST
            // is set in both branches so that the failure logs show the domain.
            if(e instanceof pluto.mail.mx.exception.NameNotKnownException || e instanceof EOFException) {
                CONNECT_HOST = domain;
                sendState.set("550 HostUnknown:" + e.toString(), "20");
            } else {
                CONNECT_HOST = domain;
                sendState.set("550 DNS Search Error:" + e.toString(), "90");
            }

            return;
        }

        if(log.isDebugEnabled()) {
            log("try connect");
        }
        // The two counters are separate, so the loop ends when either socket failures or greeting
        // failures exceed their limits. Each test uses <=, so a limit of 2 allows three tries.
        int  TRY_CONNECT_COUNT = 0;
        int  TRY_INIT_COUNT	   = 0;
        int iConnectIndex        = -1;
        String __CONNECT_HOST__  = null;
        int    __CONNECT_HOST_IP__ = -1;

        // Each failed socket attempt appends "host:exception," here; the trailing comma is cut
        // before the text is stored as the code "80" message.
        TMP_BUFFER.setLength(0);
        TMP_BUFFER.append("Connect Fail => ");

        StringBuilder errorBuffer = null;

        while(TRY_CONNECT_COUNT <= eMsLocale.SMTP_CONNECT_TRY_LIMIT && TRY_INIT_COUNT <= eMsLocale.SMTP_INIT_TRY_LIMIT) {

            // A result of -1 from getTargetIndex() stops the loop; it can come before any attempt,
            // which leaves the socket unconnected.
            iConnectIndex = __TARGET_DNS_LIST__.getTargetIndex();

            if( iConnectIndex == -1 )  break;

            __CONNECT_HOST__ = __TARGET_DNS_LIST__.getDomain(iConnectIndex);
            __CONNECT_HOST_IP__ = __TARGET_DNS_LIST__.getIP(iConnectIndex);

            // a configured relay host replaces the DNS result
            if (LookupCacheManager.RELAY_HOST_AFTER_DNS != null) {
                __CONNECT_HOST__ = LookupCacheManager. RELAY_HOST_AFTER_DNS;
                __CONNECT_HOST_IP__ = LookupCacheManager.RELAY_HOST_AFTER_DNS_IP;
            }
            // Overrides the IP from a host table, trying the full host name first, then its last
            // two labels, then its last three. For example, "mx1.mail.example.com" tries itself,
            // then "example.com", then "mail.example.com". A value that is not an integer is
            // ignored, and the previous IP is kept.
            if (LookupCacheManager.RELAY_DNS_HOSTS_ACTIVE) {
                String sDomain = "";
                String sIP = "";
                int idx = 0;

                // 호스트 이름으로 체크
                sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(__CONNECT_HOST__,"");
                if(!"".equals(sIP)) {
                    try {
                        __CONNECT_HOST_IP__ = Integer.parseInt(sIP);
                    } catch(Exception e) {}

                } else {
                    // domain 이름으로 체크
                    idx = __CONNECT_HOST__.lastIndexOf( '.' );
                    // For a name without a dot, both lastIndexOf calls give -1 and substring(0)
                    // repeats the full name.
                    try {
                        sDomain = __CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', idx -1) + 1);
                        sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain,"");
                    } catch(Exception e) {
                        sIP = "";
                    }
                    if(!"".equals(sIP)) {
                        try {
                            __CONNECT_HOST_IP__ = Integer.parseInt(sIP);
                        } catch(Exception e) {}
                    } else {
                        // 상위 domain 이름으로 체크
                        try {
                            idx = __CONNECT_HOST__.lastIndexOf( '.' );
                            idx = __CONNECT_HOST__.lastIndexOf('.', idx -1);
                            sDomain = __CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', idx -1) + 1);
                            sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain,"");
                        } catch(Exception e) {
                            sIP = "";
                        }
                        if(!"".equals(sIP)) {
                            try {
                                __CONNECT_HOST_IP__ = Integer.parseInt(sIP);
                            } catch(Exception e) {}
                        }
                    }
                }
            }

            // Taken before the attempt, so the logged delay covers only this connect call.
            long longConnectStartTime =  System.currentTimeMillis();

            try {
                // With MGS_FLAG set, the socket always goes to the first relay server on MGS_PORT,
                // whatever MX host was chosen; the relay is told the real target in the RELAY
                // step.
                if(eMsLocale.MGS_FLAG) {
                    connect(__CONNECT_HOST__, RELAY_SERVER_LIST.getIP(0), Integer.parseInt( eMsLocale.MGS_PORT ) , INSTANCE_TIMEOUT_CONNECT);
                } else {
                    connect(__CONNECT_HOST__, __CONNECT_HOST_IP__, 25, INSTANCE_TIMEOUT_CONNECT);
                }

            } catch (Exception e) {
                // Marking this index as errored with a timestamp lets getTargetIndex() move on to
                // another host in the next pass.
                __TARGET_DNS_LIST__.setMXError(iConnectIndex, System.currentTimeMillis() );

                TMP_BUFFER.append( __CONNECT_HOST__  );
                TMP_BUFFER.append( ":" );
                TMP_BUFFER.append( e.toString() );
                TMP_BUFFER.append( "," );

                errorBuffer = new StringBuilder(256);
                errorBuffer.setLength(0);
                errorBuffer.append("550 Error:[");
                errorBuffer.append( __CONNECT_HOST__);
                errorBuffer.append("#");
                errorBuffer.append(String.valueOf(TRY_CONNECT_COUNT));
                errorBuffer.append("] [");
                errorBuffer.append(String.valueOf(System.currentTimeMillis() - longConnectStartTime));
                errorBuffer.append("] ");
                errorBuffer.append(e.toString());

                log(errorBuffer.toString() );
                FailedMailLogger.put(Thread.currentThread().getName() + ", " + getConnectHost() + ", step : " + step + ", time : " + getElapsedTime());

                //blan list host 입력.
                if( e instanceof ConnectException) {
                    // Only a refused or failed TCP connect is reported to processBlanListHost(),
                    // which does nothing unless a subclass overrides it.
                    processBlanListHost(__CONNECT_HOST__);
                }

                // Only socket failures count here; a greeting that fails is counted in
                // TRY_INIT_COUNT below.
                TRY_CONNECT_COUNT ++;

                continue;
            }

            // The greeting or relay handshake runs on the open socket, and its sendState decides
            // whether the loop ends.
            if(eMsLocale.MGS_FLAG) {
                step(SendState.RELAY, null, LookupUtil.getIntIPToString(__CONNECT_HOST_IP__), step);
            }
            else {
                step( SendState.INIT, null, domain, step );
            }

            // A good greeting leaves the loop with iConnectIndex still pointing at the host that
            // answered.
            if(!sendState.isError()) break;

            // A bad greeting also marks the host as errored, so the next pass picks another index.
            __TARGET_DNS_LIST__.setMXError(iConnectIndex, System.currentTimeMillis() );
            TRY_INIT_COUNT++;
        }

        // If no socket is connected at the end, the "80" summary replaces any earlier state. A
        // connected socket whose greeting failed keeps the code from step().
        if(!isConnect()) {
            // Drops the last character, which is the trailing comma, or the trailing space when no
            // attempt failed.
            TMP_BUFFER.setLength(TMP_BUFFER.length() - 1);
            sendState.set(TMP_BUFFER.toString(), "80" );
            return;
        } else if(sendState.isError()) {
            return;
        }

        // reset the MX error state of the host that answered
        __TARGET_DNS_LIST__.resetMXError(iConnectIndex);
        // Success leaves a null message and code "00".
        sendState.set(null, "00");
    }

    /**
     * 접속이 안된 리스트.
     * @param hostname
     */
    protected void processBlanListHost(String hostname){
    }

    /**
     * QUIT is sent only when CURR_STEP is above INIT; close() runs in every case, even when QUIT
     * fails.
     */
    protected void closeConnection() {
        if(CURR_STEP > SendState.INIT) step( SendState.QUIT, null, domain, 0 );
        close();
    }

    /**
     * Returns the log level that sendState keeps for the current result.
     */
    public short getErrorType() {
        return sendState.getLogLevel();
    }

    protected void resultLog(String[] SendObject, String type, String code, String msg, short logType) {
        resultLog(SendObject, type, code, msg, logType, null);
    }

    /**
     * Fills the shared composer from fixed indexes of SendObject and hands it to SmtpLogger. The
     * composer lock keeps other threads from mixing their properties into the same record between
     * the set calls and put().
     */
    protected void resultLog(String[] SendObject, String type, String code, String msg, short logType, String mgsSeq) {
        synchronized(composer.getLock()) {
            composer.setProperty("STYPE", SendObject[0]);
            composer.setProperty("T_TYPE", type);
            composer.setProperty("T_CODE", code);
            composer.setProperty("POST_ID", SendObject[1]);
            TMP_BUFFER.setLength(0);
            // The message id at index 2 is run through DelimConvertor before logging, reusing
            // TMP_BUFFER.
            DelimConvertor.encodeToBuffer(TMP_BUFFER, SendObject[2]);
            composer.setProperty("M_ID", TMP_BUFFER.toString());
            composer.setProperty("ROW_ID", SendObject[12]);

            composer.setProperty("OS", SendObject[13]);
            composer.setProperty("NOTI_FLAG",SendObject[14]);

            composer.setProperty("STEP", SendObject[9]);
            composer.setProperty("T_DATE", Cal.getDate());
            composer.setProperty("MX_RECORD", getConnectHost());
            composer.setProperty("DELAY", String.valueOf(super.getElapsedTime()));
            composer.setProperty("TOKEN_ID", SendObject[11]);
            composer.setProperty("DOMAIN", SendObject[7]);
            composer.setProperty("WORKER", getName());
            composer.setProperty("LIST_TABLE", SendObject[10]);
            // failures before the body was sent are queued again for retry
            if((CURR_STEP < SendState.DATA_BODY || CURR_STEP == SendState.SEQ || CURR_STEP == SendState.RELAY) && (logType == 4) && SendObject[5] != null && SendObject[5].length() > 1) {
                // Requeueing also needs logType 4 and a spool entry at index 5 longer than one
                // character. If registration fails, the error is appended to ETC_LOG, and the
                // record is still logged.
                try {
                    SpoolingManager.registSpool(SendObject[5]);
                    composer.setProperty("ETC_LOG", msg.concat("=> Que"));
                } catch(Exception e) {
                    log.error("{} SpoolRegistError:{}", getName(), e.toString());
                    composer.setProperty("ETC_LOG", msg.concat("=> Que err:").concat(e.toString()));
                }
            } else {
                composer.setProperty("ETC_LOG", msg);
            }

            // MGS_SEQ is set only in MGS mode, and mgsSeq may be null when the shorter overload
            // was used.
            if( eMsLocale.MGS_FLAG ) composer.setProperty("MGS_SEQ", mgsSeq);

            // put() runs inside the lock, so the composer is handed over before any other thread
            // can change its properties.
            SmtpLogger.put(composer);
        }
    }

    public abstract void log(String str);

}
