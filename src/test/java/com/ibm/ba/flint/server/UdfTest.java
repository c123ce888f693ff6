/*
 * Checks the server's SQL functions end to end. Each test opens its own client to the shared
 * TestServer, runs one SELECT with the result-set cache off and compares the values of the first
 * row. FailingProvider registers UDFTEST_BEFORE_FAILURE and then throws, so j50 can show that a
 * function registered before the throw stays callable next to TRIM2. Errors raised by a query
 * reach the tests as GeneralException, carrying the server's message.
 */
package com.ibm.ba.flint.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.api.java.UDF0;
import org.apache.spark.sql.types.DataTypes;
import org.junit.jupiter.api.Test;

import com.ibm.ba.flint.server.udf.IUDFProvider;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.types.AnyValue;

/** J50–J53: the UDFs, through SQL sent over Thrift to the shared server. */
class UdfTest {

	/**
	 * Listed in META-INF/services before the server's own providers: it registers one function,
	 * then fails, and the registrar goes on with the rest.
	 */
	public static class FailingProvider implements IUDFProvider {

		@Override
		public String getName() {
			return "FailingProvider";
		}

		@Override
		public void registerFunctions(UDFRegistration registration) {
			registration.register("UDFTEST_BEFORE_FAILURE", (UDF0<Integer> & Serializable) () -> 1, DataTypes.IntegerType);
			// Thrown only after register returns, so UDFTEST_BEFORE_FAILURE is already in place;
			// j50 expects it to answer 1.
			throw new IllegalStateException("failing on purpose");
		}
	}

	private static List<AnyValue> select(String sql) throws Exception {
		try (TestClient client = TestServer.client()) {
			// Only the first row is read; a query returning no rows would fail here with an index
			// error rather than with an assertion.
			return client.query().executeSqlToResultSetCacheOFF(sql, 60, null).getRows().get(0).getValues();
		}
	}

	@Test
	void j50_registersProvidersSkippingAFailingOne() throws Exception {
		// TRIM2 takes the set of characters first: stripping x from both ends of 'xax' leaves 'a'.
		List<AnyValue> row = select("SELECT TRIM2('x','xax'), UDFTEST_BEFORE_FAILURE()");
		assertEquals("a", row.get(0).getStringValue());
		assertEquals(1, row.get(1).getIntValue());
	}

	@Test
	void j51_trimsCharacterSets() throws Exception {
		// 'xy' is a set, not a substring, so any x or y is stripped from both ends of 'xxabcyx',
		// leaving 'abc'; with a NULL set, the spaces are trimmed.
		List<AnyValue> row = select("SELECT TRIM2('xy','xxabcyx'), TRIM2(NULL,'  a  ')");
		assertEquals("abc", row.get(0).getStringValue());
		assertEquals("a", row.get(1).getStringValue());
	}

	@Test
	void j52_widthBucket() throws Exception {
		// Ten buckets of width 10 over 0..100: 25 falls in bucket 3, -1 below the range gives 0
		// and the upper bound 100 gives 11 (count + 1); with the bounds reversed, 75 is
		// (100-75)/10 = 2.5 buckets from 100, so bucket 3.
		List<AnyValue> row = select("SELECT WIDTH_BUCKET(25,0,100,10), WIDTH_BUCKET(-1,0,100,10), "
				+ "WIDTH_BUCKET(100,0,100,10), WIDTH_BUCKET(75,100,0,10)");
		assertEquals(3, row.get(0).getIntValue());
		assertEquals(0, row.get(1).getIntValue());
		assertEquals(11, row.get(2).getIntValue());
		assertEquals(3, row.get(3).getIntValue());
	}

	@Test
	void j52_widthBucketFailsOnNoBucketsOrAnEmptyRange() {
		// A bucket count of 0 and the equal bounds 5..5 must each fail, and the server's message
		// must come back through GeneralException.
		GeneralException ex = assertThrows(GeneralException.class, () -> select("SELECT WIDTH_BUCKET(1,0,100,0)"));
		assertTrue(ex.getMessage().contains("Bucket count was less than or equal to 0"), ex.getMessage());
		ex = assertThrows(GeneralException.class, () -> select("SELECT WIDTH_BUCKET(1,5,5,10)"));
		assertTrue(ex.getMessage().contains("Bucket range was empty"), ex.getMessage());
	}

	@Test
	void j53_dateAndTimeFunctionsShadowingBuiltIns() throws Exception {
		// 2020-02-29 plus one year clamps to 2021-02-28; with a second argument of 7, Sunday
		// 2024-01-07 gives 1; 2024-01-01 to 2024-03-31 counts as 2 whole months;
		// MAKE_TIMESTAMP(2024,1,2) is midnight UTC.
		List<AnyValue> row = select("SELECT ADD_YEARS(DATE'2020-02-29',1), DAY_OF_WEEK(DATE'2024-01-07',7), "
				+ "MONTHS_BETWEEN(DATE'2024-03-31',DATE'2024-01-01'), MAKE_TIMESTAMP(2024,1,2)");
		// Dates come back as days since 1970-01-01, hence toEpochDay.
		assertEquals(LocalDate.parse("2021-02-28").toEpochDay(), row.get(0).getDateValue());
		assertEquals(1, row.get(1).getIntValue());
		// L17: the UDFs, not Spark's MONTHS_BETWEEN (a double) and 6-argument MAKE_TIMESTAMP
		assertEquals(2, row.get(2).getIntValue());
		// Timestamps come back as microseconds since the epoch, hence ChronoUnit.MICROS from
		// Instant.EPOCH.
		assertEquals(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.parse("2024-01-02T00:00:00Z")), row.get(3).getTimestampValue());
	}
}
