/*
 * Spark group mapping provider that reports no groups for any user name and returns an empty
 * immutable Scala set on each call.
 */
package com.ibm.ba.flint.server.util.spark;

import java.util.Collections;

import org.apache.spark.security.GroupMappingServiceProvider;

import scala.collection.JavaConversions;
import scala.collection.immutable.Set;

public class EmptyGroupMappingServiceProvider implements GroupMappingServiceProvider {
	@Override
	public Set<String> getGroups(String userName) {
		return JavaConversions.asScalaSet(Collections.<String>emptySet()).toSet();
	}
}
