package unnamed;

import java.util.Vector;

/**
 * One map render request, queued to NavMapLoader and handed with the built page to MapCanvas and
 * the overlay layers.
 */
public final class NavigationState {

    // Position on the route
    public RouteLeg route;
    /**
     * No other member of this class reads or checks segmentIndex, route or edge, so they are
     * stored and handed on as given.
     */
    public int segmentIndex;
    public Coordinate edge;
    public boolean active;
    public boolean offRoute;
    public String startName;
    public String endName;

    // Map centre, heading and zoom
    public int posX;
    public int posY;
    public int heading;
    public int level;
    public int scale;
    public int blend;
    public int renderMode;
    public boolean freeZoom;
    public boolean overview;
    public boolean summary;
    public boolean extended;
    public boolean trackStreet;
    public boolean streetHidden;
    public String currentStreet;
    public boolean showOrigin;
    public boolean showTraffic;
    public boolean trafficMode;
    public boolean wideArea;
    public boolean routeMode;
    public MapLayer mapLayer;

    // Markers
    public boolean targetMode;
    public int targetX;
    public int targetY;
    public boolean hasDestination;
    public int destinationX;
    public int destinationY;
    public boolean destinationReached;
    public boolean hasFix;
    public int userX;
    public int userY;
    public int originX;
    public int originY;
    /**
     * A raw Vector, so this class fixes no element type; readers must cast each element.
     */
    public Vector features;

    // View set up by the navigation screen
    public boolean sizeSet;
    public int width;
    public int height;
    public boolean centerSet;
    public int centerX;
    public int centerY;
    public boolean dirty;
    public int style;
    public int options;
    public int overlays;
    public int labels;

    /**
     * Every field is public and mutable with no locking, so a change made after queuing reaches
     * each holder of the same state.
     */
    public long timestamp;
    public String statusText;
}
