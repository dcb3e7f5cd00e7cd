package ini.dcm.mediaplayer.ibis;

/**
 * Measures one interval on the wall clock of QoEManager.QoEUtils.now(), in milliseconds. start
 * begins a new interval, stop ends it, reset forgets it.
 */
class Stopwatch {
    private long startTime = -1;
    private long elapsed = 0;
    private boolean running = false;

    synchronized void start() {
        startTime = QoEManager.QoEUtils.now();
        elapsed = 0;
        running = true;
    }

    synchronized void stop() {
        if (running) {
            elapsed = QoEManager.QoEUtils.now() - startTime;
            running = false;
        }
    }

    synchronized void reset() {
        startTime = -1;
        elapsed = 0;
        running = false;
    }

    synchronized boolean isRunning() {
        return running;
    }

    synchronized boolean hasStarted() {
        return startTime >= 0;
    }

    synchronized long getStartTime() {
        return startTime;
    }

    /** The running time so far while running, else the length of the last interval. */
    synchronized long getElapsed() {
        return running ? QoEManager.QoEUtils.now() - startTime : elapsed;
    }
}
