package com.jalratro.econnect.session;

import com.jalratro.econnect.util.Pool;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>
 * Title: SessionContainable
 * </p>
 * <p>
 * Description: SessionContainable Interface
 * </p>
 *
 */
public interface SessionContainable {
	/**
	 * 设定缺省数据源参数名
	 */
	public final static String PM_DEFAULT_DATA_SOURCE = "default_data_source";
	/**
	 * 设定该服务是否需要单事务参数名
	 */
	public final static String PM_SINGLE_TRANSACTION = "single_transaction";

	/**
	 * This returns the meeting that hosts this service. SessionHandler reads its name as the
	 * cowork source server.
	 */
	public MeetingContainable getOwner();

	public String getName();

	public Properties getParameters();

	public Hashtable<String,JobContainable> getSessions();

	/**
	 * 返回使用该服务的 SessionReceivable 组件
	 * 
	 * @return 处理该服务的 SessionReceivable 服务器
	 */
	public SessionReceivable[] getReceivers();
	/**
	 * 返回使用该服务的 SessionSendable 组件
	 * 
	 * @return 使用该服务的 SessionSendable 客户端
	 */
	public SessionSendable[] getSenders();

	/**
	 * 返回 SessionHandler 回收池
	 * 
	 * @return 回收池
	 */
	public Pool<SessionHandler> getHandlerPool();

	/**
	 * 返回 AsynchroSessionHook 回收池
	 * 
	 * @return 回收池
	 */
	public Pool<AsynchroSessionHook> getHookPool();

	/**
	 * 返回 SessionClerk 回收池
	 * 
	 * @return 回收池
	 */
	public Pool<SessionClerk> getClerkPool();

	public Hashtable<Thread,Date> getTransientZone();

	/**
	 * getLink, popLink and pushLink are pooling operations for links between services. Any of them
	 * can throw IOException when a link cannot be made.
	 */
	public JobContainable getLink(String linkName, Properties parameters) throws IOException;
	public JobContainable popLink(String linkName, Properties parameters) throws IOException;
	public void pushLink(String linkName, JobContainable link);

	public void sessionClosed(JobContainable session);

	public void log(String message, boolean echo);
}
