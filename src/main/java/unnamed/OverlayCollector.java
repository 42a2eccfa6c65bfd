/*
 * Builds Overlay objects from marker events delivered between onResult and collectResults.
 * onResult starts a new batch and records the orientation that each later Overlay receives. onData
 * turns each MarkerEvent into an Overlay at its x, y and ignores anything else. collectResults
 * updates every Overlay and hands back the list, or null when no marker arrived.
 */
package unnamed;

import java.util.Vector;

public final class OverlayCollector implements DataCallback {

    private Vector overlays = null;
    private ArrowListener context = null;

    @Override
    public final void onResult(NavigationState task, ArrowListener orientation) {
        overlays = null;
        context = orientation;
    }

    @Override
    public final void onData(Object marker) {
        if (marker instanceof MarkerEvent) {
            MarkerEvent event = (MarkerEvent)marker;
            Overlay overlay = new Overlay(event.kind, context, -1);
            overlay.setCoords(new int[]{ event.x, event.y });
            if (overlays == null)
                overlays = new Vector();
            overlays.addElement(overlay);
        }
    }

    @Override
    public final Vector collectResults(Object token, ArrowListener result) {
        if (overlays != null) {
            for (int i = 0; i < overlays.size(); ++i) {
                Overlay overlay;
                (overlay = (Overlay)overlays.elementAt(i)).update();
            }
        }
        return overlays;
    }
}
