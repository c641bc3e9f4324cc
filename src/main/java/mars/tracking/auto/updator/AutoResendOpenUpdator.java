package mars.tracking.auto.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class AutoResendOpenUpdator extends TargetQueryListUpdator {

	private static final Logger log = LoggerFactory.getLogger(AutoResendOpenUpdator.class);

	// 이 부분이 여러벌 존재하면 아래 참조하여 복붙해서 하나 만들어주고
	// 오버라이딩 클래스에서 QUERY_UPDATE_QUERYS 에 할당하면 됨.

	protected static List _QUERY_UPDATE_QUERYS      = null;	// 추가시 아래 부분을 복사하여 스태틱 객체만 하나 신규 생성 후 QUERY_UPDATE_QUERYS 로 값 지정

	static  {
		log.info("[ init ] BulkOpenUpdator Query initialize .... ");
		try {
			_QUERY_UPDATE_QUERYS              = SqlManager.getMultiQuery("AUTO_RESEND", "QUERY_UPDATE_OPEN_INFO"    );

		} catch ( Exception e ) { log.error(e.getMessage()); System.exit(1); }
		log.info("[ init ] BulkOpenUpdator Query initialize .... [OK]");
	}

	public AutoResendOpenUpdator () { 
		QUERY_UPDATE_QUERYS             = _QUERY_UPDATE_QUERYS      	 ;

		if ( log.isDebugEnabled() ) {

		}
	}
}
