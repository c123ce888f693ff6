/*
 * Provides TRIM2, LTRIM2 and RTRIM2, which strip from the left, the right or both ends of a string
 * every character that belongs to a set of pad characters. trim2 runs rtrim2 first and hands its
 * result to ltrim2; a null source yields null, and a null or empty pad set means a single space.
 */
package com.ibm.ba.flint.server.udf;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.types.DataTypes;

public class EnhancedStringUDF implements IUDFProvider {
	
	private static final String SPACE = " ";
	private static final String EMPTY = "";

	public static String trim2(String padChars, String source) {
		return ltrim2(padChars, rtrim2(padChars, source));
	}

	public static String ltrim2(String padChars, String source) {
		if (null == source) {
			return null;
		}
		if(StringUtils.isEmpty(padChars)) {
			padChars = SPACE;
		}
		for (int i = 0; i < source.length(); i++) {
			// padChars works as a set of single characters, not a substring: with pads "xy",
			// "yxzab" becomes "zab".
			if (!StringUtils.containsAny(padChars, source.charAt(i))) {
				return source.substring(i);
			}
		}
		// Reached when every character is a pad character or the source is empty.
		return EMPTY;
	}
	
	public static String rtrim2(String padChars, String source) {
		if (null == source) {
			return null;
		}
		if(StringUtils.isEmpty(padChars)) {
			padChars = SPACE;
		}
		final int length = source.length();
		// i is one past the character tested, so substring(0, i) keeps it: "abc  " stops at i = 3
		// and returns "abc".
		for (int i = length; i > 0; i--) {
			if (!StringUtils.containsAny(padChars, source.charAt(i-1))) {
				return source.substring(0,i);
			}
		}
		
		return EMPTY;
	}
	
	@Override
	public String getName() {
		return EnhancedStringUDF.class.getSimpleName();
	}

	@Override
	public void registerFunctions(UDFRegistration registration) {
		registration.register("TRIM2", (UDF2<String, String, String> & Serializable) EnhancedStringUDF::trim2, DataTypes.StringType);

		registration.register("LTRIM2", (UDF2<String, String, String> & Serializable) EnhancedStringUDF::ltrim2, DataTypes.StringType);

		registration.register("RTRIM2", (UDF2<String, String, String> & Serializable) EnhancedStringUDF::rtrim2, DataTypes.StringType);

	}
}
