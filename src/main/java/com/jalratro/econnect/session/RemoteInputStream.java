/*
 * A client-side InputStream that reads a stream held by a remote job, known by an integer id. It
 * sends text commands such as action=read;id=..;length=.. through JobContainable.request with the
 * input-stream protocol. Bytes returned beyond what the caller asked for are kept in a local
 * buffer, tracked by bufferPosition and bufferCount, and served before the next remote call.
 * bindSession registers the stream with its job, and close sends a close command and deregisters
 * it. Only the id is carried by the Externalizable and byte serialize forms.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.dataformat.FormatException;
import com.jalratro.econnect.util.UniversalTransferable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Title: RemoteInputStream
 * </p>
 * <p>
 * Description:
 * </p>
 * <p>
 * 客户端获取流数据的抽象。 获取服务端本地输入流数据的客户端代理。
 * 
 */
public class RemoteInputStream extends InputStream implements Serializable, Externalizable, UniversalTransferable {
    /**
     * Sets both the local buffer size and the smallest length asked of the remote side in each
     * read.
     */
    private static int bufferSize = 32768;
    // 本地输入流源
    private InputStream source = null;
    // 服务端对应的LocalInputStream在Session中的索引值
    private int id = -1;
    // 流所在的Session对象
    private JobContainable job = null;
    // 临时缓存区
    private byte[] buffer = new byte[bufferSize];
    // 临时缓存区当前读取位置
    private int bufferPosition = 0;
    // 有效字节数量
    private int bufferCount = 0;
    // 上次远程访问的时间戳
    private Date lastRemoteAccessTime;

    /**
     * 如果未调用 {@link #close() close()} 方法, 回收时关闭
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Throwable t) {
            ;
        }

        super.finalize();
    }

    /**
     * 构造函数
     */
    public RemoteInputStream() {
        ;
    }

    /**
     * 构造函数
     * 
     * @param inputStream
     *            本地流
     */
    public RemoteInputStream(InputStream inputStream) {
        // The local stream is only kept for getSource; no read method here uses it.
        source = inputStream;
    }

    /**
     * 获取在本地的输入流源
     * 
     * @return 本地输入流源
     */
    public InputStream getSource() {
        return source;
    }

    /**
     * 绑定在服务端的流索引号
     * 
     * @param id
     *            流索引号
     */
    public void bindId(int id) {
        this.id = id;
    }

    /**
     * 获取对应在服务端的流索引号
     * 
     * @return 流索引号
     */
    public int getId() {
        return id;
    }

    /**
     * 设定该流所在的 JobContainable 对象
     * 
     * @param session
     *            JobContainable 对象
     */
    public void bindSession(JobContainable session) {
        // Synchronized so that leaving the old job and joining the new one happen as one step;
        // passing null only detaches.
        synchronized (this) {
            if (job != null) {
                lastRemoteAccessTime = null;
                job.deregisterRemoteInputStream(this);
            }

            job = session;

            if (job != null) {
                lastRemoteAccessTime = new Date();
                job.registerRemoteInputStream(this);
            }
        }
    }

    /**
     * 获取流所在的 JobContainable 对象
     * 
     * @return JobContainable 对象
     */
    public JobContainable getSession() {
        return job;
    }

    /**
     * 实现 InputStream
     */
    public int available() throws IOException {
        if (job == null) {
            return 0;
        }

        try {
            lastRemoteAccessTime = new Date();

            // The reply is parsed as a decimal count, and the locally buffered bytes are added to
            // it. A non-numeric reply or a failed request becomes an IOException.
            return Integer.parseInt(new String(job
                    .request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=available;id=" + id).getBytes())))
                    + bufferCount;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 实现 InputStream
     */
    public int read() throws IOException {
        if (job == null) {
            return -1;
        }

        int result;

        // Serves one byte from the buffer when it can; otherwise it fills the whole buffer through
        // the array read and returns the first byte. The & 0xFF gives 0..255, so -1 only means end
        // of stream.
        if (bufferCount > 0) {
            result = buffer[bufferPosition] & 0xFF;
            bufferPosition++;
            bufferCount--;
        } else {
            int length = this.read(buffer, 0, buffer.length);

            if (length < 0) {
                result = length;
            } else {
                result = buffer[0] & 0xFF;
                bufferPosition = 1;
                bufferCount = length - 1;
            }
        }

        return result;
    }

    /**
     * 实现 InputStream
     */
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (job == null) {
            return -1;
        }

        int result = 0;

        // Buffered bytes are drained first; e.g. with 10 buffered and length 25, 10 are copied and
        // 15 are still fetched.
        if (bufferCount > 0) {
            result = Math.min(length, bufferCount);

            System.arraycopy(buffer, bufferPosition, buf, offset, result);

            bufferPosition += result;
            bufferCount -= result;
            length -= result;
        }

        if (length > 0) {
            try {
                lastRemoteAccessTime = new Date();

                // Asks for at least bufferSize bytes; e.g. a 100-byte read asks for 32768, copies
                // 100 and keeps the rest of the reply in the buffer.
                byte[] response = job
                        .request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=read;id=" + id + ";length=" + Math.max(length, bufferSize)).getBytes());

                // An empty reply is end of stream: -1 is returned only when nothing came from the
                // buffer.
                if (response.length == 0) {
                    if (result == 0) {
                        result = -1;
                    }
                } else {
                    int rl = Math.min(response.length, length);

                    System.arraycopy(response, 0, buf, offset + result, rl);

                    result += rl;

                    if (response.length > rl) {
                        bufferPosition = 0;
                        bufferCount = response.length - rl;

                        System.arraycopy(response, rl, buffer, bufferPosition, bufferCount);
                    }
                }
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }

        return result;
    }

    /**
     * 实现 InputStream
     */
    public long skip(long n) throws IOException {
        if (job == null) {
            return 0;
        }

        // A skip inside the buffered bytes only moves the cursor; otherwise the buffered bytes
        // count as skipped and the remainder is sent as a skip command.
        if (n <= bufferCount) {
            bufferPosition = (int) (bufferPosition + n);
            bufferCount = (int) (bufferCount - n);

            return n;
        }

        n -= bufferCount;

        try {
            lastRemoteAccessTime = new Date();

            n = Long.parseLong(new String(job
                    .request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=skip;id=" + id + ";length=" + n).getBytes()))) + bufferCount;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        // Emptied after the remote skip; e.g. with 5 buffered and n = 20, length=15 is sent, and a
        // reply of 15 returns 20.
        bufferPosition = 0;
        bufferCount = 0;

        return n + bufferCount;
    }

    /**
     * 实现 InputStream
     */
    public void close() throws IOException {
        if (job == null) {
            return;
        }

        // The finally block deregisters and drops the job even when the close command fails, so
        // later reads return -1 and available returns 0.
        try {
            job.request(MessageFrame.PROTOCOL_INPUT_STREAM, ("action=close;id=" + id).getBytes());
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            synchronized (this) {
                if (job != null) {
                    job.deregisterRemoteInputStream(this);
                    job = null;
                }
            }
        }
    }

    /**
     * 获取上次远程访问的时间戳
     * 
     * @return 上次远程访问的时间戳
     */
    public Date getLastRemoteAccessTime() {
        return lastRemoteAccessTime;
    }

    /**
     * 实现 Externalizable
     */
    public void readExternal(ObjectInput inputStream) throws IOException, ClassNotFoundException {
        // Only the id is restored; with no job bound, reads return end of stream until bindSession
        // is called.
        id = inputStream.readInt();
    }

    /**
     * 实现 Externalizable
     */
    public void writeExternal(ObjectOutput outputStream) throws IOException {
        outputStream.writeInt(id);
    }

    /**
     * 实现 UniversalTransferable
     */
    public byte[] serialize() {
        return (new Integer(id)).toString().getBytes();
    }

    /**
     * 实现 UniversalTransferable
     */
    public void deserialize(byte[] serializable) throws FormatException {
        // Reads back the decimal text written by serialize; e.g. the bytes "42" set id to 42.
        id = (new Integer(new String(serializable))).intValue();
    }
}
