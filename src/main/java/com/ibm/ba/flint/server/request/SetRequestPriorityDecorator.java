/*
 * Reads an optional priority from the request's contextual properties and, while the handler runs,
 * sets the Spark context's local scheduler pool from it, then clears the pool in a finally block.
 * A missing, empty or unrecognized value leaves the pool unset, and the request still runs.
 */
package com.ibm.ba.flint.server.request;

import com.ibm.ba.flint.server.util.spark.SchedulerPool;
import com.ibm.ba.flint.thrift.core.RequestPriority;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.SparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the request priority if provided in the request's contextual properties
 *
 */
public class SetRequestPriorityDecorator implements RequestDecorator {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(SetRequestPriorityDecorator.class);

	/**
	 * Contextual property key whose value names a RequestPriority constant.
	 */
	public static final String PROP_REQUEST_PRIORITY = "request.priority";

	private static void setRequestPriority(RequestContext requestContext) {
		String priorityStr = requestContext.contextualProps().get(PROP_REQUEST_PRIORITY);
		if(!StringUtils.isEmpty(priorityStr)) {
			RequestPriority priority = null;
			// Invalid priority values should not fail the query
			try {
				// Upper-casing lets a lower- or mixed-case spelling of a constant name match,
				// while a value naming no constant makes valueOf throw and is only logged, leaving
				// priority null.
				priority = RequestPriority.valueOf(priorityStr.toUpperCase());
			} catch( IllegalArgumentException ex ) {
				LOGGER.error("Unsupported request priority: {}", priorityStr);
			}
			if (null != priority) {
				LOGGER.info("Setting request priority: {}", priority);
				SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
				SchedulerPool.setLocalPoolFromRequestPriority(sparkContext, priority);
			}
		}
	}

	private static void clearRequestPriority(RequestContext requestContext) {
		SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
		SchedulerPool.clearLocalPool(sparkContext);
	}
	
	@Override
	public <T> RequestHandler<T> decorate(final RequestHandler<T> handler, RequestContext context) {
		return (RequestContext requestContext) -> {
			setRequestPriority(requestContext);
			try {
				return handler.handle(requestContext);
			} finally {
				// clearLocalPool is called even when no priority was set or the handler threw.
				clearRequestPriority(requestContext);
			}
		};
	}

}
