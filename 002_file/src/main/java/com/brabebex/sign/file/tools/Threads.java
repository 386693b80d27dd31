/*
 * Starts runnables on new threads named after the runnable, optionally after a delay.
 */
package com.brabebex.sign.file.tools;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Threads {

    public static Thread invoke(Runnable runnable){
        Objects.requireNonNull(runnable,"runnable is null?!");
        // The thread name is the runnable's toString; the thread is returned already started, so
        // callers may join it.
        Thread thread = new Thread(runnable, runnable+"");
        thread.start();
        return thread;
    }
    public static Thread invoke(final Runnable runnable,final long delay){
        Objects.requireNonNull(runnable,"runnable is null?!");
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                // An interrupt only cuts the wait short: sleep logs it and returns, and the
                // runnable still runs.
                sleep(delay);
                runnable.run();
            }
        }, runnable+"/"+delay);
        thread.start();
        return thread;
    }
    public static void sleep(long delay){
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
            Logger.getLogger(Threads.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
