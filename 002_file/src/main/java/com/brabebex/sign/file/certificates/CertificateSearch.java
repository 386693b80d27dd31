/*
 * Searches PKCS#11 driver library files for certificates by running one CertificateSearchImpl per
 * driver, with every driver reporting to the same visitor. searchSequential handles the drivers
 * one after another on the calling thread. searchParallel starts one thread per driver and blocks
 * until all of them finish. Each running search sits in the shared stoppables list, so stop() can
 * reach it, and the stopped flag is also checked before the next driver starts.
 */
package com.brabebex.sign.file.certificates;

import com.brabebex.sign.file.Stoppable;
import com.brabebex.sign.file.certificates.impl.CertificateSearchImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateSearch implements Stoppable {

    private static final Logger log = Logger.getLogger(CertificateSearch.class.getName());

    /**
     * Volatile because stop() may set it on one thread while search loops and driver() read it on
     * others.
     */
    protected volatile boolean stopped = false;

    /**
     * Holds only the searches that are running now, so guard every access with its own monitor:
     * stop() walks it while worker threads add and remove entries.
     */
    protected final List<Stoppable> stoppables = new ArrayList<>();

    /**
     * Creates, registers, runs and unregisters one search, and logs any exception instead of
     * throwing it, so one failing driver neither ends the caller's loop nor kills a worker thread.
     */
    private void driver(String id, File driver, Visitor visitor) {

        log.log(Level.FINE, "{0}: driver = {1}", new Object[]{id, driver});
        log.log(Level.FINE, "{0}: visitor = {1}", new Object[]{id, visitor});

        long start = System.currentTimeMillis();

        CertificateSearchImpl search = null;

        try {

            if (!stopped) {
                
                search = new CertificateSearchImpl(id, visitor, driver);

                 synchronized (stoppables) {
                    stoppables.add(search);
                }

                search.processDriver();
                
            } else {

                log.log(Level.INFO, id + ": stopped");
                
            }
           
        } catch (Exception e) {

            log.log(Level.WARNING, id + ": driver = " + driver + ", visitor = " + visitor, e);

        } finally {

                // If the flag was already set or the constructor threw, search is still null and
                // nothing was added, so removing null here takes nothing out of the list.
                synchronized (stoppables) {
                    stoppables.remove(search);
                }
            
        }

        // start is reused to hold the elapsed milliseconds.
        start = System.currentTimeMillis() - start;

        log.log(Level.FINE, "{0}: process-time = {1}", new Object[]{id, start});

    }

    /**
     * Removes null entries from the caller's collection, so the collection must be modifiable. It
     * throws when the collection is null or nothing is left: a set holding only null is emptied
     * and then rejected.
     */
    private static void check(Collection<File> drivers) {

        if (drivers == null) {
            throw new IllegalArgumentException("Няма драйвери | No drivers");
        }

        drivers.removeAll(Collections.singleton(null));

        if (drivers.isEmpty()) {
            throw new IllegalArgumentException("Няма драйвери | No drivers");
        }

    }

    /**
     * Search in drivers parallel.
     */
    public void searchParallel(Set<File> drivers, Visitor visitor) {

        check(drivers);

        Objects.requireNonNull(visitor, "visitor is null?!");

        // One-element array used as a counter the anonymous Runnable can change, and also as the
        // lock that guards it. It counts threads started but not yet finished.
        int semafor[] = new int[1];

        String id = UUID.randomUUID().toString();

        log.log(Level.FINE, "{0}: drivers = {1}", new Object[]{id, drivers});
        log.log(Level.FINE, "{0}: visitor = {1}", new Object[]{id, visitor});

        long start = System.currentTimeMillis();

        // A stop only keeps further threads from starting; threads already running go on until
        // their search sees its own stop flag.
        for (File driver : drivers) {

            if (stopped) {

                break;

            }

            // counted before the thread starts, so the wait below cannot miss it
            synchronized (semafor) {
                semafor[0]++;
            }

            Runnable task = new Runnable() {
                @Override
                public void run() {

                    // The run id plus the time and a random number from 0 to 10000 tells the
                    // threads apart in the logs. All threads call the same visitor concurrently.
                    driver(id + "/" + System.currentTimeMillis() + "/" + Math.round(Math.random() * 10000), driver, visitor);

                    synchronized (semafor) {
                        semafor[0]--;
                    }

                }
            };

            Thread thread = new Thread(task, "x509-search-" + driver.getName());

            thread.start();

        }

        // Polls once a second, so the method can return up to about a second after the last thread
        // finishes. An interrupt is ignored and the wait goes on.
        while (semafor[0] > 0) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

        }

        start = System.currentTimeMillis() - start;

        log.log(Level.FINE, "{0}: process-time = {1}", new Object[]{id, start});

    }

    /**
     * Search in drivers sequential.
     */
    public void searchSequential(Set<File> drivers, Visitor visitor) {

        check(drivers);

        Objects.requireNonNull(visitor, "visitor is null?!");

        String id = UUID.randomUUID().toString();

        log.log(Level.FINE, "{0}: drivers = {1}", new Object[]{id, drivers});
        log.log(Level.FINE, "{0}: visitor = {1}", new Object[]{id, visitor});

        long start = System.currentTimeMillis();

        for (File driver : drivers) {

            if (stopped) {

                break;

            }

            // Same per-driver id as the parallel form, but each driver is processed on the calling
            // thread before the next one starts.
            driver(id + "/" + System.currentTimeMillis() + "/" + Math.round(Math.random() * 10000), driver, visitor);

        }

        start = System.currentTimeMillis() - start;

        log.log(Level.FINE, "{0}: process-time = {1}", new Object[]{id, start});

    }

    @Override
    public void stop() {
        
        // The flag is set first, so drivers not yet started are skipped. The registered searches
        // are then told to stop under the list lock, so no thread can add or remove one while the
        // list is walked.
        stopped = true;
        
        synchronized (stoppables) {
        
            for (Stoppable stoppable : stoppables) {

                stoppable.stop();

            }
        
        }
        
    }

}
