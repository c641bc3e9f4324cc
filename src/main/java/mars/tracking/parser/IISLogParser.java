/*
 * Turns one IIS log line into properties stored in the parser itself, which parse returns, or null
 * when a check fails. The line must begin with "yyyy-MM-dd HH:mm:ss". That time is loaded into a
 * shared GMT Calendar, moved nine hours forward, and written back as TIME_YYYYMMDD and T_DATE. The
 * query after the receiver script name runs up to "&URL=" or the next space. A trailing "&DT="
 * value goes to DT, and each remaining '&' piece is decoded into key=value properties.
 * setParsingRules stores the script name without its last character, and parse steps one character
 * past it.
 */
package mars.tracking.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.util.PlutoLinkedList;

/**
 * Reads an IIS log line and returns the decoded tracking values as key/value
 * properties. The GMT timestamp at the start of the line is shifted by nine
 * hours for TIME_YYYYMMDD and T_DATE.
 */



public class IISLogParser extends java.util.Properties implements LogParser
{
    private static final Logger log = LoggerFactory.getLogger(IISLogParser.class);

    private final static String DATA_DIV = " ";

    private final static String INDEX_DUR_TIME = "&DT=";
    private final static String INDEX_GO_URL = "&URL=";
    private final static String INDEX_END_URL = " ";

    /**
     * Static and shared by all instances. After setParsingRules, "tr.html?" becomes "tr.html", and
     * parse adds 1 to skip the character that follows the name in the line.
     */
    public static String RECEIVER_HTML ="tr.html?";
    public static String LOWER_RECEIVER_HTML = "tr.html?";

    protected List FIRST_INNER_WORK_LIST = new pluto.util.PlutoLinkedList();
    protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();
    protected StringBuffer __TMP_BUFFER = new StringBuffer(128);
    private static boolean OUT_DEBUG = false;

    /**
     * One static Calendar reused for every line by every instance; each parse call overwrites its
     * date and time fields before reading them back.
     */
    private static java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    private final static int ADD_LOCALE_TIME = 9;
    private final static int INDEX_YEAR = 0;
    private final static int INDEX_MONTH = 5;
    private final static int INDEX_DAY = 8;
    private final static int INDEX_HOUR = 11;
    private final static int INDEX_MINUTE = 14;
    private final static int INDEX_SECOND = 17;


    public IISLogParser()
    {
    }

    /**
     * The argument must be a Properties object. The last character of script.index is cut off, so
     * "tr.html?" is searched as "tr.html".
     */
    public void setParsingRules(Object tmp) throws Exception
    {
        Properties prop = (Properties)tmp;
        RECEIVER_HTML = prop.getProperty("script.index","tr.html?");
        RECEIVER_HTML = RECEIVER_HTML.substring(0, RECEIVER_HTML.length()-1);
        LOWER_RECEIVER_HTML = RECEIVER_HTML.toLowerCase();
        OUT_DEBUG = prop.getProperty("check.debug","false").equals("true");
    }

    public Object parse(String src) throws Exception
    {
        // The parser is its own result, so keys from the previous line are removed first.
        this.clear();
        String toDate = "";
        String shotDate = "";

        // For "2008-04-29 20:54:19 ..." idx1 is 10 and s_date is "20080429", the required eight
        // characters. A line with no space leaves idx1 at -1, and substring throws out of parse.
        int idx1 = src.indexOf(DATA_DIV);
        String s_date = src.substring(0, idx1).replaceAll("-","");
        if (OUT_DEBUG) log.debug("s_date : " + s_date +"  idx1:"+idx1);
        if (s_date.length() != 8) {
            if (OUT_DEBUG) log.debug("no TIME_YYYYMMDD");
            return null;
        }
        // tdate is everything before the second space and must be 19 characters, the length of
        // "2008-04-29 20:54:19". A non-numeric field in it makes parseInt throw out of parse.
        int idx2 = src.indexOf(DATA_DIV, idx1+1);
        String tdate = src.substring(0,idx2);
        if (tdate.length() != 19) {
            if (OUT_DEBUG) log.debug("no T_DATE");
            return null;
        }
        //"2008-04-29 20:54:19"
        this.cal.set(Integer.parseInt(tdate.substring(0,4))
                                      , Integer.parseInt(tdate.substring(5,7))-1
                                      , Integer.parseInt(tdate.substring(8,10))
                                      , Integer.parseInt(tdate.substring(11,13))
                                      , Integer.parseInt(tdate.substring(14,16))
                                      , Integer.parseInt(tdate.substring(17,19)));
        // The month was set zero-based with the -1 above. Adding nine hours rolls over day, month
        // and year: "2008-04-29 20:54:19" becomes T_DATE "2008-04-30 05:54:19" and TIME_YYYYMMDD
        // "20080430". These keys are set before the receiver check.
        this.cal.add(java.util.Calendar.HOUR_OF_DAY,9);
        toDate = this.getToDate(cal);
        shotDate = this.getShotDate(cal);
        if (OUT_DEBUG) log.debug("tdate : " + toDate +" sdate:" + shotDate);
        this.setProperty   ("TIME_YYYYMMDD", shotDate);
        this.setProperty   ("T_DATE", toDate);


        // A case-sensitive search comes first; the lower-cased line is searched only when it
        // fails.
        idx1 = src.indexOf(RECEIVER_HTML);
        if (idx1 < 0) {
                idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
                if (OUT_DEBUG) log.debug("no script index");
            if (idx1 < 0) {
                return null;
            }
        }
        // With the name "tr.html", the line "/tr.html?AAAA&BBBB HTTP" gives the query "AAAA&BBBB".
        // The '?' is skipped by the +1, and idx3 is the first space after it. Text from "&URL=" on
        // is dropped and no URL key is stored.
        idx2 = src.indexOf(INDEX_GO_URL,idx1);
        int idx3 = src.indexOf(INDEX_END_URL,idx1+RECEIVER_HTML.length()+1);
        if (idx2 < 0) {
                src = src.substring((idx1+RECEIVER_HTML.length()+1),idx3);
                if (log.isDebugEnabled()) log.debug("REAL_TRACKING_DATA1: " + src);
        }
        else {
            src = src.substring(idx1+RECEIVER_HTML.length()+1,idx2);
            if (log.isDebugEnabled()) log.debug("REAL_TRACKING_DATA2: " + src);
        }
        // Everything after "&DT=" is cut from the query and stored as DT without its last three
        // characters: "12345" gives "12", and three characters or fewer give "1". A query that
        // starts with "&DT=" is left whole because the test is idx1 > 0.
        idx1 = src.indexOf(INDEX_DUR_TIME);
        if (idx1 > 0 ) {
            String DUR = src.substring(idx1 + INDEX_DUR_TIME.length());
            this.setProperty("DT", DUR.length() > 3 ? DUR.substring(0, DUR.length()-3) : "1");
            src = src.substring(0, idx1);
            if (log.isDebugEnabled()) log.debug(src);
        }

        // Pieces are handled in order. The first failing piece makes the line return null, and
        // keys stored earlier stay until the next clear.
        FIRST_INNER_WORK_LIST.clear();
        FIRST_INNER_WORK_LIST = pluto.util.StringUtil.toStringList(src, "&" , FIRST_INNER_WORK_LIST);
        Iterator iter = FIRST_INNER_WORK_LIST.iterator();
        while (iter.hasNext()) {
            if (!this.parse_tr_part(iter.next().toString())) {
                return null;
            }
        }
        return this;
    }

    /**
     * Trimmed pieces shorter than four characters are skipped as success. Any exception from
     * decoding or storing becomes false.
     */
    private boolean parse_tr_part(String s){
        String src = s.trim();
        if (src.length() < 4) return true;
        try {
            if (log.isDebugEnabled()) log.debug("before decript : " + src);
            src = pluto.util.convert.TrackingInfoConvertor.decode(src).trim();
            if (log.isDebugEnabled()) log.debug("after decript : " + src);
            SECOND_INNER_WORK_LIST.clear();
            SECOND_INNER_WORK_LIST = pluto.util.StringUtil.toStringList(src, "&" , SECOND_INNER_WORK_LIST);
            Iterator iter = SECOND_INNER_WORK_LIST.iterator();
            while (iter.hasNext()) {
                this.setValue(iter.next().toString());
            }
            return true;
        }
        catch(Exception e) {
            if (OUT_DEBUG) log.debug("tr parsing error", e);
            return false;
        }
    }

    /**
     * Splits at the first '=' only and trims both sides. Text without '=' is ignored, and a
     * repeated key overwrites the earlier value.
     */
    private void setValue(String src)
    {
        int idx = src.indexOf("=");
        if (idx < 0) return;
        this.setProperty(src.substring(0,idx).trim(),src.substring(idx+1).trim());
    }

    /**
     * Does nothing; the argument is ignored.
     */
    public void setExternalLogProcessor(pluto.log.LogProcessor tmp) throws Exception
    {

    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss", adding 1 to the zero-based Calendar month. The year is not
     * padded.
     */
    public String getToDate(java.util.Calendar cal){
        return cal.get(cal.YEAR) + "-" + lengthConvert(cal.get(cal.MONTH)+1) + "-"
               + lengthConvert(cal.get(cal.DAY_OF_MONTH)) + " "
               + lengthConvert(cal.get(cal.HOUR_OF_DAY)) + ":"
               + lengthConvert(cal.get(cal.MINUTE)) + ":"
               + lengthConvert(cal.get(cal.SECOND));
    }

    /**
     * Formats as "yyyyMMdd"; the shifted example above gives "20080430".
     */
    public String getShotDate(java.util.Calendar cal){
        return ""+ cal.get(cal.YEAR) + lengthConvert(cal.get(cal.MONTH)+1)
               + lengthConvert(cal.get(cal.DAY_OF_MONTH));
    }

    /**
     * Pads to two digits: 5 gives "05", and 12 stays "12".
     */
    public String lengthConvert(int target){
        if(target < 10)  return "0" + target;
        return "" + target;
    }
}
