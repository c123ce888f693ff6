/*
 * Streams rows out of an Avro container file whose records match the Avro schema that AvroHelper
 * derives from the given Flint schema. One AvroReadableRow and its record are reused. Each readRow
 * decodes the next record into them and returns that same object, so a caller must copy any values
 * it keeps before the next read. Call hasMore before each readRow.
 */
package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.AbstractRowReader;
import com.ibm.ba.flint.util.ReadableRow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.ByteBufferInputStream;

public class AvroRowReader extends AbstractRowReader {
    private final DataFileStream<GenericRecord> reader;
    private final AvroReadableRow readableRow;
    private boolean closed = false;

    public AvroRowReader(Schema schema, InputStream in) throws IOException {
        super(schema);

        org.apache.avro.Schema avroSchema = AvroHelper.toAvroSchema(schema);
        reader = new DataFileStream<>(in, GenericData.get().createDatumReader(avroSchema));
        // This record is the reuse target handed to DataFileStream.next on every read.
        readableRow = new AvroReadableRow(flintSchema, new GenericData.Record(avroSchema));
    }

    public AvroRowReader(Schema schema, List<ByteBuffer> buffers) throws IOException {
        this(schema, new ByteBufferInputStream(buffers));
    }

    @Override
    public boolean hasMore() throws IOException {
        expectNotClosed();
        return reader.hasNext();
    }

    @Override
    public ReadableRow readRow() throws IOException {
        expectNotClosed();
        reader.next(readableRow.getGenericRecord());
        return readableRow;
    }

    @Override
    public void close() throws IOException {
        // The flag makes a second close a no-op. It also makes any later hasMore or readRow throw
        // IOException.
        if (!closed) {
            closed = true;
            reader.close();
        }
    }

    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Reader closed");
        }
    }
}
