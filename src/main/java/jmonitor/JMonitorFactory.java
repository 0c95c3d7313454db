/*
 * Captures System.nanoTime now; calling stop on the result logs the elapsed milliseconds.
 */
package jmonitor;

public class JMonitorFactory {

    public static JMonitor start(String name) {
        return new JMonitor(name, System.nanoTime());
    }
}
