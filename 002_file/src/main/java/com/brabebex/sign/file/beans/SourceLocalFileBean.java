/*
 * Records where a certificate's key lives in a local key store file, along with the passwords
 * needed to open it.
 */
package com.brabebex.sign.file.beans;

import com.brabebex.sign.file.tools.Strings;

import java.io.File;

import lombok.Data;

@Data
public class SourceLocalFileBean extends SourceBean {
    protected File file;
    protected String storeType;
    protected String alias;
    protected char[] password;
    protected char[] keyPassword;

    /**
     * Omits the passwords.
     */
    @Override
    public String toString() {
        // The file name is cut to 24 characters, and a null file prints as "null".
        return Strings.shorten(file == null ? null : file.getName(), 24) + " / " + storeType + " / " + alias;
    }
}
