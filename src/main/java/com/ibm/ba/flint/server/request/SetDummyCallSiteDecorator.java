/*
 * Wraps a request handler so the Spark context carries a fixed placeholder call site while the
 * handler runs, then clears it in a finally block whether the handler returns or throws.
 */
package com.ibm.ba.flint.server.request;

import org.apache.spark.SparkContext;
import org.apache.spark.util.CallSite;

/**
 * Sets a dummy call site on the Spark context while a request is handled.
 *
 */
public class SetDummyCallSiteDecorator implements RequestDecorator {

	private static void setCallSite(SparkContext sparkContext) {
		sparkContext.setCallSite(CallSite.apply("-", "-"));
	}
	
	private static void clearCallSite(SparkContext sparkContext) {
		sparkContext.clearCallSite();
	}
	
	@Override
	public <T> RequestHandler<T> decorate(final RequestHandler<T> handler, RequestContext context) {
		return (RequestContext requestContext) -> {
			// The Spark context comes from the context passed when the handler is called, not from
			// the one given to decorate.
			SparkContext sparkContext = requestContext.flintEnv().getSparkSession().sparkContext();
			setCallSite(sparkContext);
			try {
				return handler.handle(requestContext);
			} finally {
				clearCallSite(sparkContext);
			}
		};
	}

}
