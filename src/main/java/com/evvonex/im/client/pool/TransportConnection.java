/*
 * Pairs one pooled Thrift transport with a busy flag that marks it as lent out; setTransport lets
 * the entry keep its place while its transport is swapped.
 */
package com.evvonex.im.client.pool;

import org.apache.thrift.transport.TTransport;

/**
 * 文件名: TransportConnection<br>
 * 功能：连接池中的一个连接及其忙闲状态<br>
 */

public class TransportConnection {
    private TTransport transport;
    private boolean busy = false;

    public TransportConnection(TTransport transport) {
        this.transport = transport;
    }

    public TTransport getTransport() {
        return transport;
    }

    public void setTransport(TTransport transport) {
        this.transport = transport;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
