/*
 * Identifies a collator configuration by locale, strength and decomposition, so that equal keys
 * share one cached collator in CollatorCache and can be written to and read back from Spark local
 * properties by CollationUtils. Every field is final, which lets the hash be computed once in the
 * constructor and simply returned by hashCode.
 */
package com.ibm.ba.flint.server.collation;

import com.ibm.icu.util.ULocale;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/*
 * Value object that represents properties of a collator
 * in a hashable form.
 */
public class CollatorKey implements Serializable {

    /** Special value indicating unspecified collation parameter; uses ICU default value */
    public static final int UNSPECIFIED = -1;

    private static final long serialVersionUID = 1;

    private final ULocale locale;
    private final int strength;
    private final int decomposition;
    /**
     * Cached at construction; equals compares it first, so keys with different hashes fail before
     * the locale comparison.
     */
    private final int hashCode;

    public CollatorKey(ULocale locale) {
        // Both parameters become UNSPECIFIED, so CollatorCache leaves the ICU locale defaults
        // untouched.
        this(locale, UNSPECIFIED, UNSPECIFIED);
    }

    public CollatorKey(ULocale locale, int strength, int decomposition) {
        Objects.requireNonNull(locale, "locale must not be null");

        this.locale = locale;
        // Values are not range-checked here; UNSPECIFIED round-trips through Spark local
        // properties as the string "-1".
        this.strength = strength;
        this.decomposition = decomposition;
        this.hashCode = new HashCodeBuilder()
                .append(locale)
                .append(strength)
                .append(decomposition)
                .toHashCode();
    }

    public ULocale getLocale() {
        return locale;
    }

    public int getStrength() {
        return strength;
    }

    public int getDecomposition() {
        return decomposition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CollatorKey)) {
            return false;
        }

        final CollatorKey other = (CollatorKey) o;
        return hashCode == other.hashCode
                && locale.equals(other.locale)
                && strength == other.strength
                && decomposition == other.decomposition;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // Short prefix style yields, for example,
        // CollatorKey[locale=de,strength=-1,decomposition=-1].
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("locale", locale.toString())
                .append("strength", strength)
                .append("decomposition", decomposition)
                .toString();
    }

}
