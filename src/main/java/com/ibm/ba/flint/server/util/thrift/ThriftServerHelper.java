/*
 * Converts between Spark-side objects (schemas, data types, storage levels, plan statistics,
 * storage info) and the Thrift structures a client sees, and turns server objects such as cursors,
 * datasets, cached results, clients and row buffers into their Thrift info records. Each converter
 * is a static method; most return null for a null input, so callers can pass optional values
 * through without checking. Schema conversion runs in both directions through a field-level and a
 * type-level step, and statistics conversion likewise goes plan stats, then column stats, then
 * min/max values. The error helpers at the end unwrap a failure and pick the Thrift exception to
 * send back for a request.
 */
package com.ibm.ba.flint.server.util.thrift;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.server.Client;
import com.ibm.ba.flint.server.buffer.RowBatch;
import com.ibm.ba.flint.server.buffer.RowBuffer;
import com.ibm.ba.flint.server.dataset.ManagedDataset;
import com.ibm.ba.flint.server.query.CachedResult;
import com.ibm.ba.flint.server.query.Cursor;
import com.ibm.ba.flint.server.request.RequestStatus;
import com.ibm.ba.flint.thrift.buffer.RowBatchInfo;
import com.ibm.ba.flint.thrift.buffer.RowBufferInfo;
import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.core.ClientInfo;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.core.LogLevel;
import com.ibm.ba.flint.thrift.dataset.DatasetInfo;
import com.ibm.ba.flint.thrift.dataset.DatasetStats;
import com.ibm.ba.flint.thrift.dataset.DatasetStorageInfo;
import com.ibm.ba.flint.thrift.dataset.FieldStats;
import com.ibm.ba.flint.thrift.query.CachedResultInfo;
import com.ibm.ba.flint.thrift.query.CursorInfo;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.DataType;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.types.SchemaField;
import com.ibm.ba.flint.thrift.util.ThriftHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.spark.SparkException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.catalog.CatalogColumnStat;
import org.apache.spark.sql.catalyst.expressions.Attribute;
import org.apache.spark.sql.catalyst.expressions.AttributeMap;
import org.apache.spark.sql.catalyst.expressions.ExprId;
import org.apache.spark.sql.catalyst.plans.logical.ColumnStat;
import org.apache.spark.sql.catalyst.plans.logical.Histogram;
import org.apache.spark.sql.catalyst.plans.logical.Statistics;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.RDDInfo;
import org.apache.spark.storage.StorageLevel;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.math.BigInt;

/**
 * Abstract with a protected constructor, so it is used only through its static methods or a
 * subclass; it extends ThriftHelper, which supplies toAnyValue.
 */
public abstract class ThriftServerHelper extends ThriftHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThriftServerHelper.class);

    protected ThriftServerHelper() {
        // no-op
    }

    /**
     * Fields are converted in order, so the Thrift schema lists columns in the same positions as
     * the Spark struct.
     */
    public static Schema toSchema(StructType type) {
        List<SchemaField> fields = new ArrayList<>(type.length());
        for (StructField f : type.fields()) {
            fields.add(toSchemaField(f));
        }
        return new Schema(fields);
    }

    /**
     * Precision and scale are set only for decimal columns; every other type leaves them at the
     * Thrift defaults. Spark metadata is carried as its JSON text, which toStructField parses
     * back.
     */
    public static SchemaField toSchemaField(StructField structField) {
        SchemaField schemaField = new SchemaField(structField.name(), toFlintDataType(structField.dataType()), structField.nullable());
        if(structField.dataType() instanceof DecimalType) {
            DecimalType decType = (DecimalType)structField.dataType();
            schemaField.setPrecision(decType.precision());
            schemaField.setScale(decType.scale());
        }
        Metadata meta = structField.metadata();
        if(null != meta) {
            schemaField.setMetadata(meta.json());
        }
        return schemaField;
    }

    /**
     * Maps by Spark's type name rather than by class: exact names are matched first, then
     * prefixes, and anything left becomes UNKNOWN with a warning instead of failing.
     */
    public static DataType toFlintDataType(org.apache.spark.sql.types.DataType type) {
        String typeName = type.typeName();
        switch (typeName) {
            case "string":
            case "varchar":
            case "char":
                return DataType.STRING;
            case "short":
                return DataType.SHORT;
            case "integer":
                return DataType.INT;
            case "long":
                return DataType.LONG;
            case "float":
                return DataType.FLOAT;
            case "double":
                return DataType.DOUBLE;
            case "date":
                return DataType.DATE;
            case "timestamp":
                return DataType.TIMESTAMP;
            case "boolean":
                return DataType.BOOLEAN;
            case "byte":
                return DataType.BYTE;
            case "binary":
                return DataType.BINARY;
            case "null":
                return DataType.UNKNOWN;
        }
        // further variants where we only consider the beginning
        if (typeName.startsWith("decimal")) {
            return DataType.DECIMAL;
        }
        // Only this check lower-cases the name, so a varchar(20) or char(5) type name with any
        // casing maps to STRING.
        if (typeName.toLowerCase().startsWith("varchar") || typeName.toLowerCase().startsWith("char")) {
            return DataType.STRING;
        }
        LOGGER.warn("Unknown/unsupported data type: {}", type);
        return DataType.UNKNOWN;
    }

    /**
     * Walks the Thrift field list by index up to getFieldsSize, keeping column order for the round
     * trip back to Spark.
     */
    public static StructType toStructType(Schema schema) {
        StructField[] structFields = new StructField[schema.getFieldsSize()];
        for (int i=0; i < structFields.length; i++) {
            structFields[i] = toStructField(schema.getFields().get(i));
        }
        return new StructType(structFields);
    }

    /**
     * A field without metadata gets Spark's empty metadata, so the resulting StructField always
     * has a metadata object.
     */
    public static StructField toStructField(SchemaField field) {
        // Precision and scale are passed for every field but used only when the type is DECIMAL.
        org.apache.spark.sql.types.DataType dataType = toSparkDataType(field.getType(), field.getPrecision(), field.getScale());
        Metadata meta;
        if(null != field.getMetadata()) {
            meta = Metadata.fromJson(field.getMetadata());
        } else {
            meta = Metadata.empty();
        }
        return new StructField(field.getName(), dataType, field.isNullable(), meta);
    }

    /**
     * UNKNOWN and any other unlisted value give NullType; NullType's name is null, which
     * toFlintDataType maps back to UNKNOWN, so unknown types survive a round trip.
     */
    public static org.apache.spark.sql.types.DataType toSparkDataType(DataType type, int precision, int scale) {
        switch (type) {
            case BINARY:
                return DataTypes.BinaryType;
            case BOOLEAN:
                return DataTypes.BooleanType;
            case BYTE:
                return DataTypes.ByteType;
            case DATE:
                return DataTypes.DateType;
            case DECIMAL:
                return DataTypes.createDecimalType(precision, scale);
            case DOUBLE:
                return DataTypes.DoubleType;
            case FLOAT:
                return DataTypes.FloatType;
            case INT:
                return DataTypes.IntegerType;
            case LONG:
                return DataTypes.LongType;
            case SHORT:
                return DataTypes.ShortType;
            case STRING:
                return DataTypes.StringType;
            case TIMESTAMP:
                return DataTypes.TimestampType;
            case UNKNOWN:
            default:
                return DataTypes.NullType;
        }
    }

    /**
     * Null means no caching level was given and stays null; a CacheLevel value not listed here
     * raises IllegalArgumentException.
     */
    public static StorageLevel toStorageLevel(CacheLevel level) {
        if (null == level) {
            return null;
        }
        switch (level) {
            case DISK_ONLY:
                return StorageLevel.DISK_ONLY();
            case MEMORY_AND_DISK:
                return StorageLevel.MEMORY_AND_DISK();
            case MEMORY_AND_DISK_SER:
                return StorageLevel.MEMORY_AND_DISK_SER();
            case MEMORY_ONLY:
                return StorageLevel.MEMORY_ONLY();
            case MEMORY_ONLY_SER:
                return StorageLevel.MEMORY_ONLY_SER();
            case NONE:
                return StorageLevel.NONE();
            case OFF_HEAP:
                return StorageLevel.OFF_HEAP();
            default:
                throw new IllegalArgumentException("Unsupported CacheLevel: " + level.name());
        }
    }

    /**
     * Compares by equality against each predefined level, so a level with other flags or
     * replication, such as a replicated memory level, matches none and raises
     * IllegalArgumentException.
     */
    public static CacheLevel toCacheLevel(StorageLevel level) {
        if (null == level) {
            return null;
        }
        if (StorageLevel.DISK_ONLY().equals(level)) {
            return CacheLevel.DISK_ONLY;
        }
        if (StorageLevel.MEMORY_AND_DISK().equals(level)) {
            return CacheLevel.MEMORY_AND_DISK;
        }
        if (StorageLevel.MEMORY_AND_DISK_SER().equals(level)) {
            return CacheLevel.MEMORY_AND_DISK_SER;
        }
        if (StorageLevel.MEMORY_ONLY().equals(level)) {
            return CacheLevel.MEMORY_ONLY;
        }
        if (StorageLevel.MEMORY_ONLY_SER().equals(level)) {
            return CacheLevel.MEMORY_ONLY_SER;
        }
        if (StorageLevel.NONE().equals(level)) {
            return CacheLevel.NONE;
        }
        if (StorageLevel.OFF_HEAP().equals(level)) {
            return CacheLevel.OFF_HEAP;
        }
        throw new IllegalArgumentException("Unsupported StorageLevel: " + level.toString());
    }

    /**
     * Times are sent as epoch milliseconds, as in the other info converters below.
     */
    public static CursorInfo toCursorInfo(Cursor cursor) {
        if (null == cursor) {
            return null;
        }
        return new CursorInfo(cursor.getCursorId(),
                              cursor.getSchema(),
                              cursor.getCreatedTime().toEpochMilli(),
                              cursor.getTouchedTime().toEpochMilli(),
                              cursor.getNumRowsFetched(),
                              cursor.isExhausted());
    }

    /**
     * The schema is taken from the live Spark dataset rather than from the dataset spec, so it
     * reflects the current columns.
     */
    public static DatasetInfo toDatasetInfo(ManagedDataset managedDataset) {
        if (null == managedDataset) {
            return null;
        }

        Dataset<Row> dataset = managedDataset.getDataset();
        Schema schema = toSchema(dataset.schema());

        DatasetInfo dsInfo = new DatasetInfo(
                managedDataset.getDatasetSpec(),
                managedDataset.getCacheOptions(),
                schema,
                managedDataset.getPartitionCount(),
                managedDataset.getTouchCount(),
                managedDataset.getQueryCount(),
                managedDataset.getCreatedTime().toEpochMilli(),
                managedDataset.getRefreshedTime().toEpochMilli(),
                managedDataset.getTouchedTime().toEpochMilli(),
                managedDataset.isCached()
        );
        // Statistics come from the logical plan of the dataset, and may be estimates rather than
        // measured values.
        Statistics stats = dataset.logicalPlan().stats();
        dsInfo.setStats(toDatasetStats(stats));
        return dsInfo;
    }

    public static CachedResultInfo toCachedResultInfo(CachedResult cachedResult) {
        if (null == cachedResult) {
            return null;
        }
        // The key is sent as its string form, so any key type works on the Thrift side.
        CachedResultInfo resultInfo = new CachedResultInfo(String.valueOf(cachedResult.getKey()),
                                                           cachedResult.getSchema(),
                                                           cachedResult.getCreatedTime().toEpochMilli(),
                                                           cachedResult.getAccessedTime().toEpochMilli(),
                                                           cachedResult.getAccessCount());
        // An empty Optional becomes null, which leaves the optional Thrift field unset.
        resultInfo.setPersistedStorage(cachedResult.getPersistedStorageInfo().orElse(null));
        resultInfo.setSerializedResult(cachedResult.getSerializedResultInfo().orElse(null));
        return resultInfo;
    }

    public static ClientInfo toClientInfo(Client client) {
        if (null == client) {
            return null;
        }
        return new ClientInfo(client.getClientId(), client.getRemoteAddressString(), client.getCreatedTime().toEpochMilli());
    }

    /**
     * Size in bytes is always present; row count and per-column statistics are set only when Spark
     * has them.
     */
    public static DatasetStats toDatasetStats(Statistics planStats) {
        if (null == planStats) {
            return null;
        }
        DatasetStats stats = new DatasetStats(planStats.sizeInBytes().longValue());
        if (planStats.rowCount().isDefined()) {
            stats.setRowCount(planStats.rowCount().get().longValue());
        }
        AttributeMap<ColumnStat> attrStats = planStats.attributeStats();
        // The attribute map is keyed by expression id; only its values, pairs of attribute and
        // column statistic, are used.
        Map<ExprId, Tuple2<Attribute, ColumnStat>> columnStats = JavaConversions.mapAsJavaMap(attrStats.baseMap());
        // With no column statistics the fields map is left unset rather than sent empty.
        if (!columnStats.isEmpty()) {
            Map<String, FieldStats> fieldStats = new HashMap<>(columnStats.size());
            columnStats.values().forEach(t -> {
                // Fields are keyed by the qualified attribute name; if two attributes share a
                // name, the one seen last wins.
                fieldStats.put(t._1.qualifiedName(), toFieldStats(t._2));
            });
            stats.setFields(fieldStats);
        }
        return stats;
    }

    public static FieldStats toFieldStats(ColumnStat columnStat) {
        if (null == columnStat) {
            return null;
        }
        // A statistic that Spark does not have, such as the distinct count of a union, is -1.
        long avgLen = columnStat.avgLen().isDefined() ? (Long) columnStat.avgLen().get() : -1L;
        // avgLen and maxLen are held by Spark as boxed longs, hence the cast; both fall back to -1
        // like the counts below.
        long maxLen = columnStat.maxLen().isDefined() ? (Long) columnStat.maxLen().get() : -1L;
        // Constructor order is null count, distinct count, average length, max length.
        FieldStats stats = new FieldStats(
                columnStat.nullCount().isDefined() ? columnStat.nullCount().get().longValue() : -1L,
                columnStat.distinctCount().isDefined() ? columnStat.distinctCount().get().longValue() : -1L,
                avgLen,
                maxLen);
        // Min and max are optional on both sides and are converted to the Thrift any-value type
        // only when present.
        if(columnStat.min().isDefined()) {
            stats.setMin(toAnyValue(columnStat.min().get()));
        }
        if(columnStat.max().isDefined()) {
            stats.setMax(toAnyValue(columnStat.max().get()));
        }
        return stats;
    }

    /**
     * Rebuilds a Spark column statistic from the Thrift one, the reverse of toFieldStats; no
     * histogram is carried, so it is always None.
     */
    public static ColumnStat toColumnStat(FieldStats fieldStats) {
        if (null == fieldStats) {
            return null;
        }
        // Counts are wrapped in Scala BigInt because ColumnStat holds its counts that way.
        Option<BigInt> distinctCount   = Option.apply(BigInt.apply(fieldStats.getDistinctCount()));
        // min and max are optional, a missing one becomes None
        Option<Object> min             = Option.apply(null != fieldStats.getMin() ? fieldStats.getMin().getFieldValue() : null);
        Option<Object> max             = Option.apply(null != fieldStats.getMax() ? fieldStats.getMax().getFieldValue() : null);
        Option<BigInt> nullCount       = Option.apply(BigInt.apply(fieldStats.getNullCount()));
        // Lengths are boxed into Option<Object> to match ColumnStat's constructor signature.
        Option<Object> avgLen          = Option.apply(fieldStats.getAvgLen());
        Option<Object> maxLen          = Option.apply(fieldStats.getMaxLen());
        Option<Histogram> histogram = Option.apply(null);
        // Uses the current catalog statistics version so Spark accepts the object as up to date.
        int version = CatalogColumnStat.VERSION();
        return new ColumnStat(
                distinctCount, min, max, nullCount, avgLen, maxLen, histogram, version);
    }

    /**
     * Copies memory size, disk size, partition count and cached partition count from Spark's RDD
     * info; the fifth value is passed as 0.
     */
    public static DatasetStorageInfo toDatasetStorageInfo(RDDInfo rddInfo) {
        if (null == rddInfo) {
            return null;
        }
        return new DatasetStorageInfo(rddInfo.memSize(), rddInfo.diskSize(), rddInfo.numPartitions(), rddInfo.numCachedPartitions(), 0L);
    }

    /**
     * Sums the storage size of all batches while converting each one, so the total matches the
     * batches listed; for example batches of 100 and 250 bytes give 350. An empty buffer gives an
     * empty map and a total of 0.
     */
    public static RowBufferInfo toRowBufferInfo(RowBuffer rowBuffer) {
        if (null == rowBuffer) {
            return null;
        }
        Map<Integer, RowBatchInfo> batchInfos = new HashMap<>();
        long totalStorageSize = 0L;
        // Batch keys are kept as they are, so clients can look up a batch by the same index the
        // buffer uses.
        for (Map.Entry<Integer, RowBatch> e : rowBuffer.getBatches().entrySet()) {
            RowBatch batch = e.getValue();
            totalStorageSize += batch.getStorageSize();
            batchInfos.put(e.getKey(), toRowBatchInfo(batch));
        }
        return new RowBufferInfo(rowBuffer.getId(),
                                 rowBuffer.getBufferSpec(),
                                 rowBuffer.getCreatedTime().toEpochMilli(),
                                 rowBuffer.getTouchedTime().toEpochMilli(),
                                 batchInfos,
                                 totalStorageSize);
    }

    /**
     * The storage path is sent as its string form.
     */
    public static RowBatchInfo toRowBatchInfo(RowBatch rowBatch) {
        if (null == rowBatch) {
            return null;
        }
        return new RowBatchInfo(rowBatch.getIndex(),
                                rowBatch.getCreatedTime().toEpochMilli(),
                                rowBatch.getStorageSize(),
                                rowBatch.getStoragePath().toString());
    }

    /**
     * Maps each Thrift log level to the log4j level of the same name; null stays null.
     */
    public static Level toLog4jLevel(LogLevel logLevel) {
        if (null == logLevel) {
            return null;
        }
        switch (logLevel) {
            case DEBUG:
                return Level.DEBUG;
            case ERROR:
                return Level.ERROR;
            case FATAL:
                return Level.FATAL;
            case INFO:
                return Level.INFO;
            case OFF:
                return Level.OFF;
            case TRACE:
                return Level.TRACE;
            case WARN:
                return Level.WARN;
            default:
                throw new IllegalArgumentException("Unsupport log level: " + logLevel);
        }
    }

    /**
     * Builds an exception with only a message: no request id and no stack trace.
     */
    public static GeneralException toGeneralException(String message) {
        return toGeneralException(null, message);
    }

    public static GeneralException toGeneralException(String requestId, String message) {
        return new GeneralException(requestId, message, null);
    }

    /**
     * The message and the full stack trace of the cause are sent to the client; a null cause is
     * rejected at once.
     */
    public static GeneralException toGeneralException(String requestId, Throwable cause) {
        Objects.requireNonNull(cause);
        return new GeneralException(requestId, cause.getMessage(), ExceptionUtils.getStackTrace(cause));
    }

    /**
     * Same shape as the general case, but as the Thrift analysis exception so clients can tell
     * query analysis errors apart.
     */
    public static AnalysisException toAnalysisException(String requestId, org.apache.spark.sql.AnalysisException cause) {
        Objects.requireNonNull(cause);
        return new AnalysisException(requestId, cause.getMessage(), ExceptionUtils.getStackTrace(cause));
    }

    /**
     * Chooses the Thrift exception to return for a failed request. A Flint runtime exception with
     * a cause is replaced by that cause; for a Spark exception the cause chain is searched for the
     * first IllegalArgumentException. For example, a SparkException caused by X, itself caused by
     * an IllegalArgumentException, is reported as that IllegalArgumentException inside a
     * GeneralException.
     */
    public static TException toTException(Throwable error, RequestStatus request) {
        Objects.requireNonNull(error);
        Throwable cause = error;
        if (error instanceof FlintRuntimeException && null != error.getCause()) {
            cause = error.getCause();
        } else if (error instanceof SparkException) {
            // Starts from the direct cause, so the Spark exception itself is never the match; if
            // none is found the Spark exception is reported as it is.
            Throwable probe = error.getCause();
            while (null != probe) {
                if (probe instanceof IllegalArgumentException) {
                    cause = probe;
                    break;
                }
                probe = probe.getCause();
            }
        }
        // The request id is attached to the new exceptions so the client can match the error to
        // its request; without a request it is null.
        String requestId;
        if (null != request) {
            requestId = request.getRequestId();
        } else {
            requestId = null;
        }
        // Analysis errors are checked first, so they keep their own Thrift type even when found as
        // the cause of a Flint runtime exception.
        if (cause instanceof org.apache.spark.sql.AnalysisException) {
            return toAnalysisException(requestId, (org.apache.spark.sql.AnalysisException)cause);
        }
        if (cause instanceof TException) { // especially flint and thrift
            // A Thrift exception is already in a form the client understands and is returned as it
            // is; in that case the request id is not added.
            return (TException)cause;
        }
        // Everything else becomes a GeneralException carrying the message and stack trace of the
        // chosen cause.
        return toGeneralException(requestId, cause);
    }
}
