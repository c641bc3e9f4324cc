/*
 * Stands in for com.humuson.tms.mq.model.MgsPush, the maker's protobuf model of the messages exchanged
 * with the push gateway over ActiveMQ. Plain Java over protobuf-java's coded streams: the bytes are the
 * protobuf wire form of this schema (proto3), with the members the engine and the gateway stand-in call.
 *
 *   enum PushChnType { APNS = 0; GCM = 1; }
 *   message ApnsMessage { string message = 1; string sound = 2; string msg_type = 3; string msg_id = 4;
 *                         string push_key = 5; string push_value = 6; }
 *   message GcmMessage  { int32 time_to_live = 1; bool delay_while_idle = 2; string push_noti_msg = 3;
 *                         string push_noti_title = 4; string push_noti_img = 5; string push_rich_content = 6;
 *                         string msg_type = 7; string msg_id = 8; string push_data = 9; }
 *   message PushPayload { string token = 1; string id = 2; ApnsMessage apns_message = 3; GcmMessage gcm_message = 4; }
 *   message Request  { enum AckMode { ACK = 0; } enum SendType { ONE2ONE = 0; }
 *                      string app_key = 1; AckMode ack_mode = 2; PushChnType push_chn_type = 3; SendType send_type = 4;
 *                      string sever_id = 5; repeated PushPayload payload = 6; }
 *   message Response { enum ReturnCode { SUCCESSFUL = 0; SENDING = 1; SENDING_CCS = 2; XMPP_DELIVER = 3; INVALID_TOKEN = 4; }
 *                      message ResponsePayload { string id = 1; string server_id = 2; ReturnCode return_code = 3; }
 *                      repeated ResponsePayload res_payload = 1; }
 *   message ApnsFeedback { }
 */
package com.humuson.tms.mq.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

/**
 * Builds and parses the push gateway messages by hand with protobuf's coded streams. Each message
 * keeps a map from field number to values: Long for varints, ByteString for strings and a parsed
 * Msg for nested messages. Builders fill that map, toByteArray writes it and read parses it back.
 * Unlike generated proto3 code, this stub also writes fields that hold their default value, such
 * as an empty string or SUCCESSFUL, so its bytes can be longer while still decoding to the same
 * values.
 */
public final class MgsPush {

	private MgsPush() {
	}

	interface Numbered {
		int getNumber();
	}

	/** Field number to values: Long (varint), ByteString (string) or Msg (message). */
	abstract static class Msg {
		final Map<Integer, List<Object>> fields;

		Msg(Map<Integer, List<Object>> fields) {
			this.fields = fields;
		}

		public byte[] toByteArray() {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				CodedOutputStream out = CodedOutputStream.newInstance(bout);
				for (Map.Entry<Integer, List<Object>> e : fields.entrySet()) {
					for (Object v : e.getValue()) {
						if (v instanceof Long) {
							out.writeInt64(e.getKey(), (Long) v);
						} else if (v instanceof ByteString) {
							out.writeBytes(e.getKey(), (ByteString) v);
						} else {
							out.writeByteArray(e.getKey(), ((Msg) v).toByteArray());
						}
					}
				}
				out.flush();
				return bout.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		String str(int n) {
			List<Object> v = fields.get(n);
			return v == null ? "" : ((ByteString) v.get(v.size() - 1)).toStringUtf8();
		}

		int num(int n) {
			List<Object> v = fields.get(n);
			return v == null ? 0 : ((Long) v.get(v.size() - 1)).intValue();
		}

		@SuppressWarnings("unchecked")
		<T> T msg(int n) {
			List<Object> v = fields.get(n);
			// An absent message field gives null in this stub, where generated protobuf getters
			// return the default instance. A field that occurs more than once keeps only its last
			// occurrence here, where protobuf merges the occurrences.
			return v == null ? null : (T) v.get(v.size() - 1);
		}

		@SuppressWarnings("unchecked")
		<T> List<T> list(int n) {
			List<Object> v = fields.get(n);
			return v == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>((List<T>) (List<?>) v));
		}

		/** Reads the wire form; the fields listed in nested hold messages parsed by their parser. */
		static Map<Integer, List<Object>> read(byte[] bytes, Object... nested) throws InvalidProtocolBufferException {
			Map<Integer, List<Object>> map = new TreeMap<>();
			try {
				CodedInputStream in = CodedInputStream.newInstance(bytes);
				int tag;
				while ((tag = in.readTag()) != 0) {
					int n = WireFormat.getTagFieldNumber(tag);
					int type = WireFormat.getTagWireType(tag);
					if (type == WireFormat.WIRETYPE_VARINT) {
						map.computeIfAbsent(n, k -> new ArrayList<>()).add(in.readInt64());
					} else if (type == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
						map.computeIfAbsent(n, k -> new ArrayList<>()).add(in.readBytes());
					} else {
						// Fields of other wire types are dropped here, where generated protobuf
						// code keeps them as unknown fields and writes them back out.
						in.skipField(tag);
					}
				}
			} catch (InvalidProtocolBufferException e) {
				throw e;
			} catch (IOException e) {
				throw new InvalidProtocolBufferException(e);
			}
			for (int i = 0; i < nested.length; i += 2) {
				List<Object> v = map.get(nested[i]);
				if (v == null)
					continue;
				for (int j = 0; j < v.size(); j++) {
					v.set(j, ((Parser) nested[i + 1]).parse(((ByteString) v.get(j)).toByteArray()));
				}
			}
			return map;
		}
	}

	interface Parser {
		Msg parse(byte[] bytes) throws InvalidProtocolBufferException;
	}

	@SuppressWarnings("unchecked")
	abstract static class Builder<B extends Builder<B>> {
		Map<Integer, List<Object>> fields = new TreeMap<>();

		B set(int n, Object v) {
			fields.put(n, new ArrayList<>(Collections.singletonList(wire(v))));
			return (B) this;
		}

		B add(int n, Object v) {
			fields.computeIfAbsent(n, k -> new ArrayList<>()).add(wire(v));
			return (B) this;
		}

		Map<Integer, List<Object>> copy() {
			Map<Integer, List<Object>> m = new TreeMap<>();
			fields.forEach((k, v) -> m.put(k, new ArrayList<>(v)));
			return m;
		}

		public B clear() {
			fields.clear();
			return (B) this;
		}

		private static Object wire(Object v) {
			if (v == null)
				throw new NullPointerException();
			if (v instanceof String)
				return ByteString.copyFromUtf8((String) v);
			if (v instanceof Numbered)
				return (long) ((Numbered) v).getNumber();
			if (v instanceof Integer)
				return ((Integer) v).longValue();
			if (v instanceof Boolean)
				return (Boolean) v ? 1L : 0L;
			return v;
		}
	}

	public enum PushChnType implements Numbered {
		APNS, GCM;

		public int getNumber() { return ordinal(); }
		public static PushChnType forNumber(int n) { return n >= 0 && n < values().length ? values()[n] : null; }
	}

	public static final class ApnsMessage extends Msg {
		ApnsMessage(Map<Integer, List<Object>> f) { super(f); }
		public static Builder newBuilder() { return new Builder(); }
		public static ApnsMessage parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new ApnsMessage(read(bytes)); }
		public String getMessage() { return str(1); }
		public static final class Builder extends MgsPush.Builder<Builder> {
			public Builder setMessage(String v) { return set(1, v); }
			public Builder setSound(String v) { return set(2, v); }
			public Builder setMsgType(String v) { return set(3, v); }
			public Builder setMsgId(String v) { return set(4, v); }
			public Builder setPushKey(String v) { return set(5, v); }
			public Builder setPushValue(String v) { return set(6, v); }
			public ApnsMessage build() { return new ApnsMessage(copy()); }
		}
	}

	public static final class GcmMessage extends Msg {
		GcmMessage(Map<Integer, List<Object>> f) { super(f); }
		public static Builder newBuilder() { return new Builder(); }
		public static GcmMessage parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new GcmMessage(read(bytes)); }
		public String getPushNotiMsg() { return str(3); }
		public static final class Builder extends MgsPush.Builder<Builder> {
			public Builder setTimeToLive(int v) { return set(1, v); }
			public Builder setDelayWhileIdle(boolean v) { return set(2, v); }
			public Builder setPushNotiMsg(String v) { return set(3, v); }
			public Builder setPushNotiTitle(String v) { return set(4, v); }
			public Builder setPushNotiImg(String v) { return set(5, v); }
			public Builder setPushRichContent(String v) { return set(6, v); }
			public Builder setMsgType(String v) { return set(7, v); }
			public Builder setMsgId(String v) { return set(8, v); }
			public Builder setPushData(String v) { return set(9, v); }
			public GcmMessage build() { return new GcmMessage(copy()); }
		}
	}

	public static final class PushPayload extends Msg {
		PushPayload(Map<Integer, List<Object>> f) { super(f); }
		public static Builder newBuilder() { return new Builder(); }
		public static PushPayload parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new PushPayload(read(bytes, 3, (Parser) ApnsMessage::parseFrom, 4, (Parser) GcmMessage::parseFrom)); }
		public String getToken() { return str(1); }
		public String getId() { return str(2); }
		public ApnsMessage getApnsMessage() { return msg(3); }
		public GcmMessage getGcmMessage() { return msg(4); }
		public static final class Builder extends MgsPush.Builder<Builder> {
			public Builder setToken(String v) { return set(1, v); }
			public Builder setId(String v) { return set(2, v); }
			public Builder setApnsMessage(ApnsMessage v) { return set(3, v); }
			public Builder setGcmMessage(GcmMessage v) { return set(4, v); }
			public PushPayload build() { return new PushPayload(copy()); }
		}
	}

	public static final class Request extends Msg {
		Request(Map<Integer, List<Object>> f) { super(f); }
		public enum AckMode implements Numbered {
			ACK;

			public int getNumber() { return ordinal(); }
		}

		public enum SendType implements Numbered {
			ONE2ONE;

			public int getNumber() { return ordinal(); }
		}

		public static Builder newBuilder() { return new Builder(); }
		public static Request parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new Request(read(bytes, 6, (Parser) PushPayload::parseFrom)); }
		public String getAppKey() { return str(1); }
		public PushChnType getPushChnType() { return PushChnType.forNumber(num(3)); }
		public String getSeverId() { return str(5); }
		public List<PushPayload> getPayloadList() { return list(6); }
		public static final class Builder extends MgsPush.Builder<Builder> {
			public Builder setAppKey(String v) { return set(1, v); }
			public Builder setAckMode(AckMode v) { return set(2, v); }
			public Builder setPushChnType(PushChnType v) { return set(3, v); }
			public Builder setSendType(SendType v) { return set(4, v); }
			public Builder setSeverId(String v) { return set(5, v); }
			public Builder addPayload(PushPayload v) { return add(6, v); }
			public List<PushPayload> getPayloadList() { return new Request(fields).getPayloadList(); }
			public Request build() { return new Request(copy()); }
		}
	}

	public static final class Response extends Msg {
		Response(Map<Integer, List<Object>> f) { super(f); }
		public enum ReturnCode implements Numbered {
			SUCCESSFUL, SENDING, SENDING_CCS, XMPP_DELIVER, INVALID_TOKEN;

			public int getNumber() { return ordinal(); }
			public static ReturnCode forNumber(int n) { return n >= 0 && n < values().length ? values()[n] : null; }
		}

		public static final class ResponsePayload extends Msg {
			ResponsePayload(Map<Integer, List<Object>> f) { super(f); }
			public static Builder newBuilder() { return new Builder(); }
			public static ResponsePayload parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new ResponsePayload(read(bytes)); }
			public String getId() { return str(1); }
			public String getServerId() { return str(2); }
			/**
			 * A return code number outside the enum gives null in this stub, where a generated
			 * proto3 getter returns UNRECOGNIZED; getPushChnType does the same.
			 */
			public ReturnCode getReturnCode() { return ReturnCode.forNumber(num(3)); }
			public static final class Builder extends MgsPush.Builder<Builder> {
				public Builder setId(String v) { return set(1, v); }
				public Builder setServerId(String v) { return set(2, v); }
				public Builder setReturnCode(ReturnCode v) { return set(3, v); }
				public ResponsePayload build() { return new ResponsePayload(copy()); }
			}
		}

		public static Builder newBuilder() { return new Builder(); }
		public static Response parseFrom(byte[] bytes) throws InvalidProtocolBufferException { return new Response(read(bytes, 1, (Parser) ResponsePayload::parseFrom)); }
		public List<ResponsePayload> getResPayloadList() { return list(1); }
		public static final class Builder extends MgsPush.Builder<Builder> {
			public Builder addResPayload(ResponsePayload v) { return add(1, v); }
			public Response build() { return new Response(copy()); }
		}
	}

	/**
	 * This stub has no parseFrom or builder, unlike a generated message class.
	 */
	public static final class ApnsFeedback extends Msg {
		ApnsFeedback(Map<Integer, List<Object>> f) { super(f); }
	}
}
