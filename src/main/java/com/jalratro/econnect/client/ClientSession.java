package com.jalratro.econnect.client;

import com.jalratro.econnect.session.MessageFrame;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;
import com.jalratro.econnect.util.ObjectSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The client end of a session. It reads the handshake that the service sends in its RD frame:
 * the object parser type, the session id, the compression and the encryption ("NONE:" or
 * "DES:" and the key in hexadecimal); it sets itself up so and answers with an RD of its own that
 * carries the application, family and locale it was connected with.
 */
public class ClientSession extends Session {
	private final Properties properties;

	public ClientSession(SessionContainable owner, SessionChannel channel, Properties properties) {
		super(owner, channel);
		this.properties = properties;
	}

	@Override
	protected void peerReady(MessageFrame frame) throws Exception {
		// Every key below may be missing; missing compression and encryption both fall back to
		// NONE.
		HashMap<String, Object> handshake = readHandshake(frame.data);
		objectParserType = (String) handshake.get("object_parser_type");
		sessionId = (String) handshake.get("session_id");
		String compress = (String) handshake.get("compress_arithmetic");
		getDataController().setCompressArithmetic(compress != null ? compress : "NONE");
		String encrypt = (String) handshake.get("encrypt_arithmetic");
		// DES is used only when the text before the first colon is exactly "DES"; "NONE:", an
		// empty prefix or no colon at all leave encryption off.
		int colon = encrypt != null ? encrypt.indexOf(':') : -1;
		if (colon > 0 && encrypt.substring(0, colon).equals("DES")) {
			String hex = encrypt.substring(colon + 1);
			// Two hex digits make one key byte, so 16 digits give an 8-byte key; an odd last digit
			// is dropped, and a non-hex digit throws NumberFormatException.
			byte[] key = new byte[hex.length() / 2];
			for (int i = 0; i < key.length; i++) {
				key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			getDataController().setEncryptDes("DES", key);
		} else {
			getDataController().setEncryptDes("NONE", null);
		}
		// Only the properties that are set go into the answer, and it is written with the parser
		// type the service just named.
		HashMap<String, Object> answer = new HashMap<String, Object>();
		for (String key : new String[] { "application", "family", "locale" }) {
			if (properties.getProperty(key) != null) answer.put(key, properties.getProperty(key));
		}
		ready(writeHandshake(answer, objectParserType));
	}

	/**
	 * @param data the text "{key=value;...}" of the UNIVERSAL object parser, or the map
	 *            serialized by the default one
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> readHandshake(byte[] data) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// A leading '{' marks the UNIVERSAL text form; empty data gives an empty map.
		if (data.length > 0 && data[0] == '{') {
			String text = new String(data, "UTF-8");
			// The last character is dropped as the closing brace. Keys and values can't contain
			// ';', and keys can't contain '=', since the text is split on them. Entries with no
			// '=' or an empty key are skipped, and values stay strings.
			for (String entry : text.substring(1, text.length() - 1).split(";")) {
				int equal = entry.indexOf('=');
				if (equal > 0) map.put(entry.substring(0, equal), entry.substring(equal + 1));
			}
		} else if (data.length > 0) {
			ObjectDeserializer in = ObjectParserFactory.getDeserializer(null);
			in.prepare(data);
			map = (HashMap<String, Object>) in.readObject();
			in.close();
		}
		return map;
	}

	/**
	 * @return the map in the form of readHandshake for the object parser type
	 */
	public static byte[] writeHandshake(HashMap<String, Object> map, String objectParserType) throws Exception {
		if (ObjectParserFactory.UNIVERSAL.equals(objectParserType)) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				// The separator goes before every entry but the first, so {a=1, b=2} becomes
				// "{a=1;b=2}" in the map's iteration order.
				sb.append(sb.length() > 1 ? ";" : "").append(entry.getKey()).append('=').append(entry.getValue());
			}
			return sb.append('}').toString().getBytes("UTF-8");
		}
		ObjectSerializer out = ObjectParserFactory.getSerializer(objectParserType);
		out.open();
		out.writeObject(map);
		byte[] data = out.export();
		out.close();
		return data;
	}
}
