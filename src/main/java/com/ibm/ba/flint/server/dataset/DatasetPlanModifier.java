/*
 * Maps one Spark row dataset to a derived dataset.
 */
package com.ibm.ba.flint.server.dataset;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

@FunctionalInterface
interface DatasetPlanModifier {
    Dataset<Row> apply(Dataset<Row> df);
}
