/*
 * Static helpers for reading and writing small files under the JVM temp directory, copying streams
 * and files, closing resources and compressing or expanding single files. The property and value
 * helpers build every path as `java.io.tmpdir` followed by the context segments, so a context of
 * `"app", "x.properties"` resolves to `<tmpdir>/app/x.properties`. They log a warning and return a
 * default instead of throwing. The copy overloads all funnel into the two buffered loops, which
 * flush but never close the caller's streams. The zip and gzip helpers open their own files, close
 * them, and wrap any failure in a RuntimeException naming both files.
 */
package com.brabebex.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IoToolkit {
    private static final Logger log = Logger.getLogger(IoToolkit.class.getName());
    public static final int COPY_BUFFER_LENGTH = 8192;
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Returns an empty Properties when the file is missing or unreadable, so callers cannot tell a
     * failed read from an empty file.
     */
    public static Properties readProperties(String ... context) {
        Objects.requireNonNull(context, "context is null?!");
        Properties properties = new Properties();
        try {
            Path path = Paths.get(System.getProperty("java.io.tmpdir"), context);
            try (FileInputStream fis = new FileInputStream(path.toFile())) {
                properties.load(fis);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "context = " + Arrays.toString(context), e);
        }
        return properties;
    }

    /**
     * Reads the whole file as UTF-8 text and returns it, or null if the read fails.
     */
    public static String readProperty(String ... context) {
        Objects.requireNonNull(context, "context is null?!");
        String result = null;
        try {
            Path path = Paths.get(System.getProperty("java.io.tmpdir"), context);
            result = new String(Files.readAllBytes(path), UTF8);
        } catch (Exception e) {
            log.log(Level.WARNING, "context = " + Arrays.toString(context), e);
        }
        return result;
    }

    /**
     * A null value deletes the file, and a non-null value replaces its contents; either failure,
     * including deleting a file that does not exist, is only logged.
     */
    public static void writeProperty(String value, String ... context) {
        Objects.requireNonNull(context, "context is null?!");
        try {
            Path path = Paths.get(System.getProperty("java.io.tmpdir"), context);
            if (value == null) {
                Files.delete(path);
            } else {
                // Creates missing parent folders so a nested context such as `"a", "b", "v"` can
                // be written on first use.
                Files.createDirectories(path.getParent());
                // CREATE with TRUNCATE_EXISTING makes a shorter value fully replace a longer one
                // rather than leave trailing bytes.
                Files.write(path, value.getBytes(UTF8), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "context = " + Arrays.toString(context), e);
        }
    }

    /**
     * Unlike writeProperty, this does not create parent folders, so a missing folder is logged and
     * nothing is saved.
     */
    public static void saveProperties(Properties properties, String ... context) {
        Objects.requireNonNull(properties, "properties is null?!");
        Objects.requireNonNull(context, "context is null?!");
        try {
            Path path = Paths.get(System.getProperty("java.io.tmpdir"), context);
            try (FileOutputStream fos = new FileOutputStream(path.toFile())) {
                properties.store(fos, null);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "context = " + Arrays.toString(context), e);
        }
    }

    public static void copy(File in, File out) throws IOException {
        try (
            FileInputStream fis = new FileInputStream(in);
            FileOutputStream fos = new FileOutputStream(out);
        ) {
            copy(fis, fos);
        }
    }

    /**
     * Loops until read returns -1, writing only the `count` bytes actually filled; a 20000-byte
     * source takes at least three reads (8192, 8192, 3616). Neither stream is closed here, so the
     * caller keeps ownership.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        int count;
        byte[] buffer = new byte[COPY_BUFFER_LENGTH];
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
        }
        os.flush();
    }

    public static void copy(File in, OutputStream out) throws IOException {
        try (FileInputStream fis = new FileInputStream(in)) {
            copy(fis, out);
        }
    }

    public static void copy(InputStream in, File out) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(out)) {
            copy(in, fos);
        }
    }

    /**
     * Character counterpart of the byte copy, with the same buffer size, flush at end and no
     * closing.
     */
    public static void copy(Reader in, Writer out) throws IOException {
        char[] buffer;
        int count;
        buffer = new char[COPY_BUFFER_LENGTH];
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * Closes each non-null argument independently: an exception from one is printed to stderr and
     * the loop continues with the next.
     */
    public static void close(Object ... objs) {
        for (Object obj : objs) if (obj != null) try {
            if (obj instanceof Connection) {
                ((Connection) obj).close();
            }
            else if (obj instanceof Writer) {
                ((Writer) obj).close();
            }
            else if (obj instanceof Reader) {
                ((Reader) obj).close();
            }
            else if (obj instanceof ResultSet) {
                ((ResultSet) obj).close();
            }
            else if (obj instanceof Statement) {
                ((Statement) obj).close();
            }
            else if (obj instanceof AutoCloseable) {
                ((AutoCloseable) obj).close();
            }
            else { // any other object with a public close() method
                // Reached only for objects that are not AutoCloseable; looks up a public
                // no-argument close, and if there is none the resulting exception is printed like
                // any other failure.
                Method closeMethod = obj.getClass().getMethod("close");
                if (closeMethod != null) {
                    closeMethod.invoke(obj);
                }
            }
        } catch (Exception e) {
            System.err.println("WARN: " + e.getMessage());
        }
    }

    /**
     * Writes a one-entry archive whose entry is named after the source file's name alone, without
     * its folders.
     */
    public static void zip(File src, File trg) {
        try (FileInputStream fis = new FileInputStream(src)) {
            try (FileOutputStream fos = new FileOutputStream(trg)) {
                try (ZipOutputStream zip = new ZipOutputStream(fos)) {
                    ZipEntry entry = new ZipEntry(src.getName());
                    zip.putNextEntry(entry);
                    copy(fis, zip);
                    // finish writes the archive's closing records before the streams are flushed
                    // and then closed in reverse order of opening.
                    zip.finish();
                    zip.flush();
                    fos.flush();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("src = " + src + ", trg = " + trg, e);
        }
    }

    /**
     * Writes only the first entry's content to trg; an archive with no entries leaves trg
     * uncreated.
     */
    public static void unzip(File src, File trg) {
        try (FileInputStream fis = new FileInputStream(src)) {
            try (ZipInputStream zin = new ZipInputStream(fis)) {
                ZipEntry entry = zin.getNextEntry();
                if (entry != null) copy(zin, trg);
            }
        } catch (Exception e) {
            throw new RuntimeException("src = " + src + ", trg = " + trg, e);
        }
    }

    public static void gzip(File src, File trg) {
        try (FileInputStream fis = new FileInputStream(src)) {
            try (FileOutputStream fos = new FileOutputStream(trg)) {
                try (GZIPOutputStream gzip = new GZIPOutputStream(fos)) {
                    copy(fis, gzip);
                    // finish writes the gzip trailer so the output is complete before the streams
                    // are closed.
                    gzip.finish();
                    gzip.flush();
                    fos.flush();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("src = " + src + ", trg = " + trg, e);
        }
    }

    /**
     * Expands the whole gzip stream into trg through the InputStream-to-File copy, which creates
     * or overwrites the target.
     */
    public static void ungzip(File src, File trg) {
        try (FileInputStream fis = new FileInputStream(src)) {
            try (GZIPInputStream zin = new GZIPInputStream(fis)) {
                copy(zin, trg);
            }
        } catch (Exception e) {
            throw new RuntimeException("src = " + src + ", trg = " + trg, e);
        }
    }
}
