/*
 * Loads the Spooler implementation named by the spooler.class property and runs a periodic monitor
 * that asks it whether to move on to the next spool. init must run first. It calls the static
 * init(Object) of the spooler class and of the resend.class class by reflection, passing the same
 * properties, creates the spooler, and then starts the monitor. registSpool hands spools to that
 * spooler, check runs once per cycle, and destroy closes the monitor.
 */
package venus.spool.common.basic;

import java.lang.reflect.Method;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.ScheduledMonitor;

import venus.spool.common.handler.Spooler;

public class SpoolingManager extends ScheduledMonitor {
	
	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(SpoolingManager.class);
	
	/**Spooler 인터페이스를 실제 구현함*/
	private static Spooler spooler_class = null;
	
	private static SpoolingManager innerManager = null;
	
	private SpoolingManager(int cycle) {
		super(cycle);
	}
	
	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties)prop;
		                        
		Class TargetClass = null;
        Method TargetMethod = null;
        Class[] method_args = new Class[1];
        method_args[0] = Object.class;
        Object[] target_arg = new Object[1];
		String ClassName = tmp.getProperty("spooler.class");
		//1.Spooler 객체의 초기화 및 파라미터 입력
		TargetClass = Class.forName(ClassName);
		// getDeclaredMethod finds only an init(Object) declared on that class itself, and invoke
		// with a null target needs it to be static.
		TargetMethod = TargetClass.getDeclaredMethod("init",method_args);
		target_arg[0] = prop;
		TargetMethod.invoke(null,target_arg);
		//2.객체 생성
		spooler_class = (Spooler)TargetClass.newInstance();
		
		
	    //3.재송신 스풀 처리 클래스 초기화
		ClassName = tmp.getProperty("resend.class");
		TargetClass = Class.forName(ClassName);
		TargetMethod = TargetClass.getDeclaredMethod("init",method_args);
		target_arg[0] = prop;
		TargetMethod.invoke(null,target_arg);
		 
		//4.스풀 처리기 생성
		
		int cycle_int_value = 1000 * 60 * 60;
		try {
			// The property is in minutes, so "5" gives 300000 ms; a missing or non-numeric value
			// keeps the one-hour default.
			cycle_int_value = Integer.parseInt(tmp.getProperty("next.check.recycle")) * 60 * 1000;
		}
		catch (Exception e) {
		}
		
		if (log.isDebugEnabled()) {
			log.debug("CHECK INTERVAL:" + cycle_int_value);
		}
		
		innerManager = new SpoolingManager(cycle_int_value);		
		innerManager.start();
		
	}
	
	/**
	 * 스풀을 등록하는 과정에서는 각 벤더 스풀이 구현한 Spooler 인터페이스를 사용하게 됨 
	 */
	public static synchronized void registSpool(Object spool) throws Exception {
		// Before init has created the spooler, spools are logged as errors and dropped.
		if (spooler_class != null) {
			spooler_class.addSpool(spool);
		}
		else {
			log.error("Spooler is not regist");
		}
	}

	protected void check() {
		try {
			if (log.isDebugEnabled()) {
				log.debug("CHECK NEXT SPOOL");
			}		
			// switchSpool runs only when storeNext reports true; any exception is logged so the
			// monitor keeps its schedule.
			if (spooler_class.storeNext()) {
				if (log.isDebugEnabled()) {
		    		log.debug("BINGO~~~!!!!!");
				}
				spooler_class.switchSpool();
			}
		}
		catch(Exception e) {
			log.error("SpoolingManager Spooler Check Error : ", e);
		}

	}
	
	public static void destroy() {
		innerManager.close();
	}

}
