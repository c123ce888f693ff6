/*
 * Writes a Spark dataset as files into a fresh, randomly named directory on a Hadoop file system
 * and returns a SerializedResultInfo describing the output. serialize creates the directory, runs
 * a per-partition write on the executors using a row writer chosen by format, optionally
 * compressed and encrypted, and then sums the counters gathered in a FileOutputStats into the
 * result. If the write throws, the directory is removed with retries before the exception
 * propagates. The encryption flag in the result is true exactly when a crypto provider was
 * supplied.
 */
package com.ibm.ba.flint.server.query;

import com.ibm.ba.flint.avro.AvroRowWriter;
import com.ibm.ba.flint.crypto.BlockCryptoOutputStream;
import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.hadoop.fs.FSUtils;
import com.ibm.ba.flint.io.OutputStreamDecorator;
import com.ibm.ba.flint.server.util.spark.FileOutputStats;
import com.ibm.ba.flint.server.util.spark.SerializePartitionsToFile;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.query.SerializedResultInfo;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftStreamRowWriter;
import com.ibm.ba.flint.util.StreamRowWriterFactory;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.util.SerializableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResultSerializer {
  private static final Logger LOGGER = LoggerFactory.getLogger(ResultSerializer.class);
  private final SparkContext sparkContext;
  private final Path storageDir;
  private final FileSystem fs;
  /**
   * Null means output is written without encryption; the three-argument constructor passes null.
   */
  private final ICryptoProvider cryptoProvider;

  public ResultSerializer(
      SparkContext sparkContext, 
      Path storageDir,
      FileSystem fs) {
    this(sparkContext, storageDir, fs, null);
  }

  public ResultSerializer(
      SparkContext sparkContext, 
      Path storageDir,
      FileSystem fs,
      ICryptoProvider cryptoProvider) {
    this.sparkContext = sparkContext;
    this.storageDir = storageDir;
    this.fs = fs;
    this.cryptoProvider = cryptoProvider;
  }
  
  /**
   * Extension handed to the partition writer for its files; compressed Thrift formats add a codec
   * suffix, for example THRIFT_GZIP gives thrift.gz.
   */
  private static String getFileExtension(SerializationFormat format) {
    switch (format) {
    case AVRO:
      return "avro";
    case THRIFT:
      return "thrift";
    case THRIFT_GZIP:
      return "thrift.gz";
    case THRIFT_SNAPPY:
      return "thrift.snappy";
    default:
      throw new IllegalArgumentException("Unsupported serialization format: " + format);
    }
  }
  
  /**
   * The configuration is wrapped in SerializableConfiguration because Hadoop's Configuration is
   * not serializable, and this lambda goes to the executors inside the partition function; each
   * wrapped stream builds its codec factory from that copy.
   */
  private static OutputStreamDecorator compressor(
      String codecName, 
      Configuration hadoopConf) {
    SerializableConfiguration hadoopConfHolder = new SerializableConfiguration(hadoopConf);
    return out -> {
      CompressionCodecFactory codecFactory = new CompressionCodecFactory(hadoopConfHolder.value());
      CompressionCodec codec = codecFactory.getCodecByName(codecName);
      return codec.createOutputStream(out);
    };
  }
  
  
  public SerializedResultInfo serialize(
      Schema schema, 
      Dataset<Row> data, 
      SerializationFormat format) throws IOException {
    Configuration hadoopConf = sparkContext.hadoopConfiguration();
    // A random UUID name gives each call its own directory, so concurrent serializations under one
    // storage dir do not collide.
    Path outputDir = new Path(storageDir, UUID.randomUUID().toString());
    
    LOGGER.debug("Serializing result in {} format to directory: {}", format, outputDir);
    // mkdirs returns false if the directory could not be made; the method then fails before any
    // Spark job starts.
    if (!fs.mkdirs(outputDir)) {
      LOGGER.error("Failed to make output directory:{}", outputDir);
      throw new IOException("Failed to make output directory: " +  outputDir);
    }
    
    // Passed into the partition function; its counters are read back after the job to fill the
    // result.
    FileOutputStats outputStats = new FileOutputStats(sparkContext);
    
    boolean success = false;
    try {
      SerializePartitionsToFile serializeFunc = new SerializePartitionsToFile(
          schema, 
          outputDir.toString(), 
          getFileExtension(format), 
          hadoopConf, 
          getWriterFactory(format),
          outputStats);
      
      // foreachPartition is a blocking action that returns only once all partitions are written,
      // or throws when one fails, so the totals read below are complete.
      data.foreachPartition(serializeFunc);
      success = true;
    } finally {
      // If serialization fails, delete the output directory
      if (!success) {
        // Runs only on failure; the exception from the write still propagates after cleanup.
        cleanOutputDirAfterFailure(outputDir);
      }
    }
    
    // The partition total is narrowed to int for the result record, while the row and byte totals
    // stay long.
    SerializedResultInfo resultInfo = new SerializedResultInfo(
        schema,
        outputDir.toString(),
        format,
        null != cryptoProvider,
        (int) outputStats.getPartitionsWritten().sum(),
        outputStats.getRowsWritten().sum(),
        outputStats.getBytesWritten().sum());
    
    LOGGER.debug("Result serialized: {}", resultInfo);
    return resultInfo;
  }
  
  /**
   * Makes up to five attempts, one second apart, to remove the directory, stopping once it is
   * absent or a recursive delete reports success. I/O errors are logged and count as failed
   * attempts; if all fail, the directory stays and only an error is logged, with no exception
   * thrown.
   */
  void cleanOutputDirAfterFailure(Path outputDir) {
    for (int i = 0;i < 5;i++) {
      try {
        // Checking existence first treats a directory that is already gone as removed.
        if (!fs.exists(outputDir) || FSUtils.deleteQuietly(fs, outputDir, true)) {
          return;
        }
      } catch (IOException ex) {
        LOGGER.error("I/O error", ex);
      }
      try {
        // A sleep also follows the fifth attempt, so five failures block for about five seconds.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // Gives up and restores the interrupt flag for the caller.
        Thread.currentThread().interrupt();
        return;
      }
    }
    LOGGER.error("Failed to delete output directory after 5 attempts: {}", outputDir);
  }

  /**
   * Chooses the row writer and the stream it writes through: a plain stream for AVRO and THRIFT,
   * and gzip or snappy compression for the compressed Thrift formats.
   */
  private StreamRowWriterFactory getWriterFactory(SerializationFormat format) {
    Configuration hadoopConf = sparkContext.hadoopConfiguration();
    OutputStreamDecorator streamDecorator = OutputStreamDecorator.identity();
    StreamRowWriterFactory writerFactory;
    switch (format) {
    case AVRO:
      writerFactory = AvroRowWriter::new;
      break;
    case THRIFT:
      writerFactory = ThriftStreamRowWriter::new;
      break;
    case THRIFT_GZIP:
      writerFactory = ThriftStreamRowWriter::new;
      streamDecorator = compressor("gzip", hadoopConf);
      break;
    case THRIFT_SNAPPY:
      writerFactory = ThriftStreamRowWriter::new;
      streamDecorator = compressor("snappy", hadoopConf);
      break;
    default:
      throw new IllegalArgumentException("Unsupported serialization format: " + format);
    }

    if (null != cryptoProvider) {
      // Copied to a local so the lambda captures only the provider and not this serializer, which
      // holds the SparkContext and file system.
      ICryptoProvider cp = cryptoProvider;
      streamDecorator = streamDecorator.compose(out -> new BlockCryptoOutputStream(out, cp));
    }
    return writerFactory.decorateStream(streamDecorator);
  }
}
