/*
 * Fans map requests and events out to three DataCallback layers, each gated by its own enabled
 * flag. setLayers sets the flags and passes the request to each enabled layer. dispatchEvent sends
 * MarkerEvent objects only to the overlay layer and everything else to the other two. collectItems
 * merges the enabled layers' results into one vector.
 */
package unnamed;

import java.util.Vector;

public final class MapLayers {

    public boolean primaryEnabled = false;
    public DataCallback primaryLayer = null;
    public boolean secondaryEnabled = false;
    public DataCallback secondaryLayer = null;
    public boolean overlayEnabled = false;
    public DataCallback overlayLayer = null;

    public MapLayers() {
        primaryLayer = new RouteLabeler();
        secondaryLayer = new LayerTraffic();
        overlayLayer = new OverlayCollector();
    }

    /**
     * The flags are overwritten on every call. A layer switched off here stops receiving events
     * and stops contributing to collectItems until a later call enables it.
     */
    public final void setLayers(NavigationState req, ArrowListener origin, boolean routeLayer, boolean trafficLayer, boolean overlayOn) {
        primaryEnabled = routeLayer;
        secondaryEnabled = trafficLayer;
        overlayEnabled = overlayOn;
        if (primaryEnabled) {
            primaryLayer.onResult(req, origin);
        }
        if (secondaryEnabled) {
            secondaryLayer.onResult(req, origin);
        }
        if (overlayEnabled) {
            overlayLayer.onResult(req, origin);
        }
    }

    public final void dispatchEvent(Object event) {
        // Marker events never reach the primary or secondary layer, even when the overlay layer is
        // disabled; in that case they are dropped.
        if ((event instanceof MarkerEvent)) {
            if (overlayEnabled) {
                overlayLayer.onData(event);
            }
        } else {
            if (primaryEnabled) {
                primaryLayer.onData(event);
            }
            if (secondaryEnabled) {
                secondaryLayer.onData(event);
            }
        }
    }

    /**
     * Results are appended overlay first, then primary, then secondary, and null results are
     * skipped. Returns null rather than an empty vector when no layer is enabled or every enabled
     * layer gives nothing.
     */
    public final synchronized Vector collectItems(Object context, ArrowListener consumer) {
        if (overlayEnabled || primaryEnabled || secondaryEnabled) {
            Vector combined = new Vector();
            Vector part;
            if (overlayEnabled && (part = overlayLayer.collectResults(context, consumer)) != null) {
                for (int i = 0; i < part.size(); i++) {
                    combined.addElement(part.elementAt(i));
                }
            }
            if (primaryEnabled && (part = primaryLayer.collectResults(context, consumer)) != null) {
                for (int i = 0; i < part.size(); i++) {
                    combined.addElement(part.elementAt(i));
                }
            }
            if (secondaryEnabled && (part = secondaryLayer.collectResults(context, consumer)) != null) {
                for (int i = 0; i < part.size(); i++) {
                    combined.addElement(part.elementAt(i));
                }
            }
            if (combined.size() != 0) {
                return combined;
            }
        }
        return null;
    }
}
