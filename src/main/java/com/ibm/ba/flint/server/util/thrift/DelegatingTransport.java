/*
 * Passes every TTransport operation unchanged to one wrapped transport. This covers reads, writes,
 * buffer access, configuration and message-size checks. A subclass can override only the calls it
 * needs to change and inherit the rest. The delegate is fixed at construction.
 */
package com.ibm.ba.flint.server.util.thrift;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Transport that forwards every call to a delegate; the base class for transports that wrap
 * another transport.
 */
public class DelegatingTransport extends TTransport {

    private final TTransport delegate;

    public DelegatingTransport(TTransport delegate) {
        this.delegate = delegate;
    }

    /**
     * The wrapped transport is set once in the constructor and never replaced.
     */
    public TTransport getDelegate() {
        return delegate;
    }

    @Override
    public boolean isOpen() {
        return delegate.isOpen();
    }

    @Override
    public boolean peek() {
        return delegate.peek();
    }

    @Override
    public void open() throws TTransportException {
        delegate.open();
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return delegate.read(buf, off, len);
    }

    @Override
    public int readAll(byte[] buf, int off, int len) throws TTransportException {
        return delegate.readAll(buf, off, len);
    }

    @Override
    public void write(byte[] buf) throws TTransportException {
        delegate.write(buf);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        delegate.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        delegate.flush();
    }

    /**
     * Buffer access goes to the delegate's buffer. A subclass that changes what read returns is
     * bypassed by callers of these four buffer methods unless it overrides them too.
     */
    @Override
    public byte[] getBuffer() {
        return delegate.getBuffer();
    }

    @Override
    public int getBufferPosition() {
        return delegate.getBufferPosition();
    }

    @Override
    public int getBytesRemainingInBuffer() {
        return delegate.getBytesRemainingInBuffer();
    }

    @Override
    public void consumeBuffer(int len) {
        delegate.consumeBuffer(len);
    }

    /**
     * Configuration and message-size limits come from the delegate, so size checks use the
     * delegate's limits and counters.
     */
    @Override
    public TConfiguration getConfiguration() {
        return delegate.getConfiguration();
    }

    @Override
    public void updateKnownMessageSize(long size) throws TTransportException {
        delegate.updateKnownMessageSize(size);
    }

    @Override
    public void checkReadBytesAvailable(long numBytes) throws TTransportException {
        delegate.checkReadBytesAvailable(numBytes);
    }
}
