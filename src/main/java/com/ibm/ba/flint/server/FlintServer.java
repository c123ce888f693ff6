/*
 * Runs a Thrift RPC server on a given server transport, backed by a Spark session and the managers
 * it builds around that session. run() builds every component in startUp, blocks in serve() and
 * always tears down in shutDown, while another thread uses stop, quiesce and the await methods.
 * Two latches link the threads: runningLatch is counted down in the event handler's preServe, and
 * stoppedLatch only after shutDown has finished. Each connection gets a ClientImpl, which is
 * tracked in the clients queue from createContext to deleteContext and exposed to listeners. An
 * instance can run only once.
 */
package com.ibm.ba.flint.server;

import com.ibm.ba.flint.server.buffer.BufferManager;
import com.ibm.ba.flint.server.bus.MessageBus;
import com.ibm.ba.flint.server.dataset.DatasetManager;
import com.ibm.ba.flint.server.logging.ApplyRequestMdcDecorator;
import com.ibm.ba.flint.server.logging.EncodeMdcToLocalPropsDecorator;
import com.ibm.ba.flint.server.query.QueryManager;
import com.ibm.ba.flint.server.request.RequestDecoratorChain;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.request.SetDummyCallSiteDecorator;
import com.ibm.ba.flint.server.request.SetRequestPriorityDecorator;
import com.ibm.ba.flint.server.request.WorkloadManager;
import com.ibm.ba.flint.server.services.ServiceRegistrar;
import com.ibm.ba.flint.server.services.handlers.DatasetServiceHandler;
import com.ibm.ba.flint.server.services.handlers.QueryServiceHandler;
import com.ibm.ba.flint.server.udf.UDFRegistrar;
import com.ibm.ba.flint.server.util.thrift.ChainedTransportFactory;
import com.ibm.ba.flint.server.util.thrift.DelegatingTransport;
import com.ibm.ba.flint.server.util.thrift.TContextualProcessor;
import com.ibm.ba.flint.spark.ScalaUtils;
import com.ibm.ba.flint.spark.SparkSessionExtensionsInjectorRegistrar;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import com.ibm.ba.flint.thrift.types.ResultSet;
import com.ibm.ba.flint.thrift.util.TSocketHack;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.scheduler.ActiveJob;
import org.apache.spark.scheduler.DAGScheduler;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.SparkSessionExtensions;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.ServerContext;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TServerEventHandler;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.mutable.HashSet;
import scala.runtime.BoxedUnit;

public class FlintServer implements Runnable {

	/**
	 * Upper bound in seconds that stopSpark waits, after cancelling all jobs, for the DAG
	 * scheduler's active job set to drain before it stops the session.
	 */
	private final static long ACTIVE_JOB_STOP_TIMEOUT_SEC = 15;
	private final static Logger LOGGER = LoggerFactory.getLogger(FlintServer.class);
	
	private final TServerTransport serverTransport;
	/**
	 * Port the listening socket is bound to, or -1 when the transport is not a TServerSocket and
	 * so has no readable port.
	 */
	private final int localPort;
	private final FlintEnv env;
	private final ServiceRegistrar serviceRegistrar;
	private final UDFRegistrar udfRegistrar;
	private final SparkSessionExtensionsInjectorRegistrar extRegistrar;
	/**
	 * Holds one entry per open connection: added in createContext and removed in deleteContext;
	 * getClients copies it and dropAllClients closes whatever is left at shutdown.
	 */
	private final ConcurrentLinkedQueue<ClientImpl> clients = new ConcurrentLinkedQueue<>();
	/**
	 * Counted down in preServe, when the Thrift server is about to accept connections; isRunning,
	 * awaitRunning and stop depend on it.
	 */
	private final CountDownLatch runningLatch = new CountDownLatch(1);
	/**
	 * Counted down at the end of run(), after shutDown, so hasStopped and awaitStopped report the
	 * end of the full teardown, not only of serve().
	 */
	private final CountDownLatch stoppedLatch = new CountDownLatch(1);
	/**
	 * Assigned only by initializeThriftServer during startUp, so it is still null if startUp
	 * failed earlier; stop and close check for that.
	 */
	private volatile TServer thriftServer;
	private volatile boolean started = false;
	private volatile boolean stopRequested = false;
	private volatile FlintServerListener serverListener;
	private volatile KeepAliveMonitor keepAliveMonitor;
   
	/**
	 * Only reads the port and builds the environment and registrars; no component starts before
	 * run(). A null argument throws NullPointerException.
	 */
	FlintServer( TServerTransport theServerTransport, FlintConf theFlintConf, SparkConf theSparkConf ) {
		Objects.requireNonNull( theServerTransport );
		Objects.requireNonNull( theFlintConf );
		Objects.requireNonNull( theSparkConf );
		serverTransport = theServerTransport;
		if( serverTransport instanceof TServerSocket )
			localPort = ( ( TServerSocket )serverTransport ).getServerSocket().getLocalPort();
		else
			localPort = -1;
		env = new FlintEnv( theFlintConf, theSparkConf );
		serviceRegistrar = new ServiceRegistrar();
		udfRegistrar = new UDFRegistrar();
		extRegistrar = new SparkSessionExtensionsInjectorRegistrar();
		}
   
	/**
	 * Worker threads are daemon threads, so open client connections do not keep the JVM alive.
	 * shutdownNow() does not interrupt the workers: their running requests are cancelled by
	 * shutDown().
	 */
	private static ExecutorService createThriftExecutorService( int minWorkers, int maxWorkers ) {
		// Keeps minWorkers core threads and grows to maxWorkers; because a SynchronousQueue holds
		// no tasks, a connection that arrives while all maxWorkers threads are busy is rejected by
		// the executor instead of being queued.
		return new ThreadPoolExecutor(
			minWorkers,
			maxWorkers,
			60L,TimeUnit.SECONDS,
			new SynchronousQueue<>(),
			( r )-> {
				Thread worker = new Thread( r );
				worker.setDaemon( true );
				// The thread id is the suffix, for example "Flint.Worker-42".
				worker.setName( "Flint.Worker-" + worker.getId() );
				return worker;
				}
			) {
			@Override
			public List<Runnable> shutdownNow() {
				// The empty list is exact, since the SynchronousQueue never holds tasks that are
				// waiting to run.
				shutdown();
				return new ArrayList<>();
				}
			};
		}
   
	/**
	 * Recursively unwraps DelegatingTransport layers until it reaches a TSocket; for example a
	 * wrapper around a wrapper around a TSocket yields that TSocket after two recursive calls, and
	 * any other transport yields empty.
	 */
	private static Optional<TSocket> getTSocket( TTransport trans ) {
		if( trans instanceof TSocket )
			return Optional.of( ( TSocket )trans );
		else if( trans instanceof DelegatingTransport ) {
			DelegatingTransport delegatingTrans = ( DelegatingTransport )trans;
			return getTSocket( delegatingTrans.getDelegate() );
			}
		return Optional.empty();
		}
   
	public FlintEnv flintEnv() {
		return env;
		}
   
	public int getLocalPort() {
		return localPort;
		}
   
	public Optional<FlintServerListener> getServerListener() {
		return Optional.ofNullable( serverListener );
		}
   
	public void setServerListener( FlintServerListener theServerListener ) {
		serverListener = theServerListener;
		}
   
	public List<String> getDiscoveredServiceNames() {
		return serviceRegistrar.getDiscoveredServiceNames();
		}
   
	public List<String> getRegisteredServiceNames() {
		return serviceRegistrar.getRegisteredServiceNames();
		}
   
	/**
	 * Returns a snapshot copy, so later connects and disconnects do not change it and the caller
	 * may modify it.
	 */
	public List<Client> getClients() {
		return new ArrayList<>( clients );
		}
   
	@Override
	public void run() {
		if( hasStarted() )
			throw new IllegalStateException( "Server was already started" );
		if( isStopRequested() )
			return;
		// The listener is read once here, so one set after run() begins gets none of run's
		// callbacks, though client callbacks read it afresh.
		Optional<FlintServerListener> listener = getServerListener();
		LOGGER.info( "Server is starting" );
		started = true;
		listener.ifPresent( l->l.onServerStarting( this ) );
		try {
			startUp();
			listener.ifPresent( l->l.onServerStarted( this ) );
			// Blocks until stop() makes the server leave its accept loop, then falls through to
			// the finally block.
			thriftServer.serve();
			}
		catch( Throwable ex ) {
			LOGGER.error( "Unexpected exception", ex );
			}
		finally {
			LOGGER.info( "Server is stopping" );
			listener.ifPresent( l->l.onServerStopping( this ) );
			// Also runs when startUp failed part way; each stop helper skips a component that was
			// never set in the environment.
			shutDown();
			// Counted down before onServerStopped, so awaitStopped can return while listeners are
			// still being told.
			stoppedLatch.countDown();
			listener.ifPresent( l->l.onServerStopped( this ) );
			}
		}
   
	/**
	 * Runs run() on a new thread named "Flint.Server"; with asDaemon true that thread does not
	 * keep the JVM alive.
	 */
	public void runInBackground( boolean asDaemon ) {
		Thread t = new Thread( this );
		t.setDaemon( asDaemon );
		t.setName( "Flint.Server" );
		t.start();
		}
   
	public boolean hasStarted() {
		return started;
		}
   
	/**
	 * True only from preServe until stop is requested; it becomes false again after stop although
	 * the latch stays at zero.
	 */
	public boolean isRunning() {
		return runningLatch.getCount() == 0 && !isStopRequested() ;
		}
   
	/**
	 * Returns true at once if the latch is already zero; otherwise it waits for the remaining time
	 * and recomputes it on each pass.
	 */
	public boolean awaitRunning( long timeoutMillis ) throws InterruptedException {
		long timeoutNanos = TimeUnit.MILLISECONDS.toNanos( timeoutMillis );
		long startNanos = System.nanoTime();
		while( runningLatch.getCount() > 0 ) {
			// Example: for 500 ms and 120 ms already spent, 380,000,000 ns remain; a negative
			// remainder ends with false, and if startUp fails this is how the call ends.
			long nanosLeft = ( timeoutNanos - ( System.nanoTime() - startNanos ) );
			if( nanosLeft < 0 )
				return false;
			if( runningLatch.await( nanosLeft, TimeUnit.NANOSECONDS ) )
				break;
			}
		return true;
		}
   
	/**
	 * Throws IllegalStateException if run() never started. Setting stopRequested first makes
	 * isRunning false at once, before the wait below.
	 */
	public synchronized void stop() {
		if( !hasStarted() )
			throw new IllegalStateException( "Server was not started" );
		stopRequested = true;
		// Waits until preServe has counted down runningLatch, so that setShouldStop and stop reach
		// a Thrift server that is actually serving. The wait releases the monitor, so that run()
		// can go on with the synchronized startUp or shutDown meanwhile. The check every 100 ms
		// also ends the wait if run() failed during startUp and already finished, since
		// runningLatch would then never reach zero. An interrupt ends the wait and restores the
		// interrupt flag.
		for(;;) {
			try {
				if( runningLatch.getCount() == 0 )
					break;
				wait( 100 );
				}
			catch( InterruptedException ex ) {
				Thread.currentThread().interrupt();
				break;
				}
			if( hasStopped() )
				break;
			}
		// Null here means startUp failed before the Thrift server was built, so only the transport
		// is closed.
		if( null != thriftServer ) {
			thriftServer.setShouldStop( true );
			thriftServer.stop();
			}
		serverTransport.close();
		}
   
	/**
	 * Returns true at once when not running. Otherwise it marks the request manager quiesced and
	 * polls every 100 ms until no request is active, returning true when drained and false on
	 * timeout or interrupt.
	 */
	public synchronized boolean quiesce( long timeoutSeconds ) {
		if( !isRunning() )
			return true;
		RequestManager requestMan = flintEnv().getRequestManager();
		Instant start = Instant.now();
		requestMan.setQuiesced( true );
		// The quiesced flag stays set whatever this returns; only unquiesce clears it.
		while( requestMan.hasActiveRequests() ) {
			// getSeconds truncates, so with timeoutSeconds 5 the call gives up only once five
			// whole seconds have passed, not at 4.9.
			if( Duration.between( start, Instant.now() ).getSeconds() >= timeoutSeconds )
				return false;
			try {
				Thread.sleep( 100 );
				}
			catch( InterruptedException ex ) {
				return false;
				}
			}
		return true;
		}
   
	/**
	 * Clears the quiesced flag set by quiesce; does nothing when the server is not running.
	 */
	public synchronized void unquiesce() {
		if( !isRunning() )
			return;
		RequestManager requestMan = flintEnv().getRequestManager();
		requestMan.setQuiesced( false );
		}
   
	public boolean isStopRequested() {
		return stopRequested;
		}
   
	public boolean hasStopped() {
		return stoppedLatch.getCount() == 0;
		}
   
	/**
	 * Works like awaitRunning on stoppedLatch, but throws IllegalStateException if run() never
	 * started.
	 */
	public boolean awaitStopped( long timeoutMillis ) throws InterruptedException {
		if( !hasStarted() )
			throw new IllegalStateException( "Server was not started" );
		long timeoutNanos = TimeUnit.MILLISECONDS.toNanos( timeoutMillis );
		long startNanos = System.nanoTime();
		while( stoppedLatch.getCount() > 0 ) {
			long nanosLeft = ( timeoutNanos - ( System.nanoTime() - startNanos ) );
			if( nanosLeft < 0 )
				return false;
			if( stoppedLatch.await( nanosLeft, TimeUnit.NANOSECONDS ) )
				break;
			}
		return true;
		}
   
	/**
	 * A started server gets the full stop(); one never started only has its transport closed,
	 * since thriftServer is built inside run().
	 */
	public synchronized void close() {
		if( hasStarted() )
			stop();
		else {
			if( null != thriftServer ) {
				thriftServer.setShouldStop( true );
				thriftServer.stop();
				}
			serverTransport.close();
			}
		}

	/**
	 * Makes the environment active, then builds each component in this order and stores it in env
	 * for the later ones. warmUp runs last, after the Thrift server is built but before serve().
	 */
	private synchronized void startUp() throws Exception {
		FlintEnv.setActiveEnv( env );
		startScheduler();
		startMessageBus();
		startSpark();
		startDatasetManagement();
		startQueryManagement();
		startBufferManagement();
		startRequestManagement();
		initializeThriftServer();
		warmUp();
		}

	/**
	 * Cancels requests first, before stopping the managers and Spark they use, and drops remaining
	 * clients near the end. Each helper clears or skips its env entry, so this also works after a
	 * partial startUp.
	 */
	private synchronized void shutDown() {
		stopRequestManagement();
		stopBufferManagement();
		stopQueryManagement();
		stopDatasetManagement();
		serviceRegistrar.terminateRegistered();
		stopSpark();
		stopMessageBus();
		stopScheduler();
		stopKeepAliveMonitor();
		dropAllClients();
		FlintEnv.setActiveEnv( null );
		}

	/**
	 * Three daemon threads named "Flint.Scheduler-<id>", shared through env.
	 */
	private void startScheduler() {
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool( 3,( r )-> {
			Thread t = new Thread( r );
			t.setDaemon( true );
			t.setName( "Flint.Scheduler-" + t.getId() );
			return t;
			} );
      env.setScheduler( scheduler );
		}
   
	/**
	 * shutdown accepts no new tasks and does not interrupt tasks that are running.
	 */
	private void stopScheduler() {
		ScheduledExecutorService scheduler = env.getScheduler();
		if( null != scheduler )
			scheduler.shutdown();
		}
   
	/**
	 * The bus is started before it is stored, so env never holds a bus that has not started.
	 */
	private void startMessageBus() throws InterruptedException {
		MessageBus messageBus = new MessageBus();
		messageBus.start();
		env.setMessageBus( messageBus );
		}
   
	private void stopMessageBus() {
		MessageBus messageBus = env.getMessageBus();
		if( null != messageBus ) {
			try {
				messageBus.stop();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while stopping MessageBus", ex );
				}
			}
		}
   
	/**
	 * UDFs are registered only after the session is stored in env.
	 */
	private void startSpark() {
		SparkConf sparkConf = env.getSparkConf();
		SparkSession sparkSession = SparkSession
			.builder()
			.config( sparkConf )
			.withExtensions( ScalaUtils.toScalaFunction( this::configureSparkExtensions ) )
			.getOrCreate();
		env.setSparkSession(sparkSession);
		udfRegistrar.register( env );
		}
   
	/**
	 * Adapter given to Spark as a Scala function: it hands the extensions object to each
	 * discovered injector in turn and returns Unit, as the Scala signature requires.
	 */
	private BoxedUnit configureSparkExtensions( SparkSessionExtensions extensions ) {
		extRegistrar.getDiscoveredInjectors().forEach( i->{ i.injectExtensions( extensions ); } );
		return BoxedUnit.UNIT;
		}
   
	/**
	 * Cancel, wait and stop each sit in their own try so that a failure in one does not skip the
	 * rest.
	 */
	private void stopSpark() {
		SparkSession sparkSession = env.getSparkSession();
		if( null != sparkSession ) {
			try {
				sparkSession.sparkContext().cancelAllJobs();
				}
			catch( IllegalStateException ex ) {
				// IllegalStateException is ignored here and below; Spark throws it, for example,
				// for calls on a context that has already stopped.
				;
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while cancelling all Spark jobs", ex );
				}
			try {
				// cancelAllJobs does not wait for jobs to end, so this waits up to
				// ACTIVE_JOB_STOP_TIMEOUT_SEC for them to leave the scheduler.
				waitForActiveJobsToFinish( Duration.ofSeconds( ACTIVE_JOB_STOP_TIMEOUT_SEC ) );
				}
			catch( IllegalStateException ex ) {
				;
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while waiting for Spark jobs to finish", ex );
				}
			try {
				sparkSession.stop();
				}
			catch( IllegalStateException ex ) {
				;
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while stopping Spark", ex );
				}
			}
		// Cleared even when no session exists, so a later getOrCreate builds a new session instead
		// of returning a stopped one.
		SparkSession.clearActiveSession();
		SparkSession.clearDefaultSession();
		}
   
	private void startDatasetManagement() {
		DatasetManager datasetManager = new DatasetManager( env );
		datasetManager.start();
		env.setDatasetManager( datasetManager );
		}
   
	private void stopDatasetManagement() {
		DatasetManager datasetManager = env.getDatasetManager();
		if( null != datasetManager ) {
			try {
				datasetManager.stop();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpted error while stopping dataset manager", ex );
				}
				finally {
					// Cleared in finally, so a failed stop is not tried again by a later shutDown.
					env.setDatasetManager( null );
					}
			}
		}
   
	private void startQueryManagement() throws Exception {
		QueryManager queryManager = new QueryManager( env );
		queryManager.start();
		env.setQueryManager( queryManager );
		}
   
	private void stopQueryManagement() {
		QueryManager queryManager = env.getQueryManager();
		if( null != queryManager) {
			try {
				queryManager.stop();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while stopping query manager", ex );
				}
			finally {
				env.setQueryManager( null );
				}
			}
		}
   
	private void startBufferManagement() throws IOException {
		BufferManager bufferManager = new BufferManager( env );
		bufferManager.start();
		env.setBufferManager( bufferManager );
		}
   
	private void stopBufferManagement() {
		BufferManager bufferManager = env.getBufferManager();
		if( null != bufferManager) {
			try {
				bufferManager.stop();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while stopping row buffer manager", ex );
				}
			finally {
				env.setBufferManager( null );
				}
			}
		}
   
	/**
	 * Adds ApplyRequestMdc and SetRequestPriority, then SetDummyCallSite only when the Spark UI is
	 * disabled.
	 */
	private void startRequestManagement() {
		RequestDecoratorChain requestDecoratorChain = new RequestDecoratorChain();
		requestDecoratorChain.addLast( new ApplyRequestMdcDecorator() );
		requestDecoratorChain.addLast( new SetRequestPriorityDecorator() );
		if( env.getFlintConf().getBooleanWithDefault( FlintConf.PROP_SPARK_UI_DISABLED, FlintConf.DEFAULT_SPARK_UI_DISABLED ) )
			requestDecoratorChain.addLast( new SetDummyCallSiteDecorator() );
		// Added at the front last, so the final order is EncodeMdcToLocalProps, ApplyRequestMdc,
		// SetRequestPriority, then SetDummyCallSite if present.
		requestDecoratorChain.addFirst( new EncodeMdcToLocalPropsDecorator() );
		env.setRequestDecoratorChain( requestDecoratorChain );
		RequestManager requestManager = new RequestManager( env );
		env.setRequestManager( requestManager );
		WorkloadManager workloadManager = new WorkloadManager( env );
		workloadManager.start();
		env.setWorkloadManager( workloadManager );
		}
   
	/**
	 * Cancels active requests before stopping the workload manager; each env entry is cleared in
	 * finally even if its step throws.
	 */
	private void stopRequestManagement() {
		RequestManager requestManager = env.getRequestManager();
		if( null != requestManager ) {
			try {
				requestManager.cancelAllRequests();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while cancelling all active requests", ex );
				}
			finally {
				env.setRequestManager( null );
				}
			}
		WorkloadManager workloadManager = env.getWorkloadManager();
		if( null != workloadManager ) {
			try {
				workloadManager.stop();
				}
			catch( Exception ex ) {
				LOGGER.error( "Unexpected error while stopping workload manager", ex );
				}
			finally {
				env.setWorkloadManager( null );
				}
			}
		}
   
	/**
	 * Polls the DAG scheduler's active job set, sleeping at most 2 s between checks, until it is
	 * empty, the timeout runs out or the thread is interrupted.
	 */
	private void waitForActiveJobsToFinish( Duration timeout ) {
		SparkContext sparkContext = env.getSparkSession().sparkContext();
		DAGScheduler dagSched = sparkContext.dagScheduler();
		Instant startTime = Instant.now();
		for(;;) {
			HashSet<ActiveJob> activeJobs = dagSched.activeJobs();
			if( activeJobs.isEmpty() )
				break;
			// Example: with a 15 s timeout and 13.5 s elapsed, 1.5 s remain and the sleep is 1500
			// ms; on the next pass the remainder is zero or negative and the loop ends with a
			// warning.
			Duration timeRemaining = timeout.minus( Duration.between( startTime, Instant.now() ) );
			if( timeRemaining.isZero() || timeRemaining.isNegative() ) {
				LOGGER.warn( "Timed out waiting for active Spark jobs to complete ({} remaining)", activeJobs.size() );
				break;
				}
			try {
				LOGGER.warn( "Waiting for {} active Spark job(s) complete. Timeout will occur in {} second(s).", activeJobs.size(), timeRemaining.getSeconds() );
				Thread.sleep( Math.min( 2000L, timeRemaining.toMillis() ) );
				}
			catch( InterruptedException ex ) {
				break;
				}
			}
		LOGGER.info( "There are no active Spark jobs - proceeding with shutdown" );
		}

	/**
	 * Clients must use the compact protocol and, because of the multiplexed processor, name the
	 * service on each call.
	 */
	private void initializeThriftServer() {
		ChainedTransportFactory chainedTransFactory = new ChainedTransportFactory();
		FlintConf flintConf = env.getFlintConf();
		// The SynchronousQueue hands every connection straight to a worker thread. With the
		// default maximum of Integer.MAX_VALUE, each concurrent client gets its own thread, and
		// idle threads above the minimum exit after 60 seconds. When the server stops, libthrift
		// calls shutdownNow() on the executor, which only shuts it down, and a stopTimeoutVal of 0
		// means it does not wait for the workers.
		TThreadPoolServer.Args args = new TThreadPoolServer.Args( serverTransport )
			.processor( createServiceProcessor() )
			.protocolFactory( new TCompactProtocol.Factory() )
			.transportFactory( chainedTransFactory )
			.executorService(
				createThriftExecutorService(
					flintConf.getIntWithDefault( FlintConf.PROP_WORKERS_MIN, FlintConf.DEFAULT_WORKERS_MIN ),
					flintConf.getIntWithDefault( FlintConf.PROP_WORKERS_MAX, FlintConf.DEFAULT_WORKERS_MAX )
					)
				)
			.stopTimeoutVal( 0 )
			;
		thriftServer = new TThreadPoolServer( args );
		// Must be set before serve(), since its preServe counts down runningLatch; without it
		// isRunning would stay false and stop() would wait until run() ended.
		thriftServer.setServerEventHandler( new ServerEventHandler() );
		}

	/**
	 * The registrar sets up each service with this server and registers its processor in the
	 * multiplexed processor, which is then wrapped in a TContextualProcessor.
	 */
	private TProcessor createServiceProcessor() {
		TMultiplexedProcessor multiplexedProcessor = new TMultiplexedProcessor();
		serviceRegistrar.initializeAndRegister( multiplexedProcessor, this );
		return new TContextualProcessor( multiplexedProcessor );
		}
   
	/**
	 * Closes the transports of clients still listed after the Thrift server has stopped.
	 */
	private void dropAllClients() {
		for( ClientImpl client : clients ) {
			if( client.isOpen() )
				client.close();
			}
		}
   
	/**
	 * Called from preServe; does nothing unless the stdin keep-alive flag is set, and it is off by
	 * default. The volatile field lets shutDown on the server thread see the monitor.
	 */
	private void startKeepAliveMonitor() {
		boolean keepAliveByStdIn = env.getFlintConf().getBooleanWithDefault( FlintConf.PROP_KEEP_ALIVE_BY_STDIN, false );
		if( keepAliveByStdIn ) {
			KeepAliveMonitor monitor = new KeepAliveMonitor( this );
      	monitor.start();
      	keepAliveMonitor = monitor;
			}
		}
   
	/**
	 * stopIt only sets a flag; the daemon monitor may stay blocked in a read until input arrives,
	 * and then it exits without stopping the server.
	 */
	private void stopKeepAliveMonitor() {
		KeepAliveMonitor monitor = keepAliveMonitor;
		if( null != monitor )
			monitor.stopIt();
		}

	/**
	 * Starts two background threads and does not join them, so startUp finishes and serving begins
	 * without waiting; any failure in either task is only logged.
	 */
	private void warmUp() {

		//Warm up execute-sql
		try {Runnable warmupTaskExecuteSQL = () -> {
			try {
				// Runs against a one-row inline values table with result caching off; only the run
				// matters, so the rows are dropped after it.
				String sqlQuery = "SELECT 'FLINT', CASE WHEN 'A' = 'a' and '\u00e9' = 'e' THEN 'CI_AI'      WHEN 'A' = 'a' and '\u00e9' <> 'e' THEN 'CI_AS'      WHEN 'A' <> 'a' and '\u00e9' <> 'e' THEN 'CS_AS'      ELSE 'CS_AI' END as COLLATOR_STRENGTH FROM ( values ( 1 ) ) T";
            QueryServiceHandler warmupHandler = new QueryServiceHandler(this);
            ClientContext.set(SystemClient.INSTANCE);
            ResultSet rs = warmupHandler.executeSqlToResultSetCacheOFF(sqlQuery, 300, null);
            rs.getRows().clear();
			} catch (Exception ex) {
				LOGGER.warn("Warm-up execute-sql task failed.", ex);
			}
		};
		Thread warmupThreadExecuteSQL = new Thread(warmupTaskExecuteSQL);
		warmupThreadExecuteSQL.setName("Thread-WarmUp-ExecuteSQL");
		warmupThreadExecuteSQL.start();}catch (Exception e) {LOGGER.warn("Warm-up execute-sql task failed.", e);}

		//Warm up prepare-dataset
		try {Runnable warmupTaskPrepareDataset = () -> {
			try {
				String datasetName = "allTypes_flint_warmup";
				// The relative path resolves against the JVM's working directory.
				String pqLocation = "../flint/warmup/allTypes.parquet";
				AnySource source =  AnySource.parquet(new ParquetSource(Arrays.asList(pqLocation)));
            DatasetSpec datasetSpec = new DatasetSpec(datasetName, source).setIdleSeconds(300);
				// No caching is requested for the warm-up dataset, which has a 300 second idle
				// setting.
				CacheOptions cacheOpts = new CacheOptions().setLevel(CacheLevel.NONE);
				DatasetServiceHandler warmupHandler = new DatasetServiceHandler(this);
				ClientContext.set(SystemClient.INSTANCE);
				warmupHandler.prepareDataset(datasetSpec, cacheOpts);
			} catch (Exception ex) {
				LOGGER.warn("Warm-up prepareDataset task failed", ex);
			}
		};
		Thread warmupThreadPrepareDataset = new Thread(warmupTaskPrepareDataset);
		warmupThreadPrepareDataset.setName("Thread-WarmUp-PrepareDataset");
		warmupThreadPrepareDataset.start();}catch (Exception e) {LOGGER.warn("Warm-up prepareDataset task failed", e);}
	}
	
// .................................................................................................................

	private static final class ClientImpl implements ServerContext, Client {
		/**
		 * Static, so ids are unique across all servers in the JVM; starting from zero,
		 * incrementAndGet gives 1 to the first client and 2 to the second.
		 */
		private final static AtomicLong NEXT_CLIENT_ID = new AtomicLong(); 
		
		private final TTransport transport;
		private final String remoteAddressStr;
		private final long clientId;
		private final Instant createdTime;
		/**
		 * The worker thread that last processed a request for this client: set in processContext,
		 * cleared in deleteContext, and the target of interrupt().
		 */
		private volatile Thread currentThread;
		
		/**
		 * One instance per connection, serving both as the Thrift ServerContext passed to the
		 * event handler and as the Client given to listeners; the remote address is resolved once
		 * here.
		 */
		private ClientImpl( TTransport theTransport ) {
			transport = theTransport;
			remoteAddressStr = getRemoteAddressString( theTransport );
			clientId = NEXT_CLIENT_ID.incrementAndGet();
			createdTime = Instant.now();
			}
		
		/**
		 * Gives "<unknown>" when no TSocket lies under the transport, or when the socket or its
		 * remote address is null, since Optional.map turns a null result into empty.
		 */
		private static String getRemoteAddressString( TTransport transport ) {
			return getRemoteSocketAddress( transport )
				.map( Object::toString )
				.orElse( "<unknown>" )
				;
			}
		
		private static Optional<SocketAddress> getRemoteSocketAddress( TTransport transport ) {
			return getSocket( transport ).map( Socket::getRemoteSocketAddress );
			}
		
		private static Optional<Socket> getSocket( TTransport trans ) {
			return getTSocket( trans ).map( TSocket::getSocket );
			}
		
		@Override
		public String getRemoteAddressString() {
			return remoteAddressStr;
			}

		@Override
		public long getClientId() {
			return clientId;
			}
		
		@Override
		public Instant getCreatedTime() {
			return createdTime;
			}

		@Override
		public void interrupt() {
			// The volatile field is read once, so the null check and the interrupt act on the same
			// thread; nothing happens before the first request or after disposal.
			Thread thread = currentThread;
			if( null != thread ) {
				LOGGER.warn( "Interrupting thread [name:{}, id:{}] for client [id:{}, address:{}]", thread.getName(), thread.getId(), clientId, remoteAddressStr );
				thread.interrupt();
				}
			}
		
		@Override
		public boolean isOpen() {
			return transport.isOpen();
			}
		
		@Override
		public void close() {
			if( transport.isOpen() ) {
				LOGGER.warn( "Forcing transport to close for client [id:{}, address:{}]", clientId, remoteAddressStr );
				transport.close();
				}
			}
		
		@Override
		public <T> T unwrap( Class<T> iface ) {
			// Throws ClassCastException when iface is not implemented by ClientImpl; isWrapperFor
			// gives the matching answer without throwing.
			return iface.cast( this );
			}
		
		@Override
		public boolean isWrapperFor( Class<?> iface ) {
			return iface.isInstance( this );
			}
		
		@Override
		public String toString() {
			return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
				.append( "clientId", clientId )
				.append( "remoteAddr", remoteAddressStr )
				.append( "createdTime", createdTime )
				.toString();
			}
		
		}
	
// .................................................................................................................

	private static final class KeepAliveMonitor extends Thread {
		
		/**
		 * The monitor calls stop on this server when standard input ends.
		 */
		private final FlintServer server;
		private volatile boolean stopped;
		
		KeepAliveMonitor( FlintServer theServer ) {
			setName( "Flint.StdInMonitor" );
			setDaemon( true );
			server = theServer;
			}
		
		void stopIt() {
			stopped = true;
			}
		
		@Override
		public void run() {
			// Reads and discards stdin bytes until end of stream, an IOException or stopIt; the
			// flag is checked only between reads.
			InputStream in = System.in;
			try {
				while( !stopped && in.read() != -1 );
				}
			catch( IOException ex ) {
				;
				}
			// Stops only if no stopIt came and the server has started and is not already stopping,
			// so an ordinary shutdown does not stop it twice.
			if( !stopped && server.hasStarted() && !server.isStopRequested() ) {
				System.out.println( "<< STDIN Closed - Shutting Down >>" );
				System.out.println();
				System.out.flush();
				// Runs on this daemon thread and waits for runningLatch as any other stop() caller
				// does.
				server.stop();
				}
			}
		
		}
	
// .................................................................................................................

	private final class ServerEventHandler implements TServerEventHandler {
		
		/**
		 * TThreadPoolServer calls this just before its accept loop; the latch goes first so
		 * waiters are released before the keep-alive monitor starts.
		 */
		@Override
		public void preServe() {
			runningLatch.countDown();
			startKeepAliveMonitor();
			}

		@Override
		public ServerContext createContext( TProtocol input, TProtocol output ) {
			// Buffers of an underlying TSocket are set to 65536 bytes; if that fails the error is
			// logged and the client is still created.
			TTransport transport = input.getTransport();
			Optional<TSocket> tsock = getTSocket( transport );
			if( tsock.isPresent() ) {
  				try {
    				TSocketHack.resizeBuffers( tsock.get(), 65536 );
					}
  				catch( TTransportException ex ) {
    				LOGGER.error( "Unexpected exception creating client", ex );
					}
				}
			ClientImpl client = new ClientImpl( transport );
			LOGGER.info( "Creating client [id:{}, address:{}]", client.getClientId(), client.getRemoteAddressString() );
			// Added before the listener is told, so getClients already includes the client during
			// onClientConnected.
			clients.add( client );
			getServerListener().ifPresent( l->l.onClientConnected( FlintServer.this, client ) );
			return client;
			}

		@Override
		public void deleteContext( ServerContext serverContext, TProtocol input, TProtocol output ) {
			// A null context is ignored, as no client was built for it.
			if( null == serverContext )
				return;
			ClientImpl client = ( ClientImpl )serverContext;
			LOGGER.info( "Disposing client [id:{}, address:{}]", client.getClientId(), client.getRemoteAddressString() );
			clients.remove( client );
			// Cleared so that interrupt() cannot hit this pooled worker once it serves another
			// connection.
			client.currentThread = null;
			getServerListener().ifPresent( l->l.onClientDisconnected( FlintServer.this, client ) );
			}

		@Override
		public void processContext( ServerContext serverContext, TTransport inputTransport, TTransport outputTransport ) {
			// Called on the worker thread before each request; recording the thread and setting
			// ClientContext lets code running the request on this thread find the client and lets
			// interrupt() reach it.
			ClientImpl client = ( ClientImpl )serverContext;
			Thread thread = Thread.currentThread();
			client.currentThread = thread;
			ClientContext.set( client );
			LOGGER.trace( "Processing request for client [id:{}, address:{}] on thread [name:{}, id:{}]", client.getClientId(), client.getRemoteAddressString(), thread.getName(), thread.getId() );
			}
		
		}

// .................................................................................................................

	}
