package net.norlanix.kiwi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Base class for things running in a thread that need to know
// when to stop.  Subclass this instead of implementing Runnable directly.
public abstract class RunStoppable implements Runnable {
  private boolean stopping = false;
  protected Logger log = LoggerFactory.getLogger(Object.class);

  /**
   * Synchronized so a stop from another thread is seen by getStopping. The flag is never cleared.
   */
  public synchronized void stop() {
    stopping = true;
  }

  // Let the subclass ask if it's stopping.
  public synchronized boolean getStopping() {
    return stopping;
  }
}
