/*
 * Runs audit trail tasks on a thread pool, and builds a new pool on the next execute once the
 * previous one has terminated.
 */
package com.oblavel.codebeamer.controller.support.audittrail;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AuditTrailExecutor {

  private static Logger logger = Logger.getLogger(AuditTrailExecutor.class);
  private ThreadPoolExecutor executor =  createNewExecutor();

  public void execute(Runnable runnable) {
    if (executor == null || executor.isTerminated()) {
      executor = createNewExecutor();
    }
    executor.execute(runnable);
  }

  public void shutdown() {
    logger.debug("Shutting down executor");
    executor.shutdownNow();
  }

  private ThreadPoolExecutor createNewExecutor() {
    // With an unbounded queue, tasks beyond the ten core threads wait in the queue rather than
    // starting extra threads.
    return new ThreadPoolExecutor(10, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }
}
