package unnamed;

import java.util.Vector;

/**
 * One built map page: map tiles and shapes, route lines and features, with the load flags.
 */
public final class LayerSet {
    public Vector tiles;
    public Vector paths;
    public Vector features;
    /**
     * All three flags start false until the page builder sets them.
     */
    public boolean incomplete;
    public boolean hasTraffic;
    public boolean trafficEmpty;
}
