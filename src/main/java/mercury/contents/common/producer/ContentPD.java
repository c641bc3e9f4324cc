package mercury.contents.common.producer;

import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;

/**
 * Builds the ContentInfo of one send from its schedule properties.
 */
public interface ContentPD {

	public void process(Properties prop) throws Exception;

	public ContentInfo getContentInfo();
}
