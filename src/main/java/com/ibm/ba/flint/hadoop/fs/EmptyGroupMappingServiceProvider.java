/*
 * A group-mapping provider that reports no groups for any user and ignores requests to refresh the
 * cache or add groups to it.
 */
package com.ibm.ba.flint.hadoop.fs;

import java.util.Collections;
import java.util.List;

import org.apache.hadoop.security.GroupMappingServiceProvider;

public class EmptyGroupMappingServiceProvider implements GroupMappingServiceProvider {

    @Override
    public void cacheGroupsRefresh() {
    }

    @Override
    public void cacheGroupsAdd(List<String> groups) {
    }

    @Override
    public List<String> getGroups(String user) {
        return Collections.emptyList();
    }

}
