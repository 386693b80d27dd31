package com.brabebex.sign.file;

import java.util.Observable;

/**
 * Base of the background jobs ("observable, runnable, stoppable"): ProgressJDialog shows what they
 * notify and stops them on request.
 */
public abstract class ORS extends Observable implements Runnable, Stoppable {

    /**
     * Marks the change first; without it Observable delivers nothing.
     */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        // Observable clears the mark after delivery, so every call delivers, even when the
        // argument repeats.
        super.notifyObservers(arg);
    }

    /**
     * Nothing to stop here; a job that can stop on the way overrides it.
     */
    @Override
    public void stop() {
    }
}
