/*
 * Processes one request MessageFrame for a job with a SessionHandleable on a pooled daemon thread,
 * and stores the reply in frameReply for the owner to take after handlerDone. When a BusinessHall
 * is present, launch either activates the handler or only stamps its queue time. Each finishing
 * engine leaves the hall, then wakes the next queued handler or takes it over on the same thread.
 * The Engine loop turns a RedirectException into a redirect reply with a registered CoworkToken
 * and other failures into error replies. It also logs requests whose size, reply size or duration
 * reach the set thresholds.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.job.InterruptableJobMonitor;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.BusinessHall;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ObjectDeserializer;
import com.jalratro.econnect.util.ObjectParserFactory;

import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * <p>
 * Title: SessionHandler
 * </p>
 * <p>
 * Description: 会话处理者
 * <p>
 * 代理一个 JobContainable 容此器所配置的 SessionHandleable 处理器处理上层客户端的请求
 * </p>
 * 
 */
public class SessionHandler {
    // 标识
    private static long sequence = 0L;

    // 接待大厅
    private BusinessHall<SessionHandler> businessHall;
    // 标识
    private String handlerId;
    // 拥有该代理的Session对象
    private JobContainable owner;
    // 处理器
    private SessionHandleable processor;
    // 入列时间戳
    private Date queueTime;
    // 启动时间戳
    private Date startTime;
    // 请求帧
    private MessageFrame frameRequest;
    // 回复帧
    private MessageFrame frameReply;
    // 空闲标志
    private boolean idle = true;
    // 停止标识
    private boolean stopped = false;
    // 日志记录时间阈值（耗时超过这个值的记录日志 单位：毫秒）
    private int timeConsumedLogThreshold = 0;
    // 日志记录请求报文大小阈值（报文大于这个值的记录日志 单位：字节）
    private int frameRequestSizeLogThreshold = 0;
    // 日志记录响应报文大小阈值（报文大于这个值的记录日志 单位：字节）
    private int frameReplySizeLogThreshold = 0;
    // 资源
    private static ResourceBundle resources = ResourceBundle.getBundle(SessionHandler.class.getPackage().getName() + ".Res");
    // 引擎
    private Engine engine = null;

    /**
     * 构造函数，没有接待大厅
     */
    public SessionHandler() {
        this(null);
    }

    /**
     * 构造函数，带有接待大厅
     * 
     * @param hall
     *            大厅
     */
    public SessionHandler(BusinessHall<SessionHandler> hall) {
        // Ids come from a class-wide counter under the class lock, so handlers built at the same
        // time get distinct ids; e.g. the first three get "0", "1" and "2".
        synchronized (SessionHandler.class) {
            handlerId = String.valueOf(sequence++);
        }

        businessHall = hall;
    }

    /**
     * 获取标识
     * 
     * @return 标识
     */
    public String getHandlerId() {
        return handlerId;
    }

    /**
     * 获取拥有该代理的Session对象
     * 
     * @return 拥有该代理的Session对象
     */
    public JobContainable getOwner() {
        return owner;
    }

    /**
     * 获取入列时间戳
     * 
     * @return 入列时间戳
     */
    public Date getQueueTime() {
        return queueTime;
    }

    /**
     * 返回启动时间戳
     * 
     * @return 启动时间戳
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * 获取请求消息帧
     * 
     * @return 请求消息帧
     */
    public MessageFrame getFrameRequest() {
        return frameRequest;
    }

    /**
     * 获取回复消息帧
     * 
     * @return 回复消息帧
     */
    public MessageFrame getFrameReply() {
        return frameReply;
    }

    /**
     * 设置回复消息帧
     * 
     * @param frame
     *            回复消息帧
     */
    public void setFrameReply(MessageFrame frame) {
        // The engine overwrites this after each processing pass, so a value set before launch does
        // not survive.
        frameReply = frame;
    }

    /**
     * 获取日志记录时间阈值（耗时超过这个值的记录日志 单位：毫秒）
     * 
     * @return 记录时间阈值
     */
    public int getTimeConsumedLogThreshold() {
        return timeConsumedLogThreshold;
    }

    /**
     * 设置日志记录时间阈值（耗时超过这个值的记录日志 单位：毫秒）
     * 
     * @param millisecond
     *            记录时间阈值
     */
    public void setTimeConsumedLogThreshold(int millisecond) {
        // Zero or less turns this check off, since the engine tests threshold > 0 first; e.g. 500
        // logs every run taking 500 ms or more since activation.
        timeConsumedLogThreshold = millisecond;
    }

    /**
     * 获取日志记录请求报文大小阈值（报文大于这个值的记录日志 单位：字节）
     * 
     * @return 日志记录请求报文大小阈值
     */
    public int getFrameRequestSizeLogThreshold() {
        return frameRequestSizeLogThreshold;
    }

    /**
     * 设置日志记录请求报文大小阈值（报文大于这个值的记录日志 单位：字节）
     * 
     * @param size
     *            日志记录请求报文大小阈值
     */
    public void setFrameRequestSizeLogThreshold(int size) {
        // Compared with >=, so 1024 logs requests whose data has 1024 bytes or more; zero or less
        // turns it off.
        frameRequestSizeLogThreshold = size;
    }

    /**
     * 获取日志记录响应报文大小阈值（报文大于这个值的记录日志 单位：字节）
     * 
     * @return 日志记录响应报文大小阈值
     */
    public int getFrameReplySizeLogThreshold() {
        return frameReplySizeLogThreshold;
    }

    /**
     * 设置日志记录响应报文大小阈值（报文大于这个值的记录日志 单位：字节）
     * 
     * @param size
     *            日志记录响应报文大小阈值
     */
    public void setFrameReplySizeLogThreshold(int size) {
        // Same rule for reply data: zero or less turns it off, and a reply of exactly the
        // threshold size is logged.
        frameReplySizeLogThreshold = size;
    }

    /**
     * 获取该代理的引擎线程
     * 
     * @return 该代理的引擎线程
     */
    public Thread getThread() {
        // Null before the first activation and after the engine leaves this handler.
        return (engine == null) ? null : engine.thread;
    }

    /**
     * (重新)打开该Handler, 供回收池使用. 注意: this 对象必须是同步的
     */
    public synchronized void clear() {
        // Resets the per-request state but keeps the engine, idle and stopped, so a pooled
        // handler's parked thread can serve its next launch.
        owner = null;
        queueTime = null;
        startTime = null;
        processor = null;
        frameRequest = null;
        frameReply = null;
    }

    /**
     * 启动该代理
     * 
     * @param session
     *            Job 的所有者
     * @param delegate
     *            委托内容
     * @param requestFrame
     *            请求帧
     * @throws Exception
     */
    public synchronized void launch(JobContainable session, SessionHandleable delegate, MessageFrame requestFrame)
            throws Exception {
        // Fields are set before asking the hall, so a queued handler already carries its request
        // when another engine activates or adopts it.
        owner = session;
        processor = delegate;
        frameRequest = requestFrame;
        stopped = false;

        if (businessHall == null || businessHall.arrive(this, session != null && session.isAdministrator())) {
            try {
                activate();
            } catch (Throwable e) {
                if (businessHall != null) {
                    businessHall.leave(this);
                }

                if (e instanceof Exception) {
                    throw (Exception) e;
                }

                throw new Exception(e);
            }
        } else {
            // Stamped only when the hall queues the handler; an admitted handler keeps the
            // previous value, which clear resets to null.
            queueTime = new Date();
        }
    }

    /**
     * 启动该代理
     */
    private synchronized void activate() {
        // startTime is stamped on each activation, so the logged duration runs from activation,
        // not from queueing. An engine parked in wait() on this handler is reused while alive.
        startTime = new Date();

        if (engine == null || engine.thread == null || !engine.thread.isAlive()) {
            engine = new Engine(this);

            engine.start();
        } else {
            notify();
        }
    }

    /**
     * 关闭
     * 
     * @param stop
     *            是否停止
     */
    public synchronized void close(boolean stop) {
        // A false argument never clears an earlier stop; notify wakes a parked engine so it ends
        // its loop.
        stopped = stopped || stop;

        if (stopped) {
            notify();
        }
    }

    /**
     * 终止引擎运行
     * 
     * @param forceKill
     *            是否强制终止
     */
    public synchronized void kill(boolean forceKill) {
        stopped = stopped || forceKill;

        boolean end = false;

        if (businessHall != null) {
            end = businessHall.giveUp(this);
        }

        // When giveUp returns true, the owner gets an error reply from the
        // MSG_HANDLER_HAS_BEEN_KILLED resource, and handlerDone receives the stopped flag.
        // Otherwise the engine thread is interrupted.
        if (end) {
            if (owner != null) {
                if (frameRequest != null) {
                    frameReply = new MessageFrame(frameRequest.id, MessageFrame.TYPE_ERROR, MessageFrame.PROTOCOL_RAW,
                            resources.getString("MSG_HANDLER_HAS_BEEN_KILLED").getBytes());
                }

                owner.handlerDone(this, stopped);
            }
        } else if (engine != null) {
            try {
                if (engine.thread != null && !engine.thread.isInterrupted()) {
                    engine.thread.interrupt();
                }
            } catch (Throwable t) {
                ;
            }
        }

        // Stop is forced whatever the argument. The hall slot is then freed, and the next queued
        // handler, if any, is activated.
        stopped = true;
        notify();

        if (businessHall != null && businessHall.leave(this)) {
            SessionHandler handler = businessHall.next(true);

            if (handler != null) {
                handler.activate();
            }
        }
    }

    /**
     * 检测引擎是否空闲
     * 
     * @return 空闲标识
     */
    public boolean isIdle() {
        return idle;
    }

    /**
     * 内部类引擎
     */
    private class Engine implements Runnable {
        private InterruptableThread thread;
        private SessionHandler currentHandler;

        /**
         * 构造函数
         * 
         * @param handler
         *            服务代理
         */
        public Engine(SessionHandler handler) {
            currentHandler = handler;
            thread = new InterruptableThread(this, "Handler");

            thread.setDaemon(true);
        }

        public void start() {
            thread.start();
        }

        public void run() {
            // Whether the owner has been told that this engine left the current handler.
            boolean leftReported = false;

            try {
                thread.monitor = new InterruptableJobMonitor();

                JobContainable session = null;
                MessageFrame requestFrame = null;

                // One pass per request: the thread may serve this handler again after being woken,
                // or move to another handler by the hand-off below.
                while (currentHandler != null && !currentHandler.stopped) {
                    currentHandler.idle = false;

                    session = currentHandler.owner;
                    requestFrame = currentHandler.frameRequest;

                    // Without an owner or request, nothing is processed, but the logging check and
                    // completion steps still run.
                    if (session != null && requestFrame != null) {
                        WaiterFactory.bindSession(session);

                        try {
                            currentHandler.frameReply = currentHandler.processor.process(session, requestFrame);
                            // The reply id is always set to the request id, whatever id the
                            // processor put in its frame.
                            currentHandler.frameReply.id = requestFrame.id;
                        } catch (RedirectException e) {
                            // The request is stored with the job under a token naming the meeting,
                            // the service and the exception's destination, and the reply carries
                            // the marshalled token as TYPE_REDIRECT. If any step fails, the
                            // handler stops and replies with an error instead.
                            CoworkToken token = new CoworkToken();

                            try {
                                SessionContainable container = session.getOwner();

                                token.sourceServer = container.getOwner().getName();
                                token.sourceService = container.getName();
                                token.destinationHost = e.destinationHost;
                                token.destinationPort = e.destinationPort;

                                session.registerCowork(token, requestFrame);

                                currentHandler.frameReply = new MessageFrame(requestFrame.id, MessageFrame.TYPE_REDIRECT, MessageFrame.PROTOCOL_RAW,
                                        token.marshal());
                            } catch (Throwable t) {
                                currentHandler.stopped = true;

                                currentHandler.frameReply = new MessageFrame(requestFrame.id, MessageFrame.TYPE_ERROR, MessageFrame.PROTOCOL_RAW,
                                        ExceptionFormat.format(t).getBytes());
                            }
                        } catch (Throwable t) {
                            // Any other failure stops the handler and replies TYPE_ERROR with the
                            // formatted exception text, so a reply frame exists even when
                            // processing fails.
                            currentHandler.stopped = true;

                            currentHandler.frameReply = new MessageFrame(requestFrame.id, MessageFrame.TYPE_ERROR, MessageFrame.PROTOCOL_RAW,
                                    ExceptionFormat.format(t).getBytes());
                        }
                    }

                    MessageFrame responseFrame = currentHandler.frameReply;
                    Date startTime = currentHandler.startTime;

                    // Logs when any enabled threshold is reached; e.g. with
                    // frameRequestSizeLogThreshold 1024, a 2000-byte request is logged however
                    // fast it ran.
                    if (session != null && ((currentHandler.frameRequestSizeLogThreshold > 0 && requestFrame != null
                            && requestFrame.data != null
                            && requestFrame.data.length >= currentHandler.frameRequestSizeLogThreshold)
                            || (currentHandler.frameReplySizeLogThreshold > 0 && responseFrame != null
                                    && responseFrame.data != null
                                    && responseFrame.data.length >= currentHandler.frameReplySizeLogThreshold)
                            || (currentHandler.timeConsumedLogThreshold > 0
                                    && (new Date()).getTime() - startTime.getTime() >= currentHandler.timeConsumedLogThreshold))) {
                        String method = "";
                        String argument = "";

                        // For RMI requests the first two objects in the request data are read as
                        // method and argument strings. Any failure leaves them empty and only
                        // changes the log text.
                        if (requestFrame.protocol.equals(MessageFrame.PROTOCOL_RMI)) {
                            ObjectDeserializer deserializer = null;

                            try {
                                deserializer = ObjectParserFactory.getDeserializer(session.getObjectParserType());

                                deserializer.prepare(requestFrame.data);

                                method = (String) deserializer.readObject();
                                argument = (String) deserializer.readObject();

                                deserializer.close();
                                deserializer = null;
                            } catch (Throwable t) {
                                ;
                            } finally {
                                try {
                                    if (deserializer != null) {
                                        deserializer.close();
                                    }
                                } catch (Throwable t) {
                                    ;
                                }
                            }
                        }

                        // The log line holds the start time, elapsed ms, request and reply sizes,
                        // protocol, method, argument and, for a Session, its user.
                        session.getOwner().log(
                                MessageFormat.format(resources.getString("MSG_HANDLER_LOG"),
                                        startTime,
                                        (new Date().getTime() - startTime.getTime()),
                                        (requestFrame.data == null) ? 0 : requestFrame.data.length,
                                        (responseFrame.data == null) ? 0 : responseFrame.data.length,
                                        requestFrame.protocol,
                                        method,
                                        argument,
                                        (session instanceof Session) ? ((Session) session).user : ""),
                                true);
                    }

                    WaiterFactory.unbindSession();

                    InterruptableJobMonitor.deregister();
                    currentHandler.idle = true;

                    synchronized (currentHandler) {
                        // Clearing the flag before the wait below keeps an interrupt meant for the
                        // finished request from ending the next wait at once.
                        Thread.interrupted(); // Clean interrupted flag

                        SessionHandler handler = null;

                        if (currentHandler.businessHall != null && currentHandler.businessHall.leave(currentHandler)) {
                            handler = currentHandler.businessHall.next(true);
                        }

                        JobContainable job = currentHandler.owner;

                        // A handler whose owner was cleared stops instead of parking.
                        if (job == null) {
                            currentHandler.stopped = true;
                        }

                        // 下一个代理没有引擎时, 由本引擎直接接手
                        boolean noPark = !currentHandler.stopped && handler != null && handler.engine == null;

                        // The engine detaches when the handler stops or is handed off. handlerDone
                        // then gets true, and leftReported keeps the final cleanup from reporting
                        // again.
                        if (currentHandler.stopped || noPark) {
                            currentHandler.engine = null;
                        }

                        if (job != null) {
                            job.handlerDone(currentHandler, currentHandler.engine == null);
                            leftReported = currentHandler.engine == null;
                        }

                        // A queued handler that already has its own engine is woken on that thread
                        // rather than taken over.
                        if (handler != null && !noPark) {
                            handler.activate();
                        }

                        // Parks until launch or close notifies this handler; an interrupt during
                        // the wait stops it and detaches the engine.
                        if (!currentHandler.stopped && currentHandler.engine != null) {
                            try {
                                currentHandler.wait();
                            } catch (InterruptedException e) {
                                currentHandler.stopped = true;

                                currentHandler.engine = null;
                            }
                        } else if (noPark) {
                            synchronized (handler) {
                                // startTime is stamped here because an adopted handler never goes
                                // through activate, and the duration check needs it.
                                handler.startTime = new Date();
                                handler.engine = this;
                                currentHandler = handler;
                                leftReported = false;
                            }
                        } else {
                            currentHandler.stopped = true;
                            currentHandler.engine = null;
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error ends the loop without a trace; the final cleanup below still runs.
                ;
            }

            // Final cleanup after the loop or an unexpected error: release the hall slot, start
            // the next handler, and notify the owner as the last call, unless the loop has told it
            // already.
            if (currentHandler != null) {
                currentHandler.engine = null;

                if (currentHandler.businessHall != null && currentHandler.businessHall.leave(currentHandler)) {
                    SessionHandler handler = currentHandler.businessHall.next(true);

                    if (handler != null) {
                        handler.activate();
                    }
                }

                JobContainable owner = currentHandler.owner;

                if (owner != null && !leftReported) {
                    owner.handlerDone(currentHandler, true);
                }

                currentHandler = null;
            }
        }
    }
}
