/*
 * Exposes a string collation to Spark SQL as COLLATE, which turns a string into the raw bytes of
 * its sort key, and DECOLLATE, which turns such bytes back into a string, both through the
 * CollationManager that CollationUtils returns.
 */
package com.ibm.ba.flint.server.udf;

import com.ibm.ba.flint.server.collation.CollationManager;
import com.ibm.ba.flint.server.collation.CollationUtils;
import com.ibm.ba.flint.server.collation.SortKey;

import java.io.Serializable;

import org.apache.spark.sql.UDFRegistration;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.types.DataTypes;

public class CollationUDF implements IUDFProvider {

	public static byte[] collate(String value) {
		if (null == value) {
			return null;
		}

		// The manager is looked up on each call instead of being held in a field, so the
		// registered method reference carries no state; a null input skips the lookup and yields
		// SQL NULL.
		final CollationManager collationManager = CollationUtils
				.getCollationManager();
		return collationManager.collate(value).rawKey();
	}

	public static String decollate(byte[] sortKey) {
		if (null == sortKey) {
			return null;
		}
		final CollationManager collationManager = CollationUtils
				.getCollationManager();
		return collationManager.decollate(new SortKey(sortKey));
	}
	
	@Override
	public String getName() {
		return CollationUDF.class.getSimpleName();
	}

	@Override
	public void registerFunctions(UDFRegistration registration) {
		registration.register("COLLATE", (UDF1<String, byte[]> & Serializable) CollationUDF::collate,
				DataTypes.BinaryType);
		registration.register("DECOLLATE", (UDF1<byte[], String> & Serializable) CollationUDF::decollate,
				DataTypes.StringType);
	}
}
