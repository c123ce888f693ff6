/*
 * Tracks cursors over query results in a concurrent map keyed by random UUID strings, hands them
 * to callers, and closes them on request, all at once, or when they have sat idle too long. Each
 * CursorImpl guards its reader and state with its own read-write lock: touches and the first
 * timeout check take the read lock, while fetch, rewind and close take the write lock. A cached
 * result is pinned when its cursor opens and unpinned when it closes. The row reader opens lazily
 * on the first fetch after open or rewind, and fetch streams rows to a consumer that builds Thrift
 * rows or Avro buffers.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.avro.AvroRowWriter;
import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.collation.CollationUtils;
import com.ibm.ba.flint.server.collation.CollatorKey;
import com.ibm.ba.flint.server.collation.CollatorScope;
import com.ibm.ba.flint.server.request.RequestContext;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.query.CursorOptions;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftListRowWriter;
import com.ibm.ba.flint.util.AutoInterruptibleLock;
import com.ibm.ba.flint.util.AutoLock;
import com.ibm.ba.flint.util.AutoTryLock;
import com.ibm.ba.flint.util.RowReader;
import com.ibm.ba.flint.util.xfun.XFunction0;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.avro.util.ByteBufferOutputStream;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.SparkContext;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enables opening/closing cursors on query results.
 * Also tracks open cursors and enforces timeouts.
 */
public class CursorManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(CursorManager.class);

	/**
	 * Seconds maintenance waits for each cursor lock; if the lock is not acquired in time the
	 * cursor is skipped for this pass, so a long fetch does not stall the sweep over other
	 * cursors.
	 */
	private static final int MAINTENANCE_LOCK_TIMEOUT_SEC = 5;

	/**
	 * Open cursors by id; closeImpl sets the closed flag before removing the entry, so a lookup
	 * can still briefly find a closed cursor, which is why every lookup below also checks
	 * isClosed.
	 */
	private final ConcurrentMap<String, CursorImpl> id2Cursor = new ConcurrentHashMap<>();

	public Cursor openCursor(String queryDesc, CursorOptions cursorOpts, Result result) {
		String cursorId = UUID.randomUUID().toString();
		CursorImpl cursor = new CursorImpl(cursorId, queryDesc, cursorOpts, result);
		// The cursor is registered before pinning; if pinning fails it leaves the map again, so it
		// is never listed or closed, while the exception propagates.
		id2Cursor.put(cursorId, cursor);
		if (result instanceof CachedResult) {
			if (!((CachedResult) result).pin()) {
				id2Cursor.remove(cursorId);
				throw new FlintRuntimeException("Failed to pin result while opening cursor");
			}
		}
		return cursor;
	}

	/**
	 * Returns null both for unknown ids and for cursors that are closed but not yet removed from
	 * the map.
	 */
	public Cursor getCursor(String cursorId) {
		CursorImpl cursor = id2Cursor.get(cursorId);
		if (null == cursor) {
			return null;
		}
		if (cursor.isClosed()) {
			return null;
		}
		return cursor;
	}

	/**
	 * Builds a snapshot list of the open cursors; the concurrent map's iteration tolerates cursors
	 * being added or removed during the loop.
	 */
	public List<Cursor> getAllCursors() {
		ArrayList<Cursor> allCursors = new ArrayList<>();
		for (CursorImpl cursor : id2Cursor.values()) {
			if (cursor.isClosed()) {
				continue;
			}
			allCursors.add(cursor);
		}
		return allCursors;
	}

	/**
	 * The checks before locking skip the lock for missing or closed cursors; the check is repeated
	 * under the read lock because a close can finish while this call waits. A read lock is enough
	 * because the touch only writes the volatile timestamp. Returns false when there is no open
	 * cursor, and turns an interrupted wait into a Thrift general exception.
	 */
	public boolean touchCursor(String cursorId, RequestContext requestContext) throws TException {
		Client client = requestContext.client();
		RequestStatus requestStatus = requestContext.requestStatus();
		CursorImpl cursor = id2Cursor.get(cursorId);
		if (null == cursor) {
			return false;
		}
		if (cursor.isClosed()) {
			return false;
		}
		try (AutoInterruptibleLock lock = new AutoInterruptibleLock(cursor.readLock())) {
			requestStatus.checkCancellation();
			if (cursor.isClosed()) {
				return false;
			}
			cursor.recordTouch();
		} catch (InterruptedException e) {
			LOGGER.warn("Client [id:{}, address:{}] was interrupted during read-lock acquisition for touching cursor "
					+ "[cursorId:{}, requestId:{}]",
					client.getClientId(),
					client.getRemoteAddressString(),
					cursorId,
					requestContext.requestId());
			throw ThriftServerHelper.toGeneralException(requestContext.requestId(), e);
		}
		return true;
	}

	/**
	 * The write lock makes the close wait until any running fetch, rewind or touch on the cursor
	 * has finished. Returns false when the id is unknown or another caller closed the cursor
	 * first.
	 */
	public boolean closeCursor(String cursorId, RequestContext requestContext) throws TException {
		Client client = requestContext.client();
		RequestStatus requestStatus = requestContext.requestStatus();
		CursorImpl cursor = id2Cursor.get(cursorId);
		if (null == cursor) {
			return false;
		}
		if (cursor.isClosed()) {
			return false;
		}
		try (AutoInterruptibleLock lock = new AutoInterruptibleLock(cursor.writeLock())) {
			requestStatus.checkCancellation();
			if (!closeCursor(cursor)) {
				return false;
			}
			LOGGER.trace("Client [id:{}, address:{}] has closed cursor [cursorId:{}, requestId:{}]",
					client.getClientId(),
					client.getRemoteAddressString(),
					cursor.getCursorId(),
					requestContext.requestId());
		} catch (InterruptedException e) {
			LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for closing cursor "
					+ "[cursorId:{}, requestId:{}]",
					client.getClientId(),
					client.getRemoteAddressString(),
					cursor.getCursorId(),
					requestContext.requestId());
			throw ThriftServerHelper.toGeneralException(requestContext.requestId(), e);
		}
		return true;
	}

	/**
	 * Iterates over a copy because closeImpl removes entries from the map during the loop.
	 * AutoLock waits without a timeout, so this blocks until each cursor's current operation ends;
	 * close errors are logged and do not stop the loop.
	 */
	public void closeAllCursorsQuietly() {
		List<CursorImpl> cursors = new LinkedList<>(id2Cursor.values());
		for (CursorImpl cursor : cursors) {
			try (AutoLock lock = new AutoLock(cursor.writeLock())) {
				closeCursorQuietly(cursor);
			}
		}
	}

	private void closeCursorQuietly(CursorImpl cursor) {
		try {
			closeCursor(cursor);
		} catch (Exception e) {
			LOGGER.error("Unexpected error while closing cursor", e);
		}
	}

	/**
	 * Callers hold the cursor's write lock; returns false when the cursor was already closed, true
	 * when this call closed it.
	 */
	private boolean closeCursor(CursorImpl cursor) {
		if (cursor.isClosed()) {
			return false;
		}
		cursor.closeImpl();
		return true;
	}

	/**
	 * Checks each cursor in two phases: a cheap timeout test under the read lock, then, only if
	 * that says timed out, a second test under the write lock, because a fetch or touch between
	 * the two phases can refresh the cursor. An exception in the first phase leaves hasTimeout
	 * false, so the cursor is skipped until the next call.
	 */
	void maintainCursors() {
		List<CursorImpl> cursors = new LinkedList<>(id2Cursor.values());
		for (CursorImpl cursor : cursors) {
			if (cursor.isClosed()) {
				continue;
			}
			boolean hasTimeout = false;
			try (AutoTryLock lock = new AutoTryLock(cursor.readLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
				if (!lock.wasAcquired()) {
					continue;
				}
				if (cursor.isClosed()) {
					continue;
				}
				hasTimeout = cursor.isTimedOut();
			} catch (Exception e) {
				LOGGER.error("Unexpected error while handling cursor timeout", e);
			}
			if (!hasTimeout) {
				continue;
			}
			try (AutoTryLock lock = new AutoTryLock(cursor.writeLock(), MAINTENANCE_LOCK_TIMEOUT_SEC, TimeUnit.SECONDS)) {
				if (!lock.wasAcquired()) {
					continue;
				}
				if (cursor.isClosed()) {
					continue;
				}
				if (!cursor.isTimedOut()) {
					continue;
				}
				LOGGER.warn("Cursor [cursorId:{}] has expired due to inactivity ({} seconds since last touch)",
						cursor.getCursorId(),
						Duration.between(cursor.getTouchedTime(), Instant.now()).getSeconds());
				closeCursorQuietly(cursor);
			} catch (Exception e) {
				LOGGER.error("Unexpected error while handling cursor timeout", e);
			}
		}
	}

	/**
	 * Inner (non-static) class so that closeImpl can remove the cursor from the manager's map.
	 */
	class CursorImpl implements Cursor {
		private final String cursorId;
		private final String queryDesc;
		private final CursorOptions cursorOpts;
		private final Result result;
		private final Instant createdTime;
		/**
		 * Running total over the cursor's whole life; rewind does not reset it.
		 */
		private final AtomicLong totalRowsFetched = new AtomicLong(0L);

		/**
		 * Non-fair lock; one instance guards each cursor's reader and its exhausted and closed
		 * flags.
		 */
		private final ReadWriteLock rwLock = new ReentrantReadWriteLock(false);

		// state which can only be accessed underneath lock
		private RowReader reader; // null if not open
		/**
		 * The volatile fields let the isClosed, isExhausted and getTouchedTime checks made outside
		 * the lock see the latest values.
		 */
		private volatile Instant touchedTime; // not null
		private volatile boolean closed = false;
		private volatile boolean exhausted = false;

		CursorImpl(String cursorId, String queryDesc, CursorOptions cursorOpts, Result result) {
			this.cursorId = cursorId;
			this.queryDesc = queryDesc;
			this.cursorOpts = cursorOpts;
			this.result = result;
			this.reader = null; // unnecessary but prevents mistake
			this.createdTime = Instant.now();
			this.touchedTime = this.createdTime;
		}

		@Override
		public String getCursorId() {
			return cursorId;
		}

		@Override
		public String getQueryDesc() {
			return queryDesc;
		}

		@Override
		public Schema getSchema() {
			return result.getSchema();
		}

		@Override
		public CursorOptions getCursorOptions() {
			return cursorOpts;
		}

		@Override
		public Instant getCreatedTime() {
			return createdTime;
		}

		@Override
		public Instant getTouchedTime() {
			return touchedTime;
		}

		private void recordTouch() {
			touchedTime = Instant.now();
		}

		/**
		 * Strictly after the deadline: with idleSeconds 60, a cursor touched exactly 60 seconds
		 * ago is not timed out, one touched 61 seconds ago is.
		 */
		private boolean isTimedOut() {
			if (isClosed()) {
				return false;
			}
			return Instant.now().isAfter(getTouchedTime().plusSeconds(cursorOpts.idleSeconds));
		}

		@Override
		public long getNumRowsFetched() {
			return totalRowsFetched.get();
		}

		@Override
		public boolean isExhausted() {
			return exhausted;
		}

		@Override
		public boolean isClosed() {
			return closed;
		}

		/**
		 * Called with the write lock held. Setting closed first makes concurrent lookups and
		 * checks refuse the cursor before its resources are released.
		 */
		void closeImpl() {
			if (isClosed()) {
				return;
			}
			closed = true;
			closeReaderQuietly();
			// IMPORTANT: remove cursor from map *after* setting 'closed=true' !
			id2Cursor.remove(cursorId);
			// unpinning needs to happen *after* closing cursor reader
			if (result instanceof CachedResult) {
				((CachedResult) result).unpin();
			}
		}

		@Override
		public void rewind(RequestContext requestContext) throws TException {
			Client client = requestContext.client();
			try (AutoInterruptibleLock lock = new AutoInterruptibleLock(writeLock())) {
				if (isClosed()) {
					return;
				}
				requestContext.requestStatus().checkCancellation();
				recordTouch();
				closeReaderQuietly();
				exhausted = false;
				LOGGER.debug("Client [id:{}, address:{}] has rewound cursor [cursorId:{}, requestId:{}]",
						client.getClientId(),
						client.getRemoteAddressString(),
						getCursorId(),
						requestContext.requestId());
			} catch (InterruptedException e) {
				LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition for rewinding "
						+ "cursor [cursorId:{}, requestId:{}]",
						client.getClientId(),
						client.getRemoteAddressString(),
						getCursorId(),
						requestContext.requestId());
				throw ThriftServerHelper.toGeneralException(requestContext.requestId(), e);
			}
		}

		@Override
		public int fetch(RowConsumer consumer, int maxRows, RequestContext requestContext) throws TException {
			Client client = requestContext.client();
			SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
			Query query = result.getQuery();
			Optional<CollatorKey> collatorKey = query.getCollatorKey();
			Optional<CollatorScope> collatorScope = query.getCollatorScope();
			return CollationUtils.callWithCollation(
					XFunction0.make(() -> {
						try (AutoInterruptibleLock lock = new AutoInterruptibleLock(writeLock())) {
							if (isClosed()) {
								return 0;
							}
							requestContext.requestStatus().checkCancellation();
							recordTouch();
							int numFetched;
							try {
								numFetched = doFetch(consumer, maxRows, requestContext);
							} catch (Exception e) {
								LOGGER.error("Failed to fetch rows", e);
								throw ThriftServerHelper.toTException(e, requestContext.requestStatus());
							}
							recordTouch();
							LOGGER.debug("Client [id:{}, address:{}] has fetched {} rows from cursor "
									+ "[cursorId:{}, requestId:{}]",
									client.getClientId(),
									client.getRemoteAddressString(),
									numFetched,
									getCursorId(),
									requestContext.requestId());
							return numFetched;
						} catch (InterruptedException e) {
							LOGGER.warn("Client [id:{}, address:{}] was interrupted during write-lock acquisition "
									+ "for fetching rows from cursor [cursorId:{}, requestId:{}]",
									client.getClientId(),
									client.getRemoteAddressString(),
									getCursorId(),
									requestContext.requestId());
							throw ThriftServerHelper.toGeneralException(requestContext.requestId(), e);
						}
					}, TException.class),
					collatorKey,
					collatorScope,
					sparkContext).call();
		}

		@Override
		public List<Row> fetchRowsList(int maxRows, RequestContext requestContext) throws TException {
			List<Row> rows = new ArrayList<>();
			try (ThriftListRowWriter writer = new ThriftListRowWriter(getSchema(), rows)) {
				if (0 != fetch(writer::writeRow, maxRows, requestContext)) {
					return rows;
				}
			}
			return Collections.emptyList();
		}

		@Override
		public List<ByteBuffer> fetchRowsAvro(int maxRows, RequestContext requestContext) throws TException {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream();
			try (AvroRowWriter writer = new AvroRowWriter(getSchema(), bbos)) {
				if (0 == fetch(writer::writeRow, maxRows, requestContext)) {
					return Collections.emptyList();
				}
			} catch (IOException e) {
				LOGGER.error("Failed to initialize AvroRowWriter", e);
				throw ThriftServerHelper.toTException(e, requestContext.requestStatus());
			}
			// buffers are taken only after the writer has been closed
			return bbos.getBufferList();
		}

		/**
		 * Reads up to maxRows rows into the consumer. With 25 rows and maxRows 10, calls return
		 * 10, 10 and 5, and the third sets exhausted. With exactly 20 rows the second call stops
		 * at the limit without probing, so exhausted is only set by a third call that returns 0. A
		 * maxRows of zero or less still opens the reader but reads nothing.
		 */
		private int doFetch(RowConsumer consumer, int maxRows, RequestContext requestContext) throws Exception {
			if (exhausted || closed) {
				return 0;
			}
			if (null == reader) {
				// delayed open (first fetch or after rewind)
				openReader(requestContext);
			}
			int numFetched = 0;
			while (numFetched < maxRows) {
				if (!reader.hasMore()) {
					exhausted = true;
					break;
				}
				consumer.accept(reader.readRow());
				++numFetched;
			}
			totalRowsFetched.addAndGet(numFetched);
			return numFetched;
		}

		/**
		 * Both checks guard the lazy open: a reader left open would be replaced without being
		 * closed, and a closed cursor must not open a new one.
		 */
		private void openReader(RequestContext requestContext) throws IOException {
			if (null != reader) {
				throw new IllegalStateException("reader was already open");
			}
			if (closed) {
				throw new IllegalStateException("cursor was closed");
			}
			reader = result.openReader(requestContext);
		}

		/**
		 * The reader is set to null in finally even when close throws, so the next fetch opens a
		 * new reader instead of reusing a failed one.
		 */
		private void closeReaderQuietly() {
			if (null == reader) {
				return;
			}
			try {
				reader.close();
			} catch (Exception e) {
				LOGGER.error("Failed to close row reader", e);
			} finally {
				reader = null;
			}
		}

		private Lock readLock() {
			return rwLock.readLock();
		}

		private Lock writeLock() {
			return rwLock.writeLock();
		}

		@Override
		public String toString() {
			// Reflection includes every field, the reader and lock included.
			return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}
	}
}
