package ini.dcm.mediaplayer.ibis;

/**
 * Counts the time spent playing since it was made: the wall-clock time less the time between
 * each pause and the next resume, in milliseconds.
 */
class PauseTimer {
    private final long createdAt = QoEManager.QoEUtils.now();
    private long pausedAt = -1;
    private long pausedTotal = 0;

    synchronized void pause() {
        if (pausedAt < 0) {
            pausedAt = QoEManager.QoEUtils.now();
        }
    }

    synchronized void resume() {
        if (pausedAt >= 0) {
            pausedTotal += QoEManager.QoEUtils.now() - pausedAt;
            pausedAt = -1;
        }
    }

    synchronized long getPlayingTime() {
        long end = pausedAt >= 0 ? pausedAt : QoEManager.QoEUtils.now();
        return end - createdAt - pausedTotal;
    }
}
