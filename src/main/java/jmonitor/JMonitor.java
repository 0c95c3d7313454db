package jmonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times one named step, from JMonitorFactory.start to stop, and logs it.
 */
public class JMonitor {

    private static final Logger logger = LoggerFactory.getLogger(JMonitor.class);

    private final String name;
    private final long startNanos;

    JMonitor(String name, long startNanos) {
        this.name = name;
        this.startNanos = startNanos;
    }

    public void stop() {
        // Milliseconds are truncated, e.g. 2,500,000 ns logs as 2 ms, and the line appears only at
        // debug level.
        logger.debug("{} : {} ms", name, (System.nanoTime() - startNanos) / 1000000L);
    }
}
