/*
 * Default ids of the interface images, kept as instance fields so a set can be changed after it is
 * made. The ids are distinct and run from 20 to 65 with no gaps, and spinnerFrameCount is a count,
 * not an id.
 */
package unnamed;

/**
 * Ids of the interface images in the image store; ImageLoader reads them.
 */
public final class ImageSet {
    /**
     * Ids 20 to 27: the four corners, then the four edges.
     */
    public int borderTopLeft = 20;
    public int borderTopRight = 21;
    public int borderBottomLeft = 22;
    public int borderBottomRight = 23;
    public int borderTop = 24;
    public int borderLeft = 25;
    public int borderBottom = 26;
    public int borderRight = 27;
    /** Row backgrounds of option lists, focused and not, and the row arrow. */
    public int bi = 28;
    public int bj = 29;
    public int bH = 30;
    public int logoImage = 31;
    public int headerIcon = 32;
    public int splashImageId = 33;
    public int tileImage = 34;
    public int filledTileId = 35;
    public int emptyTileId = 36;
    public int spinnerImageId = 37;
    /** Frames side by side in the spinner image. */
    public int spinnerFrameCount = 8;
    public int backgroundImage = 38;
    public int softKeyBarImage = 39;
    public int loadingIcon = 40;
    public int alertIcon = 41;
    public int micIcon = 42;
    public int micIconActive = 43;
    public int fontIconKey = 44;
    public int leftImageId = 45;
    public int bannerImageId = 46;
    public int clockImageId = 47;
    public int toggleImageId = 48;
    public int driveToImageId = 49;
    public int searchImageId = 50;
    public int mapsImageId = 51;
    public int toolsImageId = 52;
    /**
     * From here the ids come in pairs, each second id one above the first.
     */
    public int createIconId = 53;
    public int createIconAltId = 54;
    public int itemIconId = 55;
    public int itemIconAltId = 56;
    public int refreshIconId = 57;
    public int refreshIconAltId = 58;
    public int viewIconId = 59;
    public int viewIconAltId = 60;
    public int selectedIconId = 61;
    public int unselectedIconId = 62;
    /**
     * Three alert ids, 63 to 65, follow the pairs.
     */
    public int defaultAlertId = 63;
    public int severeAlertId = 64;
    public int minorAlertId = 65;
}
