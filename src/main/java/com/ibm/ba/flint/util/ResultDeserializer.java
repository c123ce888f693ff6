package com.ibm.ba.flint.util;

import com.ibm.ba.flint.avro.AvroRowReader;
import com.ibm.ba.flint.crypto.BlockCryptoInputStream;
import com.ibm.ba.flint.crypto.ICryptoProvider;
import com.ibm.ba.flint.thrift.query.SerializationFormat;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.thrift.util.ThriftStreamRowReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.compress.CompressionCodecFactory;

/**
 * Reads back a result directory written by the result serializer: one part file per partition,
 * named part-NNNNN plus the format's extension, each optionally compressed and then encrypted.
 * Files are decrypted when this deserializer has a crypto provider. Stateless, so one instance
 * may be used by many threads.
 */
public class ResultDeserializer {
  private final Configuration hadoopConf;
  private final ICryptoProvider cryptoProvider;

  /**
   * @param cryptoProvider decrypts the files, or null if they are not encrypted
   */
  public ResultDeserializer(Configuration hadoopConf, ICryptoProvider cryptoProvider) {
    this.hadoopConf = hadoopConf;
    this.cryptoProvider = cryptoProvider;
  }

  /**
   * @return a new reader over the rows of all part files in partition order; the caller closes it
   * @throws java.io.FileNotFoundException if the directory does not exist
   */
  public RowReader deserialize(Schema schema, Path resultDir, SerializationFormat format) throws IOException {
    FileSystem fs = resultDir.getFileSystem(hadoopConf);
    // Checksum files, markers and hidden files do not start with "part-".
    FileStatus[] files = fs.listStatus(resultDir, path -> path.getName().startsWith("part-"));
    Iterator<Path> parts = Arrays.stream(files)
        .filter(FileStatus::isFile)
        .map(FileStatus::getPath)
        .sorted(Comparator.comparingInt(ResultDeserializer::partitionId))
        .iterator();
    return new PartFilesRowReader(schema, fs, parts, format);
  }

  /**
   * Partition ids of 100000 and above have more than five digits, so names do not sort as text.
   */
  private static int partitionId(Path partFile) {
    String name = partFile.getName();
    int end = name.indexOf('.');
    return Integer.parseInt(name.substring("part-".length(), end < 0 ? name.length() : end));
  }

  private RowReader openPartFile(Schema schema, FileSystem fs, Path partFile, SerializationFormat format)
      throws IOException {
    InputStream in = fs.open(partFile);
    try {
      if (null != cryptoProvider) {
        in = new BlockCryptoInputStream(in, cryptoProvider);
      }
      switch (format) {
        case AVRO:
          return new AvroRowReader(schema, in);
        case THRIFT:
          return new ThriftStreamRowReader(schema, in);
        case THRIFT_GZIP:
          return new ThriftStreamRowReader(schema, decompress("gzip", in));
        case THRIFT_SNAPPY:
          return new ThriftStreamRowReader(schema, decompress("snappy", in));
        default:
          throw new IllegalArgumentException("Unsupported serialization format: " + format);
      }
    } catch (IOException | RuntimeException ex) {
      IOUtils.closeStream(in);
      throw ex;
    }
  }

  private InputStream decompress(String codecName, InputStream in) throws IOException {
    return new CompressionCodecFactory(hadoopConf).getCodecByName(codecName).createInputStream(in);
  }

  /**
   * Reads the part files one after another, opening each only when the previous one is used up.
   */
  private class PartFilesRowReader extends AbstractRowReader {
    private final FileSystem fs;
    private final Iterator<Path> parts;
    private final SerializationFormat format;
    private RowReader current;
    private boolean closed = false;

    PartFilesRowReader(Schema schema, FileSystem fs, Iterator<Path> parts, SerializationFormat format) {
      super(schema);
      this.fs = fs;
      this.parts = parts;
      this.format = format;
    }

    @Override
    public boolean hasMore() throws IOException {
      if (closed) {
        throw new IOException("Reader closed");
      }
      while (null == current || !current.hasMore()) {
        if (null != current) {
          RowReader used = current;
          current = null;
          used.close();
        }
        if (!parts.hasNext()) {
          return false;
        }
        current = openPartFile(flintSchema, fs, parts.next(), format);
      }
      return true;
    }

    @Override
    public ReadableRow readRow() throws IOException {
      if (!hasMore()) {
        throw new NoSuchElementException();
      }
      return current.readRow();
    }

    @Override
    public void close() throws IOException {
      closed = true;
      if (null != current) {
        RowReader used = current;
        current = null;
        used.close();
      }
    }
  }
}
