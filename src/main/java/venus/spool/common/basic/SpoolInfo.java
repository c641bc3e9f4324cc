/*
 * Holds the state of one spool job and moves it to and from an XML file. The fields cover the post
 * id, send state, size, member-id range and sequence, spool file entries, per-server parallel file
 * entries, delimiter, header text, and two mapping tables. getXmlDocument and
 * getParallelXmlDocument build DOM trees from these fields. toXmlFile and toXmlParallelFile write
 * those trees through one shared static XMLWriter, using the DTD location and encoding stored by
 * setDTDLocation and setEncoding. XmlToSpoolInfo reads a file of the same layout back into a new
 * instance. exec_time tracks idle time for expire(), and two lazily filled caches hold derived
 * views of the mappings.
 */
package venus.spool.common.basic;

import freemarker20.template.SimpleHash;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pluto.io.eMsFileWriter;
import pluto.util.xml.DOMParser;
import pluto.util.xml.XMLUtil;
import pluto.util.xml.XMLWriter;

import venus.spool.common.parser.SpoolHeaderParser;

public class SpoolInfo implements Cloneable {
	
	private static final Logger log = LoggerFactory.getLogger(SpoolInfo.class);
	
	/**
	 * Idle limit used by expire(): 10 * 60 * 1000 = 600000 ms. An instance counts as expired once
	 * more than this has passed since it was constructed or since the last execute() call.
	 */
	public static final long NO_END_DURATION = 10 * 60 * 1000; // 10분
	
	/**
	 * Class-wide writer settings shared by every instance. The static write methods pass whatever
	 * setDTDLocation and setEncoding last stored, and these stay null until those setters are
	 * called.
	 */
	private static String DTD_LOCATION = null;
	private static String XML_ENC_TYPE = null;
	/**
	 * A single writer is created in the static initializer and reused for all output. The static
	 * synchronized write methods keep two threads from configuring and using it at the same time.
	 */
	private static XMLWriter XML_WRITER_INSTANCE = null;
	
	private String spoolInfoPath = "";
	
    private String ID = "";  // file post id (spool_id)
	private String sendState = "";
	
	private long startTime;

	/**
	 * Plain name-to-value pairs. getXmlDocument casts each value to String and writes it under
	 * MAPPING/COMMON, and XmlToSpoolInfo restores them as a Properties.
	 */
	private Map defaultMapping;  
	/**
	 * Spool file entries in order. Each element is cast to String, written as var file0, file1 and
	 * so on under INFO, and read back in document order.
	 */
	private Vector spoolFilesInfo;  
	/**
	 * Keys are split at the first '|' and the part before it is taken as the server name. Only
	 * getParallelXmlDocument reads this table.
	 */
	private Properties spoolParallelFilesInfo; // 병렬서버 정보 정의.
	private String mappingHeader = ""; // delim header 분석 정보
	/**
	 * Time of construction or of the last execute(); expire() measures idle time from it.
	 */
	private long exec_time = 0;
	/**
	 * Each value is either a String or a List of Maps with String keys and values. The XML
	 * builders write these as elm and as list/loop/lelm respectively.
	 */
	private Map defaultHashMapping;
	
	public SpoolInfo() {
		exec_time = System.currentTimeMillis();
	}
	

	/**
	 * Output order under SPOOL is POSTID, SIZE, DIVIDE, INFO, MAPPING. spoolFilesInfo must be set
	 * before this call because its size is read unconditionally. Either mapping may be null, and
	 * it then yields an empty COMMON or HASH element.
	 */
	protected synchronized Document getXmlDocument() throws Exception{
		
		if (log.isDebugEnabled()) {
				log.debug("default_hashmapping : {}", defaultHashMapping);
		}
		if (log.isDebugEnabled()) {
				log.debug("default_mapping : {}", defaultMapping);
		}
		
		Document returnValue = DOMParser.getEmptyDocument();
		
		// 1. <SPOOL>
		Element SPOOL_ELEMENTS = returnValue.createElement("SPOOL");
			
			// 1.1 <POSTID> 
			Element POSTID_ELEMENTS = returnValue.createElement("POSTID");
			POSTID_ELEMENTS.setAttribute("value", ID);
			SPOOL_ELEMENTS.appendChild(POSTID_ELEMENTS);
			
			// 1.2 <INFO>   
			Element INFO_ELEMENTS = returnValue.createElement("INFO");
				
				// 1.2.1 <SENDSTATE>
				Element SENDSTATE_ELEMENTS = returnValue.createElement("SENDSTATE");
				SENDSTATE_ELEMENTS.setAttribute("value", sendState);
					INFO_ELEMENTS.appendChild(SENDSTATE_ELEMENTS);
				
				// SIZE is attached directly to SPOOL rather than to INFO, and XmlToSpoolInfo
				// searches for it from SPOOL.
				Element SPOOL_SIZE_ELEMENT = returnValue.createElement("SIZE");
				SPOOL_SIZE_ELEMENT.setAttribute("value", String.valueOf(spoolSize));
					SPOOL_ELEMENTS.appendChild(SPOOL_SIZE_ELEMENT);
				
				// 할당정보
				// <DIVIDE> 
				Element DIVIDE_ELEMENTS = returnValue.createElement("DIVIDE");
					
					// <START_MEMBER_ID> 
					Element START_MEMBER_ID_ELEMENT = returnValue.createElement("START_MEMBER_ID");
					START_MEMBER_ID_ELEMENT.setAttribute("value", startMemberId);
					DIVIDE_ELEMENTS.appendChild(START_MEMBER_ID_ELEMENT);
					
					// <LAST_MEMBER_ID> 
					Element LAST_MEMBER_ID_ELEMENT = returnValue.createElement("LAST_MEMBER_ID");
					LAST_MEMBER_ID_ELEMENT.setAttribute("value", lastMemberId);
					DIVIDE_ELEMENTS.appendChild(LAST_MEMBER_ID_ELEMENT);
					
					// <SEQNO> 
					Element SEQNO_ELEMENT = returnValue.createElement("SEQNO");
					SEQNO_ELEMENT.setAttribute("value", String.valueOf(spoolDivideScheduleSeq));
					DIVIDE_ELEMENTS.appendChild(SEQNO_ELEMENT);
					
				// DIVIDE is appended before INFO, so it precedes INFO in the output even though
				// INFO was created earlier.
				SPOOL_ELEMENTS.appendChild(DIVIDE_ELEMENTS);

				for(int i = 0 ; i < spoolFilesInfo.size(); i ++) {
					
					// The file0, file1 names only label the entries; the reader ignores them and
					// keeps document order instead.
					String key = "file"+i;
					String value = (String)this.spoolFilesInfo.get(i);
					
					Element VAR_ELEMENTS = returnValue.createElement("var");
					VAR_ELEMENTS.setAttribute("name", key);
					VAR_ELEMENTS.setAttribute("value", value);	
					
					INFO_ELEMENTS.appendChild(VAR_ELEMENTS);	
				}
				
				SPOOL_ELEMENTS.appendChild(INFO_ELEMENTS);
		
			// 1.3 <MAPPING>   
			Element MAPPING_ELEMENTS = returnValue.createElement("MAPPING");
			
				Element DELIM_ELEMENTS = returnValue.createElement("DELIM");
				DELIM_ELEMENTS.setAttribute("value", spoolDelimit);
				MAPPING_ELEMENTS.appendChild(DELIM_ELEMENTS);
				
				Element HEADER_FILE_ELEMENTS = returnValue.createElement("HEADER");
				HEADER_FILE_ELEMENTS.setAttribute("value", mappingHeader);
				MAPPING_ELEMENTS.appendChild(HEADER_FILE_ELEMENTS);
				
				// 1.3.1 <COMMON>   
				Element COMMON_ELEMENTS = returnValue.createElement("COMMON");
				
				if(defaultMapping != null) {
					
					Iterator iter = defaultMapping.keySet().iterator();
					while(iter.hasNext()) {
						
						String key = (String)iter.next();
						String value = (String)defaultMapping.get(key);
						
						Element VAR_ELEMENTS = returnValue.createElement("elm");
						VAR_ELEMENTS.setAttribute("name", key);
						// The CDATA node starts with placeholder text that setData replaces at
						// once, so the stored text is exactly the mapping value.
						CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
						ORIGINAL_SECTION.setData(value);
						VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
						COMMON_ELEMENTS.appendChild(VAR_ELEMENTS);
						
					}
				}
				
				MAPPING_ELEMENTS.appendChild(COMMON_ELEMENTS);
				
				// 1.3.2 <HASH>   
				Element HASH_ELEMENTS = returnValue.createElement("HASH");
				
				if(defaultHashMapping != null) {
					
					Iterator iter = defaultHashMapping.keySet().iterator();
					while(iter.hasNext()) {
						
						String key = (String)iter.next();
						Object objValue = defaultHashMapping.get(key);

						// Only String and List values are written. Any other type is logged and
						// left out of the output, so it cannot come back through XmlToSpoolInfo.
						if (objValue instanceof String) {   
									
							Element VAR_ELEMENTS = returnValue.createElement("elm");
							VAR_ELEMENTS.setAttribute("name", key);
							CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
							ORIGINAL_SECTION.setData(objValue.toString());
							VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
							HASH_ELEMENTS.appendChild(VAR_ELEMENTS);
						
						} 
						else if ( objValue instanceof List ) {
							
							Element LIST_ELEMENTS = returnValue.createElement("list");
							LIST_ELEMENTS.setAttribute("name", key);
							
							List value = (List)objValue;
							
							Iterator iter_s = value.iterator();
							
							while( iter_s.hasNext() ) {
								
									// Each list item must be a Map whose keys and values are
									// Strings. Otherwise the casts throw ClassCastException and
									// the whole build fails.
									Map listValue = (Map)iter_s.next();
									Element LOOP_ELEMENTS = returnValue.createElement("loop");
									
									if(log.isDebugEnabled()) log.debug("new loop", "start....");
									
									Iterator list_elm = listValue.keySet().iterator();
									
									while(list_elm.hasNext()) {
										
										String listKey   = (String)list_elm.next();
										String listValue_elm = (String)listValue.get(listKey);

										// Loop entries use the tag lelm, not elm. The reader's
										// search for elm under HASH covers all descendants, and
										// this keeps it from also collecting list entries.
										Element sub_VAR_ELEMENTS = returnValue.createElement("lelm");
										sub_VAR_ELEMENTS.setAttribute("name", listKey);
										CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
										ORIGINAL_SECTION.setData(listValue_elm);
										sub_VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
										
										if(log.isDebugEnabled()) log.debug(listKey, listValue_elm);
										
										LOOP_ELEMENTS.appendChild(sub_VAR_ELEMENTS);
										
									}
									
									LIST_ELEMENTS.appendChild(LOOP_ELEMENTS);
							}

							HASH_ELEMENTS.appendChild(LIST_ELEMENTS);
							
						} else  {
							
							log.error("UNKNOWN CONTENT INFO TYPE", objValue.getClass().toString());
						}
						
					}
				}
				
				MAPPING_ELEMENTS.appendChild(HASH_ELEMENTS);
				
				SPOOL_ELEMENTS.appendChild(MAPPING_ELEMENTS);
			
			returnValue.appendChild(SPOOL_ELEMENTS);
		
		return returnValue;
	}
	/**
	 * xml 파일등록 정보를 구성한다.
	 * 현재 서버 이름에 해당하는 병렬 파일 정보만 기록한다.
	 */
	protected synchronized Document getParallelXmlDocument(String curSvrName) throws Exception{
		
		if (log.isDebugEnabled()) {
				log.debug("default_hashmapping : {}", defaultHashMapping);
		}
		if (log.isDebugEnabled()) {
				log.debug("default_mapping : {}", defaultMapping);
		}
		
		// Builds the same tree as getXmlDocument, except that INFO's var entries come from
		// spoolParallelFilesInfo, filtered to curSvrName, instead of from spoolFilesInfo.
		// spoolParallelFilesInfo must therefore be non-null.
		Document returnValue = DOMParser.getEmptyDocument();
		
		// 1. <SPOOL>
		Element SPOOL_ELEMENTS = returnValue.createElement("SPOOL");
			
			// 1.1 <POSTID> 
			Element POSTID_ELEMENTS = returnValue.createElement("POSTID");
			POSTID_ELEMENTS.setAttribute("value", ID);
			SPOOL_ELEMENTS.appendChild(POSTID_ELEMENTS);
			
			// 1.2 <INFO>   
			Element INFO_ELEMENTS = returnValue.createElement("INFO");
				
				// 1.2.1 <SENDSTATE>
				Element SENDSTATE_ELEMENTS = returnValue.createElement("SENDSTATE");
				SENDSTATE_ELEMENTS.setAttribute("value", sendState);
					INFO_ELEMENTS.appendChild(SENDSTATE_ELEMENTS);
				
				Element SPOOL_SIZE_ELEMENT = returnValue.createElement("SIZE");
				SPOOL_SIZE_ELEMENT.setAttribute("value", String.valueOf(spoolSize));
					SPOOL_ELEMENTS.appendChild(SPOOL_SIZE_ELEMENT);
				
				// 할당정보
				// <DIVIDE> 
				Element DIVIDE_ELEMENTS = returnValue.createElement("DIVIDE");
					
					// <START_MEMBER_ID> 
					Element START_MEMBER_ID_ELEMENT = returnValue.createElement("START_MEMBER_ID");
					START_MEMBER_ID_ELEMENT.setAttribute("value", startMemberId);
					DIVIDE_ELEMENTS.appendChild(START_MEMBER_ID_ELEMENT);
					
					// <LAST_MEMBER_ID> 
					Element LAST_MEMBER_ID_ELEMENT = returnValue.createElement("LAST_MEMBER_ID");
					LAST_MEMBER_ID_ELEMENT.setAttribute("value", lastMemberId);
					DIVIDE_ELEMENTS.appendChild(LAST_MEMBER_ID_ELEMENT);
					
					// <SEQNO> 
					Element SEQNO_ELEMENT = returnValue.createElement("SEQNO");
					SEQNO_ELEMENT.setAttribute("value", String.valueOf(spoolDivideScheduleSeq));
					DIVIDE_ELEMENTS.appendChild(SEQNO_ELEMENT);
					
				SPOOL_ELEMENTS.appendChild(DIVIDE_ELEMENTS);

				// key and value are reused later by the COMMON and HASH loops. i counts only
				// matching entries, so the names stay contiguous from file0.
				String key = "";
				String value = "";
				int i = 0;
				String svrKeyOrg = "";
				String svrKey = "";
		
				// 키 형식: "서버이름|..."
				for ( Enumeration parallelSvrNms = spoolParallelFilesInfo.propertyNames(); parallelSvrNms.hasMoreElements(); ) {  
					// Properties.propertyNames has no defined order, so the numbering of matching
					// entries may differ between runs for the same data.
					svrKeyOrg = (String) parallelSvrNms.nextElement();
					if (svrKeyOrg != null) {
						// The server name is the text before the first '|'. For example, key
						// "svrA|2" gives svrKey "svrA"; with curSvrName "svrA" it becomes var
						// file0 holding that key's value. A key without '|' makes indexOf return
						// -1, and substring then throws StringIndexOutOfBoundsException, ending
						// the build.
						svrKey = svrKeyOrg.substring(0, svrKeyOrg.indexOf("|"));
					}
					// A null curSvrName matches nothing, so INFO then holds only SENDSTATE.
					if (curSvrName != null && curSvrName.equals(svrKey)) {
						key = "file"+i++;
						value = spoolParallelFilesInfo.getProperty(svrKeyOrg);
						Element VAR_ELEMENTS = returnValue.createElement("var");
						VAR_ELEMENTS.setAttribute("name", key);
						VAR_ELEMENTS.setAttribute("value", value);	
						INFO_ELEMENTS.appendChild(VAR_ELEMENTS);	
					}					
				}
				SPOOL_ELEMENTS.appendChild(INFO_ELEMENTS);
		
			// 1.3 <MAPPING>   
			Element MAPPING_ELEMENTS = returnValue.createElement("MAPPING");
			
				Element DELIM_ELEMENTS = returnValue.createElement("DELIM");
				DELIM_ELEMENTS.setAttribute("value", spoolDelimit);
				MAPPING_ELEMENTS.appendChild(DELIM_ELEMENTS);
				
				Element HEADER_FILE_ELEMENTS = returnValue.createElement("HEADER");
				HEADER_FILE_ELEMENTS.setAttribute("value", mappingHeader);
				MAPPING_ELEMENTS.appendChild(HEADER_FILE_ELEMENTS);
				
				// 1.3.1 <COMMON>   
				Element COMMON_ELEMENTS = returnValue.createElement("COMMON");
				
				if(defaultMapping != null) {
					
					Iterator iter = defaultMapping.keySet().iterator();
					while(iter.hasNext()) {
						
						key = (String)iter.next();
						value = (String)defaultMapping.get(key);
						
						Element VAR_ELEMENTS = returnValue.createElement("elm");
						VAR_ELEMENTS.setAttribute("name", key);
						CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
						ORIGINAL_SECTION.setData(value);
						VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
						COMMON_ELEMENTS.appendChild(VAR_ELEMENTS);
						
					}
				}
				
				MAPPING_ELEMENTS.appendChild(COMMON_ELEMENTS);
				
				// 1.3.2 <HASH>   
				Element HASH_ELEMENTS = returnValue.createElement("HASH");
				
				if(defaultHashMapping != null) {
					
					Iterator iter = defaultHashMapping.keySet().iterator();
					while(iter.hasNext()) {
						
						key = (String)iter.next();
						Object objValue = defaultHashMapping.get(key);

						if (objValue instanceof String) {   
									
							Element VAR_ELEMENTS = returnValue.createElement("elm");
							VAR_ELEMENTS.setAttribute("name", key);
							CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
							ORIGINAL_SECTION.setData(objValue.toString());
							VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
							HASH_ELEMENTS.appendChild(VAR_ELEMENTS);
						
						} 
						else if ( objValue instanceof List ) {
							
							Element LIST_ELEMENTS = returnValue.createElement("list");
							LIST_ELEMENTS.setAttribute("name", key);
							
							List value_list = (List)objValue;
							
							Iterator iter_s = value_list.iterator();
							
							while( iter_s.hasNext() ) {
								
									Map listValue = (Map)iter_s.next();
									Element LOOP_ELEMENTS = returnValue.createElement("loop");
									
									if(log.isDebugEnabled()) log.debug("new loop", "start....");
									
									Iterator list_elm = listValue.keySet().iterator();
									
									while(list_elm.hasNext()) {
										
										String listKey   = (String)list_elm.next();
										String listValue_elm = (String)listValue.get(listKey);

										Element sub_VAR_ELEMENTS = returnValue.createElement("lelm");
										sub_VAR_ELEMENTS.setAttribute("name", listKey);
										CDATASection ORIGINAL_SECTION = returnValue.createCDATASection("VALUE");
										ORIGINAL_SECTION.setData(listValue_elm);
										sub_VAR_ELEMENTS.appendChild(ORIGINAL_SECTION);
										
										if(log.isDebugEnabled()) log.debug(listKey, listValue_elm);
										
										LOOP_ELEMENTS.appendChild(sub_VAR_ELEMENTS);
										
									}
									
									LIST_ELEMENTS.appendChild(LOOP_ELEMENTS);
							}

							HASH_ELEMENTS.appendChild(LIST_ELEMENTS);
							
						} else  {
							
							log.error("UNKNOWN CONTENT INFO TYPE", objValue.getClass().toString());
						}
						
					}
				}
				
				MAPPING_ELEMENTS.appendChild(HASH_ELEMENTS);
				
				SPOOL_ELEMENTS.appendChild(MAPPING_ELEMENTS);
			
			returnValue.appendChild(SPOOL_ELEMENTS);
		
		return returnValue;
	}
	
	
	/**
	 * The class-level lock serializes every XML write. Another thread therefore cannot change the
	 * encoding on the shared writer between setEncoding and outResult.
	 */
	public static synchronized void toXmlFile(String out_file, SpoolInfo info) throws Exception {
		
		// The output file is opened before the DOM is built; if building or writing fails, the
		// finally block still closes it.
		eMsFileWriter    out = new eMsFileWriter(out_file);
		
		try {
			XML_WRITER_INSTANCE.setEncoding(XML_ENC_TYPE);
			XML_WRITER_INSTANCE.outResult(out, info.getXmlDocument(), DTD_LOCATION);
		} 
		catch (Exception e) { 
			throw e;
		}
		finally {
			// Flush and close errors are swallowed so they never replace an exception thrown by
			// the write itself.
			try { out.flush(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
		}

	}

	/**
	 * xml 파일 정보를 구성한다.
	 * 현재 서버 이름에 해당하는 병렬 파일 정보만 기록한다.
	 */
	public static synchronized void toXmlParallelFile(String out_file, SpoolInfo info, String curSvrName) throws Exception {
		
		// Same flow as toXmlFile, but the tree keeps only the parallel file entries whose key
		// prefix equals curSvrName.
		eMsFileWriter out = new eMsFileWriter(out_file);

		try {

			XML_WRITER_INSTANCE.setEncoding(XML_ENC_TYPE);
			XML_WRITER_INSTANCE.outResult(out, info.getParallelXmlDocument(curSvrName), DTD_LOCATION);

		} catch (Exception e) {

			throw e;
		}
		finally {
			try { out.flush(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
		}

	}
	
	/**
	 * Reverses getXmlDocument. Each single element is taken as the first match of its tag among
	 * all descendants. A missing element leads to a NullPointerException, and a non-numeric SIZE
	 * or SEQNO leads to a NumberFormatException.
	 */
	public static synchronized SpoolInfo XmlToSpoolInfo(String url) throws Exception {
		
		Document DOCUMENT = DOMParser.getDocumentFromUrl(url);
		
		// The new instance's exec_time is the load time, so expire() counts from when the file was
		// read.
		SpoolInfo returnValue = new SpoolInfo();
		
		Element SPOOL_ELEMENTS = (Element)DOCUMENT.getElementsByTagName("SPOOL").item(0);
			Element POSTID_ELEMENTS = (Element) SPOOL_ELEMENTS.getElementsByTagName("POSTID").item(0);
			returnValue.setID(POSTID_ELEMENTS.getAttribute("value"));
			
			Element INFO_ELEMENTS = (Element) SPOOL_ELEMENTS.getElementsByTagName("INFO").item(0);
				Element SENDSTATE_ELEMENTS = (Element) INFO_ELEMENTS.getElementsByTagName("SENDSTATE").item(0);
				returnValue.setSendState(SENDSTATE_ELEMENTS.getAttribute("value"));
				
				// 할당관련 필드
				Element DIVIDE_ELEMENTS = (Element) SPOOL_ELEMENTS.getElementsByTagName("DIVIDE").item(0);
				// spool size
				Element SPOOL_SIZE_ELEMENT = (Element)SPOOL_ELEMENTS.getElementsByTagName("SIZE").item(0);
				returnValue.setSpoolSize(Integer.parseInt(SPOOL_SIZE_ELEMENT.getAttribute("value")));
				// member 정보
				Element START_MEMBER_ID_ELEMENTS = (Element)DIVIDE_ELEMENTS.getElementsByTagName("START_MEMBER_ID").item(0);
				Element LAST_MEMBER_ID_ELEMENTS = (Element)DIVIDE_ELEMENTS.getElementsByTagName("LAST_MEMBER_ID").item(0);
				Element SEQNO_ELEMENTS = (Element)DIVIDE_ELEMENTS.getElementsByTagName("SEQNO").item(0);
				
				returnValue.setStartMemberId(START_MEMBER_ID_ELEMENTS.getAttribute("value"));
				returnValue.setSpoolDivideScheduleSeq(Integer.parseInt(SEQNO_ELEMENTS.getAttribute("value")));
				returnValue.setLastMemberId(LAST_MEMBER_ID_ELEMENTS.getAttribute("value"));

				// var entries are collected in document order and their name attributes are not
				// read. spoolParallelFilesInfo is never restored here, so it stays null in the
				// result.
				NodeList propertyNodes = INFO_ELEMENTS.getElementsByTagName("var");
				Vector spoolFiles = new Vector();
				for(int i = 0; i < (propertyNodes.getLength()) ; i++) {
				
					Element VAR_ELEMENTS = (Element)propertyNodes.item(i);
					
					spoolFiles.addElement(VAR_ELEMENTS.getAttribute("value"));
					
				}
				returnValue.setSpoolFilesInfo(spoolFiles);
				
			Element MAPPING_ELEMENTS = (Element)SPOOL_ELEMENTS.getElementsByTagName("MAPPING").item(0);
				Element HEADER_DELIM_ELEMENTS = (Element)MAPPING_ELEMENTS.getElementsByTagName("DELIM").item(0);
				returnValue.setSpoolDelimit(HEADER_DELIM_ELEMENTS.getAttribute("value"));
				
				Element HEADER_FILE_ELEMENTS = (Element)MAPPING_ELEMENTS.getElementsByTagName("HEADER").item(0);
				returnValue.setMappingHeader(HEADER_FILE_ELEMENTS.getAttribute("value"));
				
				Element COMMON_ELEMENTS = (Element)MAPPING_ELEMENTS.getElementsByTagName("COMMON").item(0);
					propertyNodes = COMMON_ELEMENTS.getElementsByTagName("elm");
					// COMMON comes back as a Properties rather than the original map type, with
					// each value taken from the element's CDATA content.
					Properties commonMappingInfo = new Properties();
					for(int i = 0; i < (propertyNodes.getLength()) ; i++) {
					
						Element VAR_ELEMENTS = (Element)propertyNodes.item(i);
						commonMappingInfo.setProperty(VAR_ELEMENTS.getAttribute("name"), XMLUtil.getCDATA_SECTION(VAR_ELEMENTS, " "));
						
					}
					
				returnValue.setDefaultMapping(commonMappingInfo);
				
				Element HASH_ELEMENTS = (Element)MAPPING_ELEMENTS.getElementsByTagName("HASH").item(0);
					
					propertyNodes = HASH_ELEMENTS.getElementsByTagName("elm");
					// String entries go in first. A list with the same name attribute is put later
					// and replaces that string.
					Map hashMappingInfo = new Hashtable();
					for(int i = 0; i < (propertyNodes.getLength()) ; i++) {
						Element VAR_ELEMENTS = (Element)propertyNodes.item(i);
						hashMappingInfo.put(VAR_ELEMENTS.getAttribute("name"), XMLUtil.getCDATA_SECTION(VAR_ELEMENTS, " "));
					} // end of for field ( key & value )
					
					propertyNodes = HASH_ELEMENTS.getElementsByTagName("list");
					for(int i = 0; i < (propertyNodes.getLength()) ; i++) {
						
						LinkedList defaultHashList = new LinkedList();
						
						Element LIST_ELEMENTS = (Element)propertyNodes.item(i);
						
						NodeList _propertyNodes = LIST_ELEMENTS.getElementsByTagName("loop");
						for(int sub_loop = 0; sub_loop < (_propertyNodes.getLength()) ; sub_loop++) {
							
							Element LOOP_ELEMENTS = (Element)_propertyNodes.item(sub_loop);
							
							NodeList __propertyNodes = LOOP_ELEMENTS.getElementsByTagName("lelm");  
							// Each loop becomes one Properties appended to a LinkedList in loop
							// order. This matches the List-of-Maps shape that the writer accepts.
							Properties subListProperty = new Properties();
							for(int sub_i = 0; sub_i < (__propertyNodes.getLength()) ; sub_i++) {
								Element VAR_ELEMENTS = (Element)__propertyNodes.item(sub_i);
								subListProperty.setProperty(VAR_ELEMENTS.getAttribute("name"), XMLUtil.getCDATA_SECTION(VAR_ELEMENTS, " "));
							
							} // end of for filed (key & value)
							
							defaultHashList.addLast(subListProperty);
							
						} // end of for .. loop
						
						hashMappingInfo.put(LIST_ELEMENTS.getAttribute("name"),defaultHashList);
					} // en of for .. list
					
				returnValue.setDefaultHashMapping(hashMappingInfo);
				
		
		return returnValue;
	}
	
	public boolean expire() {  
		// For example, with exec_time 1000 and a current time of 601000 the difference is 600000,
		// which is not greater than the limit, so the result is false; one millisecond later it is
		// true.
		return System.currentTimeMillis() - this.exec_time > NO_END_DURATION;
	}

	public void execute() {
		// Resets the idle clock that expire() checks.
		this.exec_time = System.currentTimeMillis();
	}

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
    	this.ID = ID;
    }

	public String getSendState() {
		return sendState;
	}

	public void setSendState(String sendState) {
		this.sendState = sendState;
	}
    
    public long getStartTime() {
        return startTime;
    }

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

    public Map getDefaultMapping() {
        return defaultMapping;
    }

	public void setDefaultMapping(Map defaultMapping) {
		this.defaultMapping = defaultMapping;
	}

	public Vector getSpoolFilesInfo() {
		return spoolFilesInfo;
	}

	public void setSpoolFilesInfo(Vector prop) {
		this.spoolFilesInfo = prop;
	}
	
    public Properties getSpoolParallelFilesInfo() {
		return spoolParallelFilesInfo;
	}

	public void setSpoolParallelFilesInfo(Properties prop) {
		this.spoolParallelFilesInfo = prop;
	}

	public String getMappingHeader() {
		return mappingHeader;
	}

	public void setMappingHeader(String mappingHeader) {
		this.mappingHeader = mappingHeader;
	}

	public Map getDefaultHashMapping() {
		return defaultHashMapping;
	}
	
	/**
	 * Built from defaultHashMapping on the first request and then reused. A later
	 * setDefaultHashMapping does not refresh it, so callers keep seeing the first conversion.
	 */
	private SimpleHash DEFAULT_HASH_MAPPING_INFO = null;
	public synchronized SimpleHash getDefaultSimpleHashMapping() {
	    if(DEFAULT_HASH_MAPPING_INFO == null) {
	        DEFAULT_HASH_MAPPING_INFO = SimpleHash.MapToSimpleHash(this.defaultHashMapping);
	    }
	    return DEFAULT_HASH_MAPPING_INFO;
	}
	
	
	public void setDefaultHashMapping(Map defaultHashMapping) {
		this.defaultHashMapping = defaultHashMapping;
	}
	
	private String spoolDelimit = null;
	public String getSpoolDelimit()
	{
		return spoolDelimit;
	}
	public void setSpoolDelimit(String spoolDelimit) {
		this.spoolDelimit = spoolDelimit;
	}
	
	private String serialDelimit = null;
	public String getSerialDelimit() {
		return serialDelimit;
	}

	public void setSerialDelimit(String serialDelimit) {
		this.serialDelimit = serialDelimit;
	}
	
	public SpoolInfo getClone() throws Exception {
		// Object.clone copies fields shallowly. The clone therefore shares the mapping tables,
		// file lists and both cached views with this instance.
		return (SpoolInfo)clone();
	}

	/**
	 * Parsed on the first call that has enough header text and then reused, so the delim passed on
	 * later calls has no effect.
	 */
	private Map HEADER_KEY_MAP = null;
	public synchronized Map getHEADER_KEY_MAP(String delim) {

		if(mappingHeader == null) return null;
		
		// Headers shorter than 10 characters are never parsed and nothing is cached, so each such
		// call returns null.
		if(mappingHeader.length() < 10) return null;  // 10글자 미만일 경우 header 분석 안함

		if(HEADER_KEY_MAP == null) {
	        HEADER_KEY_MAP = SpoolHeaderParser.parse(mappingHeader, delim);
	    }
	    return HEADER_KEY_MAP;
	}
	
	public static synchronized void setDTDLocation(String location) throws Exception {
		DTD_LOCATION = location;
	}
	
	public static synchronized void setEncoding(String enc) throws Exception {
		XML_ENC_TYPE = enc;
	}
	
	public static synchronized void setFileEncoding(String enc) throws Exception {
		
	}
	
	static {
		// If the shared writer cannot be created, the class logs the message and ends the JVM with
		// status 1.
		try{
			XML_WRITER_INSTANCE = new XMLWriter();
		} catch(Throwable th) {
			
			log.error(th.getMessage());
			System.exit(1);
		}
	}

	/**
	 * @return returns the spoolInfoPath.
	 */
	public String getSpoolInfoPath() {
		return spoolInfoPath;
	}

	/**
	 * @param spoolInfoPath The spoolInfoPath to set.
	 */
	public void setSpoolInfoPath(String spoolInfoPath) {
		this.spoolInfoPath = spoolInfoPath;
	}
	
	/**
	 * 순번
	 */
	private int spoolDivideScheduleSeq = 0;

	public int getSpoolDivideScheduleSeq()
	{
		return spoolDivideScheduleSeq;
	}
	
	public int getNextSpoolDivideScheduleSeq(){
		// Returns the following sequence number without storing it. With spoolDivideScheduleSeq 3
		// this returns 4, and the field stays 3.
		return spoolDivideScheduleSeq + 1;
	}

	public void setSpoolDivideScheduleSeq(int spoolDivideScheduleSeq)
	{
		this.spoolDivideScheduleSeq = spoolDivideScheduleSeq;
	}

	/**
	 * 할당받은 시작시작 member id    
	 */
	private String startMemberId = null;

	public String getStartMemberId()
	{
		return startMemberId;
	}

	public void setStartMemberId(String startMemberId)
	{
		this.startMemberId = startMemberId;
	}

	/**
	 * 할당받은 마지막 member id    
	 */
	private String lastMemberId = null;

	public String getLastMemberId()
	{
		return lastMemberId;
	}

	public void setLastMemberId(String lastMemberId)
	{
		this.lastMemberId = lastMemberId;
	}
	
	/**
	 * spool 크기
	 */
	private int  spoolSize = 0;

	public int getSpoolSize()
	{
		return spoolSize;
	}

	public void setSpoolSize(int spoolSize)
	{
		this.spoolSize = spoolSize;
	}
	

	public String toString() {
	
		// Includes only the identity, state, size and divide fields; the mappings, file lists,
		// delimiters and header are left out.
		StringBuilder sb = new StringBuilder();
		
		sb.append("id:").append(this.ID).append(",")
		  .append("lastMemberId:").append(this.lastMemberId).append(",")
		  .append("sendState:").append(this.sendState).append(",")
		  .append("spoolSize:").append(this.spoolSize).append(",")
		  .append("spoolDivideScheduleSeq:").append(this.spoolDivideScheduleSeq).append(",")
		  .append("startMemberId:").append(this.startMemberId);
		
		return sb.toString();
	}
	
	
}
