/*
 * A singleton front for playback and queries. play builds a task whose kind depends on playerType,
 * which setListeners sets, and submits it to one shared ThreadPool. The query and build methods
 * pass their arguments straight to an ItemFilter provider and return its result. isPlaying, stop
 * and pause act only on the pool.
 */
package unnamed;

import java.util.Vector;

public final class ResourceStore {
    private static ResourceStore instance = new ResourceStore();
    /**
     * The pool is built with argument 1 and every play call submits to it.
     */
    private ThreadPool playbackQueue = new ThreadPool(1);
    public ObjectStore primaryListener;
    public ObjectStore secondaryListener;
    /**
     * Stays -1 until setListeners runs; play throws for any value other than 1 or 3.
     */
    private int playerType = -1;
    /**
     * A volume is passed to SoundPlayer only when this is above -1.
     */
    private int startPosition = -1;
    private NumberWordEncoder provider = new ItemFilter();
    private boolean disabled;

    public static ResourceStore getInstance() {
        return instance;
    }

    /**
     * Holds the class lock. Must run before play, since the initial player type -1 makes
     * play throw.
     */
    public static synchronized void setListeners(ObjectStore context, ObjectStore parent, int playerType) {
        instance.primaryListener = context;
        instance.secondaryListener = parent;
        instance.playerType = playerType;
    }

    private ResourceStore() {
    }

    public final void play(MenuItem[] items, String resourceUrl) throws Exception {
        // When disabled, play returns without building or queueing anything.
        if (this.disabled) return;
        BaseList task = null;
        // Type 3 builds a ListScreen and type 1 builds a SoundPlayer; the task is queued only
        // after a supported type is built.
        switch (this.playerType) {
            case 3:
                task = new ListScreen(items, resourceUrl);
                break;
            case 1:
                task = new SoundPlayer(items, resourceUrl);
                if (this.startPosition > -1) {
                    ((SoundPlayer) task).setVolume(this.startPosition);
                }
                break;
            default:
                throw new Exception("Unsupported player type");
        }
        playbackQueue.submit(task);
    }

    public final Vector queryTracks(RouteStep sourceStop, RouteStep destinationStop, RouteStep location, byte mode, long minTime, int field) throws Exception {
        // Arguments are forwarded unchanged and any exception from the provider propagates.
        return provider.buildMessage(sourceStop, destinationStop, location, mode, minTime, field);
    }

    public final MenuItem[] buildClips(TxNode filter, TxNode records) {
        return provider.decodeBytes(filter, records);
    }

    public final MenuItem[] buildPrompt(TxNode records, int leg) {
        return provider.decodeWithInt(records, leg);
    }

    public final MenuItem[] buildPlaceClips(TxNode schedule, TxNode period, Location location) {
        return provider.decodeWithExtra(schedule, period, location);
    }

    public final Vector queryRange(byte routeId, TxNode filter, byte queryType, TxNode params, int startDate, int queryMode, boolean updateMode) throws Exception {
        return provider.buildTrailer(routeId, filter, queryType, params, startDate, queryMode, updateMode);
    }

    /**
     * Playing whenever the pool is not ready: a part is queued or a worker is busy.
     */
    public final boolean isPlaying() {
        if (!playbackQueue.isReady()) return true; else return false;
    }

    public final void stop() {
        // Only pending entries are cleared; pause is the call that acts on the workers.
        playbackQueue.clearPending();
    }

    public final void pause() {
        playbackQueue.pauseWorkers();
    }

}
