/*
 * A contract for objects that can be told to stop with one call.
 */
package com.brabebex.sign.file;

public interface Stoppable {
    void stop();
}
