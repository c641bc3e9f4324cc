/*
 * Fills a template hash from one delimited spool line. The text before the first loop-start marker
 * is split into simple fields, and each loop section after it becomes a list of rows, one row per
 * element block. Fields are named map_N or rap_N by position unless a key map gives them names.
 * Each token is first delimiter-decoded, and when eMsLocale.HASH_SEND_MAP_PROCESS is on, its
 * ${...} references are expanded against what the hash holds so far. Optional defaults are merged
 * in after the simple fields, and the public parse methods are synchronized because one tokenizer
 * instance is reused by every call.
 */
package venus.spool.common.parser;

import freemarker20.template.SimpleHash;
import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;

import java.util.Iterator;
import java.util.Map;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.convert.DelimConvertor;
import pluto.util.eMsStringTokenizer;

public class SpoolHashParser
{
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SpoolHashParser.class);


  /**
   * Each parse re-feeds this tokenizer. The simple fields are read fully before any loop block is
   * tokenized, so the two passes never interleave.
   */
  protected eMsStringTokenizer STR_TOKEN  = null;
  /**
   * Used only as scratch space when the default values are expanded.
   */
  protected StringBuffer		   TMP_BUFFER = null;

  /**
   * The loop and element markers are read once at class load and default to "[", "]", "{" and "}".
   */
  private static String StartOfLoop    = null;
  private static String EndOfLoop   	 = null;
  private static String StartOfElement = null;
  private static String EndOfElement   = null;

  private String delim;

  static {
	StartOfLoop    = eMsSystem.getProperty("auto.loop.start", "[");
	EndOfLoop   	= eMsSystem.getProperty("auto.loop.end", "]");
	StartOfElement = eMsSystem.getProperty("auto.element.start", "{");
	EndOfElement   = eMsSystem.getProperty("auto.element.end", "}");
  }

	public SpoolHashParser(){
		this("|");
	}

	public SpoolHashParser(String de) {
		delim = de;
		STR_TOKEN  = new eMsStringTokenizer();
		TMP_BUFFER = new StringBuffer(1024);
	}

	public synchronized void setDelim(String de) {
		delim = de;
	}

	public synchronized void parse(SimpleHash HASH, String src) throws Exception {
		parse(HASH, src, null,null);
	}

	public synchronized void parse(SimpleHash HASH, String src, Map key) throws Exception{
		parse(HASH, src, key,null);
	}

	public synchronized void parse(SimpleHash HASH, String src, Map key ,Object default_value) throws Exception{
		// Cleared first, so no value from a previously parsed line survives.
		HASH.clear();

		if (src == null) {
			// Keeps the indexOf calls below from failing on a null source.
			src = " ";	// replace with a blank string
		}

		int StartOfLoopMapping = src.indexOf(SpoolHashParser.StartOfLoop);
	    int EndOfLoopMapping;

	    if (StartOfLoopMapping < 0){ /*No RAP Mapping : Skip Loop Mapping */
	      this.parseSimpleElement(HASH,src,key);
		 }else{
			this.parseSimpleElement(HASH,src.substring(0,StartOfLoopMapping),key);
		 }

		// The defaults are merged after the simple fields, so a default such as "${map_1}" can
		// resolve. A default with the same key as a parsed field overwrites that field.
		if (default_value != null){
			// merge the default values into the main hash
			SpoolHashParser.putDefaultToMainHash(this.TMP_BUFFER,HASH,default_value);
		}


		if (StartOfLoopMapping < 0) return;

	    // For "a|b[{x|y}{z}]" with no key map, the result is map_1=a and map_2=b, plus rap_1
	    // holding two rows: {rap_1=x, rap_2=y} and {rap_1=z}. With a key map, key.get("rap_1")
	    // must itself be a Map that names the columns of that loop.
	    int loop_idx = 1;
	    /* 5-1. ]의 위치 및 시작 위치를 선정함에 따라서 Return 처리 여부를 판단함 */
	    EndOfLoopMapping = src.indexOf(SpoolHashParser.EndOfLoop,
	                          StartOfLoopMapping + SpoolHashParser.StartOfLoop.length());

	    // A start marker with no matching end marker after it ends the loop scan; that trailing
	    // text is ignored.
	    while (EndOfLoopMapping >= 0) {
	      String looping_key = "rap_" + String.valueOf(loop_idx++);
	      String targetString = src.substring(StartOfLoopMapping + SpoolHashParser.StartOfLoop.length(),
	                                                         EndOfLoopMapping);
	      TemplateHashModelListTM sub_map = this.parseLooping(HASH, targetString,
	                                                         ((key == null) ? null : (Map) key.get(looping_key)));
	      HASH.put(looping_key, sub_map);

	      /* 5-2. ]의 위치 및 [의 위치를 선정함에 따라서 for문의 Continue/Break를 결정함 */
	      StartOfLoopMapping = src.indexOf(SpoolHashParser.StartOfLoop,
	                                  EndOfLoopMapping + SpoolHashParser.EndOfLoop.length());
	      if (StartOfLoopMapping < 0) {
	        break;
	      }
	      EndOfLoopMapping = src.indexOf(SpoolHashParser.EndOfLoop, StartOfLoopMapping);
	    }
	}

	/**
	 * Unlike the other parsers, this one does not clear the hash. It always expands ${...},
	 * whatever the locale flag, and stores the tokens as map_1 to map_N.
	 */
	public synchronized void parseSerialMapping(SimpleHash HASH, String src, String __DELIM__) {
		if (src == null) {
			return;
		}

		this.STR_TOKEN.parse(src, __DELIM__);

		String              __NEXT_ELM__   = null;
		int                 idx            = 0;
		StringBuffer buffer = new StringBuffer(256);
		while (this.STR_TOKEN.hasMoreTokens()) {
			idx   += 1;
			__NEXT_ELM__ = this.STR_TOKEN.nextToken();

			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer, __NEXT_ELM__);
			__NEXT_ELM__ = buffer.toString();
			buffer.setLength(0);
			StringConvertUtil.ConvertString(buffer, __NEXT_ELM__, HASH,
																			"${", "}", false, false);
			if (log.isDebugEnabled()) {
				log.debug("KeyValueParser:map_" + String.valueOf(idx) + "=>" + buffer.toString());
			}
			HASH.put("map_" + String.valueOf(idx), buffer.toString() );
		}
	}

	/**
	 * Both maps are required. Only text before a literal "[" at a position above 0 is tokenized;
	 * the configured loop marker is not used here. Tokens are stored under the names the key map
	 * gives for map_1, map_2 and so on.
	 */
	public synchronized void parseSimple(Map HASH, String src, Map key){
		if (key == null) {
			throw new NullPointerException("KEY MAP IS NULL");
		}
		if (src == null) {
			throw new NullPointerException("PARSING SRC IS NULL");
		}

	  int delim_idx = src.indexOf("[");

		this.STR_TOKEN.parse((delim_idx > 0) ? src.substring(0,delim_idx) : src, this.delim);

		String              token         = null;
		int                 idx           = 0;
		StringBuffer buffer = new StringBuffer(256);
		while (this.STR_TOKEN.hasMoreTokens())
		{
			idx += 1;
			token = this.STR_TOKEN.nextToken();

			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer, token);
			if ( eMsLocale.HASH_SEND_MAP_PROCESS ){
				token = buffer.toString();
				buffer.setLength(0);
		    	StringConvertUtil.ConvertString(buffer, token, HASH,
		    	      "${", "}", false, false);
			}
	    	if (log.isDebugEnabled()) {
	    		log.debug("KeyValueParser:" + (String) key.get("map_" + String.valueOf(idx)) + "=>" + buffer.toString());
	    	}
	    	HASH.put(key.get("map_" + String.valueOf(idx)), buffer.toString());
		}
	}

	/**
	 * Stores each token in order. The hash is filled as it goes, so a later token can reference an
	 * earlier field through ${...}.
	 */
	private synchronized void parseSimpleElement(SimpleHash HASH, String src,  Map key){

		this.STR_TOKEN.parse(src, this.delim);

		StringBuffer buffer = new StringBuffer(256);
		String token = null;
	    int idx = 0;
		while (this.STR_TOKEN.hasMoreTokens()) {
			idx += 1;
			token = this.STR_TOKEN.nextToken();
			buffer.setLength(0);
			DelimConvertor.decodeToBuffer(buffer, token);
			if ( eMsLocale.HASH_SEND_MAP_PROCESS ){
				token = buffer.toString();
				buffer.setLength(0);
		    	StringConvertUtil.ConvertString(buffer, token, HASH,
		    	      "${", "}", false, false);
			}
			if (key == null){
				if (log.isDebugEnabled()) {
					log.debug("KeyValueParser:map_" + String.valueOf(idx) + "=>" + buffer.toString());
				}
				HASH.put("map_" + String.valueOf(idx), buffer.toString());
			}else{
				if (log.isDebugEnabled()) {
					log.debug("KeyValueParser:" + (String) key.get("map_" + String.valueOf(idx)) + "=>" + buffer.toString());
				}
				HASH.put((String) key.get("map_" + String.valueOf(idx)), buffer.toString());
			}
		}
	}

	private TemplateHashModelListTM parseLooping(SimpleHash HASH, String src, Map key){

		int idx1 = 0;
		int idx2 = 0;

		TemplateHashModelListTM returnValue = new TemplateHashModelListTM();
		TemplateHashModelData myMapping = null;

	    StringBuffer buffer = new StringBuffer(256);
	    String token = null;
	    int idx = 0;

	    /* 1. {의 위치를 구분함 */
		while( true){
			// idx2 starts at 0 and later points just past the previous element block, so each
			// search resumes after the last block.
			idx1 = src.indexOf(SpoolHashParser.StartOfElement, idx2);

			if( idx1 < 0) break;

			idx2 = src.indexOf(SpoolHashParser.EndOfElement, idx1);

			// An element start with no matching end stops the scan, and the unclosed block is
			// dropped.
			if( idx2 < 0) break;

			this.STR_TOKEN.parse(src.substring(idx1 + SpoolHashParser.StartOfElement.length(),idx2),this.delim);
			idx = 0;
			myMapping = new TemplateHashModelData();
		    while (this.STR_TOKEN.hasMoreTokens()) {
		      ++idx;
		      token = this.STR_TOKEN.nextToken();
		      buffer.setLength(0);
		      DelimConvertor.decodeToBuffer(buffer, token);
		  	if ( eMsLocale.HASH_SEND_MAP_PROCESS ){
				token = buffer.toString();
				buffer.setLength(0);
		    	StringConvertUtil.ConvertString(buffer, token, HASH,
		    	      "${", "}", false, false);
			 }
		    	if (key == null ){
			      myMapping.put("rap_" + String.valueOf(idx),buffer.toString());
		    	}else{
		    		// Columns are renamed through the loop's own key map, which is looked up under
		    		// rap_1, rap_2 and so on.
		    		myMapping.put((String) key.get("rap_" + String.valueOf(idx)),buffer.toString());
		    	}
		    }
		    returnValue.addEntry(myMapping);
		    idx2 += SpoolHashParser.EndOfElement.length();
		}

		return returnValue;
	}

	protected void finalize() throws Throwable
	{
		this.TMP_BUFFER = null;
	}

	/**
	 * Releases the scratch buffer by calling finalize directly, and logs any error instead of
	 * throwing it.
	 */
	public void destroy() {
		try {
			this.finalize();
		} catch (Throwable e) {
			log.error("Exception",e);
			log.error(e.getMessage());
		}
	}

	/**
	 * Accepts either a Map or a SimpleHash and throws for any other type. When the locale flag is
	 * off, the raw defaults are copied in first. Every entry is then still expanded and written
	 * again below.
	 */
	private final static void putDefaultToMainHash(StringBuffer buffer,SimpleHash HASH, Object map) throws Exception{
		if (!eMsLocale.HASH_SEND_MAP_PROCESS ){
			if (map instanceof Map){
				HASH.putAll((Map)map);
			}else if (map instanceof SimpleHash){
				HASH.putAll(((SimpleHash)map).getAsHashmap());
			}else{
				throw new RuntimeException("Invalid Default Map Objet Type:" + map.getClass().getName());
			}
		}

		Map mapDefaultMap = null;
		if (map instanceof Map){
			mapDefaultMap= (Map)map;
		}else if (map instanceof SimpleHash){
			mapDefaultMap= ((SimpleHash)map).getAsHashmap();
		}else{
			throw new RuntimeException("Invalid Default Map Objet Type:" + map.getClass().getName());
		}

		Iterator iter = mapDefaultMap.keySet().iterator();
		Object o_key,o_value;
		String s_key;
		TemplateHashModelListTM data_list;

		while(iter.hasNext()) {
			o_key = iter.next();
			o_value = mapDefaultMap.get(o_key);
			s_key = o_key.toString();

			// Non-list values are stored as their toString() result, with ${...} expanded against
			// the hash.
			if (!(o_value instanceof TemplateHashModelListTM)){
				buffer.setLength(0);
		    	StringConvertUtil.ConvertString(buffer, o_value.toString(), HASH,
		    	    	      "${", "}", false, false);
		    	HASH.put(s_key, buffer.toString());
		    	continue;
			 }else{
				 data_list = (TemplateHashModelListTM)o_value;
				 SpoolHashParser.putDefaultListMapToMainHash(buffer,HASH,s_key,data_list);
			 }
		}
	}

	/**
	 * Builds a new list from new rows and puts it in place of the default list, so each row value
	 * ends up stored as an expanded string under the same key.
	 */
	private final static void putDefaultListMapToMainHash(StringBuffer buffer,SimpleHash HASH,String key,TemplateHashModelListTM map) throws Exception{

		int size = map.size();

		TemplateHashModelListTM expandedList = new TemplateHashModelListTM();

		Map sourceRow;
		TemplateHashModelData expandedRow = null;
		Iterator iter;
		Object oKey;
		Object oValue;
		for (int i=0; i<size; i++ ){
			// Each list entry must be a TemplateHashModelData, otherwise the cast throws.
			sourceRow = ((TemplateHashModelData)(Object)map.get(i)).getAsMap();
			expandedRow = new TemplateHashModelData();
			iter= sourceRow.keySet().iterator();
			while(iter.hasNext()) {
				oKey = iter.next();
				oValue = sourceRow.get(oKey);

				buffer.setLength(0);
		    	StringConvertUtil.ConvertString(buffer, oValue.toString(), HASH,
		    	    	      "${", "}", false, false);

		    	expandedRow.put(oKey.toString(), buffer.toString());
			}
			expandedList.addEntry(expandedRow);
		}

		HASH.put(key,expandedList);

	}
}
// end of venus.spool.common.parser.SpoolHashParser
