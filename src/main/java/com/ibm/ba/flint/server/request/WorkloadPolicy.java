package com.ibm.ba.flint.server.request;

/**
 * Interface that must be satisfied by components that provide workload policies.
 */
interface WorkloadPolicy {

	/**
	 * gets the pool policies provided by this workload policy
	 * @return a list of pool policies required to enforce the workload policy.
	 */
	PermitPoolPolicy[] getPermitPoolPolicies();

	/**
	 * @return the name of the policy to apply to any request-type that does not have one associated by {@link PermitPoolPolicy#getRequestTypes()}.
	 */
	String getDefaultPoolName();

	/**
	 * indicates if there is currently significant workload stress on the application (as indicated by the policy implementation)
	 * @return true if the controlled workload is under pressure
	 */
	boolean isUnderPressure();

}
