/*
 * Opens or wraps a blocking NIO socket channel and records its local and remote endpoints once, at
 * construction. The session layer reads them through getProperty under localAddress, localPort,
 * remoteAddress and remotePort, and gets the raw SocketChannel from getChannel.
 */
package com.jalratro.econnect.session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

public class SessionSocketChannel implements SessionChannel {
	private SocketChannel channel;
	private HashMap<String, Object> attributes = new HashMap<String, Object>();

	private static ResourceBundle messages = ResourceBundle
			.getBundle(SessionSocketChannel.class.getPackage().getName()
					+ ".Res");

	/**
	 * host must be non-empty and port must be positive. A missing or non-numeric port is caught
	 * and left at -1, so both cases end in the same port-required IOException.
	 */
	public SessionSocketChannel(Properties props) throws IOException {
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

		this.channel = SocketChannel.open();
		// The channel starts out blocking, so connect has completed by the time it returns; the
		// socket receiver and sender switch it to non-blocking when they bind it.
		this.channel.configureBlocking(true);
		this.channel.socket().setKeepAlive(true);
		this.channel.socket().setTcpNoDelay(true);

		try {
			this.channel.connect(new InetSocketAddress(tcpHost, tcpPort));
		} catch (IOException e) {
			throw new IOException(MessageFormat.format(messages
					.getString("MSG_FAILED_TO_CONNECT_TO_SERVER"), tcpHost,
					tcpPort));
		}

		if (this.channel.isConnectionPending()) {
			this.channel.finishConnect();
		}

		this.recordEndpoints();
	}

	public SessionSocketChannel(SocketChannel channel) {
		this.channel = channel;

		this.recordEndpoints();
	}

	private void recordEndpoints() {
		this.attributes.put("localAddress", this.channel.socket()
				.getLocalAddress().getHostAddress());
		this.attributes.put("localPort", this.channel.socket()
				.getLocalPort());

		// A socket with no remote address gets an empty string stored under remoteAddress.
		InetAddress remoteAddress = this.channel.socket().getInetAddress();
		this.attributes.put("remoteAddress", remoteAddress != null ? remoteAddress
				.getHostAddress() : "");
		this.attributes.put("remotePort", this.channel.socket()
				.getPort());

		return;
	}

	@Override
	public Object getChannel() {
		return this.channel;
	}

	@Override
	public void closeChannel() {
		try {
			this.channel.close();
		} catch (IOException e) {
		}

		return;
	}

	@Override
	public Object getProperty(String key) {
		return this.attributes.get(key);
	}

}
