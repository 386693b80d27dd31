/*
 * Exercises IoToolkit. It stores single property values and whole property files under a named
 * folder in the system temp directory, and round-trips a byte pattern through copy, zip and unzip,
 * and gzip and ungzip. It also closes any mix of objects that have a public close method, skipping
 * null and objects without one.
 */
package com.brabebex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoToolkitTest {

    @Test
    void propertiesUnderTempFolder() {
        // A random folder name keeps runs apart; because the folder lies outside @TempDir, the
        // test deletes its files itself at the end.
        String folder = "brabebex-test-" + UUID.randomUUID();
        IoToolkit.writeProperty("a longer first value", folder, "key");
        // A shorter value written after a longer one must replace it whole, leaving no tail of the
        // first value.
        IoToolkit.writeProperty("short", folder, "key");
        assertEquals("short", IoToolkit.readProperty(folder, "key"));
        // Writing null must make the key read back as null.
        IoToolkit.writeProperty(null, folder, "key");
        assertNull(IoToolkit.readProperty(folder, "key"));

        Properties properties = new Properties();
        // The Cyrillic value checks that characters outside Latin-1 survive saving and reading
        // back.
        properties.setProperty("name", "стойност");
        IoToolkit.saveProperties(properties, folder, "all.properties");
        assertEquals(properties, IoToolkit.readProperties(folder, "all.properties"));
        // A missing file must read as an empty Properties object, not as an error.
        assertTrue(IoToolkit.readProperties(folder, "missing.properties").isEmpty());
        new File(System.getProperty("java.io.tmpdir"), folder + "/all.properties").delete();
        new File(System.getProperty("java.io.tmpdir"), folder).delete();
    }

    @Test
    void copiesAndCompresses(@TempDir Path dir) throws Exception {
        // The length is three full copy buffers plus 5 bytes, so copying runs through whole
        // buffers and then one short read of 5 bytes.
        byte[] data = new byte[3 * IoToolkit.COPY_BUFFER_LENGTH + 5];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        File src = dir.resolve("data.bin").toFile();
        Files.write(src.toPath(), data);

        File copy = dir.resolve("copy.bin").toFile();
        IoToolkit.copy(src, copy);
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));

        File zip = dir.resolve("data.zip").toFile();
        File unzipped = dir.resolve("unzipped.bin").toFile();
        IoToolkit.zip(src, zip);
        IoToolkit.unzip(zip, unzipped);
        assertArrayEquals(data, Files.readAllBytes(unzipped.toPath()));

        File gz = dir.resolve("data.gz").toFile();
        File ungz = dir.resolve("ungz.bin").toFile();
        IoToolkit.gzip(src, gz);
        IoToolkit.ungzip(gz, ungz);
        assertArrayEquals(data, Files.readAllBytes(ungz.toPath()));
    }

    /**
     * A public class with a public close() that does not implement java.io.Closeable, so close
     * must find the method on any object.
     */
    public static class Closeable {
        public boolean closed;
        public void close() { closed = true; }
    }

    @Test
    void closesAnythingWithPublicClose(@TempDir Path dir) throws Exception {
        Closeable one = new Closeable();
        Closeable two = new Closeable();
        // A null and a plain Object without close sit between the two closeables, to show they are
        // skipped without stopping the rest.
        IoToolkit.close(one, null, new Object(), two);
        assertTrue(one.closed);
        assertTrue(two.closed);

        // Files.newInputStream gives a stream of a class that is not public
        InputStream stream = Files.newInputStream(Files.write(dir.resolve("data.txt"), new byte[]{1, 2}));
        IoToolkit.close(stream);
        // Reading fails with IOException only if the stream really was closed.
        assertThrows(IOException.class, stream::read);
    }
}
