package com.ibm.ba.flint.server.util.thrift;

import java.util.Map;
import java.util.TreeMap;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;

/**
 * A processor decorator which also parses contextual information from thrift messages.
 * The thread local {@link #getContextMap()} map will contain the context information carried along with the {@link TMessage}s.
 * <p>Note that this processor expects every message begin to be followed by the context map
 * (an i32 size and that many key/value string pairs).
 */
public class TContextualProcessor implements TProcessor {

    private static final ThreadLocal<Map<String, String>> CONTEXT_MAP = ThreadLocal.withInitial(TreeMap::new);

    private final TProcessor actualProcessor;

    /**
     * @param actualProcessor A processor.
     */
    public TContextualProcessor(TProcessor actualProcessor) {
        this.actualProcessor = actualProcessor;
    }

    /**
     * Answers a thread local context map of strings. The reference to the thread local map object will remain the same.
     *
     * @return A context map.
     */
    public static Map<String, String> getContextMap() {
        return CONTEXT_MAP.get();
    }

    @Override
    public void process(TProtocol inProtocol, TProtocol outProtocol) throws TException {
        Map<String, String> context = getContextMap();
        try {
            // make sure it is clear
            context.clear();

            // decorate the protocol to read the context information from messages
            actualProcessor.process(new TContextReadingProtocol(inProtocol, context), outProtocol);
        } finally {
            context.clear();
        }
    }

    private static class TContextReadingProtocol extends TProtocolDecorator {

        private final Map<String, String> context;

        TContextReadingProtocol(TProtocol protocol, Map<String, String> context) {
            super(protocol);
            this.context = context;
        }

        @Override
        public TMessage readMessageBegin() throws TException {
            TMessage tmesg = super.readMessageBegin();
            readContextMap();
            return tmesg;
        }

        private void readContextMap() throws TException {
            int size = readI32();
            for (int i = 0; i < size; i++) {
                String key = readString();
                String value = readString();
                context.put(key, value);
            }
        }
    }
}
