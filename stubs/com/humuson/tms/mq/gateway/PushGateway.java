/*
 * Stands in for the push gateway (an outside program): it takes MgsPush.Request messages from the request
 * queue and answers one MgsPush.Response per request on the response queue, one payload result per request
 * payload, judged from the payload itself (a payload without a token is refused with INVALID_TOKEN, any
 * other is SUCCESSFUL). It sends nothing to phones.
 * Run: java com.humuson.tms.mq.gateway.PushGateway <broker url> <request queue> <response queue>
 */
package com.humuson.tms.mq.gateway;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.humuson.tms.mq.model.MgsPush;

public class PushGateway implements AutoCloseable {
	private static final Logger log = LoggerFactory.getLogger(PushGateway.class);

	private final Connection connection;
	private final Session session;
	private final MessageProducer producer;

	public PushGateway(String brokerUrl, String requestQueue, String responseQueue) throws JMSException {
		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer = session.createProducer(session.createQueue(responseQueue));
		session.createConsumer(session.createQueue(requestQueue)).setMessageListener(this::onMessage);
		connection.start();
	}

	private void onMessage(Message message) {
		try {
			BytesMessage in = (BytesMessage) message;
			byte[] data = new byte[(int) in.getBodyLength()];
			in.readBytes(data);
			MgsPush.Request request = MgsPush.Request.parseFrom(data);
			MgsPush.Response.Builder response = MgsPush.Response.newBuilder();
			for (MgsPush.PushPayload payload : request.getPayloadList()) {
				response.addResPayload(MgsPush.Response.ResponsePayload.newBuilder()
						.setId(payload.getId())
						.setServerId(request.getSeverId())
						.setReturnCode(payload.getToken().isEmpty() ? MgsPush.Response.ReturnCode.INVALID_TOKEN
								: MgsPush.Response.ReturnCode.SUCCESSFUL)
						.build());
			}
			BytesMessage out = session.createBytesMessage();
			out.writeBytes(response.build().toByteArray());
			producer.send(out);
			log.info("[{}] {} payloads answered", request.getPushChnType(), request.getPayloadList().size());
		} catch (Exception e) {
			log.error("request refused: {}", e.toString());
		}
	}

	@Override
	public void close() throws JMSException {
		connection.close();
	}

	public static void main(String[] args) throws Exception {
		new PushGateway(args[0], args[1], args[2]);
		Thread.currentThread().join();
	}
}
