/*
 * The empty common base type for smart-card and key-store-file sources.
 */
package com.brabebex.sign.file.beans;

public abstract class SourceBean {
}
