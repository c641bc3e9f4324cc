/*
 * Turns one access-log line into properties stored in the parser itself, which parse returns, or
 * null when a step fails. After the bracketed timestamp is checked, the whole line is matched
 * against the configured device names to set MOBILE_CODE, date keys are stored, and the query
 * after the receiver script name is taken up to "&URL=" or the next space. A trailing "&DT=" value
 * goes to DT. Each remaining '&' piece is decoded, unless it contains WEBTRACK, into further
 * key=value properties. The receiver name and debug switch are static fields set by
 * setParsingRules.
 */
package mars.tracking.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;

/**
 * Reads an Apache custom-format log line and returns the decoded tracking
 * values, the request date and the detected mobile device code as
 * key/value properties.
 */

public class ApacheLogParser extends java.util.Properties implements LogParser
{
   private static final Logger log = LoggerFactory.getLogger(ApacheLogParser.class);

   private final static String DATE_START = "[";
   private final static String DATE_END = "]";

   private final static String INDEX_DUR_TIME = "&DT=";
   private final static String INDEX_GO_URL = "&URL=";
   private final static String DATE_MIDDLE = " ";
   private final static String INDEX_END_URL = " ";
   
   /**
    * Public and static, so setParsingRules on any instance changes the marker for all of them;
    * LOWER_RECEIVER_HTML holds the lower-case copy used for the fallback search.
    */
   public static String RECEIVER_HTML ="Check.html?";
   public static String LOWER_RECEIVER_HTML = "Check.html?";
   
   /**
    * Lower-case three-letter month names to two-digit numbers for parse_date.
    */
   private static java.util.Hashtable __MONTH_MAP__ = new java.util.Hashtable();
   static {
    __MONTH_MAP__.put("jan","01");
    __MONTH_MAP__.put("feb","02");
    __MONTH_MAP__.put("mar","03");
    __MONTH_MAP__.put("apr","04");
    __MONTH_MAP__.put("may","05");
    __MONTH_MAP__.put("jun","06");
    __MONTH_MAP__.put("jul","07");
    __MONTH_MAP__.put("aug","08");
    __MONTH_MAP__.put("sep","09");
    __MONTH_MAP__.put("oct","10");
    __MONTH_MAP__.put("nov","11");
    __MONTH_MAP__.put("dec","12");

   }
   
    private static final String MOBILE_START	 =  "\"-\"";
   
   
   protected List FIRST_INNER_WORK_LIST = new pluto.util.PlutoLinkedList();
   protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();
   protected StringBuffer __TMP_BUFFER = new StringBuffer(128);
   /**
    * Starts true, but setParsingRules resets it from check.debug, which defaults to false.
    */
   private static boolean OUT_DEBUG = true;

 public ApacheLogParser()
 {
 }

 /**
  * The argument must be a Properties object. A missing script.index keeps the current marker, and
  * debug output is on only when check.debug is exactly "true".
  */
 public void setParsingRules(Object tmp) throws Exception
 {
     Properties prop = (Properties)tmp;
     RECEIVER_HTML = prop.getProperty("script.index",RECEIVER_HTML);
     LOWER_RECEIVER_HTML = RECEIVER_HTML.toLowerCase();
     OUT_DEBUG = prop.getProperty("check.debug","false").equals("true");   
 }

 public Object parse(String src) throws Exception
 {
   // The parser is its own result, so keys from the previous line are removed first.
   this.clear();
   int idx1 = src.indexOf(DATE_START);
   if (idx1 < 0)  {
     if (OUT_DEBUG) log.debug("no date start");
     return null;
   }
   int idx2 = src.indexOf(DATE_END);
   if (idx2 < 0) {
     if (OUT_DEBUG) log.debug("no date end");
     return null;
   }
   int idx3 = src.indexOf(DATE_MIDDLE,idx1);
   if (idx3 < 0) {
     if (OUT_DEBUG) log.debug("no date middle");
     return null;
   }
   // The first space after '[' must lie before ']'. In "[10/Oct/2000:13:55:36 -0700]" it is the
   // space before the offset.
   if (idx3 > idx2) {
     if (OUT_DEBUG) log.debug("date start and end sequence");
     return null;
   }

   //mobile 타입 분간용 프로퍼티 추가
    parse_mobile(src);
    
   // Example: "[10/Oct/2000:13:55:36 -0700]" passes "10/Oct/2000:13:55:36", and the offset is not
   // used. A failed date makes the line give null.
   if (parse_date(src.substring(idx1+DATE_START.length(),idx3)) == false) return null;

   // A case-sensitive search comes first; the lower-cased line is searched only when it fails.
   idx1 = src.indexOf(RECEIVER_HTML);
   if (idx1 < 0) {
           idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
           if (OUT_DEBUG) log.debug("no script index");
       if (idx1 < 0) {
         return null;
       }
   }
   // Text from "&URL=" onward is dropped and no URL key is stored. If no space follows the marker,
   // idx3 is -1 and substring throws out of parse.
   idx2 = src.indexOf(INDEX_GO_URL,idx1);
   idx3 = src.indexOf(INDEX_END_URL,idx1);
   if (idx2 < 0) {
           src = src.substring((idx1+RECEIVER_HTML.length()),idx3);
           if (log.isDebugEnabled()) log.debug(src);
   }
   else {
       src = src.substring(idx1+RECEIVER_HTML.length(),idx2);
       if (log.isDebugEnabled()) log.debug(src);
   }
   // Everything after "&DT=", including any later '&' pieces, is cut from the query. It is stored
   // as DT without its last three characters: "&DT=12345" gives "12", and a value of three
   // characters or fewer, such as "500", gives "1". The test is idx1 > 0, so a query that begins
   // with "&DT=" is left whole.
   idx1 = src.indexOf(INDEX_DUR_TIME);
   if (idx1 > 0 ) {
       String DUR = src.substring(idx1 + INDEX_DUR_TIME.length());
       this.setProperty("DT", DUR.length() > 3 ? DUR.substring(0, DUR.length()-3) : "1");
       src = src.substring(0, idx1);
       if (log.isDebugEnabled()) log.debug(src);
   }
   // Pieces are handled in order. The first failing piece makes the line return null, and keys
   // stored earlier stay until the next clear.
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

 private boolean parse_tr_part(String s)
 {
     String src = s.trim();
     // A trimmed piece shorter than four characters is skipped and counts as success.
     if (src.length() < 4) return true;
     try {
       if (log.isDebugEnabled()) log.debug("before decript : " + src);
       // parts containing WEBTRACK are taken as they are, without decoding
       if(src.indexOf("WEBTRACK") < 0)src = pluto.util.convert.TrackingInfoConvertor.decode(src).trim();
       if (log.isDebugEnabled()) log.debug("after decript : " + src);
       // the decoded part holds further key=value pairs joined by '&'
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
 * Sets MOBILE_CODE to the configured device entry when one of its
 * '|'-separated names occurs in the line (case-insensitive).
 */
 private boolean parse_mobile(String src)
 {
       try {
            // Every entry is checked. The break ends only the inner loop over one entry's names,
            // so when names from several entries occur, the last matching entry wins. The stored
            // value is the entry's full text, '|' separators included.
            for(int i=0; i<moon.logprocess.task.TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.size(); i++) {
                String[] list = StringUtil.split(moon.logprocess.task.TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i).toString(), "|");
                for(int j=0; j<list.length; j++) {
                    // Each name goes into the pattern unescaped, so characters such as '.' or '('
                    // act as regex syntax. An invalid pattern throws and the catch returns false,
                    // a result parse does not check. The whole line is searched, so a name can
                    // match inside the date or the query too.
                    if(src.matches("(?i).*"+list[j]+".*")) {
                        __TMP_BUFFER.setLength(0);
                        this.setProperty   ("MOBILE_CODE"    , __TMP_BUFFER.append(moon.logprocess.task.TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i)).toString());
                        break;
                    }
                }
            }
            
            return true;
       }
       catch (Exception e) {
        if (OUT_DEBUG) log.debug("mobile parsing error", e);
        return false;
       }
 }

 /**
  * Sets only TIME_YYYYMMDD and T_DATE: "10/Oct/2000:13:55:36" gives "20001010" and "2000-10-10
  * 13:55:36". An unknown month name is appended as the text "null" and the method still returns
  * true, for example "2000null10".
  */
 private boolean parse_date(String src)
 {
       try {
           String year = null;
           String month = null;
           String day = null;
           String time = null;

           // A missing '/' or ':' leaves an index at -1, so the next substring throws and the
           // catch returns false.
           int idx1 = src.indexOf("/");
           day = src.substring(0,idx1);
           int idx2 = src.indexOf("/", idx1+1);
           month = (String)__MONTH_MAP__.get(src.substring(idx1+1,idx2).toLowerCase());
           idx1 = idx2 + 1;

           idx2 = src.indexOf(":",idx1);
           year = src.substring(idx1,idx2);
           time = src.substring(idx2+1);
           
           __TMP_BUFFER.setLength(0);
           this.setProperty   ("TIME_YYYYMMDD", __TMP_BUFFER.append(year).append(month).append(day).toString());
           __TMP_BUFFER.setLength(0);
           this.setProperty   ("T_DATE"    , __TMP_BUFFER.append(year).append("-").append(month).append("-").append(day).append(" ").append(time).toString());
           return true;
       }
       catch (Exception e) {
        if (OUT_DEBUG) log.debug("date parsing error", e);
        return false;
       }
 }

 /**
  * Splits at the first '=' only and trims both sides, so "a=b=c" stores key "a" with value "b=c".
  * Text without '=' is ignored, and a repeated key overwrites the earlier value.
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

 private void mai(){}

}
