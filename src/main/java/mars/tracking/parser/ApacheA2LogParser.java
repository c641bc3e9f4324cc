/*
 * Turns one access-log line into properties stored in the parser itself. It clears the previous
 * result, reads the bracketed timestamp into date keys, then finds the receiver script name and
 * takes the query after it, up to "&URL=" or the next space. Each '&' piece of that query is
 * passed to TrackingInfoConvertor.decode, and the key=value pairs in the decoded text are stored.
 * parse returns this same object on success and null when a step fails, so each call overwrites
 * the last result. setParsingRules writes static fields, so the receiver name and debug switch are
 * shared by all instances.
 */
package mars.tracking.parser;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.util.PlutoLinkedList;

/**
 * Reads an Apache custom-format log line and returns the decoded tracking
 * values, together with the request date, as key/value properties.
 */

public class ApacheA2LogParser extends java.util.Properties implements LogParser
{
   private static final Logger log = LoggerFactory.getLogger(ApacheA2LogParser.class);

   private final static String DATE_START = "[";
   private final static String DATE_END = "]";
   private final static String DATE_MIDDLE = " ";

   private final static String INDEX_DUR_TIME = "&DT=";
   private final static String INDEX_GO_URL = "&URL=";
   private final static String INDEX_END_URL = " ";
   
   /**
    * Public and static, so setParsingRules on any instance changes the marker every instance
    * searches for; LOWER_RECEIVER_HTML keeps its lower-case copy for the fallback search.
    */
   public static String RECEIVER_HTML ="tr.html?";
   public static String LOWER_RECEIVER_HTML = "tr.html?";
   
   /**
    * Lower-case three-letter month names to two-digit numbers for parse_date; a name not in the
    * table gives null.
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
   
   /**
    * Per-instance scratch storage reused by each parse call: the lists are cleared before
    * refilling and the buffer is reset with setLength(0) before each use.
    */
   protected List FIRST_INNER_WORK_LIST = new pluto.util.PlutoLinkedList();
   protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();
   protected StringBuffer __TMP_BUFFER = new StringBuffer(128);
   private static boolean OUT_DEBUG = false;

 public ApacheA2LogParser()
 {
 }

 /**
  * The argument must be a Properties object, or the cast throws ClassCastException. A missing
  * script.index keeps the current marker, and check.debug turns debug messages on only when it is
  * exactly "true".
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
   // The first space after '[' must come before ']'. In "[10/Oct/2000:13:55:36 -0700]" that space
   // sits before the offset, inside the brackets, so the line goes on.
   if (idx3 > idx2) {
     if (OUT_DEBUG) log.debug("date start and end sequence");
     return null;
   }
   // Example: "[10/Oct/2000:13:55:36 -0700]" passes "10/Oct/2000:13:55:36", and the offset after
   // the space is not used. A date that fails to parse makes the line give null.
   if (parse_date(src.substring(idx1+DATE_START.length(),idx3)) == false) return null;
   // The marker is matched case-sensitively first; only if that fails is the lower-cased line
   // searched for the lower-cased marker, so "TR.HTML?" in the line still matches "tr.html?".
   idx1 = src.indexOf(RECEIVER_HTML);
   if (idx1 < 0) {
           idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
           if (OUT_DEBUG) log.debug("no script index");
       if (idx1 < 0) {
         return null;
       }
   }
   // Both searches start at the marker, and idx3 is the space that ends the request URL. For "GET
   // /tr.html?AAAA&BBBB&URL=x HTTP/1.1" the query becomes "AAAA&BBBB" and "URL=x" is stored as key
   // URL. If no space follows the marker, idx3 is -1 and substring throws out of parse instead of
   // returning null.
   idx2 = src.indexOf(INDEX_GO_URL,idx1);
   idx3 = src.indexOf(INDEX_END_URL,idx1);
   if (idx2 < 0) {
           src = src.substring((idx1+RECEIVER_HTML.length()),idx3);
           if (log.isDebugEnabled()) log.debug(src);
   }
   else {
       // keep the URL part as its own key/value
       this.setValue(src.substring(idx2+1, idx3));
       src = src.substring(idx1+RECEIVER_HTML.length(),idx2);
       if (log.isDebugEnabled()) log.debug(src);
   }
   // Pieces are handled in order. The first piece that fails makes the line return null, but keys
   // stored before it stay in this object until the next clear.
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
       // Any exception from decoding, splitting or storing is caught below and reported as false.
       src = pluto.util.convert.TrackingInfoConvertor.decode(src).trim();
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
  * Expects "dd/Mon/yyyy:HH:mm:ss". For "10/Oct/2000:13:55:36" it sets TIME_YYYYMMDD "20001010",
  * T_DATE "2000-10-10 13:55:36", T_YEAR "2000", T_MONTH "10", T_DAY "10" and T_HOUR "13".
  */
 private boolean parse_date(String src)
 {
       try {
           String year = null;
           String month = null;
           String day = null;
           String hour = null;
           String time = null;

           // A missing '/' or ':' leaves an index at -1, so the next substring throws and the
           // catch returns false.
           int idx1 = src.indexOf("/");
           day = src.substring(0,idx1);
           int idx2 = src.indexOf("/", idx1+1);
           // An unknown month name gives null. The buffer writes it as "null" in the first two
           // keys, and setProperty("T_MONTH", null) then throws, so the method returns false.
           month = (String)__MONTH_MAP__.get(src.substring(idx1+1,idx2).toLowerCase());
           idx1 = idx2 + 1;

           idx2 = src.indexOf(":",idx1);
           year = src.substring(idx1,idx2);
           time = src.substring(idx2+1);
           // The two characters after the year's ':' are the hour. A time part shorter than two
           // characters throws here.
           hour = src.substring(idx2 + 1, idx2 + 3);
           __TMP_BUFFER.setLength(0);
           this.setProperty   ("TIME_YYYYMMDD", __TMP_BUFFER.append(year).append(month).append(day).toString());
           __TMP_BUFFER.setLength(0);
           this.setProperty   ("T_DATE"    , __TMP_BUFFER.append(year).append("-").append(month).append("-").append(day).append(" ").append(time).toString());
           this.setProperty   ("T_YEAR"    , year);
           this.setProperty   ("T_MONTH"   , month);
           this.setProperty   ("T_DAY"     , day);
           this.setProperty   ("T_HOUR"    , hour);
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



 /**
  * The sample string contains no '[', so parse returns null at the first check and the result is
  * discarded.
  */
 public static void main(String[] args) throws Exception
 {
   ApacheA2LogParser a = new ApacheA2LogParser();
   a.parse("TV9JRD10ZXN0MQ==&U1RZUEU9TUFTUw==&TElTVF9UQUJMRT1FTVNfTUFTU19TRU5EX0xJU1RfMDg=&UE9TVF9JRD0yMDA4MDgxOTAwMDAx&VEM9MjAwODA4MjQ=&S0lORD1P");
 }

}
