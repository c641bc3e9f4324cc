/*
 * Contract for a return-mail log parser: decodes a body by charset and encoding code, parses
 * header lines, and keeps results as string properties.
 */
package pluto.mail.filter;

import java.util.Enumeration;

import pluto.log.LogParser;

public interface ReturnMailLogParser extends LogParser, FilterLog
{
	public void parseEncodeType
	(
		final String MAIL_BODY, String charset, 
		final int ENC_TYPE
	) throws Exception;
	public int parseHeaderInfo(String header, String type);
	public void setProperty(String type, String property);
	public String getProperty(String key);
	public String getProperty(String key, String defaultValue);
	public Enumeration keys();
}
