package com.jalratro.econnect.session;

/**
 * <p>
 * Title: SessionHandleable
 * </p>
 * <p>
 * Description: 代理 JobContainable 处理消息帧
 * </p>
 * 
 */
public interface SessionHandleable {
	/**
     * 获取一个会话，处理请求的消息帧，并生成一个响应的消息帧
     * 
     * @param session
     *            会话
     * @param frame
     *            请求消息帧
     * @return 响应消息帧
     */
    MessageFrame process(JobContainable session, MessageFrame frame);
}
