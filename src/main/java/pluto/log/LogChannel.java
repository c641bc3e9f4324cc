package pluto.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Element;

import pluto.util.xml.XMLUtil;

////////////////////////////////////////////////////////////////////////////////
/**
 * LogChannel Class.
 * a log output of the config's LOGCHANNEL section:
 * <CHANNEL ID="..."><class name="..."/><DIRECTORY value="..."/>(channel's own children)</CHANNEL>
 * A class with a no-argument constructor gets the element through setRule; FixedFileLogChannel
 * (file) and DebugLogChannel (file, append) take DIRECTORY/FILE@value (and APPEND@value).
 */
////////////////////////////////////////////////////////////////////////////////
public abstract class LogChannel {

	public LogChannel() {
	}

	public static LogChannel getInstance(Element channel) throws Exception {
		Class<?> cls = Class.forName(XMLUtil.getSubElementAttribute(channel, "class", "name"));
		String file = XMLUtil.getSubElementAttribute(channel, "FILE", "value");
		LogChannel instance;
		if (file == null) {
			instance = (LogChannel) cls.getDeclaredConstructor().newInstance();
		} else {
			file = XMLUtil.getSubElementAttribute(channel, "DIRECTORY", "value") + "/" + file;
			String append = XMLUtil.getSubElementAttribute(channel, "APPEND", "value");
			if (append == null) {
				instance = (LogChannel) cls.getConstructor(String.class).newInstance(file);
			} else {
				instance = (LogChannel) cls.getConstructor(String.class, boolean.class).newInstance(file, Boolean.valueOf(append));
			}
		}
		instance.setRule(channel);
		return instance;
	}

	protected abstract void setRule(Object info) throws Exception;

	public abstract void write(String log) throws Exception;

	public void write(Throwable thw) throws Exception {
		StringWriter buffer = new StringWriter();
		thw.printStackTrace(new PrintWriter(buffer));
		write(buffer.toString());
	}

	public void flush() {
	}

	public void close() {
	}
}

/* eof */
