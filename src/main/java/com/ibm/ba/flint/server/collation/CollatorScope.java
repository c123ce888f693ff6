package com.ibm.ba.flint.server.collation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/*
 * A set of tags that categorize collator instances by the scope of collation
 * in which they are used.
 */
public class CollatorScope {

    /*
     * Delimiter for serialization of instances. Must be a character that cannot occur within tags.
     */
    static final String UNIT_SEP = "\u001F";

    /**
     * Shared singleton returned for every empty input, so empty scopes need no allocation.
     */
    private static final CollatorScope EMPTY = new CollatorScope(new String[0]);

    private final Set<String> tagSet;
    private final int hashCode;

    CollatorScope(Collection<String> tags) {
        Objects.requireNonNull(tags);

        if(tags.isEmpty()) {
            tagSet = Collections.emptySet();
        } else {
            // TreeSet gives a sorted order, so toString of this instance is stable across equal
            // tag sets.
            tagSet = new TreeSet<String>(tags);
        }

        hashCode = tagSet.hashCode();
    }

    CollatorScope(String[] tags) {
        Objects.requireNonNull(tags);

        if(tags.length == 0) {
            tagSet = Collections.emptySet();
        } else {
            // HashSet iteration order is unspecified, so toString of equal scopes built from
            // arrays may order tags differently; equals and hashCode are unaffected.
            tagSet = new HashSet<String>(tags.length);
            tagSet.addAll(Arrays.asList(tags));
        }

        hashCode = tagSet.hashCode();
    }

    public static CollatorScope empty() {
        return EMPTY;
    }

    /*
     * Creates a scope instance from a set of tags.
     * @param tags tags, duplicates are collapsed
     */
    public static CollatorScope fromTags(String... tags) {
        if(tags.length == 0) {
            return EMPTY;
        } else {
            return new CollatorScope(tags);
        }
    }

    /*
     * Creates a scope instance from a set of tags.
     * @param tags tags, duplicates are collapsed
     */
    public static CollatorScope fromTags(Collection<String> tags) {
        if(tags.isEmpty()) {
            return EMPTY;
        } else {
            return new CollatorScope(tags);
        }
    }

    /**
     * Parses a string serialization of a scope.
     * @param str serialized form of a scope, null or empty creates an empty scope
     */
    public static CollatorScope fromString(String str) {
        if(StringUtils.isEmpty(str)) {
            return EMPTY;
        } else {
            return fromTags(str.split(UNIT_SEP));
        }
    }

    /*
     * Provides immutable access to the tag set that defines the scope
     */
    public Set<String> tags() {
        return Collections.unmodifiableSet(this.tagSet);
    }

    /*
     * Checks whether this instance's scope contains another
     */
    public boolean contains(CollatorScope other) {
        // Every scope contains the empty scope, and a scope contains itself.
        return this.tagSet.containsAll(other.tagSet);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof CollatorScope)) {
            return false;
        } else {
            CollatorScope other = (CollatorScope) o;
            return hashCode == other.hashCode
                    && tagSet.equals(other.tagSet);
        }
    }

    // serialized form: tags joined by UNIT_SEP
    @Override
    public String toString() {
        return String.join(UNIT_SEP, tagSet);
    }

}
