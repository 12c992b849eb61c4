/*
 * Runs a blocking TCP listener for client sessions over java.net sockets. prepare binds a
 * ServerSocket to a port drawn from the inherited fromPortNo..toPortNo range, retrying on other
 * random ports, and publishes the bound port under "SERVICE.<name>.PORT_NO". Each accept call
 * waits for one connection, tunes its options, writes the greeting if required and returns the
 * socket in a one-element array. doClose closes the listener so that a waiting accept returns
 * null. The create methods wrap the Socket in TCP-based channel, sender and receiver objects.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.session.MeetingContainable;
import com.jalratro.econnect.session.SessionChannel;
import com.jalratro.econnect.session.SessionContainable;
import com.jalratro.econnect.session.SessionReceivable;
import com.jalratro.econnect.session.SessionSendable;
import com.jalratro.econnect.session.SessionTcpChannel;
import com.jalratro.econnect.session.SessionTcpReceiver;
import com.jalratro.econnect.session.SessionTcpSender;
import com.jalratro.econnect.util.ApplicationGlobal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <p>TcpService 是面向顾客(Client)会话(Session)的服务器端 TCP 服务.</p>
 *
 * 
 */
public class TcpService extends Service implements SessionContainable, ServiceControllable {
	/**
	 * Server socket.
	 */
    private ServerSocket serverSocket;
    
    /**
     * Constructor.
     *
     * @param owner Meeting owner.
     * @param name Service name.
     * @param isDaemon Whether the threads of the service are daemons.
     *
     * @throws Exception Thrown by the super constructor.
     */
    public TcpService(MeetingContainable owner, String name, boolean isDaemon) throws Exception {
        super(owner, name, isDaemon);
    }
    
    protected void prepare() throws Exception {
        int retries = 0;
        
        // The retry count is the range width capped at 10: 8000..8005 gives 5 retries, or six
        // binds in all. A reversed range goes negative, so the first failure is rethrown.
        if (fromPortNo != toPortNo) {
            retries = Math.min(10, toPortNo - fromPortNo);
        }

		int tries = 0;
		while (true) {
			try {
	            if (fromPortNo < toPortNo) {
	                // Picks a random port within the range, both ends included; separate tries may
	                // land on the same port.
	                portNo = (int)Math.min(
	                    toPortNo, 
	                    fromPortNo
	                        + Math.round((toPortNo - fromPortNo) * Math.random()));
	            } else {    // fromPortNo >= toPortNo
	                portNo = fromPortNo;
	            }
	            
	            serverSocket = new ServerSocket();
	            // Set on the unbound socket, because accepted sockets take their receive buffer
	            // size from the listener.
	            serverSocket.setReceiveBufferSize(receiverBufferSize);
	            serverSocket.bind(new InetSocketAddress(portNo));
	            
	            ApplicationGlobal.set(
	                "SERVICE." 
                        + name + ".PORT_NO",
                    portNo);
	            
	            break;
	            
			}catch(IOException exception){
			    try {
			        // The socket that failed to bind is released before a new one is created on
			        // the next pass.
			        serverSocket.close();
			    } catch (Throwable throwable) {
			    }
			    tries ++;
			    if (tries > retries){
			        throw exception;
			    }
			}
		}
    }

    protected Object[] accept() {
        Socket socket;

        try {
            // Blocks until a client connects. After doClose has closed the listener this throws,
            // and null is returned.
            socket = serverSocket.accept();
        } catch (Throwable throwable) {
            return null;
        }
        
        // Each option is applied on its own and its failure is ignored, so an option the platform
        // rejects does not drop the connection.
        try {
            socket.setSendBufferSize(senderBufferSize);
        } catch (Throwable throwable) {
        }
        try {
            socket.setReceiveBufferSize(receiverBufferSize);
        } catch (Throwable throwable) {
        }
        try {
            socket.setKeepAlive(true);
        } catch (Throwable throwable) {
        }
        try {
            socket.setTcpNoDelay(true);
        } catch (Throwable throwable) {
        }
        
        if (greetingRequired) {
            try {
                // Only IOException is caught here. An empty array, unlike null, stands for a
                // single connection that was dropped.
                socket.getOutputStream().write(buildGreeting());
            } catch (IOException exception) {
                // Only this client is lost; the service goes on accepting.
                closeChannel(socket);
                return new Object[0];
            }
        }
        
        return new Object[] { socket };
    }
    
    protected void closeChannel(Object channel) {
        try {
            ((Socket)channel).close();
        } catch (Throwable throwable) {
        }
    }
    
    public void doClose() {
        try {
            serverSocket.close();
        } catch (Throwable throwable) {
        }
        // Wakes one thread waiting on the inherited dispatcher monitor.
        synchronized (dispatcher) {
            dispatcher.notify();
        }
    }
    
    protected SessionSendable createSender(int bufferLimit) {
        return new SessionTcpSender(bufferLimit);
    }
    
    protected SessionReceivable createReceiver(int bufferLimit) {
        return new SessionTcpReceiver(bufferLimit);
    }
    
    protected SessionChannel createSessionChannel(Object socket) {
        return new SessionTcpChannel((Socket)socket);
    }
    
    /**
     * Returns service server socket.
     *
     * @return Service server socket.
     */
    public ServerSocket getServerChannel() {
        return serverSocket;
    }
}
