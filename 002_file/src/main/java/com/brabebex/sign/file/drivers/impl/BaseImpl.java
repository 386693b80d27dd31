/*
 * Shared base for the platform finders: its constructor loads a classpath resource named after the
 * concrete subclass and fills a lower-cased set of driver names, which getSearchPattern turns into
 * a regular-expression alternation. The set is guarded by synchronizing on itself in both
 * addDriver and getSearchPattern.
 */
package com.brabebex.sign.file.drivers.impl;

import com.brabebex.sign.file.drivers.DriverSearch;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class BaseImpl extends DriverSearch {

    //<editor-fold defaultstate="collapsed" desc="member fields">
    private final static Logger log = Logger.getLogger(BaseImpl.class.getName());
    protected final HashSet<String> drivers = new HashSet<>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="constructor">
    public BaseImpl() {
        // Resolved from the classpath root, e.g. WindowsImpl reads /WindowsImpl.properties; a
        // missing resource makes load fail and the constructor throws.
        final String name = "/" + this.getClass().getSimpleName() + ".properties";
        Properties props = new Properties();
        try (InputStream is = getClass().getResourceAsStream(name)) {
            props.load(is);
        } catch (Exception ex) {
            throw new RuntimeException("resource = '" + name + "' ?!", ex);
        }
        log.fine(String.format("resource = %s, names = %s", name, props.values()));
        // Entries driver.0 up to driver.(count-1) are read; absent indexes are skipped, and a
        // non-numeric count throws NumberFormatException.
        int count = Integer.valueOf(props.getProperty("driver.count", "0"));
        for (int i = 0; i < count; i++) {
            String driver = "driver." + i;
            String value = props.getProperty(driver);
            log.fine(String.format("resource = %s, name = %s, value = %s", name, driver, StringEscapeUtils.escapeJava(value)));
            if (value != null) {
                addDriver(value.trim().toLowerCase());
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="protected helper methods">
    protected String getSearchPattern() {
        //<editor-fold defaultstate="collapsed" desc="implementation">
        synchronized (drivers) {
            // Sorting makes the pattern the same regardless of HashSet iteration order.
            ArrayList<String> tmp = new ArrayList(drivers);
            Collections.sort(tmp);
            log.log(Level.FINE, "drivers = {0}", tmp);
            StringBuilder sb = new StringBuilder();
            String delim = "(";
            for (String fileName : tmp) {
                // Pattern.quote keeps dots and other metacharacters literal; e.g. names {b, a}
                // give ((\Qa\E)|(\Qb\E)).
                sb.append(delim).append("(").append(Pattern.quote(fileName.toLowerCase())).append(")");
                delim = "|";
            }
            sb.append(")");
            return sb.toString();
        }
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="implementation">
    @Override
    public void addDriver(String driver) {
        synchronized (drivers) {
            if (driver != null) {
                // Normalizing here makes names that differ only in case or surrounding spaces
                // count as duplicates; blank names are dropped.
                driver = driver.toLowerCase().trim();
                if (driver.length() > 0) {
                    drivers.add(driver);
                }
            }
        }
    }

}
//</editor-fold>
