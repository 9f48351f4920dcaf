/*
 * Sleeps the calling thread for whole seconds, swallowing any exception, interruption included, so
 * an interrupt just ends the sleep early.
 */
package com.oblavel.codebeamer.utils;

import java.util.concurrent.TimeUnit;

public class ThreadUtil {
    
    public static void sleepSeconds(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (Exception e) {
            // ignore
        }
        
    }

}
