/*
 * Holds the process-wide MX lookup settings and the per-domain result cache. init must run first:
 * it reads a Properties object to set up an optional relay server, the ordered DNS resolver list,
 * the success and error TTLs, a daily lookup hour and an optional hosts-file name map, and then
 * initializes DiskCacheController with the same properties. Per-domain MXSearchResult objects live
 * in a concurrent map created by init, and getMXSearchResult and isInvalidDomain read that map.
 * Log lines go to a LogChannel when one is set, and to slf4j otherwise.
 */
package pluto.mail.mx;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.net.NetAddress;
import pluto.schedule.ScheduledMonitor;
import pluto.util.eMsStringTokenizer;

public class LookupCacheManager extends ScheduledMonitor {
    
    private static final Logger      log 	                      = LoggerFactory.getLogger(LookupCacheManager.class);
    static LookupCacheManager        instance                     = null;
    private static LogChannel        LOG_CHANNEL                  = null;
	
    public static final int          SEARCH_ERROR_DIRECT_SEARCH_COUNT      = 3; // error count before a domain is reported invalid
    /**
     * Defaults to 600000 (600 * 1000). init overwrites it only when lookup.error.ttl parses as a
     * long.
     */
    protected static long            SEARCH_ERROR_DOMAIN_TTL      = 600 * 1000;
    /**
     * Defaults to 21600000 (360 * 60 * 1000). init overwrites it only when lookup.success.ttl
     * parses as a long.
     */
    protected static long            SEARCH_SUCCESS_DOMAIN_TTL    = 360 * 60 * 1000;
    protected static boolean         LOOKUP_DAY_FLAG              = false;
    protected static int             LOOKUP_DAY_HH24              = 1;
	
    private static boolean           RELAY_SERVER_PRESENT         = false;
    private static MXSearchResult    RELAY_MX_SEARCH_RESULT       = null;
    /**
     * MXLookup.refesh tries these resolvers in array order and stops at the first one that answers
     * without throwing.
     */
    protected static InetAddress[]   DNS_RESOLVER_LIST            = null;
    public static String             RELAY_HOST_AFTER_DNS         = null;
    /**
     * Packed form of the dns.relay.server address, built with LookupUtil.getIntIPToInetInt from
     * its four octets.
     */
    public static int                RELAY_HOST_AFTER_DNS_IP      = 0;
    protected final static String    RELAY_TEST_DNS               = "test.relay.example";
    /**
     * Maps each hostname from the hosts file to the decimal string of its packed IP.
     */
    public static Properties         RELAY_DNS_HOSTS              = new Properties();
    protected static String          HOSTS_PATH                   = "/etc/hosts";
    public static boolean            RELAY_DNS_HOSTS_ACTIVE       = false; 
    /**
     * Stays null until init runs, so the lookups below depend on init having been called.
     */
    static Map<String, MXSearchResult> HASH_MX_SEARCH_RESULT      = null;
	
    /**
     * initialize lookup cache manager
     * @param tmp Properties
     */
    public final static synchronized void init(Object tmp) throws Exception {
         // Only the first call creates and starts the singleton. Later calls re-read every
         // property but keep the running instance.
         if (instance == null) {
             instance = new LookupCacheManager();
             instance.start();
         }
         
         Properties prop = (Properties) tmp;
         
         String sChannelID = prop.getProperty("logger");
         if (sChannelID != null) {
             LOG_CHANNEL = LogChannelContainer.get(sChannelID);
         }
         
         String RELAY_SERVER_IP = prop.getProperty("relay.server");
         // When eMsLocale.MGS_FLAG is set, eMsLocale.MGS_SERVER replaces relay.server, even if
         // relay.server was absent.
         if(eMsLocale.MGS_FLAG){
        	 RELAY_SERVER_IP =  eMsLocale.MGS_SERVER;
         }
         RELAY_HOST_AFTER_DNS = prop.getProperty("dns.relay.server", null);
         if (RELAY_HOST_AFTER_DNS != null) {
             int[] ips = NetAddress.getIntArray(RELAY_HOST_AFTER_DNS);
             RELAY_HOST_AFTER_DNS_IP = LookupUtil.getIntIPToInetInt(ips[0], ips[1], ips[2], ips[3]);
             // After the address is packed, the name is replaced with RELAY_TEST_DNS, so this
             // field ends up null or that constant.
             RELAY_HOST_AFTER_DNS = RELAY_TEST_DNS;
         }
     
         // Decides what getMXrelayInfo returns and whether isInvalidDomain reports anything at
         // all.
         RELAY_SERVER_PRESENT = RELAY_SERVER_IP != null;
         
         if (RELAY_SERVER_PRESENT) {
            int[] ips = NetAddress.getIntArray(RELAY_SERVER_IP);
            int iIP = LookupUtil.getIntIPToInetInt(ips[0], ips[1], ips[2], ips[3]);
            
            RELAY_MX_SEARCH_RESULT = new MXSearchResult(RELAY_SERVER_IP);
            
            // Both of the two slots get the same relay address, so the relay result never holds a
            // second, different host.
            RELAY_MX_SEARCH_RESULT.init(2);
            RELAY_MX_SEARCH_RESULT.set(0, RELAY_SERVER_IP, iIP);
            RELAY_MX_SEARCH_RESULT.set(1, RELAY_SERVER_IP, iIP);
         }
         
         String tmplist = prop.getProperty("server.list");
         
         if (tmplist == null) {
           // Thrown after the singleton and relay settings have already been applied, so those
           // changes stay in place.
           throw new RuntimeException("server.list parameter is not set");
         }
         
         eMsStringTokenizer TOKEN = new eMsStringTokenizer(tmplist, ",");
         
         List<String> list = new LinkedList<String>();

         while (TOKEN.hasMoreTokens()) {
            list.add(TOKEN.nextToken());            
         }

         DNS_RESOLVER_LIST = new InetAddress[list.size()];
         
         for (int i = 0; i < list.size(); i++) {
            DNS_RESOLVER_LIST[i] = NetAddress.getInetAddress(list.get(i).toString());
         }
         
         String tmpLookupSuccessTTL = prop.getProperty("lookup.success.ttl");
         
         try {
           // When the property is missing, parseLong(null) throws; the error is logged and the TTL
           // keeps its previous value.
           SEARCH_SUCCESS_DOMAIN_TTL = Long.parseLong(tmpLookupSuccessTTL);
         } catch (Exception e) {
           log.error("LookupContainer", "default value setting error", e);
         }
         
         String tmpLookupFailTTL = prop.getProperty("lookup.error.ttl");
         
         try {
           SEARCH_ERROR_DOMAIN_TTL = Long.parseLong(tmpLookupFailTTL);
         } catch (Exception e) {
           log.error("LookupContainer", "default value setting error", e);
         }
         
         // Only the exact value "Y" turns the flag on; any other value or a missing property
         // leaves it false.
         LOOKUP_DAY_FLAG = "Y".equals(prop.getProperty("lookup.day.flag", "N"));
         
         // The default "01" parses to 1. A non-numeric value throws out of init.
         LOOKUP_DAY_HH24 = Integer.parseInt(prop.getProperty("lookup.day.hh24", "01"));

         // A new map is made on every init call, which drops all results cached before it.
         HASH_MX_SEARCH_RESULT = new ConcurrentHashMap<String, MXSearchResult>();
     
         HOSTS_PATH = prop.getProperty("hosts.path", null);
         
         if(HOSTS_PATH != null) {
            FileReader oFileReader = null;
            BufferedReader oReader = null;
            String sLine = "";
            String sIP = "";
            
            try {
               oFileReader = new FileReader(HOSTS_PATH);
               oReader = new BufferedReader(oFileReader);
               
               while ((sLine = oReader.readLine()) != null) {
                  if (sLine.indexOf("#") > -1) {
                     sLine = sLine.substring(0, sLine.indexOf("#"));
                  }
                  sLine = sLine.trim();
                  sLine = sLine.replace('\t', ' ');

                  int idx1 = -1, idx2 = -1;
                  int status = 0;
                  String sTmp = "";
                  int nIP = -1;
                  
                  if (sLine.length() > 7) {
                     while ((idx1 = sLine.indexOf(" ", idx2+1)) != -1) {
                        sTmp = sLine.substring(idx2+1, idx1);
                        // Empty pieces from repeated spaces and one-character tokens are skipped.
                        // The first longer token is the IP, and each later one is a name mapped to
                        // it.
                        if(sTmp.length() < 2) {
                          idx2 = idx1;
                          continue;
                        }
                        if (status == 0) {
                          sIP = sTmp;
                          int[] ips = NetAddress.getIntArray(sIP);
                          nIP = LookupUtil.getIntIPToInetInt(ips[0], ips[1], ips[2], ips[3]);
                          status = 1;
                        } else {
                          RELAY_DNS_HOSTS.setProperty(sTmp, String.valueOf(nIP));
                        }
                        idx2 = idx1;
                     }
                     if(idx2 < sLine.length()) {
                        sTmp = sLine.substring(idx2+1);
                        RELAY_DNS_HOSTS.setProperty(sTmp, String.valueOf(nIP));
                     }
                  }
               }
               // Set only when the whole file is read without an exception. Entries added before a
               // failure stay in the map anyway.
               RELAY_DNS_HOSTS_ACTIVE = true;
            } catch (Exception e) {
               log.error(" Hosts File Is Not Found ", e);
            } finally {
                if(oReader != null) {
                   try { oReader.close(); } catch(Exception e) {}
                }
                if(oFileReader != null ) {
                   try { oFileReader.close(); } catch(Exception e) {}
                }
            }
         }
         DiskCacheController.init(tmp);         
    }
	
    public int getDnsResolverSize() {
        return DNS_RESOLVER_LIST.length;
    }
	
    /**
     * unload LookupContainer instance and threads
     *
     */ 
    public static synchronized void unload(){
         instance.close();
    }
    
    /**
     * set LogChannel
     * @param channel LogChannel
     */
    public static synchronized void setLogChannel(LogChannel channel) {
	    LOG_CHANNEL = channel;
    }
	
    /**
     * write LogChannel
     */
    public static synchronized void log(String logStr) {
	
        // Without a channel, the text goes to slf4j at info level, prefixed with "log channel is
        // null".
        if (LOG_CHANNEL == null) {
             log.info("log channel is null" + logStr);
        } else {
        	
            try {
                LOG_CHANNEL.write(logStr);
            } catch (Exception e) {
                log.error("log write error", e);
            }
        }
    }
    
	
    /**
     * write Exception to log channel
     * @param thr Throwable
     */
    public static synchronized void log(Throwable thr) {
	
        if (LOG_CHANNEL == null) {
            log.info("log channel is null", thr);
        } else {
            try	{
                LOG_CHANNEL.write(thr);
            } catch (Exception e) {
                log.error("LookupContainer", "log write error", e);
            }
        }
    }
	
    /**
     * getter
     * @return MXSearchResult
     */
    public final static synchronized MXSearchResult getMXrelayInfo() {
         // Returns null when no relay server was configured.
         if (RELAY_SERVER_PRESENT) return RELAY_MX_SEARCH_RESULT;
         else return null;
    }
	
    /**
     * getter for MXSearchResult by domain
     * @param domain String
     * @return MXSearchResult object
     */
    public final static synchronized MXSearchResult getMXSearchResult(String domain) {
        
        // The method is synchronized, so the miss-then-put cannot race between callers of this
        // method. A miss creates an empty result, so the return is never null.
        MXSearchResult result =
                            HASH_MX_SEARCH_RESULT.get(domain);
        
        if (result == null) {
            result = new MXSearchResult(domain);
            HASH_MX_SEARCH_RESULT.put(domain, result);
        }
        
        return result;
    }
	
    /**
     * check whether the cached lookup of the domain failed repeatedly
     * and is still within its valid time
     * @param domain String
     * @return the cached error, or null if the domain is not known to be invalid
     */
    public static Throwable isInvalidDomain(String domain) {
        
        // With a relay configured, no domain is ever reported invalid, because mail goes to the
        // relay regardless.
        if (RELAY_SERVER_PRESENT) return null;
        
        Object dummy = HASH_MX_SEARCH_RESULT.get(domain);
        
        if (dummy == null) {
                return null;
        }
		
        MXSearchResult tmpList = (MXSearchResult) dummy;
		
        // A domain needs an error, a result still within its valid time, and at least three raised
        // errors. For example, an error count of 2 returns null, while 3 returns the stored error.
        if (tmpList.isError() && tmpList.isValidTime() && (tmpList.getCountErrorRaise() >= SEARCH_ERROR_DIRECT_SEARCH_COUNT) ) {
            return tmpList.getError();
        }
		
        return null;
    }
	
    /**
     * Constructor 
     *
     */
    LookupCacheManager() {
        // Passes 60000 (1000 * 60) to the ScheduledMonitor constructor.
        super(1000*60L);  
    }

    public void touch(String domain){
    }
	
    @Override
    protected void check() throws Exception {
    }
}
