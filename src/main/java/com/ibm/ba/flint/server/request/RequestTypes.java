/*
 * Holds the string labels that identify each kind of request, grouped by the resource they act on,
 * and each constant's value is identical to its name. WorkloadManager looks up a permit pool with
 * the label returned by RequestStatus.getRequestType, so a label must match a pool's request type
 * exactly, including case, to be limited by that pool.
 */
package com.ibm.ba.flint.server.request;

/**
 * Constants used for labeling incoming requests
 */
public abstract class RequestTypes {

    /**
     * Like any label that no pool lists, this one is limited by the policy's default pool, or by
     * nothing if the policy names no default.
     */
    public static final String UNKNOWN = "UNKNOWN";
	
	public static final String DATASET_PREPARE = "DATASET_PREPARE";
	public static final String DATASET_REFRESH = "DATASET_REFRESH";
	public static final String DATASET_TOUCH = "DATASET_TOUCH";
	public static final String DATASET_GET = "DATASET_GET";
	public static final String DATASET_LIST = "DATASET_LIST";
	public static final String DATASET_REMOVE = "DATASET_REMOVE";
	public static final String DATASET_STORAGE = "DATASET_STORAGE";
	public static final String DATASET_MAINTAIN = "DATASET_MAINTAIN";
	public static final String DATASET_DISPOSE_ALL = "DATASET_DISPOSE_ALL";
	
	public static final String ROWBUFFER_CREATE = "ROWBUFFER_CREATE";
	public static final String ROWBUFFER_TOUCH = "ROWBUFFER_TOUCH";
	public static final String ROWBUFFER_GET = "ROWBUFFER_GET";
	public static final String ROWBUFFER_LIST = "ROWBUFFER_LIST";
	public static final String ROWBUFFER_PUT_ROWS = "ROWBUFFER_PUT_ROWS";
	public static final String ROWBUFFER_PUT_AVRO = "ROWBUFFER_PUT_AVRO";
	public static final String ROWBUFFER_SAVE = "ROWBUFFER_SAVE";
	public static final String ROWBUFFER_REMOVE = "ROWBUFFER_REMOVE";
	
	/**
	 * Each label here is its own lookup key, so a workload policy can give
	 * EXECUTE_SQL_TO_RESULT_SET_CACHE_OFF a different pool from EXECUTE_SQL_TO_RESULT_SET.
	 */
	public static final String EXECUTE_SQL_TO_RESULT_SET = "EXECUTE_SQL_TO_RESULT_SET";
	public static final String EXECUTE_SQL_TO_RESULT_SET_CACHE_OFF = "EXECUTE_SQL_TO_RESULT_SET_CACHE_OFF";
	public static final String EXECUTE_SQL_TO_CURSOR = "EXECUTE_SQL_TO_CURSOR";
	public static final String EXECUTE_SQL_TO_SINK = "EXECUTE_SQL_TO_SINK";
	public static final String EXECUTE_SQL_TO_SERIALIZED_FILE = "EXECUTE_SQL_TO_SERIALIZED_FILE";
	
	public static final String CURSOR_TOUCH = "CURSOR_TOUCH";
	public static final String CURSOR_GET = "CURSOR_GET";
	public static final String CURSOR_LIST = "CURSOR_LIST";
	public static final String CURSOR_CLOSE = "CURSOR_CLOSE";
	public static final String CURSOR_REWIND = "CURSOR_REWIND";
	public static final String CURSOR_FETCH_ROWS = "CURSOR_FETCH_ROWS";
	public static final String CURSOR_FETCH_AVRO = "CURSOR_FETCH_AVRO";

	/**
	 * Because the constructor below is private and the class is abstract, this class can be
	 * neither instantiated nor subclassed.
	 */
	public static final String CACHED_RESULT_MAINTAIN = "CACHED_RESULT_MAINTAIN";

	/**
	 * Hidden constructor
	 */
	private RequestTypes() {
	}
	
	
}
