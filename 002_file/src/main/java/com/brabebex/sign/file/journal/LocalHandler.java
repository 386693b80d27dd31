/*
 * Writes each accepted log record as XML to its own new temporary file. The constructor opens the
 * file and writes the formatter's head. publish appends and flushes one record at a time. close
 * appends the tail, so the file is complete XML only after close. All methods share one stream and
 * one error counter under the handler's lock.
 */
package com.brabebex.sign.file.journal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

public class LocalHandler extends Handler {

    /**
     * Built when the class loads, so first use of the class already creates a journal file and
     * prints its path.
     */
    private static final LocalHandler instance = new LocalHandler();

    private final File outputFile;
    private OutputStream output;
    private Charset charset = Charset.forName("utf-8");
    private int errors = 0; // count errors, but allow only few of them  

    public LocalHandler() {
        setLevel(Level.FINEST);
        setFormatter(new XMLFormatter());
        // Tracks the step in progress, so the RuntimeException thrown on failure names the step
        // that failed.
        String error = "unexpected";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("'D'yyyyMMdd'T'HHmmssSSS");
            error = "create temp file";
            // The name holds a D-prefixed date, a T-prefixed time down to milliseconds, and a
            // UUID; createTempFile adds its own random part before the .xml suffix.
            outputFile = File.createTempFile("journal." + sdf.format(new Date()) + "." + UUID.randomUUID().toString(), ".xml");
            System.out.println("journal-file = " + outputFile.getAbsolutePath());
            error = "open byte stream";
            output = new FileOutputStream(outputFile);
            // The head declares the encoding the records are written in; close writes the tail.
            setEncoding(charset.name());
            output.write(getFormatter().getHead(this).getBytes(charset));
        } catch (Exception e) {
            throw new RuntimeException(error, e);
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Writes only while no error has been counted, so after any failed write, flush or close,
        // later records are dropped; stack traces stop after the ninth error.
        if (errors == 0) {
            String tmp;
            tmp = getFormatter().format(record);
            try {
                output.write(tmp.getBytes(charset));
                output.flush();
            } catch (Exception e) {
                errors++;
                if (errors < 10) {
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    @Override
    public synchronized void flush() {
        try {
            output.flush();
        } catch (IOException e) {
            errors++;
            if (errors < 10) {
                e.printStackTrace(System.err);
            }
        }
    }

    @Override
    public synchronized void close() throws SecurityException {
        try {
            output.write(getFormatter().getTail(this).getBytes(charset));
            output.close();
        } catch (IOException e) {
            errors++;
            if (errors < 10) {
                e.printStackTrace(System.err);
            }
        }

    }

    public File getOutputFile() {
        return outputFile;
    }

    public static LocalHandler getInstance() {
        return instance;
    }

}
