package pluto.mail.mx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.mail.mx.exception.CanonicalNameFoundException;
import pluto.mail.mx.exception.FormatErrorException;
import pluto.mail.mx.exception.LookupUnknownException;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.mail.mx.exception.NotImplementedException;
import pluto.mail.mx.exception.ResultArrayContainEOFException;
import pluto.mail.mx.exception.ServerFailureException;
import pluto.mail.mx.exception.ServerRefusedException;
import pluto.mail.mx.exception.TooManyMissMatchQueryIDException;
import pluto.net.NetworkMonitorable;
import pluto.net.SocketAgentMonitor;
import pluto.util.FIFOBuffer;
import pluto.util.eMsStringTokenizer;

/**
 * Abstract DNS client. Instances are pooled up to 10; getInstance creates a UDPMXLookup when the
 * pool is empty. Every new instance registers with SocketAgentMonitor.
 */
public abstract class MXLookup implements NetworkMonitorable {
	
	private static final Logger log = LoggerFactory.getLogger(MXLookup.class);
	
	protected String CONNECT_HOST = null;
	protected boolean IN_COMM = false;
	protected int TIME_OUT = 0;
	protected long COMM_START_TIME = 0;

	public static final int DEFAULT_TIME_OUT = 10000;
	
    private static int globalID = 0;
    
    /**
     * These are shared across threads, so they are used only inside the synchronized getQuery.
     * toByteArray hands back a separate array.
     */
    static ByteArrayOutputStream byteArrayOut = null;
    static DataOutputStream dataOut = null;
    static eMsStringTokenizer token = null;

    static {
       byteArrayOut = new ByteArrayOutputStream();
       dataOut = new DataOutputStream(byteArrayOut);
       token = new eMsStringTokenizer();
    }
	
    private static final int MAX_CONTAIN_SIZE = 10;
	
    private static FIFOBuffer INNER_CONTAINER = null;
	
    static {

       INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);
    }

    /**
     * Builds a 12-byte header followed by one question. Example: "a.bc" with type 15 gives 12 + 6
     * name bytes + 4 = 22 bytes.
     */
    static final synchronized byte [] getQuery(String queryHost, int queryID, int type) throws IOException {
	
        dataOut.flush();
        byteArrayOut.flush();
        // Clears the previous query so it does not prefix this one.
        byteArrayOut.reset();

        try {
            dataOut.writeShort(queryID); // id

            dataOut.writeShort(1 << 8);  // recursion desired 0x0100

            dataOut.writeShort(1);       // number of question
               
      			dataOut.writeShort(0); // number of answers
      			dataOut.writeShort(0); // number of authority rr
      			dataOut.writeShort(0); // number of additional rr

            token.parse(queryHost,".");

            while (token.hasMoreTokens()) {
                String label = token.nextToken();
                dataOut.writeByte(label.length());
                // writeBytes keeps only the low byte of each char, so names are expected in ASCII.
                dataOut.writeBytes(label);
            }

            dataOut.writeByte(0);     // terminate
            dataOut.writeShort(type); // what type is wanted
            dataOut.writeShort(1);    // IN class
        } catch (IOException e) {
        }

        return byteArrayOut.toByteArray();
    }
	
	
    
	protected abstract void setConnectionTimeout(int time);
	
	@Override
	public abstract void killSession();
	
    static final MXLookup getInstance() {

        Object tmpValue = INNER_CONTAINER.pop();

        MXLookup returnValue = null;

        if (tmpValue == null) {
            log("create new MXLookup");
            returnValue = new UDPMXLookup();
        } else {
        	log("pop up old MXLookup");
            
        	returnValue = (MXLookup) tmpValue;
        }

        return returnValue;
    }

    /**
     * The instance is reset before it is offered to the pool; if the pool refuses it, its sorter is destroyed.
     */
    public static void recycleInstance(MXLookup tmp) {
    	
        if (tmp == null) {
        	return;
        }
        	
        tmp.reset();
        if (!INNER_CONTAINER.push(tmp)) {
        	tmp.destroy();
        }
    }

    public static void log(String log) {
       LookupCacheManager.log(log);
    }
    
    
    public static void log(Throwable  log) {
    	LookupCacheManager.log(log);
    }
	
	
    String domain = null;

    public MXResultSorter sorter = new MXResultSorter();
	
    /**
     * create MXLookup
     */
    MXLookup() {
    	
         SocketAgentMonitor.registSocketAgent(this);
      
         sorter = new MXResultSorter();
    }
    
    /**
     * set target domain
     * @param d domain
     */
    void set(String d) {
         domain = d;
    }
	
    /**
     * reset target domain & sorter
     *
     */
    final void reset() {
         domain = null;
         sorter.clear();
    }
	
    /**
     * destroy sorter
     *
     */
    final void destroy(){
         domain = null;
         sorter.destroy();
    }

    /**
     * refresh(search MX records) MXSearchResult
     * @param result MXSearchResult
     */
    final void refesh(MXSearchResult result) throws Exception {
        
        String sDomain = result.TARGET_DOMAIN;

        // 1. first check getting a result from Cache
        switch (DiskCacheController.checkCacheResult(result)) {
          case 1:
        	  if (log.isDebugEnabled()) {
                   log(sDomain+" is read from cache");
              }
              return;
          case 0:
          case 2:
              if (log.isDebugEnabled()) {
                  log(sDomain+" is not in cache or expire");
              }
              break;
          default:
        }

        // 2. need to get MX result from DNS
        
        eMsByteArrayOutputStream buffer = null;
        
        try {
        	
             buffer = eMsByteArrayOutputStream.getInstance();
             
             Throwable ex = null;

             // The first resolver that succeeds ends the loop. The error is recorded only when
             // every resolver failed, and it is the last failure. With no resolvers, nothing is
             // queried and the result is left unchanged.
             for (int i = 0 ; i < LookupCacheManager.DNS_RESOLVER_LIST.length ; i++) {
                 
            	 try {
                     refreshToTargetDNS(buffer,LookupCacheManager.DNS_RESOLVER_LIST[i],result);
                     ex = null;
                     break;
                 } catch (Throwable thw) {
                     ex = thw;
                 }                 
             }
             
             if (ex != null) {
                result.setError(-1,ex);
             }
             
             return;
        } finally {
            // The buffer is returned to its pool on every path, including errors.
            eMsByteArrayOutputStream.recycleInstance(buffer);
            buffer = null;
        }
    }

    /**
     * close mx search connection or session
     *
     */
    public abstract void close();

    /**
     * send DNS query and get MX result by UDP or TCP
     * @param address DNS InetAddress
     * @param query MX query byte array
     * @param buffer returned mx result
     * @return int result byte size 
     * @throws Throwable
     */
    protected abstract int getDNSResult(InetAddress address, 
                                      byte [] query,
                                      eMsByteArrayOutputStream buffer) throws Throwable;
    
    /**
     * search result by type
     * @param buffer buffer
     * @param address DNS InetAddress
     * @param domain domain
     * @param type type
     * @param result MXSearchResult
     * @throws Throwable
     */
    final void refreshQueryTargetType(eMsByteArrayOutputStream buffer,
                           InetAddress address, 
                           String domain,
                           int    type,
                           MXSearchResult result) throws Throwable {
    	
        int responseLength = -1;
        boolean bSearchResult = false;
        int iTryCount = 0;

        // Resends with a new ID while the reply ID differs. At most four queries are sent, and the
        // exception follows a fourth mismatch.
        do {

            iTryCount++;

            //for maxint rotate
            int query_id = ++globalID%65536;
            byte [] queryNS = getQuery(domain,query_id, type);

            responseLength = getDNSResult(address,queryNS, buffer);

            bSearchResult = receiveResponse(query_id, sorter, buffer,responseLength,result);

            if (bSearchResult && iTryCount > 3) {
                throw new TooManyMissMatchQueryIDException(domain + ":Too Many Miss QueryID");
            }
        } while (bSearchResult);
    }

    /**
     * refresh this result from target dns server
     * @param buffer buffer
     * @param address DNS InetAddress
     * @param result MXSearchResult
     * @throws Throwable
     */
    final void refreshToTargetDNS(eMsByteArrayOutputStream buffer, 
                      InetAddress        address,               
                      MXSearchResult     result) throws Throwable {
         int responseLength = -1;

         try {
             // first search for MX record, if there is not any record
             // then last TARGET(Needs to be resolved to 
             // an IP address) should be resolved.
             // also for CNAME, continue resolving till 
             // finding IP for MX record
          
             refreshQueryTargetType(buffer,address,
                         result.TARGET_DOMAIN,
                         15,
                         result);

             // Type 15 is MX. With no MX records, the domain itself is added at preference 10 so
             // its own A record is used.
             if (sorter.getMXDomainCount() == 0) {
                  sorter.addMailExchanger(result.TARGET_DOMAIN, 10);
             }
             
             // Repeats until a pass finds no new canonical name.
             do {
                sorter.clearCanonical();
                refreshARecords(buffer, address, result);
             } while (sorter.hasCanonical());

             sorter.calculateMxCounts();
        } catch (Throwable thw) {
            throw thw;
        } finally {
           // The connection is closed after success as well as failure.
           this.close();
        }

        // Sizing, filling and caching happen only when the lookup succeeded.
        result.init(sorter.minMxCount + sorter.etcMxCount);
        sorter.setResult(result);
        
        DiskCacheController.storeResultToCache(result); 
    }
	
    /**
     * resolve A records of the collected entries, restarting when a canonical name is found
     *
     */
    final void refreshARecords(eMsByteArrayOutputStream buffer,
            InetAddress address, MXSearchResult result) throws Throwable {
		
        // Walks the circular entry list up to its sentinel header, skipping entries with negative
        // preference. A purely numeric name is used directly; any other name gets a type 1 (A)
        // query.
        String domain = null;
        MXResultSorter.Entry header = sorter.header;
        MXResultSorter.Entry nextEntry = header.next;
        
        while (nextEntry != header) {
        	
            domain = nextEntry.domain;
            if (nextEntry.preference >= 0) {
                try {
                    int iIP = LookupUtil.getPureDigitIP(domain);
                    
                	if (iIP != 0) {
                		sorter.addAddress(domain, iIP);
                	} else {
                		refreshQueryTargetType(buffer, address, domain,1,result);
                	}
                } catch (CanonicalNameFoundException e) {
                    nextEntry = sorter.header.next;
                } catch (Exception e) {
                }
            }
        	nextEntry = nextEntry.next;
        }
    }
	
    /**
     * parse DNS query result
     * @param query_id query ID
     * @param sorter MXResultSorter
     * @param buffer early content of input data
     * @param length earlyData Len main data len
     * @param result MXSearchResult
     * @return boolean true if the response ID does not match the query ID
     */
    final static boolean receiveResponse(final int query_id, 
                                         final MXResultSorter sorter,
                                         final eMsByteArrayOutputStream buffer,
                                         final int length,
                                         final MXSearchResult result) throws Throwable {
    	
        // Returns true on an ID mismatch so the caller resends. Flags are checked before any
        // record is read, so an error response code throws. Records from all three sections go to
        // the sorter, and an EOF midway throws ResultArrayContainEOFException.
        final byte[] rawBuffer = buffer.getRawByteArray();
        //Stage 0. check ID number it should be same

        //Stage 1. check the flags (QR,opcode,X,TC,RD,RA,,parameter);

        DNSInputStream dnsIn = new DNSInputStream(rawBuffer, 0, length);

        final int id=dnsIn.readShort();

        if (id != query_id) {
           return true;
        }

        final int flags = dnsIn.readShort();

        decodeFlags(flags,result);

        //Stage 2. Process the answers
        int numQueries    = dnsIn.readShort(); // should equal 1
        int numAnswers    = dnsIn.readShort();
        int numAuthorities= dnsIn.readShort();
        int numAdditional = dnsIn.readShort();

        // Can have more than one of these?
        while (numQueries-- > 0) {
            dnsIn.readDomainName();
            // A type of information requested
            @SuppressWarnings("unused")
            int query_type = dnsIn.readShort();
            // class of the question
            @SuppressWarnings("unused")
            int query_class = dnsIn.readShort();
        }
        try {
         while (numAnswers-- > 0) {
            readRR(sorter, dnsIn);
         }
         while (numAuthorities-- > 0) {
            readRR(sorter, dnsIn);
         }
         while (numAdditional-- > 0) {
            readRR(sorter, dnsIn);
         }
        } catch(EOFException ex) {
        	if (log.isDebugEnabled()) {
        		log(ex);
        	}
                throw new ResultArrayContainEOFException(result.TARGET_DOMAIN);
        }
        return false;
    }
	
    /**
     * read record
     * @param sorter MXResultSorter
     * @param dnsIn DNSInputStream
     */
    final static void readRR(MXResultSorter sorter, DNSInputStream dnsIn) throws IOException {
    	
        //Domain name that specifies the node the resource record is about
        String rrName = dnsIn.readDomainName();

        // Type of information in resource record
        int rrType = dnsIn.readShort();

        // Class of information in resource record
        dnsIn.readShort();

        // TTL
        dnsIn.readInt();

        // Length of the RDATA field
        final int rrDataLen = dnsIn.readShort();
        
        // Guards against a negative length read from the record.
        if (rrDataLen < 0) {
            throw new IOException(rrName + " invalid record data length:" + rrDataLen);
        }
        
        // The end offset of RDATA, used to stop the TXT loop.
        int iMaxDataRange = dnsIn.getPosition()+rrDataLen;
        
        switch (rrType) {

        // Canonical Name
        case 5:
            String domain = dnsIn.readDomainName();
            sorter.addCanonicalName(rrName, domain);
            break;
        case 15:
            sorter.putMailExchanger(dnsIn);
            break;
        case 1:
            sorter.putAddress(rrName,dnsIn);
            break;
        case 2://NS
            domain = dnsIn.readDomainName();
            
            sorter.addNameServer(domain);
             break;

        case 3: // MD
        case 4: // MF
        case 7: // MB
        case 8: // MG
        case 9: // MR
        case 12://PTR
            dnsIn.readDomainName();
            break;
        case 6://Start of [a zone of] authority
            sorter.putStartOfAuth(dnsIn);
            break;
        case 10://NULL
            byte [] data = new byte[rrDataLen];
            dnsIn.read(data);
            new String(data,"latin1");
            break;
        case 11://WKS
             // WKS data is 4 address bytes plus 1 protocol byte; the rest is the bitmap. For
             // example, a length of 9 leaves a 4-byte bitmap.
             if (rrDataLen < 5) {
                 throw new IOException(rrName + " invalid WKS record data length:" + rrDataLen);
             }
             //Decode what the IP address and the protocol are
             int [] ipAddress = new int[4];

             for (int i=0;i<4;i++) {
                 ipAddress[i] = dnsIn.readByte();
             }
             
             dnsIn.readByte();
             
             byte[] bitmap = new byte[rrDataLen - 5];
             dnsIn.read(bitmap);
             break;
         case 13: //HINFO
            // Decode CPU
             dnsIn.readString();
             // Decode OS
             dnsIn.readString();
             break;
         case 14: //MINFO
                 // Decode rmailbx
             dnsIn.readDomainName();
             // Decode emailbx
             dnsIn.readDomainName();
             break;
           case 16://TXT
                do {
                       dnsIn.readString();
                } while (iMaxDataRange > dnsIn.getPosition());
                break;
        default:
            log(rrName+" receive unknown:"+rrType);
            // Unknown types are skipped by their stated length so the next record starts in the
            // right place.
            dnsIn.plusPosition(rrDataLen);
            break;
        }
    }

    /**
     * check DNS flags
     * @param flags DNS flags 
     * @param result MXSearchResult
     * @throws Exception
     */
    final static void decodeFlags(int flags, MXSearchResult result) throws Exception {

        // QR Query (0) or Response (1)
        boolean isResponse = ((flags >> 15) & 0x1) != 0;

        if (! isResponse) {
            throw new IOException("Response flag not set");
        }

        // OpCode one of DNS.StandardQuery or DNS.InverseQuery
        @SuppressWarnings("unused")
        int opcode = (flags >> 11) & 0xF;

        // Authoritative Answer
        @SuppressWarnings("unused")
        boolean authoritative = ((flags >> 10) & 0x1) != 0;

        // TrunCation
        @SuppressWarnings("unused")
        boolean truncated = ((flags >> 9) & 0x1) != 0;

        // Recursion Desired
        @SuppressWarnings("unused")
        boolean recurseRequest = ((flags >> 8) & 0x1) != 0;

        // Recursion Available
        @SuppressWarnings("unused")
        boolean recursive = ((flags >> 7) & 0x1) != 0;

        // Response Code
        int code = (flags >> 0) & 0xF;

        // Proccess non-trivail state issues
        if (code == 0) {
        	return;
        }
			
        switch (code) {
        case 1 : 
           throw new FormatErrorException(result.TARGET_DOMAIN+":"+DNS.codeName(code));
        case 2 :             
           throw new ServerFailureException(result.TARGET_DOMAIN+":"+DNS.codeName(code));
        case 3 :
           throw new NameNotKnownException(result.TARGET_DOMAIN+":"+DNS.codeName(code));
        case 4 :
           throw new NotImplementedException(result.TARGET_DOMAIN+":"+DNS.codeName(code));
        case 5 : 
           throw new ServerRefusedException(result.TARGET_DOMAIN+":"+DNS.codeName(code));	
        default :
           throw new LookupUnknownException(result.TARGET_DOMAIN+":"+DNS.codeName(code));	
        }
    }
    
    @Override
    public String getConnectHost() {
        return null;
    }
    
    @Override
    public String getName() {
        return null;
    }

    /**
     * Reports idle only while a communication is in progress and has run longer than TIME_OUT ms.
     */
    @Override
    public boolean isIdle() {
        if(IN_COMM) {
           if(System.currentTimeMillis() - COMM_START_TIME > TIME_OUT) {
              return true;
           } else {
              return false;
           }
        } else {
           return false;
        }
    }

}
