/*
 * Writes rows to a Snappy-compressed Avro container file whose schema AvroHelper derives from the
 * Flint schema. Each row, whether an array or a ReadableRow, is checked against the field count.
 * The row cloner then transfers it into one reused AvroWritableRow, and that row's record is
 * appended. Close finishes the file only once.
 */
package com.ibm.ba.flint.avro;

import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.ba.flint.util.ArrayRowAccessor;
import com.ibm.ba.flint.util.ReadableRow;
import com.ibm.ba.flint.util.RowUtils;
import com.ibm.ba.flint.util.RowWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

public class AvroRowWriter implements RowWriter {
    private final Schema flintSchema;
    private final DataFileWriter<GenericRecord> writer;
    private final AvroWritableRow writableRow;
    private final RowUtils.RowTransfer rowCloner;

    private boolean closed = false;

    public AvroRowWriter(Schema schema, OutputStream out) throws IOException {
        org.apache.avro.Schema avroSchema = AvroHelper.toAvroSchema(schema);
        flintSchema = schema;
        // create writes the container header to out right away, so the stream must already be open
        // when the writer is constructed.
        writer = new DataFileWriter<>(GenericData.get().createDatumWriter(avroSchema))
                .setCodec(CodecFactory.snappyCodec())
                .create(avroSchema, out);
        writableRow = new AvroWritableRow(flintSchema, new GenericData.Record(avroSchema));
        rowCloner = RowUtils.createRowCloner(flintSchema);
    }

    @Override
    public void writeArray(Object[] source) throws IOException {
        // An array of the wrong length is rejected here; writeRow repeats the same check on the
        // wrapper.
        if (source.length != flintSchema.getFieldsSize()) {
            throw new IllegalArgumentException("source.length != flintSchema.getFieldsSize()");
        }
        writeRow(new ArrayRowAccessor(source));
    }

    @Override
    public void writeRow(ReadableRow source) throws IOException {
        if (source.size() != flintSchema.getFieldsSize()) {
            throw new IllegalArgumentException("source.size() != flintSchema.getFieldsSize()");
        }

        // The size check runs before the closed check, so a mismatched row on a closed writer
        // reports IllegalArgumentException, not IOException.
        expectNotClosed();
        rowCloner.apply(source, writableRow);
        // append serializes the record into the writer's buffer, which lets the same record be
        // refilled for the next row.
        writer.append(writableRow.getGenericRecord());
    }

    @Override
    public void flush() throws IOException {
        expectNotClosed();
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            writer.close();
        }
    }

    private void expectNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Writer closed");
        }
    }
}
