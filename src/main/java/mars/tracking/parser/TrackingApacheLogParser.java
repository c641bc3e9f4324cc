package mars.tracking.parser;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import moon.logprocess.task.TrackingAnalyzerMainTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;

/**
 * 아파치 웹서버 로그를 위한 로그 파서
 */
public class TrackingApacheLogParser
    extends Properties
    implements LogParser {
	/**
	 * The parser is its own result. parse() clears this Properties and returns this, so the next
	 * parse on the same instance overwrites a returned result.
	 */
	private final static Logger log = LoggerFactory.getLogger(TrackingApacheLogParser.class);
	// 로그 날자정보 파싱을 위한 문자열들
    private final static String DATE_START          = "[";
    private final static String DATE_END            = "]";
    private final static String DATE_MIDDLE         = " ";
    private final static String INDEX_DUR_TIME      = "&DT=";
    private final static String INDEX_GO_URL        = "&URL=";
    private final static String INDEX_END_URL       = " ";
    /**
     * Static and non-final. setParsingRules replaces it for every instance, and
     * LOWER_RECEIVER_HTML must stay its lower-case copy.
     */
    public static       String RECEIVER_HTML        = "tr.html?";
    public static       String LOWER_RECEIVER_HTML  = "tr.html?";

    /**
     * Keys are lower case; parse_date lower-cases the month text before looking it up.
     */
    private static Hashtable __MONTH_MAP__ = new Hashtable();

    private final static String MOBILE_START = "\"-\"";

    /**
     * These scratch lists and the buffer are reused by every parse call, so one instance must not
     * parse on two threads at once.
     */
    protected List FIRST_INNER_WORK_LIST = new PlutoLinkedList();
    protected List SECOND_INNER_WORK_LIST = new PlutoLinkedList();
    protected StringBuffer __TMP_BUFFER = new StringBuffer(128);
    /**
     * True until setParsingRules runs. After that, only the exact value "true" of check.debug
     * keeps it on.
     */
    private static boolean OUT_DEBUG = true;

    /**
     * 월 영문 -> 숫자 변경을 위한 설정
     */
    static {
        __MONTH_MAP__.put("jan", "01");
        __MONTH_MAP__.put("feb", "02");
        __MONTH_MAP__.put("mar", "03");
        __MONTH_MAP__.put("apr", "04");
        __MONTH_MAP__.put("may", "05");
        __MONTH_MAP__.put("jun", "06");
        __MONTH_MAP__.put("jul", "07");
        __MONTH_MAP__.put("aug", "08");
        __MONTH_MAP__.put("sep", "09");
        __MONTH_MAP__.put("oct", "10");
        __MONTH_MAP__.put("nov", "11");
        __MONTH_MAP__.put("dec", "12");
    }

    /* (비Javadoc)
     * @see pluto.log.LogParser#setParsingRules(java.lang.Object)
     */
    @Override
    public void setParsingRules(Object rules)
            throws Exception {
    	// 필터링 기준값 획득
        Properties prop = (Properties) rules;
        RECEIVER_HTML = prop.getProperty("script.index", RECEIVER_HTML);
        LOWER_RECEIVER_HTML = RECEIVER_HTML.toLowerCase();
        OUT_DEBUG = prop.getProperty("check.debug", "false").equals("true");
    }

    /* (비Javadoc)
     * @see pluto.log.LogParser#parse(java.lang.String)
     */
    @Override
    public Object parse(String src)
            throws Exception {
    	// 멤버 변수 초기화
    	this.clear();
    	// 웹서버로그의 날자 정보 파싱 시작
        // ex : - [13/Feb/2005:12:24:55 +0900] GET / HTTP/1.0 200 3572 - 1
    	// Step 1. 로그에서 날자 필드의 위치를 ([]사이의 정보)확인한다
        int idx1, idx2, idx3;
        // The date comes from the first "[" up to the first space after it. For
        // "[13/Feb/2005:12:24:55 +0900]" that is "13/Feb/2005:12:24:55".
        idx1 = src.indexOf(DATE_START);
        if (idx1 < 0) {
            if (OUT_DEBUG) {
                log.debug("no date start");
            }
            return null;
        }
        idx2 = src.indexOf(DATE_END);
        if (idx2 < 0) {
            if (OUT_DEBUG) {
                log.debug("no date end");
            }
            return null;
        }
        idx3 = src.indexOf(DATE_MIDDLE, idx1);
        if (idx3 < 0) {
            if (OUT_DEBUG) {
                log.debug("no date middle");
            }
            return null;
        }
        // A line whose first space after "[" comes after "]" has no zone part inside the brackets
        // and is rejected.
        if (idx3 > idx2) {
            if (OUT_DEBUG) {
                log.debug("date start and end sequence");
            }
            return null;
        }

        // Step 2. 모바일 코드확인을 위한 함수 수행
        parse_mobile(src);
        // Step 3. 날자데이터 파싱을 위한 부분 수행
        if (parse_date(src.substring(idx1 + DATE_START.length(), idx3)) == false) {
            return null;
        }
        // 말단에서 우리의 인덱스를 검색한다.
        idx1 = src.indexOf(RECEIVER_HTML);
        if (idx1 < 0) {
            // RECEIVER_HTML을 소문자로 변환하여 다시 인덱스 확인
            idx1 = src.toLowerCase().indexOf(LOWER_RECEIVER_HTML);
            if (OUT_DEBUG) {
                log.debug("no script index");
            }
            if (idx1 < 0) {
                return null;
            }
        }
        // The query ends at "&URL=" when present, so the target URL is never split into fields.
        // Otherwise it ends at the next space. If no space follows, substring throws and the
        // exception leaves parse.
        idx2 = src.indexOf(INDEX_GO_URL, idx1);
        if (idx2 < 0) {
            idx3 = src.indexOf(INDEX_END_URL, idx1);
            src = src.substring(idx1 + RECEIVER_HTML.length(), idx3);
            if (log.isDebugEnabled()) {
                log.debug(src);
            }
        } else {
            src = src.substring(idx1 + RECEIVER_HTML.length(), idx2);
            if (log.isDebugEnabled()) {
                log.debug(src);
            }
        }

        // Step 3. 측정 시간 정보 찾기
        idx1 = src.indexOf(INDEX_DUR_TIME);
        // The DT value runs to the end of the query and loses its last three characters.
        // "&DT=12345" gives "12", and a value of three or fewer characters gives "1". The query is
        // cut before DT, so fields after it are dropped.
        if (idx1 > 0) {
            String DUR = src.substring(idx1 + INDEX_DUR_TIME.length());
            setProperty("DT", DUR.length() > 3 ? DUR.substring(0, DUR.length() - 3) : "1");
            src = src.substring(0, idx1);
            if (log.isDebugEnabled()) {
                log.debug(src);
            }
        }

        // Step 4. 트랙킹 로그 파서 확인
        FIRST_INNER_WORK_LIST.clear();
        // Each "&" piece is handled by parse_tr_part. One failing piece makes the whole line
        // return null, though fields already set stay in this.
        FIRST_INNER_WORK_LIST = StringUtil.toStringList(src, "&", FIRST_INNER_WORK_LIST);
        Iterator iter = FIRST_INNER_WORK_LIST.iterator();
        while (iter.hasNext()) {
            if (parse_tr_part(iter.next().toString()) == false) {
                return null;
            }
        }

        // Holds DT, MOBILE_CODE, TIME_YYYYMMDD, T_DATE and the decoded fields.
        return this;
    }

    /**
     * 트랙킹 URL 영역 내용 파싱
     * @param s
     * @return
     */
    private boolean parse_tr_part(String s) {
        String src = s.trim();
        // Pieces shorter than four characters after trimming are skipped and count as success.
        if (src.length() < 4) {
            return true;
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("before decript : " + src);
            } //end of if()
            // Pieces containing WEBTRACK are used as they are; all others go through
            // TrackingInfoConvertor.decode.
            if (src.indexOf("WEBTRACK") < 0) {
            	// 데이터 복호화 처리를 한다
            	src = TrackingInfoConvertor.decode(src).trim();
            }
            if (log.isDebugEnabled()) {
                log.debug("after decript : " + src);
            } //end of if()

            // 파라메터 구문인지를 확인하고 그에 맞춰서 해당 Properties에 필드 저장한다
            SECOND_INNER_WORK_LIST.clear();
            // One decoded piece may hold several key=value pairs joined by "&".
            SECOND_INNER_WORK_LIST = StringUtil.toStringList(src, "&", SECOND_INNER_WORK_LIST);
            Iterator iter = SECOND_INNER_WORK_LIST.iterator();

            while (iter.hasNext()) {
                setValue(iter.next().toString());
            }

            return true;
        } //end of try
        catch (Exception e) {
            if (OUT_DEBUG) {
                log.debug("tr parsing error", e);
                
            }
            // Any exception, including a decode failure, ends up here and makes parse return null.
            return false;
        } //end of try-catch
    }

    /**
     * 모바일 디바이스 체크 확인 함수
     * 접속된 단말기를 확인하고 그에 필요한 단말기 코드를 DB에 저장하기 위해서 확인 한다
     * @param src
     * @return
     */
    private boolean parse_mobile(String src) {
        try {
        	// 전달받은 단말기 정보 중 모바일 코드를 확인한다.
        	for (int i = 0; i < TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.size(); i++) {
	            // The match ignores case, and the first entry in list order wins. The stored code
	            // keeps the list entry's own case.
	            if (src.toLowerCase().indexOf(TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i).toString().toLowerCase()) > 0) {
	            	// 해당 모바일 코드를 로그별로 저장한다.
	            	__TMP_BUFFER.setLength(0);
	            	setProperty("MOBILE_CODE", __TMP_BUFFER.append(
	                    TrackingAnalyzerMainTask.MOBILE_DEVICE_LIST.get(i)).toString());
	            	break;
	            } //end of if()
            } //end of for()
            return true;
        } //end of try
        catch (Exception e) {
            if (OUT_DEBUG) {
                log.debug("mobile parsing error", e);
                
            }
            return false;
        } //end of try-catch
    }

    /**
     * 로그에서 날자정보를 추출하고 그에 맞춰서 전체 포멧을 만들기 위한 함수 
     * @param src
     * @return
     */
    private boolean parse_date(String src) {
        // Expects "dd/Mon/yyyy:HH:mm:ss". "13/Feb/2005:12:24:55" gives TIME_YYYYMMDD "20050213"
        // and T_DATE "2005-02-13 12:24:55". Both are set only after all fields are cut, so on
        // failure neither is set.
        try {

            String year  = null;
            String month = null;
            String day   = null;
            String time  = null;

            // Step 1. source로 날자 정보를 추출한다. (ex : 13/Feb/2005:12:24:55)
    		int idx1 = src.indexOf("/");
    		day = src.substring(0, idx1);

    		int idx2 = src.indexOf("/", idx1 + 1);
    		month = (String) __MONTH_MAP__.get(
                        src.substring(idx1 + 1, idx2)
                        .toLowerCase());

    		idx1 = idx2 + 1;
    		idx2 = src.indexOf(":", idx1);
    		year = src.substring(idx1, idx2);
    		time = src.substring(idx2 + 1);

            // 추출된 정보로 통일된 날자 형식이 문자열을 만든다.
            __TMP_BUFFER.setLength(0);
            // Step 2. 전체 날자 포멧 작성
            setProperty("TIME_YYYYMMDD", __TMP_BUFFER.append(year).append(month).append(day)
                    .toString());
            // Step 3. 트랙킹 시간 포멧 작성
            __TMP_BUFFER.setLength(0);
            setProperty("T_DATE", __TMP_BUFFER.append(year).append("-").append(month).append("-").
                        append(day).append(" ").append(time).toString());
            return true;
        } //end of try
        catch (Exception e) {
            if (OUT_DEBUG) {
                log.debug("date parsing error", e);
                
            }
            return false;
        } //end of try-catch
    }

    /**
     * 전달받은 트랙킹 URL의 파라메터 형식에 맞춰서 각 Properties에 Set하기 위한 함수 
     * @param src
     */
    private void setValue(String src) {
        // Splits at the first "=", so values may contain "=". Text without "=" is ignored, and a
        // repeated key keeps its last value.
        int idx = src.indexOf("=");
        if (idx < 0) {
            return;
        }
        setProperty(src.substring(0, idx).trim(), src.substring(idx + 1).trim());
    }

    /* (비Javadoc)
     * @see pluto.log.LogParser#setExternalLogProcessor(pluto.log.LogProcessor)
     */
    @Override
    public void setExternalLogProcessor(LogProcessor processor)
            throws Exception {
    }

   /**
    * TEST  
    * @param args
    * @throws Exception
    */
   public static void main(String[] args)
          throws Exception {
	   TrackingApacheLogParser parser = new TrackingApacheLogParser();
	   // The pieces are run through parse_tr_part only; results stay in parser's own properties.
	   String src = "TV9JRD0yMDAyMTEwNTkwMjVfMjczODU2NDY=&U1RZUEU9QVVUTw==&TElTVF9UQUJMRT1FTVNfQVVUT19TRU5EX0xJU1RfMDM=&UE9TVF9JRD0yMDEwMDUxMV8xMjA=&VEM9MjAxMDA1MTg=&S0lORD1P";
	   List FIRST_INNER_WORK_LIST = new PlutoLinkedList();
       FIRST_INNER_WORK_LIST.clear();
       FIRST_INNER_WORK_LIST = StringUtil.toStringList(src, "&", FIRST_INNER_WORK_LIST);
       Iterator iter = FIRST_INNER_WORK_LIST.iterator();
       while (iter.hasNext()) {
    	   if (parser.parse_tr_part(iter.next().toString()) == false) {
               return;
           }
       }
   }
}
