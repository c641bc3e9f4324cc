/*
 * Decodes one push response payload into the fields used for a log record. The payload id splits
 * on "&&" into three or four parts: part 1 is the device id, part 2 the request uid and an
 * optional part 3 the customer id. The uid's prefix selects the send type and how the post id,
 * list table and customer id are cut out of it. The return code becomes a code string and is
 * classified as success, deliver or neither. One instance can be reused, with clear resetting it
 * between payloads.
 */
package pluto.net.communicator;

import com.humuson.tms.common.util.PushResponseConverToCodeUtil;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.mq.model.MgsPush;

import lombok.Data;

@Data
public class MqResponseParseBean {

    private long deviceId;
    private String reqUid;
    private String custId;
    private CommonType sendType;
    private String resendType;
    private String listTableName;
    private String postId;
    private String returnCode;
    private String serverId;
    private boolean isSuccess = false;
    private boolean isDeliver = false;

    private final String  AUTO_TABLE_PREFIX       = "TMS_AUTO_SEND_LIST_";
    private final String CAMP_TABLE_PREFIX       = "TMS_CAMP_SEND_LIST_";
    public MqResponseParseBean(){

    }

    public MqResponseParseBean(MgsPush.Response.ResponsePayload payload) throws Exception {

        this.parse(payload);
    }

    public void parse(MgsPush.Response.ResponsePayload payload) throws Exception {

        String[] splitId = payload.getId().split("&&");
        // Ids of two or fewer parts, or of five or more, fall to the exception below.
        if(splitId.length > 2 && splitId.length < 5 ){
            this.deviceId = Long.parseLong(splitId[1]);
            this.reqUid = splitId[2];
            // Part 0 is PUSH_ID_VALUE, or a personal resend's send type (MASSRESEND, AUTORESEND).
            if(splitId[0].endsWith("RESEND")) this.resendType = splitId[0];

            // Example: uid "AA100^C1|07" gives list table TMS_AUTO_SEND_LIST_07, post id "100" and
            // customer id "C1"; replace removes every "AA" occurrence, not only the prefix.
            if(reqUid.startsWith("AA")){
                this.sendType = CommonType.AUTO;
                this.listTableName = AUTO_TABLE_PREFIX+reqUid.split("\\|")[1];
                this.postId = reqUid.split("\\^")[0].replace("AA", "");
                this.custId = reqUid.split("\\^")[1].split("\\|")[0];
            }else if (reqUid.startsWith("CC")){
                this.sendType = CommonType.CAMP;
                // Fixed positions: uid "CC0123456789012" gives table suffix "45" and post id
                // "0123456789012"; a uid shorter than 15 characters throws
                // StringIndexOutOfBoundsException.
                this.listTableName = CAMP_TABLE_PREFIX + reqUid.substring(6,8);
                this.postId = reqUid.substring(2,15);

                // With only three id parts the customer id stays null.
                if(splitId.length == 4){
                    this.custId = splitId[3];
                }
            }else if(reqUid.startsWith("CT")||reqUid.startsWith("AT")) {
                this.sendType = CommonType.TEST;
            }

            this.serverId = payload.getServerId();
            // The numeric protobuf return code is passed as text to the converter utility.
            this.returnCode = PushResponseConverToCodeUtil.responseToResponseCode(String.valueOf(payload.getReturnCode().getNumber()));


            if (   MgsPush.Response.ReturnCode.SUCCESSFUL .equals(payload.getReturnCode())
                || MgsPush.Response.ReturnCode.SENDING    .equals(payload.getReturnCode())
                || MgsPush.Response.ReturnCode.SENDING_CCS   .equals(payload.getReturnCode())
                    ){

                this.isSuccess = true;
            }else if(MgsPush.Response.ReturnCode.XMPP_DELIVER.equals(payload.getReturnCode())) {

                this.isDeliver = true;
            }
        }else{
            throw new Exception("MqResponseParseBean ResponsePayload.getId parse ERROR! length range out(splitId.length <= 2 || splitId.length >= 5) payload.getId() :"+payload.getId());
        }

    }

    public void clear(){

        // deviceId is reset to -1 rather than 0.
        this.deviceId = -1;
        this.reqUid = null;
        this.custId = null;
        this.sendType = null;
        this.resendType = null;
        this.listTableName = null;
        this.postId = null;
        this.returnCode = null;
        this.isSuccess = false;
        this.isDeliver = false;
    }

}
