/*
 * Passes map data from TrafficUploader to the screen as numbered events. onItems queues what was
 * loaded. After a status-0 response, onItem hands each pending item to ThreadGuard according to
 * its type code and raises one event for each kind it found. onPageReady reports whether the page
 * is complete and its traffic flags, then loads it into the MapCanvas singleton, and errors raise
 * 1006.
 */
package unnamed;

import java.util.Vector;

public final class RouteListener extends NetworkModel {
    private TrafficUploader handler;

    public RouteListener(ScreenState screen) {
        super(screen);
        handler = new TrafficUploader(this, AppInfo.getInstance());
    }

    public final void onPageReady(NavigationState state, LayerSet layerSet) {
        if (parent != null) {
            // 1001 marks an incomplete layer set and 1000 a complete one; the two traffic events
            // are raised independently of it and of each other.
            if (layerSet.incomplete) {
                parent.onItemEvent(this, 1001);
            } else {
                parent.onItemEvent(this, 1000);
            }

            if (layerSet.trafficEmpty) {
                parent.onItemEvent(this, 1008);
            }
            if (layerSet.hasTraffic) {
                parent.onItemEvent(this, 1009);
            }
        }

        MapCanvas.getInstance().load(state, layerSet);
    }

    public final void onItems(Vector itemsLoaded, int status) {
        handler.enqueueAll(itemsLoaded);
    }

    public final void onItem(TxNode tree, int status) {
        // Other statuses are ignored. An exception during tracking is swallowed before any event
        // goes out, because all the events are sent after the loop.
        if (status == 0) {
            try {
                if (handler.pendingItems == null ||
                        handler.pendingItems.size() == 0) {
                    if (parent != null) {
                        parent.onItemEvent(this, 1004);
                    }
                } else {
                    boolean hasMapTiles = false;
                    boolean hasAddressSuggestions = false;
                    boolean hasThumbnails = false;
                    boolean hasLocationReports = false;

                    // pendingTypes runs in step with pendingItems, so index i gives the type of
                    // item i. Types 1239 and 1242 are tracked as they are, and every other type is
                    // taken as a map tile, wide when it is 1235.
                    for (int i = 0; i < handler.pendingItems.size(); i++) {
                        int entityType;
                        if ((entityType = ((Integer) handler.pendingTypes
                                .elementAt(i)).intValue()) == 1239) {
                            TimedBuffer suggestion = (TimedBuffer) handler.pendingItems
                                    .elementAt(i);
                            ThreadGuard.track(suggestion);
                            hasAddressSuggestions = true;
                        } else if (entityType == 1242) {
                            SignalRecord burstPoint = (SignalRecord) handler.pendingItems
                                    .elementAt(i);
                            ThreadGuard.track(burstPoint);
                            hasLocationReports = true;
                        } else {
                            MapTile item = (MapTile) handler.pendingItems.elementAt(i);
                            boolean isWide = entityType == 1235;
                            if (isWide) {
                                hasMapTiles = true;
                            } else {
                                hasThumbnails = true;
                            }

                            ThreadGuard.track(item, isWide);
                        }
                    }

                    // Events go out in the order 1007, 1005, 1002, 1003, one for each kind seen.
                    if (parent != null) {
                        if (hasLocationReports) {
                            parent.onItemEvent(this, 1007);
                        }
                        if (hasAddressSuggestions) {
                            parent.onItemEvent(this, 1005);
                        }
                        if (hasThumbnails) {
                            parent.onItemEvent(this, 1002);
                        }
                        if (hasMapTiles) {
                            parent.onItemEvent(this, 1003);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public final long showAlert(TxNode errorRoot, int status) {
        if (parent != null) {
            parent.onItemEvent(this, 1006);
        }
        return 0L;
    }

    public final void setListener(ScreenState taskBarCallback) {
        parent = taskBarCallback;
    }

    /**
     * Drains the handler's queue.
     */
    public final void cancel() {
        handler.drainQueue();
    }
}
