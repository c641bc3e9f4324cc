package testsupport;

import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.DestinationInterceptor;
import org.apache.activemq.broker.region.virtual.CompositeQueue;
import org.apache.activemq.broker.region.virtual.VirtualDestination;
import org.apache.activemq.broker.region.virtual.VirtualDestinationInterceptor;
import org.apache.activemq.command.ActiveMQQueue;

import com.humuson.tms.mq.gateway.PushGateway;
import com.humuson.tms.mq.model.MgsPush;

/**
 * The push hosts of an engine: an ActiveMQ broker on a free port with the gateway stand-in on the configs'
 * queues (TMS.PUSH.REQUEST in, TMS.PUSH.RESPONSE out), and a copy of each gateway answer kept for the test
 * (the engine's MQConsumer reads the answers themselves).
 */
public final class Push {

	private static final List<String> ANSWERS = new ArrayList<>();

	private Push() {
	}

	/** Starts the broker and the gateway; returns the engine's settings naming the broker (batch.activemq.addr, BROKER_URL). */
	public static String[] start() throws Exception {
		String url = "tcp://127.0.0.1:" + Engine.freePort();
		CompositeQueue copy = new CompositeQueue();
		copy.setName("TMS.PUSH.RESPONSE");
		copy.setForwardOnly(false);
		copy.setForwardTo(List.of(new ActiveMQQueue("TEST.PUSH.ANSWERS")));
		VirtualDestinationInterceptor interceptor = new VirtualDestinationInterceptor();
		interceptor.setVirtualDestinations(new VirtualDestination[] { copy });
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDestinationInterceptors(new DestinationInterceptor[] { interceptor });
		broker.addConnector(url);
		broker.start();
		new PushGateway(url, "TMS.PUSH.REQUEST", "TMS.PUSH.RESPONSE");
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createQueue("TEST.PUSH.ANSWERS")).setMessageListener(m -> {
			try {
				byte[] data = new byte[(int) ((BytesMessage) m).getBodyLength()];
				((BytesMessage) m).readBytes(data);
				synchronized (ANSWERS) {
					for (MgsPush.Response.ResponsePayload p : MgsPush.Response.parseFrom(data).getResPayloadList())
						ANSWERS.add(p.getId() + " " + p.getReturnCode());
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		connection.start();
		return new String[] { "batch.activemq.addr=" + url, "BROKER_URL=" + url };
	}

	/** The gateway's answers ("payload id return code") holding the text, sorted, once n have come (or after the seconds). */
	public static List<String> answers(String text, int n, int seconds) throws Exception {
		List<String> found = new ArrayList<>();
		Engine.waitFor(seconds, () -> {
			found.clear();
			synchronized (ANSWERS) {
				ANSWERS.stream().filter(a -> a.contains(text)).sorted().forEach(found::add);
			}
			return found.size() >= n;
		});
		return found;
	}
}
