package pluto.mail;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * @class MailSendingInstanceFactory 
 * @brief 전체 send 과정에 대해서 factory 특성을 제공한다.
 *                 組 빈을 초기화시에 설정된다면 인스턴스를 반환해준다.
 *                 
 * @type          Utility Class
 *
 * @usage         수신자정보정렬/body file spooling, sending 등에서 사용.
 * 
 */
public class MailSendingInstanceFactory {

	private static final Logger log = LoggerFactory.getLogger(MailSendingInstanceFactory.class); 
	
	/**
	 * @notice factory 관리자 클래스의 이름을 반환한다.
	 * @return factory 관리자 클래스의 이름
	 */
	public static String getName() {
		return "MailSendingInstanceFactory";
	}

	private static final String name = "MailSendingInstanceFactory";

	private static Hashtable InstanceMap = new Hashtable();

	/**
	 * send 관련 클래스들의 instance 구출을 위해서 구성한다.
	 * 
	 * @param tmp
	 *            factory code 정보
	 */
	public static void init(Object tmp) throws Exception {
		Element TargetNode = (Element) tmp;
		Element SubNode = null;
		String SendTypeName = null;
		String SendStateName = null;	
		String InstanceName = null;
		String InstanceClassName = null;
		NodeList TargetNodeList = TargetNode.getElementsByTagName("type");
		int TargetNodeCount  = TargetNodeList.getLength();
		// send 유형에 따른 loop를 구성한다.
		for(int i =0; i< TargetNodeCount; i++){
			TargetNode = (Element)TargetNodeList.item(i);
			// 공지 및 일반메일
			SendTypeName = TargetNode.getAttribute("value");
			// 파일등록 및 스풀등록
			SendStateName = TargetNode.getAttribute("state");
			// instance 유형에 대한 loop를 구한다.
			NodeList TargetInstanceNodeList = TargetNode.getElementsByTagName("Instance");
			for(int j =0; j< TargetInstanceNodeList.getLength(); j++){
				SubNode = (Element)TargetInstanceNodeList.item(j);
				InstanceName = SubNode.getAttribute("name");
				InstanceClassName = SubNode.getAttribute("class");
				Class targetClass = Class.forName(InstanceClassName);
				// key값 조회용 hashtable 구성한다.
				InstanceMap.put(
					SendStateName.concat(__UNDER_BAR__).concat(SendTypeName).concat(__UNDER_BAR__).concat(InstanceName),targetClass);
			}
		}
	}
	
	
		public final static String __UNDER_BAR__ = "_";	
		/**
		 * SEND_TYPE and SEND_STATE must both be set; a null value fails inside concat.
		 */
		public static Object getInstance(Properties info, short instance_type) throws Exception{
			Object returnValue = getInstance(info.getProperty("SEND_TYPE"),
													info.getProperty("SEND_STATE"), instance_type);
			if(log.isDebugEnabled()){
				log.debug(info.toString(), returnValue.getClass().getName());
			}
			return returnValue;
		}
		
		
		/**
		 * send 각각의 지정으로 지정된 instance를 반환한다. 
		 * 
		 * @param type
		 *            send type
		 * @param state
		 *            send state code
		 * @param instance_type
		 *            instance 유형
		 */
		public static Object getInstance(String type, String state,
				short instance_type) throws Exception {

			String TargetKey = null;

			// instance_type 1 to 7 selects the name suffix, which must match a name attribute in
			// the configuration. Any other value throws.
			switch (instance_type) {
					
				case 1:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"BodyParser");
					break;

				case 2:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"Message");
					break;

				case 3:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"MailBody");
					break;

				case 4:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"SendTask");
					break;

				case 5:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"ContentPD");
					break;

				case 6:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"ListMaker");
					break;
					
				case 7:
					TargetKey = state.concat(__UNDER_BAR__).concat(type).concat(__UNDER_BAR__).concat(
								"SpoolTask");
					break;
					
				default:
					throw new RuntimeException("Invalid Instance Type");
			}

			// An unregistered key throws; otherwise a fresh object is built on every call through
			// the no-argument constructor.
			Class classes = (Class) InstanceMap.get(TargetKey);
			if (classes == null)
				throw new RuntimeException("Unregist Instance Type=>"
						+ TargetKey);
			else
				return classes.newInstance();

		}
}
