/*
 * Maps a protocol name from the MessageFrame constants to a new SessionHandleable, and uses a raw
 * processor for any unknown name.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.rmi.RMIProcessor;

/**
 * <p>
 * Title: ProcessorFactory
 * </p>
 * <p>
 * Description: 生成 SessionHandleable 对象
 * </p>
 *
 */
public class ProcessorFactory {
    public static SessionHandleable getProcessor(String protocol) {
        SessionHandleable processor = null;

        if (protocol.equals(MessageFrame.PROTOCOL_RAW)) {
            processor = RawProcessor.newProcessor();
        } else if (protocol.equals(MessageFrame.PROTOCOL_RMI)) {
            processor = new RMIProcessor();
        } else if (protocol.equals(MessageFrame.PROTOCOL_COWORK)) {
            processor = new CoworkProcessor();
        } else if (protocol.equals(MessageFrame.PROTOCOL_INPUT_STREAM)) {
            processor = new InputStreamProcessor();
        } else {
            processor = RawProcessor.newProcessor();
        }

        // RawProcessor.newProcessor returns null when the replacement's class cannot be
        // instantiated or cast, so a plain RawProcessor is used then.
        if (processor == null) {
            processor = new RawProcessor();
        }

        return processor;
    }
}
