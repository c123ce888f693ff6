/*
 * Provides the SQL function WIDTH_BUCKET, which maps a number to a 1-based bucket among numBuckets
 * equal-width buckets between minValue and maxValue. When minValue exceeds maxValue the buckets
 * run downward; values before the range get 0, values at or past its far end get numBuckets + 1.
 */
package com.ibm.ba.flint.server.udf;

import java.io.Serializable;

import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.api.java.UDF4;
import org.apache.spark.sql.types.DataTypes;

public class EnhancedNumericUDF implements IUDFProvider {

	public static Integer widthBucket(Number operand, Number minValue,
			Number maxValue, Number numBuckets) {
		if (null == operand || null == minValue || null == maxValue
				|| null == numBuckets) {
			return null;
		}

		// intValue truncates, so a count of 0.9 becomes 0 and is rejected here.
		if (numBuckets.intValue() <= 0) {
			throw new IllegalArgumentException(
					"Invalid argument for WIDTH_BUCKET function: Bucket count was less than or equal to 0 (zero)");
		}

		double minValueDbl = minValue.doubleValue();
		double maxValueDbl = maxValue.doubleValue();

		// Equal bounds would make the divisor below zero, so they are rejected before any
		// division.
		if (minValueDbl == maxValueDbl) {
			throw new IllegalArgumentException(
					"Invalid argument for WIDTH_BUCKET function: Bucket range was empty");
		}

		double operandDbl = operand.doubleValue();

		if (minValueDbl < maxValueDbl) {
			// ASCENDING BUCKETS
			if (operandDbl < minValueDbl) {
				return 0;
			}

			if (operandDbl >= maxValueDbl) {
				return numBuckets.intValue() + 1;
			}

			// For a range of 0 to 100 with 4 buckets, operand 30 gives floor(4 * 30 / 100 + 1) =
			// 2, and operand 0 gives 1.
			return (int) Math.floor((numBuckets.intValue()
					* (operandDbl - minValueDbl))
					/ (maxValueDbl - minValueDbl) + 1);

		} else {
			// DESCENDING BUCKETS

			if (operandDbl > minValueDbl) {
				return 0;
			}

			if (operandDbl <= maxValueDbl) {
				return numBuckets.intValue() + 1;
			}

			// Mirrors the ascending case, measured downward from minValue: range 100 to 0 with 4
			// buckets puts 30 in floor(4 * 70 / 100 + 1) = 3.
			return (int) Math.floor((numBuckets.intValue()
					* (minValueDbl - operandDbl))
					/ (minValueDbl - maxValueDbl) + 1);

		}
	}

	@Override
	public String getName() {
		return EnhancedNumericUDF.class.getSimpleName();
	}

	@Override
	public void registerFunctions(UDFRegistration registration) {
		registration.register("WIDTH_BUCKET",
				(UDF4<Number, Number, Number, Number, Integer> & Serializable) EnhancedNumericUDF::widthBucket,
				DataTypes.IntegerType);

	}
}
