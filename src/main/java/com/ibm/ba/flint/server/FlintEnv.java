/*
 * Holds the two configuration objects, which the constructor requires to be non-null and which
 * never change afterwards, next to the runtime components of a server. Each component starts out
 * null and is filled in through a package-private setter or a public with* method that returns the
 * same instance, so assignments can be chained. A single static slot marks one environment as the
 * active one for the whole process. No getter checks that its component was assigned, so callers
 * must set everything they need before reading it.
 */
package com.ibm.ba.flint.server;

import com.ibm.ba.flint.server.buffer.BufferManager;
import com.ibm.ba.flint.server.bus.MessageBus;
import com.ibm.ba.flint.server.dataset.DatasetManager;
import com.ibm.ba.flint.server.query.QueryManager;
import com.ibm.ba.flint.server.request.RequestDecoratorChain;
import com.ibm.ba.flint.server.request.RequestManager;
import com.ibm.ba.flint.server.request.WorkloadManager;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.spark.SparkConf;
import org.apache.spark.sql.SparkSession;

public class FlintEnv {

	/**
	 * Plain static field with no volatile or locking, starting as null; which threads see an
	 * update depends on the ordering the callers establish.
	 */
	private static FlintEnv activeEnv = null;

	private final FlintConf flintConf;
	private final SparkConf sparkConf;

	private MessageBus messageBus;
	private ScheduledExecutorService scheduler;
	private SparkSession sparkSession;
	private RequestManager requestManager;
	private WorkloadManager workloadManager;
	private RequestDecoratorChain requestDecoratorChain;
	private DatasetManager datasetManager;
	private QueryManager queryManager;
	private BufferManager bufferManager;

	/**
	 * Fails fast with NullPointerException if either configuration is missing; every other
	 * component remains null until assigned.
	 */
	public FlintEnv(FlintConf flintConf, SparkConf sparkConf) {

		Objects.requireNonNull(flintConf);
		Objects.requireNonNull(sparkConf);

		this.flintConf = flintConf;
		this.sparkConf = sparkConf;

	}

	public static FlintEnv getActiveEnv() {
		return activeEnv;
	}

	/**
	 * Replaces any previously active environment without checks; passing null clears the slot.
	 */
	public static void setActiveEnv(FlintEnv env) {
		activeEnv = env;
	}

	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/**
	 * Package-private form of the assignment; withScheduler wraps it for chained use.
	 */
	void setScheduler(ScheduledExecutorService scheduler) {
		this.scheduler = scheduler;
	}

	/**
	 * Returning this lets setup read as new FlintEnv(f, s).withScheduler(x).withMessageBus(y);
	 * every with* method below follows the same pattern.
	 */
	public FlintEnv withScheduler(ScheduledExecutorService scheduler) {
		setScheduler(scheduler);
		return this;
	}

	public MessageBus getMessageBus() {
		return messageBus;
	}

	void setMessageBus(MessageBus messageBus) {
		this.messageBus = messageBus;
	}

	public FlintEnv withMessageBus(MessageBus messageBus) {
		setMessageBus(messageBus);
		return this;
	}

	public SparkSession getSparkSession() {
		return sparkSession;
	}

	void setSparkSession(SparkSession sparkSession) {
		this.sparkSession = sparkSession;
	}

	public FlintEnv withSparkSession(SparkSession sparkSession) {
		setSparkSession(sparkSession);
		return this;
	}

	public RequestManager getRequestManager() {
		return requestManager;
	}

	void setRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	public FlintEnv withRequestManager(RequestManager requestManager) {
		setRequestManager(requestManager);
		return this;
	}

	public WorkloadManager getWorkloadManager() {
		return workloadManager;
	}

	void setWorkloadManager(WorkloadManager workloadManager) {
		this.workloadManager = workloadManager;
	}

	public FlintEnv withWorkloadManager(WorkloadManager workloadManager) {
		setWorkloadManager(workloadManager);
		return this;
	}

	public RequestDecoratorChain getRequestDecoratorChain() {
		return requestDecoratorChain;
	}

	void setRequestDecoratorChain(RequestDecoratorChain requestDecoratorChain) {
		this.requestDecoratorChain = requestDecoratorChain;
	}

	public FlintEnv withRequestDecoratorChain(RequestDecoratorChain requestDecoratorChain) {
		setRequestDecoratorChain(requestDecoratorChain);
		return this;
	}

	public DatasetManager getDatasetManager() {
		return datasetManager;
	}

	void setDatasetManager(DatasetManager datasetManager) {
		this.datasetManager = datasetManager;
	}

	public FlintEnv withDatasetManager(DatasetManager datasetManager) {
		setDatasetManager(datasetManager);
		return this;
	}

	public QueryManager getQueryManager() {
		return queryManager;
	}

	void setQueryManager(QueryManager queryManager) {
		this.queryManager = queryManager;
	}

	public FlintEnv withQueryManager(QueryManager queryManager) {
		setQueryManager(queryManager);
		return this;
	}

	public BufferManager getBufferManager() {
		return bufferManager;
	}

	void setBufferManager(BufferManager bufferManager) {
		this.bufferManager = bufferManager;
	}

	public FlintEnv withBufferManager(BufferManager bufferManager) {
		setBufferManager(bufferManager);
		return this;
	}

	public FlintConf getFlintConf() {
		return flintConf;
	}

	public SparkConf getSparkConf() {
		return sparkConf;
	}

}
