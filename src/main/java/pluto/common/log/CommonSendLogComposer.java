/*
 * Builds the send-log record: sixteen properties, from T_DATE through ETC_LOG, joined by pipes in
 * a fixed order. generate_full returns exactly what toString builds, and DefaultComposerFactory
 * creates instances through the package-visible constructor.
 */
package pluto.common.log;

public class CommonSendLogComposer extends ComposerImpl {
    /**
     * Protected, so code outside the package and its subclasses obtains instances through
     * DefaultComposerFactory.
     */
    protected CommonSendLogComposer() {
    }

    public synchronized String generate_full() {
        return toString();
    }

    /**
     * Sixteen fields and fifteen separators; readers of the log depend on this field order.
     */
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.setLength(0);

        buffer.append(getProperty("T_DATE"));
        buffer.append("|");
        buffer.append(getProperty("STYPE"));
        buffer.append("|");
        buffer.append(getProperty("SERVER_ID"));
        buffer.append("|");
        buffer.append(getProperty("ROW_ID"));
        buffer.append("|");
        buffer.append(getProperty("M_ID"));
        buffer.append("|");
        buffer.append(getProperty("T_TYPE"));
        buffer.append("|");
        buffer.append(getProperty("T_CODE"));
        buffer.append("|");
        buffer.append(getProperty("POST_ID"));
        buffer.append("|");
        buffer.append(getProperty("LIST_TABLE"));
        buffer.append("|");
        buffer.append(getProperty("STEP"));
        buffer.append("|");
        buffer.append(getProperty("TOKEN_ID"));
        buffer.append("|");
        buffer.append(getProperty("MX_RECORD"));
        buffer.append("|");
        buffer.append(getProperty("DELAY"));
        buffer.append("|");
        buffer.append(getProperty("DOMAIN"));
        buffer.append("|");
        buffer.append(getProperty("WORKER"));
        buffer.append("|");
        // The last field has no pipe after it, unlike the return-mail record.
        buffer.append(getProperty("ETC_LOG"));

        return buffer.toString();
    }
}
