/*
 * Windows finder that scans every folder on the Path environment variable and collects files whose
 * names are a configured driver name followed by .dll.
 */
package com.brabebex.sign.file.drivers.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WindowsImpl extends BaseImpl {

    //<editor-fold defaultstate="collapsed" desc="member fields">
    private final static Logger log = Logger.getLogger(WindowsImpl.class.getName());
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="implementation">
    @Override
    protected String getSearchPattern() {
        // Anchors the extension, e.g. names {foo} give ((\Qfoo\E))([.][dD][lL][lL])$, which with
        // the case-insensitive flag matches Foo.DLL but not foo.dll.bak.
        return super.getSearchPattern() + "([.][dD][lL][lL])$";
    }

    @Override
    public List<File> getDrivers() {
        ArrayList<File> result = new ArrayList<>();
        if (drivers.isEmpty()) {
            // Checked before building the pattern, since an empty set leaves no name to match.
            throw new IllegalStateException("drivers = {} ?! empty configuration");
        }
        String searchPattern = getSearchPattern();
        log.log(Level.FINE, "searchPattern = {0}", searchPattern);
        Pattern dllPattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
        String sysPath = System.getenv("Path");
        log.log(Level.FINE, "path = {0}", sysPath);
        // Segments are split on semicolons; entries that are not existing directories, including
        // empty ones, are skipped, and a folder listed twice contributes its files twice.
        for (String d : sysPath.split(";")) {
            log.log(Level.FINE, "path folder = {0}", d);
            File dir = new File(d);
            log.log(Level.FINE, "folder = {0}", dir);
            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {
                    if (dllPattern.matcher(file.getName()).matches()) {
                        log.log(Level.FINE, "file = {0}", file);
                        result.add(file);
                    }
                }
            }
        }
        return result;
    }
//</editor-fold>
}
