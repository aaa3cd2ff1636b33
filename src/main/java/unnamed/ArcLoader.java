/*
 * Keeps a table of named resource archives read from a CSV and hands each one out as a
 * ResourceLoader, from a local copy of the right version when one exists and otherwise by
 * download. Each CSV row fills the same index of the parallel arrays, and count bounds every
 * lookup. loadCached picks a store per row: the scratchpad record under zipNames when the
 * scratchpad is available, else ResourceArchive keyed by name, SP and version. On a miss
 * fetchArchive downloads the zip and writes it back to that same store, so the next load finds it
 * locally.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArcLoader {

    /**
     * Shared instance built by the no-argument constructor, so its table stays empty unless it is
     * replaced.
     */
    public static ArcLoader instance = new ArcLoader();

    /**
     * Base source; chainSource puts it first.
     */
    public FileSource source;
    /**
     * Per-row CSV data; all five arrays share one row index, and only indexes below count are
     * filled.
     */
    short[] versions;
    String[] names;
    String[] zipNames;
    int[] spCosts;
    String[] imagePaths;
    int count;

    /**
     * Sets only the base source; the arrays stay null and count stays zero.
     */
    public ArcLoader() {
        this.source = new ResourceArchive2();
    }

    /**
     * Any failure while reading the pack or the CSV goes to handleError. Because count is set only
     * after the row loop, a failure inside the loop leaves count at zero.
     */
    public ArcLoader(byte[] packData, byte[] csvData) {
        try {
            this.source = new ResourceArchive2(packData);

            GameLoop.runGc();

            CsvReader csv = new CsvReader(csvData, "netres/netres.csv", 1, AssetReader.textCharset);
            int rows = csv.rows;
            this.versions = new short[rows];
            this.names = new String[rows];
            this.zipNames = new String[rows];
            this.spCosts = new int[rows];
            this.imagePaths = new String[rows];

            for (int r = 0; r < rows; ++r) {
                csv.nextRow();
                this.versions[r] = csv.readShort("バージョン");
                this.names[r] = csv.readString("名前");
                this.zipNames[r] = csv.readString("SD保存名") + ".zip";
                this.spCosts[r] = csv.readInt("SP");
                // The stored path keeps a "*" that imagePath later fills with a layer number.
                this.imagePaths[r] = "encrypt_image/" + csv.readString("保存画像");
            }

            this.count = rows;

            // Warn when several archives share one SP value
            for (int i = 0; i < this.count; ++i) {
                // j also visits i itself, so dupes is at least 1 and only a value shared with
                // another row passes the > 1 test. Each row of a shared pair raises its own alert,
                // so one pair gives two alerts.
                int dupes = 0;
                for (int j = 0; j < this.count; ++j) {
                    if (this.spCosts[i] == this.spCosts[j]) {
                        ++dupes;
                    }
                }
                if (dupes > 1) {
                    GameLoop.alert(MessageLog.getMessage(128), MessageLog.getMessage(129));
                }
            }
        } catch (Exception ex) {
            GameLoop.handleError("arcUtil_init", ex);
        }
    }

    /**
     * With a caller buffer, the whole stream is read into it at off, the archive wraps that slice
     * and its length goes to sizeOut[0]. Without one, the archive reads the stream itself and
     * sizeOut is not touched, which is why load can pass null for both.
     */
    private ResourceArchive2 readArchive(int[] sizeOut, byte[] buffer, int off, InputStream in) throws IOException {
        ResourceArchive2 archive;
        if (buffer != null) {
            int length = AssetReader.readInto(buffer, off, in);
            archive = new ResourceArchive2(buffer, off, length);
            sizeOut[0] = length;
        } else {
            archive = new ResourceArchive2(in, "???");
        }
        GameLoop.runGc();
        return archive;
    }

    private ResourceArchive2 fetchArchive(int[] sizeOut, byte[] buffer, int off, String archiveName) {
        int idx = ArrayUtil.lookup(this.names, 0, this.count, archiveName);
        // The download path is built from the row's name, not zipNames: a name "abc" fetches
        // "netres/abc.zip".
        String zipName = "netres/" + this.names[idx] + ".zip";
        short version = this.versions[idx];
        GameLoop.instance.beginDownload();

        // Loops until a download parses. Each failure prompts through ErrorReporter.ask, shows an
        // error when ask returns false, and then continue tries again.
        while (true) {
            ResourceArchive2 result;
            try {
                InputStream in = UrlFileSource.shared.openStream(zipName);
                try {
                    result = readArchive(sizeOut, buffer, off, in);
                } finally {
                    AssetReader.closeQuietly(in);
                }
            } catch (Exception ex) {
                if (!ErrorReporter.ask(MessageLog.getMessage(15) + " " + archiveName)) {
                    GameLoop.showError(MessageLog.getMessage(16));
                }
                continue;
            }

            // While an ArenaData instance exists, the downloaded archive is returned without being
            // stored locally.
            if (ArenaData.hasInstance()) {
                return result;
            }

            ByteArrayInputStream bais = new ByteArrayInputStream(result.data, result.offset, result.length);

            // Uses the same store test as loadCached, so the copy written here is the one a later
            // loadCached reads.
            if (!ScratchpadStore.isAvailable() || this.zipNames[idx].length() <= 0) {
                try {
                    // Layers are numbered 1 to 5 through imagePath. If any layer is missing,
                    // images becomes null and the archive is saved without images.
                    byte[][] images = new byte[5][];
                    ResourceLoader imgRes = UrlFileSource.shared;
                    for (int k = 0; k < images.length; ++k) {
                        String img = imagePath(idx, k + 1);
                        if (!imgRes.exists(img)) {
                            images = null;
                            break;
                        }
                        images[k] = AssetReader.readBytes(imgRes, img);
                    }

                    if (images == null) {
                        ResourceArchive.instance.write(this.names[idx], this.spCosts[idx], bais, version,
                                result.length);
                    } else {
                        ResourceArchive.instance.write(this.names[idx], this.spCosts[idx], bais, version,
                                result.length, images);
                    }
                } catch (Exception ex) {
                    GameLoop.warn(MessageLog.getMessage(13), ex);
                }
            } else {
                try {
                    ScratchpadStore.writeRecord(this.zipNames[idx], version, bais);
                } catch (Exception ex) {
                    GameLoop.warn(MessageLog.getMessage(9), ex);
                    // Turning the scratchpad off sends later loads down the ResourceArchive branch
                    // of loadCached.
                    ScratchpadStore.disable();
                }
            }
            AssetReader.closeQuietly(bais);
            GameLoop.runGc();
            return result;
        }
    }

    /**
     * Returns 0 when the table is empty or when no cost is above zero.
     */
    public int maxSp() {
        int max = 0;
        for (int i = 0; i < this.count; ++i) {
            max = Math.max(max, this.spCosts[i]);
        }
        return max;
    }

    /**
     * The chain lists the base source first, then the given loader, then
     * DefaultFileSource.instance.
     */
    public ResourceLoader chainSource(ResourceLoader include) {
        return new CompositeFileSource(new ResourceLoader[]{source, include, DefaultFileSource.instance});
    }

    /**
     * Locks this instance, runs GC, then loads in stream mode with no buffer.
     */
    public ResourceLoader load(String archiveName) {
        synchronized (this) {
            GameLoop.runGc();
            return loadCached(null, null, 0, archiveName);
        }
    }

    /**
     * Loads under the lock, then wraps the archive with chainSource so the base source comes
     * before it.
     */
    public final ResourceLoader loadWith(int[] sizeOut, byte[] buffer, int off, String archiveName) {
        ResourceLoader archive = loadSync(sizeOut, buffer, off, archiveName);
        return chainSource(archive);
    }

    /**
     * Replaces "*" in the row's stored path with numberText(layerNum).
     */
    String imagePath(int idx, int layerNum) {
        return ArrayUtil.replace(this.imagePaths[idx], "*", ArrayUtil.numberText(layerNum));
    }

    /**
     * Same as loadCached but serialized on this instance, like load.
     */
    public ResourceLoader loadSync(int[] sizeOut, byte[] buffer, int off, String archiveName) {
        synchronized (this) {
            return loadCached(sizeOut, buffer, off, archiveName);
        }
    }

    public ResourceArchive2 loadCached(int[] sizeOut, byte[] buffer, int off, String archiveName) {
        // A name not among the first count rows throws a RuntimeException instead of falling
        // through to a download.
        int idx = ArrayUtil.indexOf(this.names, 0, this.count, archiveName);
        if (idx < 0) {
            throw new RuntimeException(archiveName + ":no such arc");
        }

        short version = this.versions[idx];
        ServerProtocol.notifyLogin();

        ResourceArchive2 archive = null;
        if (this.zipNames[idx].length() <= 0 || !ScratchpadStore.isAvailable()) {
            try {
                // A null stream means there is no local copy, and the code falls through to
                // fetchArchive below.
                InputStream in = ResourceArchive.instance.open(this.names[idx], this.spCosts[idx], version);
                if (in != null) {
                    try {
                        archive = readArchive(sizeOut, buffer, off, in);
                    } finally {
                        AssetReader.closeQuietly(in);
                    }
                }
            } catch (Exception ex) {
                GameLoop.warn(MessageLog.getMessage(11), ex);
                archive = null;
            }

            if (archive == null) {
                archive = fetchArchive(sizeOut, buffer, off, archiveName);
            }
            return archive;
        } else {
            try {
                if (!ScratchpadStore.recordExists(this.zipNames[idx])) {
                    archive = null;
                } else {
                    InputStream in = ScratchpadStore.openRecordInput(this.zipNames[idx]);
                    try {
                        // The stored copy starts with its version; a stale copy is downloaded again
                        if (new DataInputStream(in).readInt() != version) {
                            in.close();
                            in = null;
                            archive = null;
                        } else {
                            // The version int has already been read, so readArchive gets the
                            // stream positioned after it.
                            archive = readArchive(sizeOut, buffer, off, in);
                        }
                    } finally {
                        AssetReader.closeQuietly(in);
                    }
                }
            } catch (Exception ex) {
                GameLoop.warn(MessageLog.getMessage(7), ex);
                // A read failure turns the scratchpad off for later loads and falls back to a
                // download.
                ScratchpadStore.disable();
                archive = null;
            }

            if (archive == null) {
                archive = fetchArchive(sizeOut, buffer, off, archiveName);
            }
            return archive;
        }
    }
}
