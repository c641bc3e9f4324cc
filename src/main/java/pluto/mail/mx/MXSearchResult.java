/*
 * MXSearchResult holds the MX lookup result for one domain: an array of MXDomain host and IP
 * entries, the search time, and any error. touch() hands this object to a pooled MXLookup to
 * refresh it, and records any failure through setError instead of throwing. isValidTime and
 * isValidTimeSucc decide whether the cached result may still be used, from TTLs and an optional
 * hour-of-day rule in LookupCacheManager. The two getTargetIndex methods choose an entry, either
 * from a caller-given server index or from a rotation that skips entries with too many errors.
 * toString caches its text in fullName, and init and clear reset that cache.
 */
package pluto.mail.mx;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.lang.eMsStringBuffer;
import pluto.log.DisabledMXLogger;
import pluto.util.Cal;
import pluto.util.eMsStringTokenizer;

/**
 * AMX DNS Search Manager
 */
public class MXSearchResult {

    private static final Logger log = LoggerFactory.getLogger(MXSearchResult.class);

    public String                 TARGET_DOMAIN        =  null;
    public String                 TARGET_NS_DOMAIN     =  null;
    /**
     * Long.MIN_VALUE means no search time is recorded. clear restores it, and the day rule in
     * isValidTime is skipped while it holds.
     */
    public long                   SEARCH_TIME          = Long.MIN_VALUE;
    public Throwable              SEARCH_ERROR         =  null;
    /**
     * Stays null until init allocates it, so getDomainSize and the per-index accessors fail before
     * init.
     */
    public transient MXDomain[]   mxDomain             =  null;
    /**
     * Count of leading entries that both getTargetIndex methods rotate over. When it is 0, the
     * two-argument version falls back to index 0 and the no-argument version returns -1.
     */
    protected int                 INDEX_OF_FIRST_REFERENCE_SEQUENCE =  0;


    /**
     * Rotation cursor kept across calls. The no-argument getTargetIndex wraps it modulo the
     * rotation count before use.
     */
    protected int                 domainIndex          =  0;
    protected int                 size                 =  0;
    /**
     * setError increments it. init clears it, and so does isValidTime once an error's TTL has run
     * out.
     */
    int                           countErrorRaise      =  0;

    /**
     * Integer.MIN_VALUE means no error type is set. touch records -2 for a failed refresh.
     */
    int                           ERROR_TYPE           = Integer.MIN_VALUE;
    Throwable                     ERROR                =  null;

    /**
     * Cached toString text. set() does not clear it, so calling toString before the entries are
     * filled freezes the earlier text until init or clear runs.
     */
    String                        fullName             =  null;

    public MXSearchResult(String domain) {
        super();
        TARGET_DOMAIN = domain;
    }


    /**
     * Refesh cache from remote MX server.
     * <P>
     * Any error raised during the lookup is not thrown; it is recorded
     * through setError.
     * </P>
    */
    public final synchronized void touch() {
        MXLookup lookup = null;

        try {
            // The instance is returned to the pool in the finally block on every path, including
            // after an error.
            lookup =  MXLookup.getInstance();

            lookup.refesh (this);


            if (log.isDebugEnabled()) {
                log.debug("[touch_in]" + this.toString());
            }
        } catch (Throwable thw) {
            // setError also stamps SEARCH_TIME, so the error TTL in isValidTime counts from this
            // failure.
            setError(-2, thw);
            return;
        } finally {
            MXLookup.recycleInstance(lookup);
        }
    }


    /**
    * get disk cache file name, creating the directories for the domain as needed
    * 
    * @return    String    disk cache file name
    * @exception IOException
    */   
    public String getDiskCacheFileName() throws IOException {
        String                domain             = TARGET_DOMAIN;

        String cacheFileName = null;

        String tmp_domain    = null;

        eMsStringTokenizer    tokenDomainString  = null;
        eMsStringBuffer       buffer             = null;
        try {
            // A null domain throws here. That exception and the missing-dot exception below are
            // both caught at the end and rethrown wrapped in a RuntimeException.
            int i = domain.indexOf(".");
            if (i < 0) {
                throw new RuntimeException(domain + " has no '.'");
            }

            buffer = eMsStringBuffer.getInstance();

            buffer.setLength(0);
            // Only the part after the first label is used to build the directories. The full
            // domain becomes the file name at the end.
            buffer.append(domain.substring(i+1));

            tmp_domain = buffer.reverseString();

            buffer.setLength(0);
            buffer.append(DiskCacheController.sBaseDirectory);

            tokenDomainString = eMsStringTokenizer.getInstance();

            // Each token of tmp_domain adds one directory level below sBaseDirectory, in token
            // order.
            tokenDomainString.parse(tmp_domain, ".");

            while (tokenDomainString.hasMoreTokens()) {
                buffer.append("/");
                buffer.appendReverse(tokenDomainString.nextToken());

                File checkFile = new File(buffer.toString());

                // Existing directories are kept.
                if (checkFile.exists() && checkFile.isDirectory()) {
                    continue;
                }

                // A regular file at a directory's path is deleted first so that mkdir can create
                // the directory there.
                if (checkFile.exists() && checkFile.isFile()) {
                    boolean fileDel = checkFile.delete();
                    if(!fileDel){
                        log.error("File deletion failed");
                    }
                }

                checkFile.mkdir();
            }

            buffer.append("/");
            buffer.append(domain);

            cacheFileName = buffer.toString();
        } catch (Throwable thw) {
            log.error("error", thw);

            // Callers get this unchecked exception rather than the declared IOException.
            throw new RuntimeException(thw);
        } finally {
            // The path string was already copied out by toString, so returning the pooled buffer
            // and tokenizer here is done after it has been read.
            eMsStringTokenizer.recycleInstance(tokenDomainString);

            tokenDomainString = null;

            eMsStringBuffer.recycleInstance(buffer);

            buffer            = null;
        }

        return cacheFileName;
    }


    /**
     * Records a failure without touching mxDomain. isError then reports true until init clears
     * ERROR.
     */
    public void setError(int type, Throwable thw) {
        SEARCH_TIME      =  System.currentTimeMillis();
        ERROR            =  thw;
        ERROR_TYPE       =  type;

        countErrorRaise++;
    }

    public int getError_type() {
        return ERROR_TYPE;
    }

    public int getCountErrorRaise() {
        return countErrorRaise;
    }

    public Throwable getError() {
        return ERROR;
    }


    public boolean isError() {
        return (ERROR == null ? false : true);
    }


    /**
     * With an error, the result is valid for SEARCH_ERROR_DOMAIN_TTL after the error time.
     * Otherwise it is valid for SEARCH_SUCCESS_DOMAIN_TTL after the search time, and after that
     * only through the day rule. Example with LOOKUP_DAY_HH24 = 6 and an expiry at 23:00: the
     * result stays valid for the rest of that day. On the next day it is valid at 02:00 (2 < 6)
     * but not at 07:00.
     */
    public boolean isValidTime() {
        if (log.isDebugEnabled()) {
            log.debug("[MXSearchResult_isValidTime]" + this.toString()
                        + "[term_ttl]" + SEARCH_TIME
                        + "[isError]" + isError());
        }

        if (this.isError()) {
            if (log.isDebugEnabled()) {
                log.debug("[isValidTime]... isError!"
                            + " [" + Cal.getDate() + "]"
                            + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 +"]"
                            + "[" + Cal.getDate((SEARCH_TIME + LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL)) + "]");
            }

            boolean re_flag =  (((SEARCH_TIME + LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL) > System.currentTimeMillis()) ?  true : false);
            if (re_flag == false) {
                // An expired error starts a fresh error count for the next lookup.
                countErrorRaise = 0;
            }

            return re_flag;
        }

        long term_ttl = SEARCH_TIME + LookupCacheManager.SEARCH_SUCCESS_DOMAIN_TTL;

        if (term_ttl > System.currentTimeMillis()) {
            if (log.isDebugEnabled()) {
                log.debug("[isValidTime]... use ok!"
                        + " [" + Cal.getDate() + "]"
                        + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 + "]"
                        + "[" +Cal.getDate(term_ttl) + "]");
            }

            return true;
        }

        // The SEARCH_TIME guard keeps a result that was never searched out of the day rule.
        if (LookupCacheManager.LOOKUP_DAY_FLAG && SEARCH_TIME != Long.MIN_VALUE) {
            int now_hh  = 0;
            int now_day = 0;
            int term_hh = 0;
            int term_day= 0;

            term_hh = Integer.parseInt(Cal.getHour(term_ttl));

            // An expiry after the cutoff hour counts as valid for the rest of the same day.
            if (term_hh > LookupCacheManager.LOOKUP_DAY_HH24) {
                now_day       =   Integer.parseInt(Cal.getDay());
                term_day      =   Integer.parseInt(Cal.getDay(term_ttl));

                if (term_day == now_day) {
                    if (log.isDebugEnabled()) {
                        log.debug("[isValidTime_do_next_day]... use ok!"
                                + " [" + Cal.getDate() + "]"
                                + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 + "]"
                                + "[" + Cal.getDate(term_ttl) + "]");
                    }

                    return true;
                }
            }

            now_hh = Integer.parseInt(Cal.getHour());

            if (log.isDebugEnabled()) {
                log.debug("[isValidTime_do__today]..."
                        + "[" + Cal.getDate() + "]"
                        + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 + "]"
                        + "[" +Cal.getDate(term_ttl) + "]"
                        + (now_hh < LookupCacheManager.LOOKUP_DAY_HH24));
            }

            // Otherwise the result is valid only until the cutoff hour of the current day.
            return (now_hh < LookupCacheManager.LOOKUP_DAY_HH24);
        }

        return false;
    }


    /**
     * Applies the same success TTL and day rule to the given time. It ignores the error state and
     * has no guard for Long.MIN_VALUE.
     */
    public boolean isValidTimeSucc(long search_time) {
        long term_ttl = search_time + LookupCacheManager.SEARCH_SUCCESS_DOMAIN_TTL;

        if (log.isDebugEnabled()) {
            log.debug("[MXSearchResult_isValidTimeSucc]" + this.toString()
                    + "[term_ttl]" + term_ttl
                    + "[isError]" + isError());
        }

        if (term_ttl > System.currentTimeMillis()) {

            return true;
        }

        if (LookupCacheManager.LOOKUP_DAY_FLAG) {
            int now_hh  = 0;
            int now_day = 0;
            int term_hh = 0;
            int term_day= 0;

            term_hh = Integer.parseInt(Cal.getHour(term_ttl));

            if (term_hh > LookupCacheManager.LOOKUP_DAY_HH24) {
                now_day       =   Integer.parseInt(Cal.getDay());
                term_day      =   Integer.parseInt(Cal.getDay(term_ttl));

                if (term_day == now_day) {
                    if (log.isDebugEnabled()) {
                        log.debug("[isValidTimeSucc_do_next_day]... use ok!"
                                + " [" + Cal.getDate() + "]"
                                + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 + "]"
                                + "[" + Cal.getDate(term_ttl) + "]");
                    }

                    return true;
                }
            }

            now_hh = Integer.parseInt(Cal.getHour());

            if (log.isDebugEnabled()) {
                log.debug("[isValidTimeSucc_do__today]..."
                        + "[" + Cal.getDate() + "]"
                        + "[LOOKUP_DAY_HH24=>" + LookupCacheManager.LOOKUP_DAY_HH24 + "]"
                        + "[" + Cal.getDate(term_ttl) + "]"
                        + (now_hh < LookupCacheManager.LOOKUP_DAY_HH24));
            }

            return (now_hh < LookupCacheManager.LOOKUP_DAY_HH24);
        }

        return false;
    }


    /**
     * Fills every slot with a new MXDomain and clears the error state.
     * INDEX_OF_FIRST_REFERENCE_SEQUENCE and domainIndex are left unchanged. A negative capacity
     * throws NegativeArraySizeException.
     */
    public void init(int initialCapacity) {
        if (mxDomain != null) {
            this.clear();
        }

        mxDomain = new MXDomain[initialCapacity];

        for (int i = 0; i < initialCapacity; i++) {
            mxDomain[i] = new MXDomain();
        }


        size     = initialCapacity;


        fullName = null;
        ERROR    = null;


        ERROR_TYPE = Integer.MIN_VALUE;
        countErrorRaise = 0;
    }


    /**
     * Resets the entries in place and keeps both the array and size.
     */
    public void clear() {
        for (int i = 0; i < size; i++) {
            mxDomain[i].reset();
        }

        fullName = null;
        SEARCH_TIME = Long.MIN_VALUE;
    }


    /**
     * idx must be below size, or the array access throws.
     */
    public synchronized void set(int idx, String domain, int ip) {
        mxDomain[idx].setHost(domain);
        mxDomain[idx].setIp(ip);
    }

    
    public long getErrorTime(int idx) {

        return mxDomain[idx].getErrorTime();

    }
    

    /**
     * Each call adds one to the entry's error count. Once the count exceeds 100, the no-argument
     * getTargetIndex treats the entry as disabled until DISABLED_TIME_OF_MX has passed since
     * errorTime.
     */
    public synchronized void setMXError(int idx, long errorTime){

        mxDomain[idx].setErrorCnt(mxDomain[idx].getErrorCnt()+1);
        mxDomain[idx].setErrorTime(errorTime);

    }

    public synchronized  void resetMXError(int idx){
        
        mxDomain[idx].setErrorTime(-1);
        mxDomain[idx].setErrorCnt(0);
    }




    /**
      * DNS search Result 
      * An index is returned corresponding to the search order.
      * @param AGENT_INDEX     Index of Calling AGENT.
      * @param SERVER_INDEX    Value read from preferences file. 
      * 
      */
    public int getTargetIndex(int AGENT_INDEX, int SERVER_INDEX) {
        // A SERVER_INDEX larger than size returns -1. Example with size 4: SERVER_INDEX 5 gives
        // -1.
        if (size < SERVER_INDEX) {
          
            return -1;
        }

        int TARGET_INDEX = 0;

        // A SERVER_INDEX above the rotation count is taken as a 1-based direct index. Example with
        // a rotation count of 2: SERVER_INDEX 3 gives index 2.
        if (SERVER_INDEX > INDEX_OF_FIRST_REFERENCE_SEQUENCE) {
            if (log.isDebugEnabled()) {
                LookupCacheManager.log("DNSList - TARGET direct IDX:" + String.valueOf(SERVER_INDEX - 1));
            }

            TARGET_INDEX = (SERVER_INDEX - 1);
        } else if (INDEX_OF_FIRST_REFERENCE_SEQUENCE > 0) {
            if (log.isDebugEnabled()) {
                LookupCacheManager.log("DNSList - TARGET rotate IDX:" + String.valueOf((AGENT_INDEX + SERVER_INDEX) % (INDEX_OF_FIRST_REFERENCE_SEQUENCE)));
            }

            // Example with a rotation count of 2, AGENT_INDEX 3 and SERVER_INDEX 0: (3 + 0) % 2 =
            // 1.
            TARGET_INDEX = (AGENT_INDEX + SERVER_INDEX) % (INDEX_OF_FIRST_REFERENCE_SEQUENCE);
        }

        // Clamps the result to the range 0 to size-1. With size 0 this gives -1 and then 0.
        TARGET_INDEX = ((TARGET_INDEX < size) ? TARGET_INDEX : size - 1);
        TARGET_INDEX = ((TARGET_INDEX < 0)    ? 0            : TARGET_INDEX);

        return TARGET_INDEX;
    }

    /**
      * Returns the next MX index in rotation, skipping servers that are
      * disabled by too many errors; a disabled server whose disable time
      * has passed is reset and used again. 
      *  
      *  @return           TARGET_INDEX, or -1 if no server can be used
      */       
    public synchronized int getTargetIndex(){

        int TARGET_INDEX = -1;

        // Tries at most one full cycle of the rotation entries, starting at the cursor. Example
        // with a rotation count of 3 and domainIndex 5: index 2 is tried first and the cursor
        // becomes 3. If every entry is disabled, the method returns -1.
        for (int i=0 ; i<INDEX_OF_FIRST_REFERENCE_SEQUENCE ; i++) {

            domainIndex = domainIndex % (INDEX_OF_FIRST_REFERENCE_SEQUENCE);
            TARGET_INDEX = domainIndex;
            domainIndex++;

            if (mxDomain[TARGET_INDEX].getErrorCnt()<=100){ 

                break;
            }else if (getErrorTime(TARGET_INDEX) + eMsLocale.DISABLED_TIME_OF_MX <= System.currentTimeMillis()) {
                resetMXError(TARGET_INDEX);

                break;
            }else if (INDEX_OF_FIRST_REFERENCE_SEQUENCE > 0){
                DisabledMXLogger.put(mxDomain[TARGET_INDEX].getHost() + " is disabled. Use Next mxDomain. ErrorCount : " + mxDomain[TARGET_INDEX].getErrorCnt() + ", ErrorTime : " + mxDomain[TARGET_INDEX].getErrorTime());

                TARGET_INDEX = -1;

            }else if (INDEX_OF_FIRST_REFERENCE_SEQUENCE == 1){

                DisabledMXLogger.put(mxDomain[TARGET_INDEX].getHost() + " is disabled. ErrorCount : " + mxDomain[TARGET_INDEX].getErrorCnt() + ", ErrorTime : " + mxDomain[TARGET_INDEX].getErrorTime());

                TARGET_INDEX = -1;

                break ;

            }

        }

        return TARGET_INDEX;
    }

    /**
     * Returns the number of MXDomain entries.
     */
    public int getDomainSize(){

        // Equals size after init.
        return mxDomain.length;
    }


    public synchronized String getDomain(int idx) {

        return mxDomain[idx].getHost();
    }


    public synchronized int getIP(int idx) {

        return mxDomain[idx].getIp();
    }


    /**
      * Returns the target domain with its MX host/IP list, or with the error. 
      *  
      *  @return           String
      */       
    @Override
    public synchronized String toString() {
        // The cached text is returned until init or clear resets fullName.
        if (fullName != null) { return fullName; }

        StringBuffer buffer = null;

        try {
            buffer = new StringBuffer();

            buffer.append(TARGET_DOMAIN);
            buffer.append(":");

            // An error replaces the host list in the text.
            if (this.isError()) {
                buffer.append(ERROR.toString());
            } else {
                for (int i = 0; i < size; i++) {
                    buffer.append("(");
                    buffer.append(mxDomain[i].getHost());
                    buffer.append("/");
                    // IPs are stored as ints and converted to text only for display.
                    buffer.append(LookupUtil.getIntIPToString(mxDomain[i].getIp()));
                    buffer.append(")");
                }
            }

            fullName = buffer.toString();

            buffer = null;

            return fullName;
        } catch (Throwable throwable) {
            buffer = null;

            throw throwable;
        }
    }
}
