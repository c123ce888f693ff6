package com.ibm.ba.flint.server;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

import com.ibm.ba.flint.thrift.buffer.RowBufferService;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.ibm.ba.flint.thrift.dataset.DatasetService;
import com.ibm.ba.flint.thrift.query.QueryService;
import com.ibm.ba.flint.thrift.testing.TestingService;

/**
 * A Thrift client as the server's users build it: a socket, the compact protocol, the context map
 * written right after every message header, and the multiplexed service name. One connection is
 * one client id.
 */
public final class TestClient implements AutoCloseable {

	/** Sent with every call; TContextualProcessor reads it after the message header. */
	public final Map<String, String> context = new TreeMap<>();

	private final TTransport transport;
	private final TProtocol protocol;

	public TestClient(int port) throws TException {
		this(new TSocket("localhost", port));
		transport.open();
	}

	/** For a transport that is already open, such as a TLS socket. */
	public TestClient(TTransport transport) {
		this.transport = transport;
		this.protocol = new ContextProtocol(new TCompactProtocol(transport));
	}

	public CoreService.Client core() {
		return new CoreService.Client(service("CoreService"));
	}

	public DatasetService.Client dataset() {
		return new DatasetService.Client(service("DatasetService"));
	}

	public QueryService.Client query() {
		return new QueryService.Client(service("QueryService"));
	}

	public RowBufferService.Client rowBuffer() {
		return new RowBufferService.Client(service("RowBufferService"));
	}

	public TestingService.Client testing() {
		return new TestingService.Client(service("TestingService"));
	}

	/** TestingService.launchBusySparkJob on this connection, in the background. */
	public CompletableFuture<Boolean> busyJob(int seconds) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return testing().launchBusySparkJob(seconds);
			} catch (TException ex) {
				throw new IllegalStateException(ex);
			}
		});
	}

	private TProtocol service(String name) {
		return new TMultiplexedProtocol(protocol, name);
	}

	@Override
	public void close() {
		transport.close();
	}

	private final class ContextProtocol extends TProtocolDecorator {

		ContextProtocol(TProtocol protocol) {
			super(protocol);
		}

		@Override
		public void writeMessageBegin(TMessage message) throws TException {
			super.writeMessageBegin(message);
			writeI32(context.size());
			for (Map.Entry<String, String> entry : context.entrySet()) {
				writeString(entry.getKey());
				writeString(entry.getValue());
			}
		}
	}
}
