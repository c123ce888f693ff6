/*
 * Supplies Spark SQL date and time functions: calendar arithmetic, differences between two
 * moments, month boundaries and day numbering, each bound to an upper-case name in
 * registerFunctions. Many methods come in a java.sql.Date and a java.sql.Timestamp overload, and
 * the cast on each method reference picks the one a SQL name uses. Apart from makeTimestamp, every
 * method converts its input through toLocalDateUTC or toDateTimeUTC, so timestamps are handled as
 * UTC instants while a java.sql.Date keeps its own calendar day. A null date yields SQL NULL, and
 * numeric arguments are truncated to whole numbers by longValue or intValue.
 */
package com.ibm.ba.flint.server.udf;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;

import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.api.java.UDF3;
import org.apache.spark.sql.types.DataTypes;

public class EnhancedTimeUDF implements IUDFProvider {

	private static final int MONTHS_PER_QUARTER = 3;
	private static final int DAYS_PER_WEEK = 7;
	/**
	 * These pack a period into one decimal number in ymdIntBetween; months (0 to 11) and days (0
	 * to 30) each get two digits below the years.
	 */
	private static final int YEAR_MULTIPLIER = 10_000;
	private static final int MONTH_MULTIPLIER = 100;

	/**
	 * plusYears clamps a day that does not exist to the month's end, so 2024-02-29 plus 1 year is
	 * 2025-02-28; a count of 1.9 adds 1 year.
	 */
	public static Date addYears(Date date, Number numYears) {
		if (null == date) {
			return null;
		}

		final LocalDate adjustedDate = toLocalDateUTC(date).plusYears(numYears
				.longValue());
		return Date.valueOf(adjustedDate);
	}

	public static Date addQuarters(Date date, Number numQuarters) {
		// Quarters become months times three, so 2 quarters add 6 months; the boxed long resolves
		// to addMonths(Date, Number), which does the null check on the date.
		return addMonths(date,
				numQuarters.longValue() * MONTHS_PER_QUARTER);
	}

	public static Date addMonths(Date date, Number numMonths) {
		if (null == date) {
			return null;
		}

		// plusMonths keeps the day of month where it exists and otherwise clamps, e.g. 2023-01-31
		// plus 1 month is 2023-02-28.
		final LocalDate adjustedDate = toLocalDateUTC(date).plusMonths(numMonths
				.longValue());
		return Date.valueOf(adjustedDate);
	}

	public static Date addWeeks(Date date, Number numWeeks) {
		if (null == date) {
			return null;
		}

		// Weeks become days times seven, so -2 weeks subtract 14 days.
		return addDays(date, numWeeks.longValue() * DAYS_PER_WEEK);
	}

	public static Date addDays(Date date, Number numDays) {
		if (null == date) {
			return null;
		}

		final LocalDate adjustedDate = toLocalDateUTC(date).plusDays(numDays
				.longValue());
		return Date.valueOf(adjustedDate);
	}

	public static Date firstOfMonth(Date date) {
		if (null == date) {
			return null;
		}

		// Only the day of month changes: 2024-02-14 becomes 2024-02-01 here and 2024-02-29 in
		// lastOfMonth.
		final LocalDate adjustedDate = toLocalDateUTC(date).with(TemporalAdjusters.firstDayOfMonth());
		return Date.valueOf(adjustedDate);
	}
	
	public static Date lastOfMonth(Date date) {
		if (null == date) {
			return null;
		}

		final LocalDate adjustedDate = toLocalDateUTC(date).with(TemporalAdjusters.lastDayOfMonth());
		return Date.valueOf(adjustedDate);
	}
	
	public static Timestamp addYears(Timestamp ts, Number numYears) {
		if (null == ts) {
			return null;
		}

		// The timestamp overloads compute on the UTC view of the instant, so month and year
		// boundaries are judged in UTC and the time of day, nanoseconds included, is kept.
		final OffsetDateTime adjustedTime = toDateTimeUTC(ts)
				.plusYears(numYears.longValue());
		return Timestamp.from(adjustedTime.toInstant());

	}

	public static Timestamp addQuarters(Timestamp ts, Number numQuarters) {
		return addMonths(ts,
				numQuarters.longValue() * MONTHS_PER_QUARTER);
	}

	public static Timestamp addMonths(Timestamp ts, Number numMonths) {
		if (null == ts) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(ts)
				.plusMonths(numMonths.longValue());
		return Timestamp.from(adjustedTime.toInstant());

	}

	public static Timestamp addWeeks(Timestamp ts, Number numWeeks) {
		// No null check is needed here: the boxed long goes to addDays(Timestamp, Number), which
		// returns null for a null timestamp.
		return addDays(ts, numWeeks.longValue() * DAYS_PER_WEEK);
	}

	public static Timestamp addDays(Timestamp ts, Number numDays) {
		if (null == ts) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(ts)
				.plusDays(numDays.longValue());
		return Timestamp.from(adjustedTime.toInstant());

	}

	/**
	 * Accepts any java.util.Date, as do the minute, second and nano variants: a java.sql.Date
	 * counts from midnight UTC of its calendar day, so adding 5 hours to 2024-03-10 gives
	 * 2024-03-10T05:00Z, while a Timestamp keeps its exact instant.
	 */
	public static Timestamp addHours(java.util.Date date, Number numHours) {
		if (null == date) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(date).plusHours(numHours.longValue());
		return Timestamp.from(adjustedTime.toInstant());
	}
	
	public static Timestamp addMinutes(java.util.Date date, Number numMinutes) {
		if (null == date) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(date).plusMinutes(numMinutes.longValue());
		return Timestamp.from(adjustedTime.toInstant());
	}
	
	public static Timestamp addSeconds(java.util.Date date, Number numSeconds) {
		if (null == date) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(date).plusSeconds(numSeconds.longValue());
		return Timestamp.from(adjustedTime.toInstant());
	}
	
	public static Timestamp addNanos(java.util.Date date, Number numNanos) {
		if (null == date) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(date).plusNanos(numNanos.longValue());
		return Timestamp.from(adjustedTime.toInstant());
	}
	
	public static Timestamp firstOfMonth(Timestamp ts) {
		if (null == ts) {
			return null;
		}

		// The time of day stays and only the UTC date moves, e.g. 2024-03-15T10:30Z becomes
		// 2024-03-01T10:30Z.
		final OffsetDateTime adjustedTime = toDateTimeUTC(ts).with(TemporalAdjusters.firstDayOfMonth());
		return Timestamp.from(adjustedTime.toInstant());
	}
	
	public static Timestamp lastOfMonth(Timestamp ts) {
		if (null == ts) {
			return null;
		}

		final OffsetDateTime adjustedTime = toDateTimeUTC(ts).with(TemporalAdjusters.lastDayOfMonth());
		return Timestamp.from(adjustedTime.toInstant());
	}

	/**
	 * The end comes first in the arguments but second in Period.between; the result counts whole
	 * years and is negative when end precedes start, e.g. start 2020-03-15 and end 2023-03-14 give
	 * 2.
	 */
	public static Integer yearsBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		return Period.between(toLocalDateUTC(start), toLocalDateUTC(end))
				.getYears();
	}

	public static Integer quartersBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		// Integer division truncates toward zero, so 8 months give 2 quarters and -8 months give
		// -2.
		return monthsBetween(end, start) / MONTHS_PER_QUARTER;
	}

	public static Integer monthsBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		// toTotalMonths is years times 12 plus months and drops the leftover days: 2024-01-15 to
		// 2024-04-14 is 2 months 30 days, giving 2.
		final Period interval = Period.between(toLocalDateUTC(start),
				toLocalDateUTC(end));
		return (int) interval.toTotalMonths();
	}

	public static Integer weeksBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		// Whole weeks from whole days, truncated: 13 days give 1.
		return daysBetween(end, start) / DAYS_PER_WEEK;
	}

	public static Integer daysBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		// Counts whole 24-hour spans between the UTC instants, not calendar dates:
		// 2024-01-01T23:00Z to 2024-01-02T01:00Z gives 0, while two java.sql.Date values both
		// start at midnight and give their calendar difference.
		return (int) Duration.between(toDateTimeUTC(start), toDateTimeUTC(end))
				.toDays();
	}

	public static Long hoursBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		// toHours and toMinutes truncate to whole units, so 90 minutes give 1 hour.
		return Duration.between(toDateTimeUTC(start), toDateTimeUTC(end)).toHours();
	}
	
	public static Long minutesBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}
		
		return Duration.between(toDateTimeUTC(start), toDateTimeUTC(end)).toMinutes();
	}
	
	public static Long secondsBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}
		
		// Paired with fractionalSecondsBetween, which returns the nanoseconds left over after
		// these seconds.
		return Duration.between(toDateTimeUTC(start), toDateTimeUTC(end)).getSeconds();
	}
	
	public static Integer fractionalSecondsBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}
		
		// getNano is always from 0 to 999,999,999 and getSeconds absorbs the sign, so the two
		// functions sum to the exact difference: 1.25 s gives 1 and 250000000, while -0.25 s gives
		// -1 and 750000000.
		return Duration.between(toDateTimeUTC(start), toDateTimeUTC(end)).getNano();
	}
	
	public static Integer daysToEndOfMonth(java.util.Date start) {
		if (null == start) {
			return null;
		}

		final LocalDate startDate = toLocalDateUTC(start);
		final LocalDate endDate = startDate.with(TemporalAdjusters.lastDayOfMonth());
		
		// Start and end fall in the same month, so the period holds only days: 2024-02-10 gives 19
		// and the last day of a month gives 0.
		return Period.between(startDate, endDate).getDays();
	}
	
	public static Integer ymdIntBetween(java.util.Date end, java.util.Date start) {
		if (null == start || null == end) {
			return null;
		}

		final Period interval = Period.between(toLocalDateUTC(start),
				toLocalDateUTC(end));
		// From 2020-01-15 to 2023-03-20 the period is 3 years 2 months 5 days, giving 30205; when
		// end precedes start each part is zero or negative, so the sum is negative.
		return (interval.getYears() * YEAR_MULTIPLIER) + (interval.getMonths() * MONTH_MULTIPLIER) + interval.getDays();
	}
	
	public static Timestamp makeTimestamp(Number year, Number month, Number day) {
		if (null == year || null == month || null == day) {
			return null;
		}
		
		// Builds midnight UTC of the given day after intValue truncates each part; LocalDate.of
		// throws DateTimeException for a day that does not exist, such as month 13 or 2023-02-30.
		final OffsetDateTime dateTime = LocalDate.of(year.intValue(), month.intValue(), day.intValue()).atStartOfDay().atOffset(ZoneOffset.UTC);
		return Timestamp.from(dateTime.toInstant());
	}
	
	public static Integer dayOfYear(java.util.Date date) {
		if (null == date) {
			return null;
		}

		// Runs from 1 on January 1 to 365 or 366 on December 31, in the UTC calendar for
		// timestamps.
		return toLocalDateUTC(date).getDayOfYear();
	}
	
	public static Integer dayOfWeek(java.util.Date date, Number startOfWeek) {
		if (null == date || null == startOfWeek) {
			return null;
		}

		final int startOfWeekInt = startOfWeek.intValue();
		
		int dow = toLocalDateUTC(date).getDayOfWeek().getValue();
		// getValue numbers days from Monday 1 to Sunday 7; the shift makes startOfWeek become 1,
		// wrapping once by seven. With startOfWeek 7, a Sunday gives 7 - 6 = 1 and a Monday gives
		// 1 - 6 + 7 = 2; startOfWeek 1 keeps the ISO numbering.
		if(startOfWeekInt != DayOfWeek.MONDAY.getValue()) {
			dow -= (startOfWeekInt - 1);
			if(dow < 1) {
				dow += DAYS_PER_WEEK;
			}
		}
		
		return dow;
	}
	
	private static OffsetDateTime toDateTimeUTC(java.util.Date date) {
		// java.sql.Date does not support toInstant, so its calendar day is taken at midnight and
		// pinned to UTC; any other java.util.Date, Timestamp included, uses its exact instant.
		if (date instanceof Date) {
			return ((Date) date).toLocalDate().atTime(LocalTime.MIN)
					.atOffset(ZoneOffset.UTC);
		}
		return date.toInstant().atOffset(ZoneOffset.UTC);
	}

	private static LocalDate toLocalDateUTC(java.util.Date date) {
		// A java.sql.Date gives its own calendar day directly; a timestamp gives the date of its
		// instant in UTC, which can differ from the local date near midnight.
		if (date instanceof Date) {
			return ((Date) date).toLocalDate();
		}
		return toDateTimeUTC(date).toLocalDate();
	}

	@Override
	public String getName() {
		return EnhancedTimeUDF.class.getSimpleName();
	}

	@Override
	public void registerFunctions(UDFRegistration registration) {

		// The intersection cast does two jobs: its UDF type arguments select the Date or Timestamp
		// overload, and Serializable lets Spark ship the reference to executors. Each DataTypes
		// value is the SQL result type and matches the Java return type: Date to DateType,
		// Timestamp to TimestampType, Integer to IntegerType, Long to LongType.
		registration.register("ADD_YEARS", (UDF2<Date, Number, Date> & Serializable) EnhancedTimeUDF::addYears,
				DataTypes.DateType);

		registration.register("ADD_YEARS_TS", (UDF2<Timestamp, Number, Timestamp> & Serializable) EnhancedTimeUDF::addYears,
				DataTypes.TimestampType);

		registration.register("ADD_QUARTERS", (UDF2<Date, Number, Date> & Serializable) EnhancedTimeUDF::addQuarters,
				DataTypes.DateType);

		registration.register("ADD_QUARTERS_TS", (UDF2<Timestamp, Number, Timestamp> & Serializable) EnhancedTimeUDF::addQuarters,
				DataTypes.TimestampType);

		registration.register("ADD_WEEKS", (UDF2<Date, Number, Date> & Serializable) EnhancedTimeUDF::addWeeks,
				DataTypes.DateType);

		registration.register("ADD_WEEKS_TS", (UDF2<Timestamp, Number, Timestamp> & Serializable) EnhancedTimeUDF::addWeeks,
				DataTypes.TimestampType);

		registration.register("ADD_MONTHS_TS", (UDF2<Timestamp, Number, Timestamp> & Serializable) EnhancedTimeUDF::addMonths,
				DataTypes.TimestampType);

		registration.register("ADD_DAYS_TS", (UDF2<Timestamp, Number, Timestamp> & Serializable) EnhancedTimeUDF::addDays,
				DataTypes.TimestampType);

		registration.register("ADD_HOURS_TS", (UDF2<java.util.Date, Number, Timestamp> & Serializable) EnhancedTimeUDF::addHours,
				DataTypes.TimestampType);
		
		registration.register("ADD_MINUTES_TS", (UDF2<java.util.Date, Number, Timestamp> & Serializable) EnhancedTimeUDF::addMinutes,
				DataTypes.TimestampType);
		
		registration.register("ADD_SECONDS_TS", (UDF2<java.util.Date, Number, Timestamp> & Serializable) EnhancedTimeUDF::addSeconds,
				DataTypes.TimestampType);
		
		registration.register("ADD_NANOS_TS", (UDF2<java.util.Date, Number, Timestamp> & Serializable) EnhancedTimeUDF::addNanos,
				DataTypes.TimestampType);
		
		registration.register("FIRST_OF_MONTH", (UDF1<Date, Date> & Serializable) EnhancedTimeUDF::firstOfMonth,
				DataTypes.DateType);
		
		registration.register("FIRST_OF_MONTH_TS", (UDF1<Timestamp, Timestamp> & Serializable) EnhancedTimeUDF::firstOfMonth,
				DataTypes.TimestampType);
		
		registration.register("LAST_OF_MONTH", (UDF1<Date, Date> & Serializable) EnhancedTimeUDF::lastOfMonth,
				DataTypes.DateType);
		
		registration.register("LAST_OF_MONTH_TS", (UDF1<Timestamp, Timestamp> & Serializable) EnhancedTimeUDF::lastOfMonth,
				DataTypes.TimestampType);
		
		registration.register("YEARS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::yearsBetween,
				DataTypes.IntegerType);

		registration.register("QUARTERS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::quartersBetween,
				DataTypes.IntegerType);

		registration.register("MONTHS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::monthsBetween,
				DataTypes.IntegerType);

		registration.register("WEEKS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::weeksBetween,
				DataTypes.IntegerType);

		registration.register("DAYS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::daysBetween,
				DataTypes.IntegerType);

		registration.register("HOURS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Long> & Serializable) EnhancedTimeUDF::hoursBetween,
				DataTypes.LongType);
		
		registration.register("MINUTES_BETWEEN", (UDF2<java.util.Date, java.util.Date, Long> & Serializable) EnhancedTimeUDF::minutesBetween,
				DataTypes.LongType);
		
		registration.register("SECONDS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Long> & Serializable) EnhancedTimeUDF::secondsBetween,
				DataTypes.LongType);
		
		registration.register("FRACTIONAL_SECONDS_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::fractionalSecondsBetween,
				DataTypes.IntegerType);
		
		registration.register("DAYS_TO_END_OF_MONTH", (UDF1<java.util.Date, Integer> & Serializable) EnhancedTimeUDF::daysToEndOfMonth,
				DataTypes.IntegerType);
		
		registration.register("YMDINT_BETWEEN", (UDF2<java.util.Date, java.util.Date, Integer> & Serializable) EnhancedTimeUDF::ymdIntBetween,
				DataTypes.IntegerType);
		
		registration.register("MAKE_TIMESTAMP", (UDF3<Number, Number, Number, Timestamp> & Serializable) EnhancedTimeUDF::makeTimestamp,
				DataTypes.TimestampType);
		
		registration.register("DAY_OF_YEAR", (UDF1<java.util.Date, Integer> & Serializable) EnhancedTimeUDF::dayOfYear,
				DataTypes.IntegerType);
		
		registration.register("DAY_OF_WEEK", (UDF2<java.util.Date, Number, Integer> & Serializable) EnhancedTimeUDF::dayOfWeek,
				DataTypes.IntegerType);
		
	}
}
