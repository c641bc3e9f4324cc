/*
 * Consumes push-response messages from an ActiveMQ queue and turns each response payload into a
 * log record. The constructor reads the broker URL, queue name and engine type, and init opens the
 * connection, session and queue; the static init starts the thread only if a session was created.
 * run blocks on receive in an endless loop, parses each bytes body as a protobuf MgsPush.Response
 * and feeds every payload through one reused MqResponseParseBean into loggingResponse.
 * loggingResponse fills the shared Composer under its lock and hands it to SmtpLogger. Only a
 * failure creating the consumer ends the loop and releases the resources.
 */
package pluto.net.communicator;

import com.google.protobuf.InvalidProtocolBufferException;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.mq.model.MgsPush;

import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.Composer;
import pluto.log.SmtpLogger;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

public class MQConsumer extends Thread {

	private static final Logger	log	= LoggerFactory.getLogger(MQConsumer.class);

	private ConnectionFactory	factory		= null;
	private Connection			connection	= null;
	private Session				session		= null;
	private Destination			destination	= null;
	private MessageConsumer		consumer	= null;

	private String	brokerUrl			= "";
	private String	sendQueName			= "";
	private String	responseMQname		= "";
	private String	msgType				= "";

	private Properties	PROP				= new Properties();

	protected Composer	composer	= null;
	protected StringBuffer TMP_BUFFER  = new StringBuffer(256);
	private String		engType;

	/**
	 * With a null prop nothing is connected and session stays null, so the static init never
	 * starts the thread.
	 */
	public MQConsumer(Properties prop) {
		composer = Composer.getComposerInstance();
		if (prop != null) {
			PROP = prop;
			this.brokerUrl = PROP.getProperty("BROKER_URL");
			this.responseMQname = PROP.getProperty("RESPONSE_MQ_NAME");
			this.engType = PROP.getProperty("ENG_TYPE");

			init();
		}
	}

	/** INIT target: the config hands its vars (BROKER_URL, RESPONSE_MQ_NAME, ENG_TYPE) and the consumer starts. */
	public static void init(Object tmp) {
		MQConsumer consumer = new MQConsumer((Properties) tmp);
		// init swallows its exceptions, so a null session is the only sign that connecting failed.
		if (consumer.session != null) consumer.start();
	}

	@Override
	public void run() {

		try {

			// A JMSException here reaches the outer catch, which ends the thread and runs release.
			consumer = session.createConsumer(destination);

			Message message = null;
			MqResponseParseBean resParseBean = new MqResponseParseBean();
			
			byte[] data = null;
			MgsPush.Response response;
			
			while (true) {
				try{
					// One bean is reused for every message and payload, so it is reset before each receive and each payload.
					resParseBean.clear();
					
					message = consumer.receive();
					
					// Messages that are not BytesMessage are skipped without logging.
					if (message instanceof BytesMessage) {
						
						BytesMessage byteMessage = (BytesMessage) message;
						
						// The buffer is sized to the whole body so a single readBytes call reads
						// the complete protobuf message.
						data = new byte[(int) byteMessage.getBodyLength()];

		                byteMessage.readBytes(data);
						
						response = parseByteMessage(data);

						for (MgsPush.Response.ResponsePayload payload : response.getResPayloadList()) {

							// Each payload is guarded on its own, so one malformed id does not
							// drop the remaining payloads of the same message.
							try {
								resParseBean.clear();
								resParseBean.parse(payload);
								loggingResponse(resParseBean);
							} catch (Exception e) {
								log.error("ResponsePayload parse Error : {}", e);
							} // end of try-catch
						} // end of for
					} // end of if
				}catch(InvalidProtocolBufferException parseException){
					 // data still holds the bytes of the message that failed to parse, so they are
					 // logged with the error.
					 log.error("MgsPush parse error! Pass this data : {}, Error : {} ",data,  parseException);
				}catch(JMSException jmsException){
					log.error("JMSException consume receive error {}", jmsException);
				}
			} // end of while
		} catch (JMSException e) {
			log.error("JMSException createConsumer Error  : {}", e);
		} finally {
			release();
		}
	}

	public void init() {
		try {
			factory = new ActiveMQConnectionFactory(brokerUrl);
			connection = factory.createConnection();
			connection.start();
			// Non-transacted with AUTO_ACKNOWLEDGE, so a message is acknowledged when receive
			// returns, even if its parsing later fails.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			destination = session.createQueue(responseMQname);
			log.debug("[MQ CONN SUCCESS] : " + responseMQname);
		} catch (Exception e) {
			// Fields after the failing step stay null; the static init checks session for that
			// reason.
			log.error("[MQ CONN fail] : {}", responseMQname + " error " + e);
		}
	}

	/**
	 * Called from run's finally; close errors are logged, never rethrown.
	 */
	public void release() {
		try {
			if(connection != null) {
				log.debug("connetion close ..." + responseMQname);
				connection.close();
			} // end of if
			
			if(session!=null){
				 session.close();
				 log.debug("session close ..." + responseMQname);
			} // end of if
		} catch (Exception e) {
			log.error("consumer resource close Error : {}", e);
		} // end of try-catch
	}
	/**
	 * Test sends produce no record. Composer is a shared instance, so every property is set and
	 * the record is put within one synchronized block, keeping other threads from mixing their
	 * values in.
	 */
	protected void loggingResponse(MqResponseParseBean resParseBean) throws Exception {

		if(CommonType.TEST.equals(resParseBean.getSendType())){
			return;
		}

		synchronized (composer.getLock()) {
			// a personal resend's answers go to the resend's log processing (ResendLogUpdator)
			composer.setProperty("STYPE", resParseBean.getResendType() != null ? resParseBean.getResendType() : resParseBean.getSendType().toString());
			composer.setProperty("SERVER_ID",resParseBean.getServerId());
			// Three outcomes get distinct T_TYPE codes: success (SUCCESSFUL, SENDING,
			// SENDING_CCS), deliver (XMPP_DELIVER), and every other return code as NACK.
			if(resParseBean.isSuccess()){
				composer.setProperty("T_TYPE", "54");
				composer.setProperty("ETC_LOG", "Receive MQ PushResponse ACK");
			}else if(resParseBean.isDeliver()) {
				composer.setProperty("T_TYPE", "56");
				composer.setProperty("ETC_LOG", "Receive MQ Push UpStream");
			}else{
				composer.setProperty("T_TYPE", "55");
				composer.setProperty("ETC_LOG", "Receive MQ PushResponse NACK");
			}
			composer.setProperty("T_CODE", resParseBean.getReturnCode());
			composer.setProperty("POST_ID", resParseBean.getPostId()); // POST_ID
			
			// TMP_BUFFER is reused across calls, so it is emptied before the customer id is
			// encoded into it.
			TMP_BUFFER.setLength(0);
			DelimConvertor.encodeToBuffer(TMP_BUFFER, resParseBean.getCustId());
			composer.setProperty("M_ID", TMP_BUFFER.toString());
			composer.setProperty("ROW_ID", "");
			composer.setProperty("STEP", "0");
			composer.setProperty("T_DATE", Cal.getDate());
			composer.setProperty("MX_RECORD", "");
			composer.setProperty("DELAY", String.valueOf("0"));
			composer.setProperty("TOKEN_ID","" );	
			composer.setProperty("DOMAIN","" );	
			// The worker name recorded is this consumer thread's name.
			composer.setProperty("WORKER", getName());
			composer.setProperty("LIST_TABLE", resParseBean.getListTableName());
			
			SmtpLogger.put(composer);
		}
	}
	
	/**
	 * Malformed bytes throw InvalidProtocolBufferException, which run catches and logs before
	 * moving to the next message.
	 */
	public MgsPush.Response parseByteMessage(final byte[] bytes) throws InvalidProtocolBufferException {
        return MgsPush.Response.parseFrom(bytes);

    }
    
	public static void main(String args[]) {
		Properties prop = new Properties();
		Long min = Long.parseLong("2016-07-21 17:19:39");
		Long max = Long.parseLong("2016-07-21 17:19:41");
		
	}
}
