/*
 * Builds a Spark row dataset from a Thrift source: create finds which member of the source is set
 * and hands it to a matching private builder. Each file or generic builder starts a fresh
 * DataFrameReader from the session and applies the source's option map. It then applies any
 * format-specific flags and an explicit schema, and finally loads from the listed paths. The SQL
 * member skips the reader and runs the query text through the session instead. The class holds no
 * state and offers only static methods.
 */
package com.ibm.ba.flint.server.dataset;

import com.ibm.ba.flint.server.util.thrift.ThriftServerHelper;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.CsvSource;
import com.ibm.ba.flint.thrift.sources.GenericSource;
import com.ibm.ba.flint.thrift.sources.JdbcSource;
import com.ibm.ba.flint.thrift.sources.JsonSource;
import com.ibm.ba.flint.thrift.sources.OrcSource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import com.ibm.ba.flint.thrift.sources.SqlSource;

import java.util.Properties;

import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * Factory class to create {@link Dataset} instances
 */
public final class DatasetFactory {

    /**
     * Never instantiated; all entry points are static.
     */
    private DatasetFactory() {
    }

    /**
     * Creates a new {@link Dataset} using the provided source.
     *
     * @param source       the source of the dataset
     * @param sparkSession the SparkSession to be used to access Spark classes
     * @return a new {@link Dataset} instance
     */
    public static Dataset<Row> create(AnySource source, SparkSession sparkSession) {
        Dataset<Row> df;
        // Members are tested in a fixed order, and the first one found set decides which builder
        // runs.
        if (null != source && source.isSet()) {
            if (source.isSetParquet()) {
                df = createParquet(source.getParquet(), sparkSession);
            } else if (source.isSetJdbc()) {
                df = createJdbc(source.getJdbc(), sparkSession);
            } else if (source.isSetCsv()) {
                df = createCsv(source.getCsv(), sparkSession);
            } else if (source.isSetSql()) {
                df = createSql(source.getSql(), sparkSession);
            } else if (source.isSetOrc()) {
                df = createOrc(source.getOrc(), sparkSession);
            } else if(source.isSetJson()) {
                df = createJson(source.getJson(), sparkSession);
            } else  if(source.isSetGeneric()){
                df = createGeneric(source.getGeneric(), sparkSession);
            } else {
                // A source that is set but matches none of the listed members fails here rather
                // than yielding null.
                throw new IllegalArgumentException("Dataset source is not currently supported: " + source.toString());
            }
        } else {
            // A null source and an unset source are treated alike.
            throw new IllegalArgumentException("Dataset source was not set");
        }
        return df;
    }

    private static Dataset<Row> createParquet(ParquetSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        if (source.isSetSchema()) {
            // A given schema is converted from the Thrift form to a Spark StructType, so Spark
            // does not need to infer it.
            reader.schema(ThriftServerHelper.toStructType(source.getSchema()));
        }
        return reader.parquet(source.getPaths().toArray(new String[0]));
    }

    private static Dataset<Row> createJdbc(JdbcSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        // Connection properties travel separately from reader options; an unset map leaves the
        // Properties empty.
        Properties connectionProps = new Properties();
        if (source.isSetProperties()) {
            connectionProps.putAll(source.getProperties());
        }
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        return reader.jdbc(source.getUrl(), source.getTable(), connectionProps);
    }

    private static Dataset<Row> createCsv(CsvSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        if (source.isSetHeader()) {
            // Applied after the option map, so these explicit flags replace any header or
            // inferSchema entries the map also holds.
            reader.option("header", source.isHeader());
        }
        if (source.isSetInferSchema()) {
            reader.option("inferSchema", source.isInferSchema());
        }
        if (source.isSetSchema()) {
            reader.schema(ThriftServerHelper.toStructType(source.getSchema()));
        }
        return reader.csv(source.getPaths().toArray(new String[0]));
    }

    private static Dataset<Row> createSql(SqlSource source, SparkSession sparkSession) {
        // Runs against tables and views already known to this session; no reader options or schema
        // apply.
        return sparkSession.sql(source.getSql());
    }

    private static Dataset<Row> createOrc(OrcSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        if (source.isSetSchema()) {
            reader.schema(ThriftServerHelper.toStructType(source.getSchema()));
        }
        return reader.orc(source.getPaths().toArray(new String[0]));
    }

    private static Dataset<Row> createJson(JsonSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        if (source.isSetSchema()) {
            reader.schema(ThriftServerHelper.toStructType(source.getSchema()));
        }
        return reader.json(source.getPaths().toArray(new String[0]));
    }

    private static Dataset<Row> createGeneric(GenericSource source, SparkSession sparkSession) {
        DataFrameReader reader = sparkSession.read();
        // The format string names the Spark data source, so this builder reaches formats that have
        // no member of their own.
        reader.format(source.getFormat());
        if (source.isSetOptions()) {
            reader.options(source.getOptions());
        }
        if (source.isSetSchema()) {
            reader.schema(ThriftServerHelper.toStructType(source.getSchema()));
        }
        // Paths are passed as a varargs array, as in the other path-based builders.
        return reader.load(source.getPaths().toArray(new String[0]));
    }
}
