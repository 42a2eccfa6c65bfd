package unnamed;

/**
 * Handle of one traffic map layer of a navigation session (close zoom, far zoom or wide area),
 * passed with the map request.
 */
public final class MapLayer {
}
