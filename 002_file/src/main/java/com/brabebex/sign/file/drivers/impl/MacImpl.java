/*
 * Mac finder: loads its configured names through BaseImpl, yet getDrivers always returns a new
 * empty list.
 */
package com.brabebex.sign.file.drivers.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MacImpl extends BaseImpl {

    //<editor-fold defaultstate="collapsed" desc="implementation">
    @Override
    public List<File> getDrivers() {
        return new ArrayList<>();
    }
    //</editor-fold>
}
