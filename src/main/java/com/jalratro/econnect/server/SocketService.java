/*
 * Runs a server-side NIO TCP listener for client sessions. prepare binds a non-blocking
 * ServerSocketChannel to a port drawn from the inherited fromPortNo..toPortNo range, registers it
 * with a Selector for OP_ACCEPT and publishes the bound port under "SERVICE.<name>.PORT_NO".
 * accept then blocks on that selector and returns the newly accepted channels after tuning their
 * socket options and, if required, writing a greeting. doClose closes both the server channel and
 * the selector so that a blocked accept returns null. The create methods wrap each accepted
 * SocketChannel in socket-based sender, receiver and channel objects.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionSocketChannel;
import com.jalratro.econnect.session.SessionSocketReceiver;
import com.jalratro.econnect.session.SessionSocketSender;
import com.jalratro.econnect.util.ApplicationGlobal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>
 * SocketService 是面向顾客(Client)会话(Session)的服务器端 NIO Socket 服务.
 * </p>
 *
 */
public class SocketService extends Service implements SessionContainable,
		ServiceControllable {
        
        /**
         * Scratch list reused by every accept call: it is cleared at the start of each call and
         * copied out with toArray, so arrays already returned are not changed by the next call.
         */
        private ArrayList<SocketChannel> acceptedChannels = new ArrayList<SocketChannel>();

	/**
	 * Server socket channel.
	 */
	private ServerSocketChannel serverChannel;
	/**
	 * Selector.
	 */
	private Selector selector;

	/**
	 * Constructor.
	 *
	 * @param owner
	 *            Meeting owner.
	 * @param name
	 *            Service name.
	 * @param isDaemon
	 *            Whether the threads of the service are daemons.
	 *
	 * @throws Exception
	 *             Thrown by the super constructor.
	 */
	public SocketService(MeetingContainable owner, String name, boolean isDaemon)
			throws Exception {
		super(owner, name, isDaemon);
	}

	protected void prepare() throws Exception {
		int retries = 0;

		// The retry count is the width of the port range, capped at 10. For 8000..8010 that is 10
		// retries, or 11 binds in all. An equal range allows a single bind, and a reversed range
		// gives a negative count, so the first failure is rethrown.
		if (fromPortNo != toPortNo) {
			retries = Math.min(10, toPortNo - fromPortNo);
		}

		int tries = 0;
		while (true) {
			try {
				if (fromPortNo < toPortNo) {
					// Picks a random port inside the range, both ends included: with 8000..8010
					// the rounded offset is 0..10, and the min only guards the top end. Separate
					// tries may draw the same port again.
					portNo = (int) Math.min(toPortNo, fromPortNo
							+ Math.round((toPortNo - fromPortNo) * Math.random()));
				} else { // fromPortNo >= toPortNo
					portNo = fromPortNo;
				}

				selector = Selector.open();
				serverChannel = ServerSocketChannel.open();
				// Set before bind, because accepted sockets take their receive buffer size from
				// the listening socket.
				serverChannel.socket().setReceiveBufferSize(receiverBufferSize);
				serverChannel.socket().bind(new InetSocketAddress(portNo));
				// A channel must be in non-blocking mode before it can be registered with a
				// selector.
				serverChannel.configureBlocking(false);

				/*
				 * Setting OP_ACCEPT
				 */
				serverChannel.register(selector, SelectionKey.OP_ACCEPT);

				// The port is published only after every step above has succeeded, so a port whose
				// bind failed is never published.
				ApplicationGlobal.set("SERVICE."
						+ name + ".PORT_NO", portNo);

				break;
			} catch (IOException exception) {
				// The selector and channel of a failed try are closed before the next.
				try {
					selector.close();
					serverChannel.close();
				} catch (Throwable throwable) {
				}
				// A failure in any step, including Selector.open, counts as one try.
				tries++;
				if (tries > retries) {
					throw exception;
				}
			}
		}
	}

	protected Object[] accept() {
		Iterator iterator;
		try {
			// Blocks until the server channel has a pending connection. Once doClose has closed
			// the selector, select or selectedKeys throws, and null is returned rather than an
			// empty array.
			selector.select();
                        iterator = selector.selectedKeys().iterator();
		} catch (Throwable throwable) {
			return null;
		}
                
                acceptedChannels.clear();

		while (iterator.hasNext()) {
                    SelectionKey key = (SelectionKey) iterator.next();
                    // Each key is removed from the selected set as it is handled; otherwise the
                    // next select would report it again.
                    iterator.remove();
                    try {
                        if ((key != null) && key.isAcceptable()) {
                            // The accepted channel is in blocking mode whatever the server
                            // channel's mode, so the greeting write below blocks until it
                            // completes.
                            SocketChannel clientChannel = ((ServerSocketChannel) key
                                            .channel()).accept();
                            if (clientChannel.isConnectionPending()) {
                                    clientChannel.finishConnect();
                            }

                            // Each option is set on its own and its failure is ignored, so one
                            // option the platform rejects does not lose the connection.
                            try {
                                    clientChannel.socket().setSendBufferSize(senderBufferSize);
                            } catch (Throwable throwable) {
                            }
                            try {
                                    clientChannel.socket().setReceiveBufferSize(receiverBufferSize);
                            } catch (Throwable throwable) {
                            }
                            try {
                                    clientChannel.socket().setKeepAlive(true);
                            } catch (Throwable throwable) {
                            }
                            try {
                                    clientChannel.socket().setTcpNoDelay(true);
                            } catch (Throwable throwable) {
                            }
                            
                            // The channel is recorded before the greeting is written, so it is
                            // still returned if the greeting fails. Any failure for this key is
                            // swallowed and the loop moves on to the next key.
                            acceptedChannels.add(clientChannel);

                            if (greetingRequired) {
                                clientChannel.write(ByteBuffer.wrap(buildGreeting()));
                            }
                        }
                    } catch (Throwable throwable) {
                    }
		}
                
                return acceptedChannels.toArray();
	}

	protected void closeChannel(Object channel) {
		try {
			((SocketChannel) channel).close();
		} catch (Throwable throwable) {
		}
	}

	public void doClose() {
		try {
			serverChannel.close();
		} catch (Throwable throwable) {
		}
		try {
			selector.close();
		} catch (Throwable throwable) {
		}
		// dispatcher is inherited; notifying on its monitor wakes one thread that is waiting on
		// it.
		synchronized (dispatcher) {
			dispatcher.notify();
		}
	}

	protected SessionSendable createSender(int bufferLimit) {
		return new SessionSocketSender(bufferLimit);
	}

	protected SessionReceivable createReceiver(int bufferLimit) {
		return new SessionSocketReceiver(bufferLimit);
	}

	protected SessionChannel createSessionChannel(Object channel) {
		return new SessionSocketChannel((SocketChannel) channel);
	}

	/**
	 * Returns service server channel.
	 *
	 * @return Service server channel.
	 */
	public ServerSocketChannel getServerChannel() {
		return serverChannel;
	}
}
