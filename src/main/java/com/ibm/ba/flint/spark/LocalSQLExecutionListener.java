/*
 * Keeps one SQLExecutionListener per thread; get returns null on any thread that has not called
 * set.
 */
package com.ibm.ba.flint.spark;

public class LocalSQLExecutionListener {

	private static final ThreadLocal<SQLExecutionListener> LOCAL_LISTENER = new ThreadLocal<>();
	
	private LocalSQLExecutionListener() {}
	
	public static void set(final SQLExecutionListener listener) {
		LOCAL_LISTENER.set(listener);
	}
	
	public static SQLExecutionListener get() {
		return LOCAL_LISTENER.get();
	}
	
}
