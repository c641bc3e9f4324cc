package mars.tracking.updator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogTypeUpdatorImpl;
import pluto.log.LogUpdator;

/**
 * 트랙킹 결과 DB 입력을 위한 검증 클래스
 */
public class TrackingLogTypeUpdator extends LogTypeUpdatorImpl {
	private final static Logger log = LoggerFactory.getLogger(TrackingLogTypeUpdator.class);

	/**
	 * This one buffer is reused by every update call, so an instance must not be shared across
	 * threads.
	 */
	StringBuffer __TMP_BUFFER__ = null;
    
    public TrackingLogTypeUpdator(
    		
    ) {
        super();
        __TMP_BUFFER__ = new StringBuffer(15);
    }

    /**
     * 로그 업데이트
     * 트랙킹 마감일이 지난 로그는 처리하지 않고, 발송 타입과 종류에 맞는 업데이터로 넘긴다.
     */
    @Override
    public String update(Object logMap) throws Exception {
        Map           prop                     = (Map) logMap;
		String		  __TRACKING_CLOSE__	   = (String) prop.get("TC");	// 트랙킹 가능 마감일 조건
		String 		  __TRACKING_DATE__		   = (String) prop.get("TIME_YYYYMMDD");
        // 기간 유효성 확인
        try {	        
        	// Records dated after TC are dropped; as yyyyMMdd numbers, 20100520 > 20100518. A
        	// missing or non-numeric value throws, which is ignored, and the record goes on.
        	if (Integer.parseInt(__TRACKING_CLOSE__) < Integer.parseInt(__TRACKING_DATE__))
        		return "OUT OF DATE";
        } catch (Exception e) {
		}
		String 		  __SEND_TYPE__			   = (String) prop.get("STYPE");	// 발송쪽에서 사용하는 타입
		String		  __KIND__				   = (String) prop.get("KIND");	// 발송쪽에서 사용하는 종류 KIND
		if(log.isDebugEnabled()){
			log.debug(prop.toString());
		} 
        __TMP_BUFFER__.setLength(0);

        // The key is STYPE and KIND joined by "_"; STYPE "X" with KIND "C" gives "X_C".
        LogUpdator __TARGET_LOG_UPDATOR__ = (LogUpdator) TYPE_UPDATE_HASH.get(
                __TMP_BUFFER__.append(__SEND_TYPE__).append("_").append(__KIND__).toString());
        if (__TARGET_LOG_UPDATOR__ == null) {
            // An unregistered key is reported through the return value, not thrown.
            return "UNREGIST LOG KIND => ".concat(__TMP_BUFFER__.toString());
        } else {
            if(log.isDebugEnabled()){
            	log.debug("call {}",__TARGET_LOG_UPDATOR__.getClass().getName()) ;
            }
            return __TARGET_LOG_UPDATOR__.update(logMap);
        }
    }
}
