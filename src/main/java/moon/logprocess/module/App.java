/*
 * Data holder for one push app's settings, with getters and setters generated by Lombok. Because
 * of @Accessors(chain = true), each setter returns the App, so calls can be chained. The string
 * constants are key names, and the three single letters are OS codes. Two concurrent maps link
 * numeric app ids to OS codes and OS codes to app keys, so they can be read and written from
 * several threads. Both maps reject null keys and values: a put with null throws
 * NullPointerException, while a get with no match returns null.
 */
package moon.logprocess.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors( chain = true )
@ToString( callSuper = false )
public class App {
	
	//모듈 연동을 위한 고정값들-데이터 변경 금지
	final public static String APP_ID			 	  	= "APP_ID";
	final public static String APP_GRP_ID 	  		= "APP_GRP_ID";
	final public static String OS					  	= "OS";
	
	//모듈 연동을 위한 고정값들-데이터 신규 추가 가능 
	final public static String PUSH_CERT 	  		= "PUSH_CERT";
	/**
	 * The constant's name differs from its value, so lookups use the key "ENC_2_PA".
	 */
	final public static String PUSH_PWD   	  		= "ENC_2_PA";
	final public static String PUSH_SOUND 	  		= "PUSH_SOUND";
	final public static String GCM_API_KEY1   		= "GCM_API_KEY1";
	final public static String GCM_API_KEY2   		= "GCM_API_KEY2";
	final public static String GCM_API_KEY3   		= "GCM_API_KEY3";
	final public static String APP_KEY		  		= "APP_KEY";
	final public static String AUTO_BLOCK_START_HOUR= "AUTO_BLOCK_START";
	final public static String AUTO_BLOCK_END_HOUR	= "AUTO_BLOCK_END";
	final public static String PRIVATE_FLAG   		= "PRV_FLAG";
	final public static String DENY_APP_VER   		= "DENY_APP_VER";
	final public static String GCM_PROJECT_NUM		= "GCM_PROJECT_NUM";
	final public static String UNKNOWN				= "U";
	final public static String ANDROID				= "A";
	final public static String IOS					= "I";
	
	
	//appId , os
	private Map<Integer,String> appOsMap 	= new ConcurrentHashMap<>();
	
	//os , app key
	private Map<String,String> appKeyMap 	= new ConcurrentHashMap<>();
	
	private int  appGrpId;
	private long appId;
	/**
	 * The badge count starts at zero, and privateFlag defaults to "N".
	 */
	private int  iOsBadgeCount 				= 0;
	private String apnsPushCert 			= null;
	private String apnsPushPwd 				= null;
	private String gcmApiKey 				= null;
	private String pushSound 				= null;
	private int  autoBlockStartHour;
	private int  autoBlockEndHour;
	private String privateFlag 				= "N";
	private String denyAppVersion 			= "";
	private long gcmProjectNum;
	
	public void putOs(int appId , String os){
		appOsMap.put(appId, os);
	}//putOs
	
	/**
	 * Returns null when no OS has been stored for this id.
	 */
	public String getOs(int appId){
		return appOsMap.get(appId);
	}//getOs
	
	public void putAppKey(String os , String key){
		appKeyMap.put(os, key);
	}//putAppKey
	
	public String getAppKey(String os){
		return appKeyMap.get(os);
	}//getAppKey
	
	
}//App
