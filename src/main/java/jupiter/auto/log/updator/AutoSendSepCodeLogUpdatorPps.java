/*
 * Applies auto-send result log records to list tables and keeps per-domain and per-schedule
 * counters in maps held by AutoAnalyzerMainTask. init_connection must run first: it clears those
 * maps, stores the connection and passes it to any additional modules. Each update call picks a
 * cached statement group by LIST_TABLE, chooses an action from T_TYPE, T_CODE and STEP, and
 * returns a short status string. clear_connection closes every cached group and empties the cache,
 * so later updates build fresh groups.
 */
package jupiter.auto.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import moon.logprocess.db.AutoPreparedStatementGroup;
import moon.logprocess.db.AutoPushPreparedStatementGroup;
import moon.logprocess.task.AutoAnalyzerMainTask;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.log.LogUpdator;
import pluto.util.StringUtil;

public class AutoSendSepCodeLogUpdatorPps extends LogUpdatorImpl {


    private static final Logger log = LoggerFactory.getLogger(AutoSendSepCodeLogUpdatorPps.class);
    
    
    /**
     * Statement groups keyed by list table name; being static, the map is shared by all instances,
     * and a group stays cached until clear_connection empties it.
     */
    protected static Hashtable AUTO_PPS_GRP_PPT = new Hashtable();

    public static String  QUERY_UPDATE_START_60                         = null;
    public static String  QUERY_UPDATE_SUCCESS_60                       = null;
    public static String  QUERY_UPDATE_ERROR_60                         = null;
    public static String  QUERY_SELECT_CURRENT_ERROR_CODE               = null;
    public static String  QUERY_UPDATE_DELIVER_60                       = null;
    public static String  QUERY_INSERT_HARDBOUNCE_SUMMARY               = null;
    public static String  QUERY_UPDATE_HARDBOUNCE_SUMMARY               = null;
   
    /**
     * A failed query lookup logs the message and exits the JVM at class load.
     */
    static
	{
    	try
    	{
    		QUERY_UPDATE_START_60                            = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_START_60");
            QUERY_UPDATE_SUCCESS_60                          = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SUCCESS_60");
            QUERY_UPDATE_ERROR_60                            = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_ERROR_60");
            QUERY_SELECT_CURRENT_ERROR_CODE                  = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_SELECT_CURRENT_ERROR_CODE");
            QUERY_INSERT_HARDBOUNCE_SUMMARY                  = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_INSERT_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_HARDBOUNCE_SUMMARY                  = SqlManager.getQuery("ERROR_LIST_INFO", "QUERY_UPDATE_HARDBOUNCE_SUMMARY");
            QUERY_UPDATE_DELIVER_60                          = SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_DELIVER_60");
    	}
    	catch(Exception e)
    	{
    		 log.error(e.getMessage());
    		 System.exit(1);
    	}
	}

   



	    @Override
	    public void init_connection(eMsConnection conn) throws Exception {
	    	
	    	// The maps are cleared before the null check, so even a null connection discards the
	    	// counters gathered so far.
	    	AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.clear();
	    	AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.clear();
	    	
	    	     this.EMS_CONNECTION = conn;
	
	             if (this.EMS_CONNECTION == null) {
	                     throw new NullPointerException(this.getName() + "CONNECTION IS NULL");
	             }
	
	             if (log.isDebugEnabled())
	                     log.debug("[AutoSendSepCodeLogUpdatorPps] <init_connection>");
	
	     		if(this.ADDITIONAL_MODULES != null){
	     			
	     			log.debug("[ADDITIONAL_MODULES]:"+ADDITIONAL_MODULES.size());
	
	     			Iterator iterator = this.ADDITIONAL_MODULES.iterator();
	     			while(iterator.hasNext()){
	     				((LogUpdator)iterator.next()).init_connection(conn);
	     			}
	     		}
	    	
	     }
	
	    @Override
	    public void clear_connection() 
	    {
	         if (log.isDebugEnabled())
	    		 log.debug("\t\t\t[AutoSendSepCodeLogUpdatorPps] <clear_connection>");
	
	     	if(this.ADDITIONAL_MODULES != null){
	
	     		Iterator iterator = this.ADDITIONAL_MODULES.iterator();
	     		while(iterator.hasNext()){
	     			((LogUpdator)iterator.next()).clear_connection();
	     		}
	     	}

	         // Every cached group is closed and the map cleared because its statements were built
	         // on the connection being released.
	         Enumeration e = AUTO_PPS_GRP_PPT.elements();
	         AutoPreparedStatementGroup PPS_GRP = null;

	         while (e.hasMoreElements()) {
	        	 PPS_GRP = (AutoPreparedStatementGroup) e.nextElement();

	             if (log.isDebugEnabled())
	                     log.debug("[PPS_GRP:close]" + PPS_GRP.TABLE_LIST);
	
	             if (PPS_GRP != null ) {
	            	 PPS_GRP.close();
	                 PPS_GRP = null;
	             }
	         }
	         AUTO_PPS_GRP_PPT.clear();
    }



    @Override
    public String update(Object obj) throws Exception 
    {

        Properties __LOG_DATA__ = (Properties)obj;

		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
		String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

		DomainUpdateBean domainBean = null;
		ScheduleTblBean stBean = null;

		// One ScheduleTblBean per POST_ID is made on first use and reused for later records.
		stBean =(ScheduleTblBean) AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.get(__LOG_DATA__.getProperty("POST_ID"));

		if(stBean == null)
		{
			stBean = new ScheduleTblBean(__LOG_DATA__.getProperty("POST_ID"));
			AutoAnalyzerMainTask.AUTO_SCHEDULE_PPT.put(__LOG_DATA__.getProperty("POST_ID"), stBean);
		} 

		String domain_key  = "";

		boolean lock  =false;

    	AutoPreparedStatementGroup PPS_GRP = getPpsGroup(EMS_CONNECTION, __LOG_DATA__.getProperty("LIST_TABLE"));

        try
		{
        	//delay out는 ERROR와 SUCCESS 값만 저장한다.
			if(!__T_CODE__.equals("--") && !StringUtil.isNull(__LOG_DATA__.getProperty("DOMAIN")))
			{
				// Only records with a code other than "--" and with a DOMAIN feed domain
				// statistics, keyed by domain and day, e.g. "a.com" and "D1" give "a.com_D1".
				// Exceptions here are only logged, so statistics never block the table update.
				domain_key = __LOG_DATA__.getProperty("DOMAIN")+"_"+__LOG_DATA__.getProperty("T_DATE_YYYYMMDD");
				//도메인별 코드별 건수와 지연시간을 누적한다.
				domainBean = (DomainUpdateBean) AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.get(domain_key);

				if(domainBean == null)
				{
					lock = true;

					domainBean = new DomainUpdateBean(__LOG_DATA__.getProperty("DOMAIN"), __LOG_DATA__.getProperty("T_DATE_YYYYMMDD"));

					AutoAnalyzerMainTask.AUTO_DOMAIN_PPT.put(domain_key, domainBean);

				} 

				domainBean.addCodeCnt("AUTO", __T_CODE__);
				domainBean.addDur("AUTO", __T_CODE__, __LOG_DATA__.getProperty("DELAY"));
			}

		}catch(Exception e){
			log.error("error", e);
		}

        int __QUE_STEP__ = 0;

        try{

        	// A missing or non-numeric STEP leaves 0, treated below as a first send; a positive
        	// STEP marks a retry.
        	__QUE_STEP__=Integer.parseInt(__LOG_DATA__.getProperty("STEP"));

        }catch(Exception ignore){}

 		// Branch order matters: 54 with "--" or "00" is matched before the push-only 54 branch, so
 		// on push tables any other 54 code counts as accepted, while on other tables it falls
 		// through to "NO UPDATE".
 		if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) 
 		{
 			if(__QUE_STEP__ != 0) return "QUE OR EXT SEND";

 			PPS_GRP.PPS_UPDATE_START_60.executeUpdate(__LOG_DATA__);

 			stBean.addPush();
 			
 			return "START";

 		} 
 		else if(__T_TYPE__.equals("54") && __T_CODE__.equals("00")) 
 		{
 			// For a retry the current row is read first and putToMap copies CURRENT_CODE into the
 			// record; the update is skipped if no row exists or it already shows "00".
 			if(__QUE_STEP__ > 0) 
 			{
				eMsResultSet RS=null;

				try
				{
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);

					if (RS.next()) 
					{
						RS.putToMap(__LOG_DATA__, false);

						String curr =__LOG_DATA__.getProperty("CURRENT_CODE");

						if(curr.equals("00"))
							return "BEFORE SUCCESS AND NOW SUCCESS?";
					} 
					else return "NO CURRENT DATA";
				}
				catch(Exception e)
				{
					throw e;
				} 
				finally 
				{
					if(RS != null) RS.close();
				}
 			}

 			//success
 			PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);

 			// A retry that now succeeds undoes the earlier failure by lowering the count of its
 			// previous code and the fail count by one each.
 			if(__QUE_STEP__ > 0) 
 			{
 				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
 				stBean.minusFailCnt();
 				
 				return "QUE SUCCESS OK";
 			} 
 			else return "1ST OK";
 		} 
 		else if(PPS_GRP instanceof AutoPushPreparedStatementGroup && __T_TYPE__.equals("54")) 
 		{
 			//push accepted by the gateway (MQConsumer)
 			PPS_GRP.PPS_UPDATE_SUCCESS_60.executeUpdate(__LOG_DATA__);
 			return "1ST OK";
 		} 
 		else if(PPS_GRP instanceof AutoPushPreparedStatementGroup && __T_TYPE__.equals("56")) 
 		{
 			((AutoPushPreparedStatementGroup) PPS_GRP).PPS_UPDATE_DELIVER_60.executeUpdate(__LOG_DATA__);
 			return "DELIVER UPDATE OK";
 		} 
 		else if(__T_TYPE__.equals("55") && __T_CODE__.equals("00")) 
 		{
 			return "OK";
 		} 
 		else if(__T_TYPE__.equals("55")) 
 		{
 			if(__QUE_STEP__ > 0) 
 			{
				eMsResultSet RS=null;

				try
				{
					RS = PPS_GRP.PPS_SELECT_CURRENT_ERROR_CODE.executeQuery(__LOG_DATA__);

					if (RS.next()) 
					{
						RS.putToMap(__LOG_DATA__, false);
					}
					else return "NO CURRENT DATA";
				}
				catch(Exception e)
				{
					throw e;
				} 
				finally 
				{
					if(RS != null) RS.close();
				}

				// A retry reporting the same code as the current one changes nothing.
				if(__T_CODE__.equals(__LOG_DATA__.getProperty("CURRENT_CODE"))) return "QUE SAME ERROR SKIP";
 			}

 			PPS_GRP.PPS_UPDATE_ERROR_60.executeUpdate(__LOG_DATA__);
 			
 			// Codes up to 20 also touch the hardbounce summary, inserting only when the update
 			// matched no row; a non-numeric T_CODE makes parseInt throw after the error update
 			// ran, leaving counters unchanged.
 			if(Integer.parseInt(__LOG_DATA__.getProperty("T_CODE")) <=20)
 			{
					try 
					{
						try 
						{
							//hardbounce summary
							if(PPS_GRP.PPS_UPDATE_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__) == 0) 
								PPS_GRP.PPS_INSERT_HARDBOUNCE_SUMMARY.executeUpdate(__LOG_DATA__);

						} 
						catch (Exception e) 
						{
							throw e;
						}

				} 
				finally {}
 			}

 			// A retry moves one error from the old code to the new one, e.g. CURRENT_CODE "31"
 			// then T_CODE "12" lowers 31 and raises 12, without touching the fail count; a first
 			// error adds to both.
 			if(__QUE_STEP__ > 0) 
 			{
 				stBean.minusErrorCnt(__LOG_DATA__.getProperty("CURRENT_CODE"));
 				
 				stBean.addErrorCnt(__T_CODE__);
 				return "QUE DEF ERROR OK";
 			} 
 			else 
 			{
 				stBean.addErrorCnt(__T_CODE__);
 				stBean.addFailCnt();
 				return "FIRST ERROR OK";
 			}
 		} 
 		else 
 		{
 			return "NO UPDATE";
 		}
 		
     }

     private AutoPreparedStatementGroup getPpsGroup(eMsConnection conn, String list_table) throws Exception 
     {
        // A group is created on the given connection and cached only if creation succeeds, so a
        // failure leaves nothing cached and the next record retries.
        AutoPreparedStatementGroup PPS_GRP = (AutoPreparedStatementGroup) AUTO_PPS_GRP_PPT.get(list_table);

        if (PPS_GRP == null)
        {
            PPS_GRP = setPpsConn(conn, list_table);
            AUTO_PPS_GRP_PPT.put(list_table, PPS_GRP);
        }

        return PPS_GRP;
    }

    private AutoPreparedStatementGroup setPpsConn(eMsConnection conn, String list_table) throws Exception {
    	
    	// Only tables with the "TMS_AUTO_SEND_LIST_" prefix get the push group, which update needs
    	// for its push-only 54 and 56 branches.
    	AutoPreparedStatementGroup pps_grp = null;
    	
        log.debug("[" + list_table + "] Properties group Create !!");
        
        //the push lists take the gateway's answers as well (MassSendPushLogUpdatorPps' twin)
        pps_grp = list_table.startsWith("TMS_AUTO_SEND_LIST_") ? new AutoPushPreparedStatementGroup(list_table) : new AutoPreparedStatementGroup(list_table);

        pps_grp.create(conn);

        return pps_grp;
    }
    
    /**
     * Always returns null.
     */
    public LogUpdator getLogUpdator(String __SEND_TYPE__){
    	return null;
    }


}
