package com.jalratro.econnect.session;

/**
 * <p>
 * Title: RedirectException
 * </p>
 * <p>
 * Description: 当抛出该异常时，将会导致协助会话
 * </p>
 *
 */
public class RedirectException extends RuntimeException {
    /**
     * Both fields are public and read directly by the handler engine to build the cowork token.
     */
    private static final long serialVersionUID = -3287002606756820032L;
    public String destinationHost;
    public int destinationPort;

    /**
     * @param destinationHost
     *            协助会话的目标主机
     * @param destinationPort
     *            协助会话的目标端口
     */
    public RedirectException(String destinationHost, int destinationPort) {
        this.destinationHost = destinationHost;
        this.destinationPort = destinationPort;
    }
}
