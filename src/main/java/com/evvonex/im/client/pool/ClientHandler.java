/*
 * Runs a named method of a Thrift client class over a transport borrowed from its ConnectionPool.
 * invokeHandler calls doHandler, which takes a transport, wraps it in a binary protocol and a new
 * client instance, finds the method by reflection from the argument types, invokes it and then
 * returns the transport. Transport failures reach invokeHandler as an Exception whose cause is a
 * TTransportException, and invokeHandler then rebuilds the pool and tries once more.
 * AbstractClient sets pool and objectClass before any call.
 */
package com.evvonex.im.client.pool;

import com.evvonex.im.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * 文件名: ClientHandler<br>
 * 功能：Client处理类 <br>
 */

public class ClientHandler {
    private static final String tag = ClientHandler.class.getName();
    private ConnectionPool pool;
    /**
     * Must have a public constructor that takes a TProtocol, because each call builds a new client
     * from it.
     */
    private Class objectClass;

    public ConnectionPool getPool() {
        return pool;
    }

    public void setPool(ConnectionPool pool) {
        this.pool = pool;
    }

    public Class getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(Class objectClass) {
        this.objectClass = objectClass;
    }

    /**
     * 功能：调用客户端方法，网络连接异常时重建连接池并重试一次
     */
    public Object invokeHandler(String methodName, Object[] args) throws Exception {
        Object result = null;
        try {
            result = doHandler(methodName, args);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            // Only a wrapped TTransportException triggers the single retry, and any failure of the
            // second attempt propagates to the caller.
            if (cause instanceof TTransportException) {
                // Closing waits until every busy entry is returned. createPool then opens the
                // minimum number again, and other threads sharing this pool see the new set.
                pool.closeConnectionPool();
                pool.createPool();
                LogUtil.d(tag, "网络连接异常,开始重连一次", cause);
                result = doHandler(methodName, args);
            } else {
                throw e;
            }
        }
        return result;
    }

    private Object doHandler(String methodName, Object[] args) throws Exception {
        TTransport transport = null;
        try {
            transport = pool.getConnection();
        } catch (Exception e) {
            throw new Exception("Failed to getTransport：" + e.getMessage());
        }
        // getConnection returns null only when the pool's vector is null, for example between
        // closeConnectionPool and createPool.
        if (transport == null) {
            throw new Exception("No transport avalible !!!!!");
        }
        Object result = null;
        Throwable frameworkException = null;
        try {
            TProtocol protocol = new TBinaryProtocol(transport);
            Object client = objectClass.getConstructor(TProtocol.class).newInstance(protocol);
            // Parameter types come from the runtime argument classes, with boxed numbers mapped to
            // primitives and Thrift's list, map, set and binary values to their declared interfaces.
            // A method whose parameter is declared as a wrapper type or another supertype is not
            // found.
            Method method = objectClass.getDeclaredMethod(methodName, getParameterTypes(args));
            result = method.invoke(client, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Exceptions declared in the Thrift service are TBase objects, so they are rethrown as
            // they are. Because frameworkException stays null, the transport goes back to the pool
            // open.
            if (cause instanceof TBase) {
                throw (Exception) cause;
            } else {
                frameworkException = cause;
                //如果是TTransportException需要重新抛出，调用者根据此异常重新建立连接
                if (cause instanceof TTransportException) {
                    throw new Exception(cause);
                } else {
                    // Other exceptions, unchecked ones included, stay one level deeper inside the
                    // InvocationTargetException, so invokeHandler does not retry them.
                    throw new Exception(e);
                }
            }
        } catch (Exception e) {
            // Reflection failures, such as a missing method or constructor, land here. An
            // exception thrown by the catch above is not caught again by this clause.
            frameworkException = e;
            throw new Exception(e);
        } finally {
            // A connection whose call failed is closed before it is returned, so the pool opens a
            // new transport in its place when it next hands it out.
            if (frameworkException != null){
                transport.close();
            }
            pool.returnConnection(transport);
        }
        return result;
    }

    /**
     * With null or empty args this returns null, which getDeclaredMethod treats as no parameters.
     * For example, args {5, "x", new ArrayList()} give {int, String, List}. A null argument leaves
     * its slot null, and unmapped types such as Character keep their own class.
     */
    private Class[] getParameterTypes(Object[] args) {
        if (args != null && args.length != 0) {
            Class[] result = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                Object obj = args[i];
                if (obj == null) {
                    continue;
                }
                if (obj instanceof Byte) {
                    result[i] = Byte.TYPE;
                } else if (obj instanceof Integer) {
                    result[i] = Integer.TYPE;
                } else if (obj instanceof Float) {
                    result[i] = Float.TYPE;
                } else if (obj instanceof Double) {
                    result[i] = Double.TYPE;
                } else if (obj instanceof Boolean) {
                    result[i] = Boolean.TYPE;
                } else if (obj instanceof Short) {
                    result[i] = Short.TYPE;
                } else if (obj instanceof Long) {
                    result[i] = Long.TYPE;
                } else if (obj instanceof String) {
                    result[i] = String.class;
                } else if (obj instanceof List) {
                    result[i] = List.class;
                } else if (obj instanceof Map) {
                    result[i] = Map.class;
                } else if (obj instanceof Set) {
                    result[i] = Set.class;
                } else if (obj instanceof ByteBuffer) {
                    result[i] = ByteBuffer.class;
                } else {
                    result[i] = args[i].getClass();
                }
            }
            return result;
        }
        return null;
    }
}
