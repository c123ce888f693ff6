/*
 * Holds the same two-way string and sort-key mapping as the heap store, but in two MapDB hash maps
 * inside a memory-mapped file under a Spark local directory, optionally wrapping every key and
 * value serializer with a crypto provider. The constructor creates the file and both maps;
 * getSortKey fills both maps, getString reads the reverse one, and close shuts the database, which
 * deletes the file. Size is reported as the file's length rather than as a per-entry estimate.
 */
package com.ibm.ba.flint.server.collation;

import com.ibm.ba.flint.FlintRuntimeException;
import com.ibm.ba.flint.crypto.ICryptoProvider;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkConf;
import org.apache.spark.util.Utils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.mapdb.serializer.GroupSerializer;

/*
 * Sort key store based on a pair of MapDB maps backed by a memory mapped temporary file.
 */
public class MapDbSortKeyStore implements SortKeyStore {

    private static final long MEGABYTE = 1024 * 1024;
    /**
     * The file starts at 16,777,216 bytes and grows in steps of 67,108,864 bytes.
     */
    private static final long ALLOCATE_START_SIZE = 16 * MEGABYTE;
    private static final long ALLOCATE_INCREMENT_SIZE = 64 * MEGABYTE;

    /*
     * Configuration of the MapDB hash tree layout.
     */
    private static final int HTREE_LAYOUT_CONCURRENCY = 16;
    private static final int HTREE_LAYOUT_NODE_SIZE = 32;
    private static final int HTREE_LAYOUT_LEVELS = 5;

    /**
     * Kept so that sizeBytes can report its length; the database removes it on close.
     */
    private final File tempFile;
    private final DB db;

    private final HTreeMap<String,SortKey> string2SortKey;
    private final HTreeMap<SortKey,String> sortKey2String;

    private volatile boolean closed = false;

    /*
     * @param conf non-null
     */
    public MapDbSortKeyStore(SparkConf conf) {
        this(conf, null);
    }

    /*
     * @param sparkConf non-null
     * @param cryptoProvider optional encryption provider, may be null
     */
    public MapDbSortKeyStore(SparkConf sparkConf, ICryptoProvider cryptoProvider) {
        Objects.requireNonNull(sparkConf);

        try {
            // Stores go into a collSortKeyStores subfolder of the Spark local directory, created
            // together with any missing parents.
            final File localDir = new File(Utils.getLocalDir(sparkConf));
            final File storesDir = new File(localDir,"collSortKeyStores");
            FileUtils.forceMkdir(storesDir);

            tempFile = File.createTempFile("mapdb", "temp", storesDir);
            // Only the unique name is kept: the empty placeholder is deleted so the database
            // creates the file itself, and deleteOnExit removes whatever remains at JVM exit.
            tempFile.delete();
            tempFile.deleteOnExit();
        } catch (IOException ex) {
            throw new FlintRuntimeException("Failed to create temp file for MapDbSortKeyStore ", ex);
        }

        // fileDeleteAfterClose ties the file's removal to db.close(); mmap pre-clearing is
        // disabled, and the cleaner hack lets MapDB unmap the file when it closes.
        db = DBMaker.fileDB(tempFile)
                .fileDeleteAfterClose()
                .fileMmapEnable()
                .fileMmapPreclearDisable()
                .cleanerHackEnable()
                .allocateStartSize(ALLOCATE_START_SIZE)
                .allocateIncrement(ALLOCATE_INCREMENT_SIZE)
                .make();

        // With a provider, the key and value serializers of both maps are wrapped in
        // SerializerCryptoWrapper; otherwise plain serializers are used, with the same map names
        // and layout in both branches.
        if (null != cryptoProvider) {
            this.string2SortKey = db.hashMap("string2SortKey",
                    wrapForCrypto(Serializer.STRING,cryptoProvider),
                    wrapForCrypto(SerializerSortKey.SORT_KEY, cryptoProvider))
                    .layout(HTREE_LAYOUT_CONCURRENCY,
                            HTREE_LAYOUT_NODE_SIZE,
                            HTREE_LAYOUT_LEVELS)
                    .create();

            this.sortKey2String = db.hashMap("sortKey2String",
                    wrapForCrypto(SerializerSortKey.SORT_KEY, cryptoProvider),
                    wrapForCrypto(Serializer.STRING,cryptoProvider))
                    .layout(HTREE_LAYOUT_CONCURRENCY,
                            HTREE_LAYOUT_NODE_SIZE,
                            HTREE_LAYOUT_LEVELS)
                    .create();
        } else {
            this.string2SortKey = db.hashMap("string2SortKey",
                    Serializer.STRING, SerializerSortKey.SORT_KEY)
                    .layout(HTREE_LAYOUT_CONCURRENCY,
                            HTREE_LAYOUT_NODE_SIZE,
                            HTREE_LAYOUT_LEVELS)
                    .create();

            this.sortKey2String = db.hashMap("sortKey2String",
                    SerializerSortKey.SORT_KEY, Serializer.STRING)
                    .layout(HTREE_LAYOUT_CONCURRENCY,
                            HTREE_LAYOUT_NODE_SIZE,
                            HTREE_LAYOUT_LEVELS)
                    .create();
        }
    }

    private static <T> GroupSerializer<T> wrapForCrypto(GroupSerializer<T> serializer, ICryptoProvider cryptoProvider) {
        return new SerializerCryptoWrapper<T>(serializer, cryptoProvider);
    }

    @Override
    public long entryCount() {
        assert !closed: "Store was closed";

        // sizeLong returns a long, avoiding the int range of size().
        return string2SortKey.sizeLong();
    }

    @Override
    public long sizeBytes() {
        assert !closed: "Store was closed";

        // Reports the mapped file's length, which follows the allocation sizes above rather than
        // the bytes the entries use.
        return tempFile.length();
    }

    @Override
    public SortKey getSortKey(String value, Function<String,SortKey> compute) {
        assert !closed: "Store was closed";

        SortKey key = string2SortKey.get(value);

        // A null compute means lookup only; a computed key is stored with putIfAbsent, and if
        // another thread stored first, its key is returned and the reverse entry is left to that
        // thread.
        if (null == key && null != compute) {
            key = compute.apply(value);

            // resolve conflict in case of concurrent accesses
            final SortKey conflict = string2SortKey.putIfAbsent(value, key);

            if (null != conflict) {
                key = conflict;
            } else {
                sortKey2String.putIfAbsent(key, value);
            }
        }

        return key;
    }

    @Override
    public String getString(SortKey sortKey) {
        assert !closed: "Store was closed";

        return sortKey2String.get(sortKey);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }

        closed = true;

        // Because of fileDeleteAfterClose this also deletes the temp file; the closed flag turns a
        // second close into a no-op.
        db.close();
    }

}
