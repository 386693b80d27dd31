/*
 * Picks one platform-specific driver finder when the class is first loaded and shares it through a
 * static field. Callers add driver names with addDriver and get matching files from getDrivers;
 * the Windows, Linux or Mac implementation chosen here decides how that search is done.
 */
package com.brabebex.sign.file.drivers;

import com.brabebex.sign.file.drivers.impl.LinuxImpl;
import com.brabebex.sign.file.drivers.impl.MacImpl;
import com.brabebex.sign.file.drivers.impl.WindowsImpl;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;

public abstract class DriverSearch {

    //<editor-fold defaultstate="collapsed" desc="member fields">
    private final static Logger log = Logger.getLogger(DriverSearch.class.getName());

    /**
     * Assigned by the static initializer below; getInstance returns whatever it holds.
     */
    public static DriverSearch instance;

    //</editor-fold>
    public static DriverSearch getInstance() {
        //<editor-fold defaultstate="collapsed" desc="implementation">
        return instance;
        //</editor-fold>
    }

    public abstract void addDriver(String driver);

    public abstract List<File> getDrivers();

    //<editor-fold defaultstate="collapsed" desc="static initializer -------------------------------- static initializer">
    static {
        log.log(Level.FINE, "os-name = {0}", SystemUtils.OS_NAME);
        if (SystemUtils.IS_OS_WINDOWS) {
            instance = new WindowsImpl();
        } else if (SystemUtils.IS_OS_LINUX) {
            instance = new LinuxImpl();
        } else if (SystemUtils.IS_OS_MAC) {
            instance = new MacImpl();
        } else {
            // An unrecognized OS aborts class initialization, so any first use of DriverSearch
            // then fails.
            throw new IllegalStateException("os = " + SystemUtils.OS_NAME + "?!");
        }
        log.log(Level.FINE, "os-name = {0}, instance = {1}", new Object[]{
            SystemUtils.OS_NAME,
            instance
        });
    }
    //</editor-fold>
}
