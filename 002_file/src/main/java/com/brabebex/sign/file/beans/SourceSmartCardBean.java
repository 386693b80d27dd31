/*
 * Describes a smart-card source by its driver file, slot and password. The toString written here
 * replaces Lombok's, shows the shortened driver name and the slot, and leaves out the password.
 */
package com.brabebex.sign.file.beans;

import com.brabebex.sign.file.tools.Strings;

import java.io.File;

import lombok.Data;

@Data
public class SourceSmartCardBean extends SourceBean {
    protected File driver;
    protected Long slot;
    protected char[] password;

    @Override
    public String toString() {
        return Strings.shorten(driver == null ? null : driver.getName(), 24) + " / " + slot;
    }
}
