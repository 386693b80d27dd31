package com.brabebex.x509;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Result of a check: the status and the messages gathered on the way; callers add to the live
 * list returned by getMessages.
 */
@Data
public class Status {

    public enum STATUS {
        VALID, NOT_VALID, UNKNOWN
    }

    protected STATUS status;
    /**
     * The field is final and never replaced, so Lombok generates no setter for it and every caller
     * shares this one list.
     */
    protected final List<String> messages = new ArrayList<>();
}
