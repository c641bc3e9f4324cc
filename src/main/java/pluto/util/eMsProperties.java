package pluto.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsFileReader;
import pluto.io.eMsFileWriter;

/**
 * Properties with a simpler line format than java.util.Properties: there is no escape processing,
 * and a multi-line value keeps its line breaks as "\r\n".
 */
public class eMsProperties extends Properties {

	private static final Logger log = LoggerFactory.getLogger(eMsProperties.class);
	
	private static final long serialVersionUID = 573073693526452524L;

	
	public eMsProperties() {
		this(null);
	}
	
	public eMsProperties(Properties defaults) {
		super(defaults);
	}
	
	/**
	 * Reads "key=value" lines from the input stream.
	 * Empty lines and lines starting with '#' or '!' are skipped, and a line
	 * ending with a backslash is joined to the next line with "\r\n".
	 * Lines without '=' are ignored.
	 * <p>
	 * The specified stream is closed after this method returns.
	 *
	 * @param inStream
	 *              the input stream.
	 * @exception  IOException 
	 *               if an error occurred when reading from the inputstream
	 */
	public synchronized void load(InputStream inStream)
		throws IOException {
		
		eMsFileReader in = new eMsFileReader(inStream);
		String line = null;
		String nextLine = null;
		String loppedLine = null;
		
		int idx = 0;
		String key = null;
		String value = null;

		while(true) {
			line = in.readLine();
			if(line == null) break;
			if(line.length() < 1) continue;
			
			char firstChar = line.charAt(0);
			// discard comment lines
			if((firstChar == '#') || (firstChar == '!')) continue;
			
			// A trailing backslash is removed and the next line is joined on with "\r\n". At end
			// of input an empty line is joined, which ends the loop.
			while(iscontinueLine(line)) {
				nextLine = in.readLine();
				if(nextLine == null) nextLine = new String("");
				loppedLine = line.substring(0, line.length() - 1);
				line = loppedLine.concat("\r\n").concat(nextLine);
			}
			
			// Only the first '=' splits the line, so a value may contain '='. Neither the key nor
			// the value is trimmed.
			idx = line.indexOf("=");
			if(idx < 0) continue;

			key = line.substring(0, idx);
			value = line.substring(idx + 1);
			put(key, value);
		}
		
		try { in.close(); } catch(Exception e){}
		try { inStream.close(); } catch(Exception e){}
		
		return;
	}
	
	/*
	 * Returns true if the given line is a line that must
	 * be appended to the next line
	 */
	private boolean iscontinueLine(String line) {
		if(line == null) return false;
		return line.endsWith("\\");
	}
	
    /**
     * @see java.util.Properties#store(java.io.OutputStream, java.lang.String)
     */
    public synchronized void store(OutputStream out, String header)
        throws IOException {
        
        eMsFileWriter awriter = new eMsFileWriter(out);
        if (header != null)
        	awriter.println("#" + header);
        awriter.println("#" + new Date().toString());

		Enumeration e = keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = (String) get(key);
			awriter.write(key);
			awriter.write("=");
			awriter.println(ConvertSave(val));
		}
		awriter.flush();
		try { awriter.close(); } catch(Exception e3){}
		try { out.close(); } catch(Exception e3){}
    }

	/**
	 * Writes lines two and later after a backslash and "\r\n", which load joins back: "a\nb" is
	 * read back as "a\r\nb".
	 */
	private String ConvertSave(String theString) throws IOException {
		String read_line = null;
		
		if((theString == null) || (theString.length() < 1)) return "";
		StringBuffer buffer = null;
		BufferedReader tmpReader = null;
		try {
			buffer = new StringBuffer(128);
			tmpReader = new BufferedReader(new StringReader(theString));
			
			read_line = tmpReader.readLine();
			if(read_line == null) return "";
			buffer.append(read_line);
			
			while(true) {
				if(tmpReader.ready() == false) break;
				read_line = tmpReader.readLine();
				if(read_line == null) break;
				buffer.append("\\\r\n");
				buffer.append(read_line);
			}
			
			return buffer.toString();
		}
		catch(IOException e) {
			throw e;
		}
		finally {
			buffer = null;
			tmpReader = null;
		}
	}
	
}
