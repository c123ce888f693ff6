package com.ibm.ba.flint.server.request;

/**
 * Trivial policy that does not impose any workload limits on request execution.
 */
public class UnlimitedWorkloadPolicy implements WorkloadPolicy {

	@Override
	public PermitPoolPolicy[] getPermitPoolPolicies() {
		// No pools, so every request type resolves to a null pool and runs without a permit.
		return new PermitPoolPolicy[0];
	}

	@Override
	public String getDefaultPoolName() {
		// Null means no fallback pool for request types without an explicit mapping.
		return null;
	}

	@Override
	public boolean isUnderPressure() {
		return false;
	}

}
