/*
 * Builds one pipe-delimited log record from the T_DATE, M_ID, POST_ID and TOKEN_ID properties plus
 * an empty fifth field; generate_full and toString return the same text.
 */
package pluto.common.log;

public class CommonReturnMailParseLogComposer extends ComposerImpl {
    public String generate_full() {
        return toString();
    }

    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer(256);
        buffer.setLength(0);

        buffer.append(getProperty("T_DATE")   );buffer.append("|");
        buffer.append(getProperty("M_ID")     );buffer.append("|");
        buffer.append(getProperty("POST_ID")  );buffer.append("|");
        buffer.append(getProperty("TOKEN_ID") );buffer.append("|");
        // The empty fifth field is also followed by a pipe, so every record ends in '||'.
        buffer.append(""					  );buffer.append("|");

        return buffer.toString();
    }
}
