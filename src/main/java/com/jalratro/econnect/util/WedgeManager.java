/*
 * Runs named extension hooks. A static block loads wedge.map once into a shared Properties table.
 * run looks up a key, splits its value on ';', then creates and runs each listed Wedge class in
 * order, returning the last one's result. Load failures are printed to standard output and leave
 * the table empty or partly filled, so affected keys then give null.
 */
package com.jalratro.econnect.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Wedge定制管理器
 * <P>
 * 本系统的Wedge定制概念与楔形方块非常相似，定制配置
 * 文件{@link #wedgeMapFileName}中每一条为一个键值对，键名为调用者指定的Wedge缺口名，键
 * 值为该缺口对应的Wedge操作的类名（全名）。配置文件中同一个键名可以定义多个键值，
 * 多个键值一律以分号（"<CODE>;</CODE>"）分隔。每个操作类需要实现{@link
 * com.jalratro.econnect.util.Wedge Wedge}接口且必须提供不带任何参数的公开构造方法，
 * 接口要求实现的方法在Wedge操作过程中被自动调用执行，因此并非供调用者调用。
 *
 */
public class WedgeManager {

    /** Wedge配置文件名，缺省为<CODE>wedge.map</CODE> */
    public static final String wedgeMapFileName = "wedge.map";

    /**
     * Wedge定制配置表
     */
    private final static Properties properties = new Properties();

    static {
        try {
            // A null stream is skipped, which leaves the table empty and makes every run call
            // return null.
            InputStream in = ResourceLocater.loadStream(wedgeMapFileName);

            if (in != null) {
                try {
                    try {
                        properties.load(in);
                    }
                    catch (Throwable t) {
                        System.out.println(t.getMessage());
                    }
                }
                finally {
                    // The stream is closed whether or not loading succeeded, and errors from
                    // closing are swallowed.
                    try {
                        in.close();
                    }
                    catch (Throwable ignore) {
                        //Ignore
                    }
                }
            }
        }
        catch (Throwable t) {
            System.out.println(t.getMessage());
        }
    }

    /**
     * 执行指定Wedge缺口上的所有Wedge操作
     * @param key Wedge缺口名
     * @param param Wedge操作参数
     * @return Wedge操作的返回值
     * @exception Exception 如果Wedge执行失败
     */
    public static Object run(String key, Object param) throws Exception {
        // An unknown key or an empty value returns null without loading any class.
        String value = properties.getProperty(key);

        if (value != null && value.length() != 0) {
            Object result = null;

            // Each call creates a fresh instance of every listed class, and each Wedge receives
            // the same param. Earlier results are discarded, so "A;B" returns B's result. Empty
            // segments, as in "A;;B", are skipped. A failure in Class.forName, newInstance or run
            // propagates and stops the later Wedges.
            for (String s : value.split(";")) {
                if (s.length() != 0) {
                    result = ((Wedge)Class.forName(s).newInstance()).run(param);
                }
            }

            return result;
        }
        else {
            return null;
        }
    }

}
