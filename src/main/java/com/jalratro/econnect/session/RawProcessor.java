package com.jalratro.econnect.session;

/**
 * <p>
 * Title: RawProcessor
 * </p>
 * <p>
 * Description: Raw Processor
 * </p>
 * <p>
 * 系统提供一个静态替换区供用户自定义 RawProcessor 的处理过程
 * </p>
 *
 */
public class RawProcessor implements SessionHandleable {
    /**
     * 替换处理器, 如果不等于null, 那么替换处理器将做为其它 RawProcessor 的生成样本
     */
    public static SessionHandleable processor = null;

    /**
     * 生成一个 RawProcessor 实例, 如果已经设定替换处理器, 实例以替换处理器的同类型作生成
     * 
     * @return 新实例, 生成失败时为 null
     */
    public static RawProcessor newProcessor() {
        // The replacement is created reflectively through its no-argument constructor. Its class
        // must extend RawProcessor, or the cast fails and the method returns null.
        RawProcessor newProcessor = null;

        if (processor == null) {
            newProcessor = new RawProcessor();
        } else {
            try {
                newProcessor = (RawProcessor) processor.getClass().newInstance();
            } catch (Throwable t) {
                newProcessor = null;
            }
        }

        return newProcessor;
    }

    /** 实现 SessionHandleable */
    @Override
    public MessageFrame process(JobContainable job, MessageFrame requestFrame) {
        // The reply echoes the request payload unchanged under type "RP", protocol "RAW", keeping
        // the request id.
        return new MessageFrame(requestFrame.id, MessageFrame.TYPE_RESPOND, MessageFrame.PROTOCOL_RAW, requestFrame.data);
    }
}
