/*
 * Opens or wraps a plain blocking java.net.Socket for a session and records its endpoints once, at
 * construction. They can be looked up through getProperty under localAddress, localPort,
 * remoteAddress and remotePort.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

public class SessionTcpChannel implements SessionChannel {
	private Socket socket;
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	private static ResourceBundle messages = ResourceBundle
			.getBundle(SessionTcpChannel.class.getPackage().getName() + ".Res");

	/**
	 * host must be non-empty and port must be positive; an absent or non-numeric port leaves
	 * tcpPort at -1 and fails the same check.
	 */
	public SessionTcpChannel(Properties props) throws IOException {
		super();

		String tcpHost = props.getProperty("host");
		if ((tcpHost == null) || (tcpHost.length() == 0)) {
			throw new IOException(messages.getString("MSG_HOST_MUST_BE_SPECIFIED"));
		}

		int tcpPort = -1;
		try {
			tcpPort = Integer.parseInt(props.getProperty("port"));
		} catch (Throwable e) {
		}
		if (tcpPort <= 0) {
			throw new IOException(messages
					.getString("MSG_PORT_MUST_BE_SPECIFIED"));
		}

		// Keep-alive and no-delay are set before connecting. A connect failure is rethrown as an
		// IOException that names the host and port, without the original cause.
		this.socket = new Socket();
		this.socket.setKeepAlive(true);
		this.socket.setTcpNoDelay(true);

		try {
			this.socket.connect(new InetSocketAddress(tcpHost, tcpPort));
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(messages
					.getString("MSG_FAILED_TO_CONNECT_TO_SERVER"), tcpHost,
					tcpPort));
		}

		this.recordEndpoints();

		return;
	}

	/**
	 * Wraps a socket that is already connected; its endpoints are read right away.
	 */
	public SessionTcpChannel(Socket socket) {
		this.socket = socket;

		this.recordEndpoints();

		return;
	}

	private void recordEndpoints() {
		this.attributes.put("localAddress", this.socket.getLocalAddress()
				.getHostAddress());
		this.attributes.put("localPort", this.socket.getLocalPort());

		// A socket with no remote address gets an empty string stored under remoteAddress.
		InetAddress remoteAddress = this.socket.getInetAddress();
		this.attributes.put("remoteAddress", remoteAddress != null ? remoteAddress
				.getHostAddress() : "");
		this.attributes.put("remotePort", this.socket.getPort());

		return;
	}

	@Override
	public Object getChannel() {
		return this.socket;
	}

	@Override
	public void closeChannel() {
		try {
			this.socket.close();
		} catch (IOException e) {
		}

		return;
	}

	@Override
	public Object getProperty(String key) {
		return this.attributes.get(key);
	}

}
