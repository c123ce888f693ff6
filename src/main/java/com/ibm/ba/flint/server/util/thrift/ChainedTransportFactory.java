package com.ibm.ba.flint.server.util.thrift;

import java.util.LinkedList;
import java.util.List;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;

public class ChainedTransportFactory extends TTransportFactory {

    private final List<TTransportFactory> chain = new LinkedList<>();

    /**
     * Adds a transport factory to the chain, which is invoked in the order of addition! So first added, first applied.
     * To push the application order up add a factory early, to defer it, add it at the end.
     *
     * @param factory A transport factory.
     */
    public void addToChain(TTransportFactory factory) {
        chain.add(factory);
    }

    @Override
    public TTransport getTransport(TTransport trans) throws TTransportException {
        TTransport result = trans;
        for (TTransportFactory factory : chain) {
            result = factory.getTransport(result);
        }
        return result;
    }
}
