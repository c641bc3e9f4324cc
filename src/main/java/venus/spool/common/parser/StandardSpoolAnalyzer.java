/*
 * Converts between a pipe-delimited spool record and the properties held by the inherited
 * SpoolAnalyzer. The compose methods read properties in a fixed order and join them with "|", and
 * parse splits a record in that same order and calls the matching setters. The email token, M_ID
 * and M_NAME go through DelimConvertor encoding when composed; parse decodes M_ID and M_NAME.
 * Multi-recipient records end at M_ID (13 fields), while single-recipient records add M_NAME and a
 * raw MAPPING tail (15 fields), and parse accepts either shape.
 */
package venus.spool.common.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.StringUtil;
import pluto.util.convert.DelimConvertor;

public class StandardSpoolAnalyzer extends SpoolAnalyzer
{
    //Constant-------------------------------------------------------------------
    private static final Logger log = LoggerFactory.getLogger(StandardSpoolAnalyzer.class);
    //Variable-------------------------------------------------------------------
    protected StringBuffer __INNER_BUFFER__ = null;       

    //Constructor----------------------------------------------------------------
    public StandardSpoolAnalyzer()
    {
        __INNER_BUFFER__ = new StringBuffer(1024);
        if(log.isDebugEnabled())
        {        
        }
    }

    //Business Method------------------------------------------------------------
    /**
     * method name : compose
     * method exp  : error 는  null 을 return 한다.
     */
    public synchronized String compose() throws Exception
    {        
        // Yields null when isNextSpoolValid() is false; otherwise it always uses the
        // single-recipient layout, never composeMultiRcptSend.
        return isNextSpoolValid() ? composeSingleRcptSend() : null;
    }

    /*
     * M_ID 는 인코딩하여 마지막 필드로 붙인다.
     */
    public synchronized String composeMultiRcptSend() throws Exception
    {
        StringBuffer buffer = new StringBuffer(1024);

        // The encrypted token is preferred. The plain TOKEN_ID is used only when TOKEN_ENCRYPT is
        // unset, and setEmailID always sets both.
        String email_str = getProperty("TOKEN_ENCRYPT");
        if(email_str==null) email_str = getProperty("TOKEN_ID");
        DelimConvertor.encodeToBuffer(buffer, email_str);
        buffer.append("|").append(getProperty("STYPE"));
        buffer.append("|").append(getProperty("NEXT_GEN"));
        buffer.append("|").append(getProperty("LIMIT_DATE"));
        buffer.append("|").append(getProperty("STEP"));
        buffer.append("|").append(getProperty("POST_ID"));
        buffer.append("|").append(getProperty("LIST_TABLE"));
        buffer.append("|").append(getProperty("SECURE_FLAG"));
        buffer.append("|").append(getProperty("ADDITIONAL_INFO"));
        buffer.append("|").append(getProperty("ROW_ID"));
        buffer.append("|").append(getProperty("OS"));
        buffer.append("|").append(getProperty("NOTI_FLAG"));
        // M_ID is written last with no trailing "|", so parse finds no further delimiter and takes
        // the rest of the line as the member ID.
        buffer.append("|");
        DelimConvertor.encodeToBuffer(buffer, getProperty("M_ID"));
        return buffer.toString();
    }

    public synchronized String composeSingleRcptSend() throws Exception
    {
        StringBuffer buffer = new StringBuffer(1024);

        String email_str = getProperty("TOKEN_ENCRYPT");
        if(email_str==null) email_str = getProperty("TOKEN_ID");
        DelimConvertor.encodeToBuffer(buffer,email_str);
        buffer.append("|").append(getProperty("STYPE"));
        buffer.append("|").append(getProperty("NEXT_GEN"));
        buffer.append("|").append(getProperty("LIMIT_DATE"));
        buffer.append("|").append(getProperty("STEP"));
        buffer.append("|").append(getProperty("POST_ID"));
        buffer.append("|").append(getProperty("LIST_TABLE"));
        buffer.append("|").append(getProperty("SECURE_FLAG"));
        buffer.append("|").append(getProperty("ADDITIONAL_INFO"));
        buffer.append("|").append(getProperty("ROW_ID"));
        buffer.append("|").append(getProperty("OS"));
        buffer.append("|").append(getProperty("NOTI_FLAG"));
        buffer.append("|");
        DelimConvertor.encodeToBuffer(buffer, getProperty("M_ID"));
        // Unlike the multi-recipient form, M_ID is followed by "|", which tells parse to go on and
        // read M_NAME and MAPPING.
        buffer.append("|");
        DelimConvertor.encodeToBuffer(buffer, getProperty("M_NAME"));
        // MAPPING is appended without encoding because parse takes everything after the fifteenth
        // field's delimiter as MAPPING, pipes included.
        buffer.append("|").append(getProperty("MAPPING"));
        return buffer.toString();
    }

    /**
     * Returns null for a null spool, for a spool with no "|", or when StringUtil.isError rejects
     * the first field. Otherwise the domain comes from the raw first field.
     */
    public String pickupDomain(String spool) throws Exception
    {
        if(spool==null) return null;
        int idx1 = spool.indexOf("|");
        if(idx1<0) return null;
        String email = spool.substring(0,idx1);
        if(StringUtil.isError(email)) return null;
        return StringUtil.getDomain(email);
    }
    
    public void setEmailID(String value)
    {
        String email = null;
        String email_encrypt = null;
        
        int decyper_tag_len = "<TMS_DECRYPT>".length();
        int decyper_idx = value.indexOf("<TMS_DECRYPT>");        
        if(decyper_idx>=0)
        {
           email = value.substring(decyper_idx+decyper_tag_len);
           email_encrypt = value.substring(0,decyper_idx);
        }else
        {
           email = value;
           email_encrypt = value; //encrypt 값이 설정되지 안았으면 일반값이 사용된다.
        }

        setProperty("TOKEN_ID",email);
        // DOMAIN is derived from the plain part only, never from the encrypted part.
        setProperty("DOMAIN",StringUtil.getDomain(email));
        setProperty("TOKEN_ENCRYPT",email_encrypt);
    }

    public static void main(String[] args)
    {
       StandardSpoolAnalyzer test = new StandardSpoolAnalyzer();
       // This sample has no "<TMS_DECRYPT>" tag, so the whole string becomes both TOKEN_ID and
       // TOKEN_ENCRYPT.
       String value = "xdfasdfasdfasdfasdfasdf<EMAIL_CUSTOMER>user01@mail.example";
       test.setEmailID(value);
       log.debug(test.getTokenID()+"/"+test.getProperty("TOKEN_ID")+"/"+test.getDomain()+"/"+test.getProperty("DOMAIN"));
    }

    /**
     * Any of the first twelve fields without a following "|" makes this return null, but setters
     * already called stay applied, so this object may be partly filled.
     */
    public SpoolAnalyzer parse(String spool) throws Exception
    {
        int idx1 = 0, idx2 = 0;

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;
        // The first field goes to setEmailID as-is, without DelimConvertor decoding.
        setEmailID(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;
        super.setSendType(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;
        super.setNextSpoolGenerate(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;
        super.setLimitDate(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;
        super.setStep(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;
        super.setPostID(spool.substring(idx1,idx2));
        idx1 = idx2+1;

        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;        
        super.setListTable(spool.substring(idx1,idx2)); 
        idx1 = idx2+1;     

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;        
        super.setSecureFlag(spool.substring(idx1,idx2)); 
        idx1 = idx2+1;     

        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;        
        super.setAdditionalValue(spool.substring(idx1,idx2));        
        idx1 = idx2+1;     

        idx2 = spool.indexOf("|",idx1);
        if(idx2<0) return null;        
        super.setRowid(spool.substring(idx1,idx2));        
        idx1 = idx2+1;
        
        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;        
        super.setOs(spool.substring(idx1,idx2));        
        idx1 = idx2+1;          
        
        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;        
        super.setNotiflag(spool.substring(idx1,idx2));        
        idx1 = idx2+1;           

        // With no "|" after the NOTI_FLAG field, the record is in the 13-field multi-recipient
        // form. The remainder is decoded as the member ID, and parsing succeeds there.
        idx2 = spool.indexOf("|",idx1);
        StringBuffer buffer = new StringBuffer(1024);
        if(idx2<0)
        {
           buffer.setLength(0);
           DelimConvertor.decodeToBuffer(buffer,spool.substring(idx1));
           super.setMemberID(buffer.toString());
           return this;
        }

        buffer.setLength(0);
        DelimConvertor.decodeToBuffer(buffer,spool.substring(idx1,idx2));        
        super.setMemberID(buffer.toString());
        idx1 = idx2+1;

        // In the single-recipient form, a missing "|" after M_NAME returns null even though the
        // member ID has already been set.
        idx2 = spool.indexOf("|",idx1);        
        if(idx2<0) return null;        
        buffer.setLength(0);
        DelimConvertor.decodeToBuffer(buffer,spool.substring(idx1,idx2));
        super.setMemberName(buffer.toString());

        //MAPPING 은 나머지 전부이다.
        super.setMapping(spool.substring(idx2+1));

        return this;
    }
}
