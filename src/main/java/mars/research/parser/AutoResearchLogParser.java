/*
 * Parses one auto-research log line into this map-like parser. The first <DELIM> segment holds
 * pipe-separated header fields, stored under fixed keys. Every later segment is appended to the
 * answer list. That same list object is also stored under RESEARCH_VARIABLES, so callers see it
 * through getAnswerList and through the map. Each parse overwrites the previous state, so the
 * returned object is only valid until the next call.
 */
package mars.research.parser;

import java.util.Hashtable;
import java.util.List;

import pluto.log.LogParser;
import pluto.log.LogProcessor;
import pluto.util.PlutoLinkedList;
import pluto.util.StringUtil;
import pluto.util.convert.TrackingInfoConvertor;
import pluto.util.eMsStringTokenizer;

public class AutoResearchLogParser extends ResearchLogParser implements LogParser {
	
	List RESEARCH_VARIABLES = new PlutoLinkedList();
	
	
	public AutoResearchLogParser()
	{
		super.put("RESEARCH_VARIABLES" , RESEARCH_VARIABLES );
	}
	
	public String getAsString(String key) {
		return (String)super.get(key); 
	}
	
	public List getAnswerList() {
		return RESEARCH_VARIABLES ;
	}
	
	/**
	 * Both tokenizers are reused across calls, which is why parse is synchronized.
	 */
	private eMsStringTokenizer __TOKEN_MAIN = new eMsStringTokenizer();
	private eMsStringTokenizer __TOKEN_SUB	= new eMsStringTokenizer();
	public synchronized Object parse(String src) throws Exception {

		if (src == null) return null;

		RESEARCH_VARIABLES.clear();
		
		__TOKEN_MAIN.parse(src,"<DELIM>"); 

		// Input with no segment returns the string POOR INFO instead of this parser.
		if (!__TOKEN_MAIN.hasMoreTokens()) return "POOR INFO";

		// The header is read positionally: eleven pipe-separated fields, MSG_TYPE first and ANS03
		// last.
		__TOKEN_SUB.parse(__TOKEN_MAIN.nextToken(),"|");

		super.put("KIND"		, "AUTO_RESEARCH");
		super.put("MSG_TYPE"	    , StringUtil.trimNull(__TOKEN_SUB.nextToken())); //MSG_TYPE
		super.put("MSG_TYPE_SEQ"	, StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("WORKDAY"     , StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("T_DATE"      , StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("SEQNO"       , StringUtil.trimNull(__TOKEN_SUB.nextToken()));

		super.put("M_ID"      , StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("MEMBER_MAIL_ID"      , StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("LIST_TABLE", StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("ANS01", StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("ANS02", StringUtil.trimNull(__TOKEN_SUB.nextToken()));
		super.put("ANS03", StringUtil.trimNull(__TOKEN_SUB.nextToken()));

		String SEND_TYPE    = "O";

		String SEND_STATE = "${SEND_STATE}";  
		super.put("STYPE", SEND_STATE.equalsIgnoreCase("TEST")?"MTEST":SEND_TYPE);  
		
		
		// Every segment after the header becomes one answer, in input order.
		while(__TOKEN_MAIN.hasMoreTokens())
		{
			RESEARCH_VARIABLES.add(__TOKEN_MAIN.nextToken());
		}
		
		return this;
	}

	private String getDecode(String value)
	{
		// Returns the decoded text after the first "=", so a decoded "q=5" gives "5". Null input,
		// an "=" that is absent or at position 0, and a decode exception all give an empty string.
		if (value == null) return "";

		String returnValue = null;
		
		try
		{
			String StartValue = TrackingInfoConvertor.decode(value); 
			
			if (StartValue.indexOf("=") > 0)
			{
				returnValue = StartValue.substring(StartValue.indexOf("=")+1);
			}
			
		}
		catch(Exception e)
		{
		}
		
		return returnValue == null ? "" : returnValue;
	}
	
	public void setExternalLogProcessor(LogProcessor tmp) throws Exception {

	}
	
	public void setParsingRules(Object tmp) throws Exception {

	}
}
