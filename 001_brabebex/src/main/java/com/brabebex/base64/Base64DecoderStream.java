package com.brabebex.base64;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads the bytes decoded from the base64 text of the wrapped stream; line breaks are allowed.
 * Closing this stream closes the wrapped one.
 */
public class Base64DecoderStream extends FilterInputStream {

    public Base64DecoderStream(InputStream in) {
        // The MIME decoder skips line breaks and any other characters outside the base64 alphabet.
        super(Base64.getMimeDecoder().wrap(in));
    }
}
