/*
 * Keeps a static registry of SMTP agent pools keyed by "zone.domain", built by init from the
 * "zone" elements of an XML configuration, each of which names its concrete pool class. init
 * creates each pool, starts it, lets inner_init read the zone's timeouts, worker class, sizes and
 * delay, and only then registers it. Callers fetch a pool with getBufferedObjectPool, which falls
 * back to the zone's "default" entry, and subclasses take spools in through registSpool. create
 * builds each worker from the configured class and copies the pool's timeouts and settings into
 * it.
 */
package jupiter.common.pool;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;

import jupiter.common.actor.BufferedCommunicationActor;
import jupiter.common.communicator.SmtpCommunicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.lang.eMsLocale;
import pluto.log.LogChannelContainer;
import pluto.util.recycle.Bufferable;
import pluto.util.recycle.BufferedObjectPool;
import pluto.util.xml.XMLUtil;

/**
 * A Super Class for all Pool In Jupiter Application
 * 
 */
public abstract class BufferedAgentPool extends BufferedObjectPool {
    
    private static final Logger log = LoggerFactory.getLogger(BufferedAgentPool.class);
    
    ////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// STATIC INITIAL ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * All instances keyed by <font Color=Red>Zone.Domain</font>.
     * <br>When no pool is registered for the domain, <font Color=Red>Zone.default</font> is used.
     */
    private static Hashtable pool_list = new Hashtable();

    /**
     * Creates, starts and registers a pool for every "zone" element of the configuration.
     */
    public synchronized static void init( Object prop ) throws Exception {
        // prop must be a DOM Element or the cast throws ClassCastException; getElementsByTagName
        // searches all descendants, so "zone" elements nested at any depth are picked up.
        Element TargetNode = (Element)prop;
        Element SubNode = null;
        String ClassName = null;
        String ZoneName = null;
        String ZoneDomain = null;
        NodeList TargetNodeList = TargetNode.getElementsByTagName( "zone" );
        int TargetNodeCount = TargetNodeList.getLength();
        for ( int i = 0 ; i < TargetNodeCount ; i ++ ) {
            TargetNode = (Element)TargetNodeList.item( i );
            ZoneName = TargetNode.getAttribute( "name" );
            ZoneDomain = TargetNode.getAttribute( "domain" );
            // Only the first "class" child is used; a zone without one throws NullPointerException
            // and stops init.
            SubNode = (Element)TargetNode.getElementsByTagName( "class" ).item( 0 );
            ClassName = SubNode.getAttribute( "name" );
            // The named class must be a BufferedAgentPool subclass with an accessible no-arg
            // constructor.
            BufferedAgentPool returnValue = (BufferedAgentPool) Class.forName( ClassName ).newInstance();
            returnValue.start();
            // The key is zone name, a dot and the domain, so name "mx" with domain "default" gives
            // "mx.default", which inner_init also uses as the pool's name. A zone whose inner_init
            // throws is never registered and ends the loop, while zones before it stay registered.
            returnValue.inner_init( TargetNode , ZoneName.concat( "." ).concat( ZoneDomain ) );
            // A repeated zone and domain pair replaces the earlier pool in the map.
            pool_list.put( ZoneName.concat( "." ).concat( ZoneDomain ) , returnValue );
            if (log.isDebugEnabled()) {
                log.debug("AgentPool Regist: {}", ZoneName.concat(".").concat(ZoneDomain));
            }
        }
    }
    
    /**
     * Get Pool Instance by Zone and Domain
     * @param zone - Zone name
     * @param domain - Domain name
     * @return BufferedAgentPool
     */
    public static BufferedAgentPool getBufferedObjectPool( String zone , String domain ) throws Exception {
        BufferedAgentPool returnValue = null;
        // Only the domain is lower-cased, so zone "mx" and domain "Foo.ORG" look up "mx.foo.org";
        // configured domains must therefore be lower-case to be found, and anything else falls
        // back to "mx.default".
        if ( pool_list.containsKey( zone.concat( "." ).concat( domain.toLowerCase() ) ) )
            returnValue = (BufferedAgentPool) pool_list.get( zone.concat( "." ).concat( domain.toLowerCase() ) );
        else
            returnValue = (BufferedAgentPool) pool_list.get( zone.concat( "." ).concat( "default" ) );

        if (log.isDebugEnabled()) {
            returnValue.log("CALL");
        }
        return returnValue;
    }

    /**
     * Resets the worker size of the pool for the zone and domain, or of the zone's default pool.
     */
    public static void resetPoolSize( String zone , String domain , int size ) throws Exception {
        // Unlike getBufferedObjectPool, the domain is matched as given, without lower-casing.
        if ( pool_list.containsKey( zone.concat( "." ).concat( domain ) ) )
            ((BufferedObjectPool)pool_list.get( zone.concat( "." ).concat( domain ) )).resetWorkerSize( size );
        else
            ((BufferedObjectPool)pool_list.get( zone.concat( "." ).concat( "default" ) )).resetWorkerSize( size );
    }

    /**
     * Flush all Object's Buffer.
     */
    public static synchronized void flushAll() {
        // Being static synchronized, this shares the class lock with init, so flushing cannot
        // interleave with registration.
        BufferedObjectPool _POOL_ = null;
        Enumeration myEnum = pool_list.elements();
        while ( myEnum.hasMoreElements() ) {
            _POOL_ = (BufferedObjectPool) myEnum.nextElement();
            try {
                // A pool whose registFlush throws is logged and skipped, so the remaining pools
                // are still flushed.
                _POOL_.registFlush();
            } catch ( Exception e ) {
                log.error( "POOL FLUSH EXCEPTION" , e );
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /////////////////// INSTANCE INITIAL ////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////

    protected ThreadGroup group;

    /**
     * Set by inner_init from the "delay" element and handed to every worker in create.
     */
    protected Integer AGENT_WORK_DELAY = null;
    protected String AGENT_CLASS_NAME = null;
    protected Class AGENT_CLASS = null;
    protected Constructor AGENT_CLASS_CONSTRUCTOR = null;
    /**
     * True only when the "wait" value is exactly "true".
     */
    protected boolean WAIT_EMPTY = false;

    /**
     * These start from the eMsLocale defaults, are replaced by inner_init when the zone has a
     * "timeout" element, and are copied into each new worker by create.
     */
    public int SMTP_REST_LIMIT = eMsLocale.SMTP_REST_LIMIT;
    public int INSTANCE_TIMEOUT_CONNECT = eMsLocale.TIMEOUT_CONNECT;
    public int INSTANCE_TIMEOUT_INIT = eMsLocale.TIMEOUT_INIT;
    public int INSTANCE_TIMEOUT_HELO = eMsLocale.TIMEOUT_HELO;
    public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;
    public int INSTANCE_TIMEOUT_RCPT = eMsLocale.TIMEOUT_RCPT;
    public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;
    public int INSTANCE_TIMEOUT_DATABLOCK = eMsLocale.TIMEOUT_DATABLOCK;
    public int INSTANCE_TIMEOUT_RSET = eMsLocale.TIMEOUT_RSET;
    
    /**
     * init creates pools through this no-arg constructor, so subclasses need one too.
     */
    public BufferedAgentPool() {
        /* 클래스 주기적 모니터링 주기는 1분 = 60000 */
        super(60000L, "AgentPoolInnerMonitor");
    }

    protected void inner_init(Element TargetNode, String name) throws Exception{

        // The name must be set before setWorkerSize runs, because FixedDomainBufferedAgentPool
        // derives its domain from the name inside that call.
        setName(name);
        String LOGCHANNEL_ID = XMLUtil.getSubElementAttribute(TargetNode, "LOGGER", "ID");

        // A missing LOGGER ID is only logged; setup continues and LOG_CHANNEL_INSTANCE is left
        // unchanged.
        if (LOGCHANNEL_ID == null) {
            log.error("LOGCHANNEL IS NOT SET.......");
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("LOGGER=>" + LOGCHANNEL_ID);
            }
            LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }

        Element SubNode = null;
        {
        	Element TimeOutNode = (Element)TargetNode.getElementsByTagName("timeout").item(0);

        	// The "timeout" element is optional, but when present every one of its eight children
        	// is required: a missing one throws NullPointerException and a non-numeric value
        	// throws NumberFormatException.
        	if(TimeOutNode != null) {
                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_CONNECT").item(0);
                INSTANCE_TIMEOUT_CONNECT = Integer.parseInt(SubNode.getAttribute("value"));

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_INIT").item(0);
                INSTANCE_TIMEOUT_INIT = Integer.parseInt(SubNode.getAttribute("value"));

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_INIT=>" + String.valueOf(INSTANCE_TIMEOUT_INIT));
                }

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_HELO").item(0);
                INSTANCE_TIMEOUT_HELO = Integer.parseInt( SubNode.getAttribute( "value" ) );
                
                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_HELO=>" + String.valueOf(INSTANCE_TIMEOUT_HELO));
                }

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_MAILFROM").item(0);
                INSTANCE_TIMEOUT_MAILFROM = Integer.parseInt( SubNode.getAttribute( "value" ) );

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_MAILFROM=>" + String.valueOf(INSTANCE_TIMEOUT_MAILFROM));
                }

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_RCPT").item(0);
                INSTANCE_TIMEOUT_RCPT = Integer.parseInt( SubNode.getAttribute( "value" ) );

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_RCPT=>" + String.valueOf(INSTANCE_TIMEOUT_RCPT));
                }
                
                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_DATAINIT").item(0);
                INSTANCE_TIMEOUT_DATAINIT = Integer.parseInt( SubNode.getAttribute( "value" ) );

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_DATAINIT=>" + String.valueOf(INSTANCE_TIMEOUT_DATAINIT));
                }

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_DATABLOCK").item(0);
                INSTANCE_TIMEOUT_DATABLOCK = Integer.parseInt( SubNode.getAttribute( "value" ) );

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_DATABLOCK=>" + String.valueOf(INSTANCE_TIMEOUT_DATABLOCK));
                }

                SubNode = (Element)TimeOutNode.getElementsByTagName("TIMEOUT_RSET").item(0);
                INSTANCE_TIMEOUT_RSET = Integer.parseInt( SubNode.getAttribute( "value" ) );

                if (log.isDebugEnabled()) {
                    log.debug("INSTANCE_TIMEOUT_RSET=>" + String.valueOf(INSTANCE_TIMEOUT_RSET));
                }
        	}
        }

        // "rset" is optional; without it SMTP_REST_LIMIT keeps the eMsLocale default.
        SubNode = (Element)TargetNode.getElementsByTagName("rset").item(0);
        if(SubNode != null) {
        	SMTP_REST_LIMIT = Integer.parseInt( SubNode.getAttribute( "value" ) );
        }

        SubNode = (Element)TargetNode.getElementsByTagName("subclass").item(0);
        // Unlike "rset", the "subclass", "size", "resetsize", "buffersize", "wait" and "delay"
        // elements are all required.
        AGENT_CLASS_NAME = SubNode.getAttribute( "value" );

        // create casts instances of this class to SmtpCommunicator, BufferedCommunicationActor and
        // Bufferable, so it must satisfy all three.
        AGENT_CLASS = Class.forName( AGENT_CLASS_NAME );
        SubNode = (Element)TargetNode.getElementsByTagName("size").item(0);
        int iWorkerSize = Integer.parseInt( SubNode.getAttribute( "value" ) );

        SubNode = (Element)TargetNode.getElementsByTagName("resetsize").item(0);
        int iResetSize = Integer.parseInt( SubNode.getAttribute( "value" ) );

        SubNode = (Element)TargetNode.getElementsByTagName("buffersize").item(0);

        int iBufferSize = Integer.parseInt( SubNode.getAttribute( "value" ) );

        SubNode = (Element) TargetNode.getElementsByTagName("wait").item(0);
        WAIT_EMPTY = "true".equals(SubNode.getAttribute("value"));

        SubNode = (Element) TargetNode.getElementsByTagName("delay").item(0);
        String sDelayValue = SubNode.getAttribute( "value" );

        if (log.isDebugEnabled()) {
            log.debug("{} AgentPool Delay: {}", name, sDelayValue);
        }

        // Integer.decode also accepts hex and octal, so "0x10" becomes 16 and "010" becomes 8, not
        // 10.
        AGENT_WORK_DELAY = Integer.decode(sDelayValue);
        
        if (log.isDebugEnabled()) {
            log.debug("{} AgentPool DelayConvert: {}", name, AGENT_WORK_DELAY.toString());
        }

        // Workers receive this group in create, so they all sit under the EMS root thread group
        // with a name built from the pool name.
        group = new ThreadGroup( eMsLocale.EMS_ROOT_THREAD_GROUP , "AgentPoolM=>".substring(0, 0) + "AgentPool=>" + this.getName() );

        // A resetsize of 0 selects the one-argument setWorkerSize, so in the fixed-domain pool the
        // recipient list is sized from CAPACITY instead of the reset size.
        if ( iResetSize == 0 ) 
            setWorkerSize( iWorkerSize );
        else
            setWorkerSize( iWorkerSize , iResetSize );

        // The buffer is resized only after the worker size is set.
        resetBufferSize( iBufferSize );
    }

    /**
     * Wakes the waiting workers until the normal and priority buffers are drained.
     */
    protected void inner_flush() throws Exception {
        // With both buffers empty it returns early, writing no flush log lines.
        if ( STACK_OF_BUFFERED_OBJECT.size() == 0 && STACK_PRIORITY_OF_BUFFERED_OBJECT.size() == 0 ) return;
        log( "FLUSH REMAIN IN BUFFER" );
        /* 남아 있는 버퍼가 없을 때까지 돌린다, 아이템이 없을 때까지 unlock 과 sleep을 반복한다 */
        while ( BUFFER_IS_MODIFIED &&
        		(STACK_OF_BUFFERED_OBJECT.size() > 0 || STACK_PRIORITY_OF_BUFFERED_OBJECT.size() > 0 ) ) {
        	/* 일단 풀어 보자 */
            synchronized (LOCK_OF_OUTPUT) {
                // notifyAll must be called while holding the monitor, so each lock is taken before
                // waking its waiters.
                try { LOCK_OF_OUTPUT.notifyAll(); } catch ( Exception e ) {}
            }
          
            synchronized ( LOCK_OF_NORMAL_INPUT ) {
                try { LOCK_OF_NORMAL_INPUT.notifyAll(); } catch ( Exception e ) {}
            }

            synchronized ( LOCK_OF_PRIORITY_INPUT ) {
               try { LOCK_OF_PRIORITY_INPUT.notifyAll(); } catch ( Exception e ) {}
            }

            // Clearing the flag means the loop repeats only if a registSpool call sets it again
            // during the sleep; after a quiet 3-second pass the loop ends even if items remain in
            // the buffers.
            BUFFER_IS_MODIFIED = false;
            try {
                // Pauses the calling thread for 3000 ms so the woken workers can take items before
                // the next check.
                java.lang.Thread.currentThread().sleep( 3000 );
            } catch( Exception e ) {}
            
        }
        log( "FLUSH REMAIN IN BUFFER END" );
    }

    /**
     * Registers a spool for the domain. Each pool type groups the spools in its own way.
     */
    public abstract void registSpool(String domain, String spool);

    /**
     * Builds one worker for the given sequence number by instantiating AGENT_CLASS, copying the
     * pool's eight timeouts into it and binding it to this pool, its thread group, the work delay
     * and the rset limit.
     */
    @Override
    protected Bufferable create( int seq , int level ) throws Exception {

    	if( log.isDebugEnabled() ) this.log( "INTO CREATE METHOD" );
    	
        SmtpCommunicator worker = (SmtpCommunicator) AGENT_CLASS.newInstance();

        worker.setTIMEOUT_CONNECT(INSTANCE_TIMEOUT_CONNECT);
        worker.setTIMEOUT_INIT(INSTANCE_TIMEOUT_INIT);
        worker.setTIMEOUT_HELO(INSTANCE_TIMEOUT_HELO);
        worker.setTIMEOUT_MAILFROM(INSTANCE_TIMEOUT_MAILFROM);
        worker.setTIMEOUT_RCPT(INSTANCE_TIMEOUT_RCPT);
        worker.setTIMEOUT_DATAINIT(INSTANCE_TIMEOUT_DATAINIT);
        worker.setTIMEOUT_DATABLOCK(INSTANCE_TIMEOUT_DATABLOCK);
        worker.setTIMEOUT_RSET(INSTANCE_TIMEOUT_RSET);

        if(log.isDebugEnabled()) {
        	this.log( "CREATE INSTANCE" );
        }

        /* 여기서는 execute() 안함 */
        ((BufferedCommunicationActor)worker).setParameter( this , this.group , seq , AGENT_WORK_DELAY , SMTP_REST_LIMIT );
        
        if(log.isDebugEnabled()) this.log( "CREATE SUCCESS AND RETURN" );

        // The worker is returned unstarted.
        return (Bufferable) worker;
    }

}
