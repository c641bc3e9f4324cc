/*
 * Stores an MX lookup result as one binary file at the path from getDiskCacheFileName and reads it
 * back. Layout: search time as two 4-byte halves, a 4-byte result type, then either an error
 * message length and bytes, or the leading min-preference count, the remaining count and, per
 * entry, domain length, domain bytes and a 4-byte IP. checkCacheResult reuses success entries
 * while isValidTimeSucc holds and error entries within SEARCH_ERROR_DOMAIN_TTL. init must run
 * first to set the base directory; writeFromResultToNormal prints a readable dump instead.
 */
package pluto.mail.mx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.ioutil.FileUtil;
import pluto.lang.Bits;
import pluto.lang.eMsLocale;
import pluto.mail.mx.exception.InvalidCacheFileFormatException;
import pluto.util.Cal;

public class DiskCacheController 
{
	private static final Logger log = LoggerFactory.getLogger(DiskCacheController.class);

	public DiskCacheController()
	{
	}
	
	/**
	 * Outcomes of checkCacheResult: stale or unreadable, filled from cache, or no file yet.
	 */
	public final static short STATE_READ_FROM_CACHE_INVALID = 0;
	public final static short STATE_READ_FROM_CACHE = 1;
	public final static short STATE_CREATE_CACHE = 2;
	static String sBaseDirectory = null;
	static File fileBaseDirectory = null;

	static String[] tmpDomainStringArray = null;

	/**
	 * Requires property "disk.cache.base" naming an existing directory; a missing key, missing
	 * path or a regular file throws.
	 */
	static final void init(Object tmp) throws Exception
	{
		final Properties prop = (Properties)tmp;
		
		sBaseDirectory = prop.getProperty("disk.cache.base");
		if ( sBaseDirectory == null ) throw new RuntimeException("[disk.cache.base] parameter is null");
		fileBaseDirectory = new File(sBaseDirectory);
		if ( !fileBaseDirectory.exists() ) throw new FileNotFoundException("Directory Dose Not Exist:"+sBaseDirectory);
		if ( fileBaseDirectory.isFile() ) throw new FileNotFoundException("Target Is Not Directory Is File:"+sBaseDirectory);
		
		tmpDomainStringArray = new String[10];
	}
	
	static final void log(final String log)
	{
		LookupCacheManager.log(log);
	}

	static final void log(final Throwable log)
	{
		LookupCacheManager.log(log);
	}
	
	/**
	 * Returns STATE_CREATE_CACHE when no file exists, STATE_READ_FROM_CACHE after filling result
	 * from the file, and STATE_READ_FROM_CACHE_INVALID when the file is stale or malformed.
	 */
	static short checkCacheResult(MXSearchResult result) throws Exception
	{
		final String sTargetFileName = result.getDiskCacheFileName();
		File sTargetFile = new File(sTargetFileName);
		if ( !sTargetFile.exists() ) 
		{
			if ( log.isDebugEnabled() ) log(result.TARGET_DOMAIN + ":create cache file target : "+sTargetFileName);
			return STATE_CREATE_CACHE;
		}
		
		long lSearchTime = -1L;
		int resultType = -1;
		byte[] buffer = null;
		int readSize = -1;
		
		FileInputStream stream = null;
		try
		{
			buffer = new byte[4];
			stream = new FileInputStream(sTargetFile);
			
			//#0 SEARCH TIME;
			readSize = stream.read(buffer);
			if ( readSize != 4 ) throw new InvalidCacheFileFormatException("search time high", 4, readSize);
			// The two halves are decoded by LookupUtil.getLong with flags true and false and
			// summed, mirroring the putLong pair in writeFromResultToCache.
			lSearchTime = LookupUtil.getLong(buffer, true);
			
			readSize = stream.read(buffer);
			if ( readSize != 4 ) throw new InvalidCacheFileFormatException("search time low", 4, readSize);
			lSearchTime += LookupUtil.getLong(buffer, false);
			
			//#1 SEARCH RESULT;
			readSize = stream.read(buffer);
			if ( readSize != 4 ) throw new InvalidCacheFileFormatException("read search result", 4, readSize);
			resultType = Bits.getInt(buffer, 0);
			
			// Result type 0 marks a successful lookup; it is reused only while isValidTimeSucc
			// accepts its age.
			if ( resultType == 0 && result.isValidTimeSucc(lSearchTime) ) 
			{
				result.SEARCH_TIME = lSearchTime;
				readFromCacheToResult(buffer, result, stream);
				return STATE_READ_FROM_CACHE;
			}
			
			// Error entries are reused until their TTL runs out. Example: searched at T with a TTL
			// of 600000 ms, the entry is served until T+600000. Integer.MIN_VALUE is never reused.
			if ( resultType != 0 && 
					resultType != Integer.MIN_VALUE && 
					lSearchTime + LookupCacheManager.SEARCH_ERROR_DOMAIN_TTL > System.currentTimeMillis())
			{
				result.SEARCH_TIME = lSearchTime;
				result.ERROR_TYPE = resultType;
				readFromErrorCacheToResult(buffer, result, stream);
				return STATE_READ_FROM_CACHE;
			}
			
			return STATE_READ_FROM_CACHE_INVALID;
		}
		catch ( InvalidCacheFileFormatException e)
		{
			if ( e instanceof InvalidCacheFileFormatException)
			{
				log("invalid format file : "+sTargetFileName + "->" + e.toString());
				return STATE_READ_FROM_CACHE_INVALID;
			}
			else
			{
				log("checkCacheResult Exception : "+sTargetFileName + "->" + e.toString());
				log.error(e.getMessage());
				return STATE_READ_FROM_CACHE_INVALID;
			}
		}
		finally
		{
			buffer = null;
			// Runs on every path, including the early returns, so the file handle is always
			// released.
			FileUtil.close(stream);
		}
	}
	
	/**
	 * Consumes the error block: a 4-byte length, then that many message bytes.
	 */
	static void readFromErrorCacheToResult
	(
		byte[] buffer,
		MXSearchResult 	result,
		InputStream 	stream
	) throws Exception
	{
		int readSize = -1;
		
		//#1 ERROR MESSAGE SIZE;
		readSize = stream.read(buffer);
		if ( readSize != 4 ) throw new InvalidCacheFileFormatException("get min preference count", 4, readSize);
		int messageSize = Bits.getInt(buffer, 0);
		
		byte[] messageBuffer = new byte[messageSize];
		readSize = stream.read(messageBuffer);
		
		if ( messageSize != readSize ) 
		{
			// A short read throws only when debug logging is on; otherwise it is just logged.
			if ( log.isDebugEnabled() ) throw new RuntimeException("ERROR MESSAGE READ ERROR SIZE:"+String.valueOf(messageSize)+"bytes but read:"+String.valueOf(readSize)+"bytes");
			
			log(result.TARGET_DOMAIN + ":ERROR MESSAGE READ ERROR SIZE:"+String.valueOf(messageSize)+"bytes but read:"+String.valueOf(readSize)+"bytes");
		}
	}
	
	static void readFromCacheToResult
	(
		byte[] buffer,
		MXSearchResult 	result,
		InputStream 	stream
	) throws Exception
	{
		int readSize = -1;
		
		//#1 MIN REFERENCE COUNT;
		readSize = stream.read(buffer);
		if ( readSize != 4 ) throw new InvalidCacheFileFormatException("get min preference count", 4, readSize);
		final int iMinPreferenceDomainCount = Bits.getInt(buffer, 0);
				
		// Count of entries at the head of the list that share the minimum preference.
		result.INDEX_OF_FIRST_REFERENCE_SEQUENCE = iMinPreferenceDomainCount;
		
		//#1 ETC REFERENCE COUNT;
		readSize = stream.read(buffer);
		if ( readSize != 4 ) throw new InvalidCacheFileFormatException("get etc preference count", 4, readSize);
		// The file stores the leading and remaining counts separately; their sum sizes the result.
		final int iTotalMXList = iMinPreferenceDomainCount + Bits.getInt(buffer, 0);
		
		result.init(iTotalMXList);
		
		//#2 DOMAIN ATTRIBUTE[SIZE-DOMAIN-IP] LIST;
		eMsByteArrayOutputStream out = null;
		try
		{
			// Borrowed pooled buffer; it is returned in the finally block even when parsing fails.
			out = eMsByteArrayOutputStream.getInstance();
			final byte[] bufferDomainread = out.getRawByteArray();

			for ( int i = 0; i < iTotalMXList; i ++ )
			{
				//SIZE
				readSize = stream.read(buffer);
				if ( readSize != 4 ) throw new InvalidCacheFileFormatException("get domain size", 4, readSize);
				final int iDomainSize = Bits.getInt(buffer, 0);

				// Lengths above 1024 bytes are rejected before reading into the pooled array.
				if ( iDomainSize > 1024 ) 
				{
					throw new InvalidCacheFileFormatException("1024 byte Domain is Exist=>"+iDomainSize);
				}
				
				//DOMAIN
				readSize = stream.read(bufferDomainread, 0, iDomainSize);
				if ( readSize != iDomainSize ) throw new InvalidCacheFileFormatException("different read size and expect size", iDomainSize, readSize);
				
				final String domain = new String(bufferDomainread, 0, readSize);

				//ip
				readSize = stream.read(buffer);
				if ( readSize != 4 ) throw new InvalidCacheFileFormatException("get domain ip", 4, readSize);
				final int iIP = Bits.getInt(buffer, 0);
				
				result.set(i, domain, iIP);
			}
		}
		finally
		{
			eMsByteArrayOutputStream.recycleInstance(out);
			out = null;
		}
	}
	
	/**
	 * Overwrites any existing file; errors are logged and rethrown after the stream is closed.
	 */
	static void storeResultToCache(MXSearchResult result) throws Exception
	{
		FileOutputStream stream = null;
		String sCacheFileName = null;
		byte[] buffer = null;
		
		try
		{
			sCacheFileName = result.getDiskCacheFileName();
			if ( log.isDebugEnabled() ) log(result + ":save to cache:"+sCacheFileName);
			
			buffer = new byte[4];
			File sTargetFile = new File(sCacheFileName);
			stream = new FileOutputStream(sTargetFile, false);

			//binary cache format;
			writeFromResultToCache(buffer, result, stream);
		}
		catch ( Exception e)
		{
			log.error(e.getMessage());
			throw e;
		}
		finally
		{
			buffer = null;
			FileUtil.close(stream);
			stream = null;
		}
	}
	
	/**
	 * Field order must match checkCacheResult and the two read methods exactly, or later reads
	 * misalign.
	 */
	static void writeFromResultToCache(byte[] buffer, MXSearchResult result, OutputStream stream) throws Exception
	{
		int readSize = -1;
		
		//#0 SEARCH TIME;
		LookupUtil.putLong(result.SEARCH_TIME, buffer, true);
		stream.write(buffer, 0, 4);
		LookupUtil.putLong(result.SEARCH_TIME, buffer, false);
		stream.write(buffer, 0, 4);
		
		//#1 SEARCH RESULT;
		Bits.putInt(buffer, 0, result.ERROR_TYPE);
		// Readers treat 0 as success and any other value as a cached error.
		stream.write(buffer, 0, 4); //0 success
		
		//#1 ERROR BODY;
		if ( result.isError() ) 
		{
			String errResult = result.getError().getMessage();
			byte[] errByteResult =  errResult.getBytes(eMsLocale.CHAR_SET);
			
			Bits.putInt(buffer, 0, errByteResult.length);
			stream.write(buffer, 0, 4);
			
			stream.write(errByteResult);
			return;
		}
		
		//#1 MIN REFERENCE COUNT;
		Bits.putInt(buffer, 0, result.INDEX_OF_FIRST_REFERENCE_SEQUENCE);
		stream.write(buffer, 0, 4);
		
		//#1 ETC REFERENCE COUNT;
		Bits.putInt(buffer, 0, result.size - result.INDEX_OF_FIRST_REFERENCE_SEQUENCE);
		stream.write(buffer, 0, 4);
		
		//#2 DOMAIN ATTRIBUTE[SIZE-DOMAIN-IP] LIST;
		for ( int i = 0; i < result.size; i ++ )
		{
			String domain = result.getDomain(i);
			byte[] byteArrayDomain = domain.getBytes(eMsLocale.CHAR_SET);
			
			//SIZE
			Bits.putInt(buffer, 0, byteArrayDomain.length);
			stream.write(buffer, 0, 4);
			
			//DOMAIN
			stream.write(byteArrayDomain, 0, byteArrayDomain.length);
			
			//ip
			Bits.putInt(buffer, 0, result.getIP(i));
			stream.write(buffer, 0, 4);
		}
	}

	/**
	 * Human-readable dump in KSC5601 with autoflush; error entries print the code name and stop
	 * before the domain list.
	 */
	static void writeFromResultToNormal(byte[] buffer, MXSearchResult result, OutputStream stream) throws Exception
	{
		int readSize = -1;
		
		PrintStream out = new PrintStream(stream, true, "KSC5601");
		
		out.println("=================== START ===========================");

		out.println("search time:"+Cal.getDate(result.SEARCH_TIME));
		
		//#1 SEARCH RESULT;
		int searchResult = result.ERROR_TYPE;
		out.println("search result:"+DNS.codeName(searchResult)); //0 success// errorcode related on dns.java;
		if ( result.isError() ) 
		{
			String errResult = result.getError().getMessage();
			
			out.println("error message:"+DNS.codeName(searchResult));
			return;
		}
		
		out.println("min reference size:"+String.valueOf(result.INDEX_OF_FIRST_REFERENCE_SEQUENCE));

		out.println("etc reference size:"+String.valueOf(result.size - result.INDEX_OF_FIRST_REFERENCE_SEQUENCE));
		
		out.println("=== domain list===");
		
		//#2 DOMAIN ATTRIBUTE[SIZE-DOMAIN-IP] LIST;
		for ( int i = 0; i < result.size; i ++ )
		{
			String domain = result.getDomain(i);
			int ip = result.getIP(i);
			byte[] byteIP = LookupUtil.getIntToInetByteArray(ip);
			
			out.print(String.valueOf(i));
			out.print(":");
			out.print(domain);
			out.print("/");
			// Masking with 0xff turns each signed byte into 0–255, e.g. byte -64 prints as 192.
			out.println(((int)byteIP[0]&0xff) + "." + ((int)byteIP[1]&0xff)+ "." + ((int)byteIP[2]&0xff)+ "." + ((int)byteIP[3]&0xff));
		}
		out.println("=================== END ===========================");
	}
}
