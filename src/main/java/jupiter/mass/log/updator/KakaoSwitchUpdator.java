package jupiter.mass.log.updator;

/**
 * KakaoResultUpdator for the SMS/LMS fallback results of Kakao messages, with the
 * SWITCHED_UPDATE queries.
 */
public class KakaoSwitchUpdator extends KakaoResultUpdator {

	public KakaoSwitchUpdator() {
		super("SWITCHED_UPDATE");
	}

	public void init(int commitInterval) {
		this.commitInterval = commitInterval < 1 ? 1000 : commitInterval;
	}
}
