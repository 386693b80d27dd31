/*
 * Starts the desktop signer. main sets up logging, writes every system property and command-line
 * argument to the log at FINE level, and switches the default locale to Bulgarian. Only then does
 * it open the main frame through Threads.invoke. Logging and locale are set first so that later
 * log records and the Swing components created afterwards see these settings.
 */
package com.brabebex.sign.file;

import com.brabebex.sign.file.gui.signerframe.FileSignerJFrame;
import com.brabebex.sign.file.journal.LocalHandler;
import com.brabebex.sign.file.tools.Threads;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.StringEscapeUtils;

public class Go {
    private static final Logger log = Logger.getLogger(Go.class.getName());

    private static void configureLogger() {
        //Configure logger(s)
        Logger.getLogger(Go.class.getPackage().getName()).setLevel(Level.ALL);
        // This loop caps only the handlers already on the root logger at INFO. LocalHandler is
        // added after it, so this loop never changes LocalHandler's level.
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.INFO);
        }
        Logger.getLogger("").addHandler(LocalHandler.getInstance());
    }

    private static void dumpSystemProperties() {
        Properties sysprop = System.getProperties();
        Enumeration<String> names = (Enumeration<String>) sysprop.propertyNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = sysprop.getProperty(name);
            // escapeJava turns control characters, such as a newline in line.separator, into
            // escape sequences. This keeps each property on one log line.
            log.fine(String.format("system-property : %s = \"%2$s\"", name, StringEscapeUtils.escapeJava(value)));
        }
    }

    private static void dumpCommandLine(String[] commands) {
        for (String command : commands) {
            log.fine(String.format("command-line agrument : %s", StringEscapeUtils.escapeJava(command)));
        }
    }

    public static void main(String[] args) throws Exception {
        //Configure logger(s)
        configureLogger();

        //Dump all system properties
        dumpSystemProperties();

        //Dump command line
        dumpCommandLine(args);

        //Set default locale
        Locale.setDefault(Locale.forLanguageTag("BG"));
        // This runs before the frame is built, so the components it creates start with this
        // locale.
        JFileChooser.setDefaultLocale(Locale.forLanguageTag("BG"));

        //Start application main frame
        Threads.invoke(() -> new FileSignerJFrame().setVisible(true));
    }
}
