/*
 * Draws the map screen from three item lists put in place by load or clearLayers. It also turns a
 * few key and command codes into numbered commands for the root screen's listener. Painting runs
 * inside stateLock, the same lock load and clearLayers hold while replacing the lists, so a frame
 * never sees a half-applied set; paintLock is notified once the frame is done. The drawing order
 * is fixed: marker fills, marker outlines, label fills, label outlines, path items, the tiled
 * background strip, the track and GPS labels, unselected direction arrows, then the loading text,
 * focus widget and status line on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapCanvas extends Widget {

    public static byte styleId = 1;

    private Vector pathItems = null; public Object paintLock = new Object();
    private Vector markerItems = null;
    private Vector labelItems = null;
    public Object stateLock = new Object();
    private byte tileMode = 2;
    public Image background;
    public boolean loaded = false;
    private Widget focus = null;
    public long startTime;
    public String statusText = null;
    private ObjectFactory resolver = new ObjectFactory();

    /**
     * One shared canvas, created when the class loads; the constructor is private, so getInstance
     * is the only way to reach it.
     */
    private static MapCanvas instance = new MapCanvas();

    private String loadingText = "Loading ...";
    
    private MapCanvas() {
        if (GlobalState.current != null)
            loadingText = GlobalState.current.getString(40);
        background = ImageLoader.loadImage(UiHelper.config.backgroundImage);
    }

    public static MapCanvas getInstance() {
        return instance;
    }

    /**
     * Pins the widget to the canvas's bottom-right corner at its own size; null removes it from
     * painting.
     */
    public final void setFocus(Widget focus) {
        if ((this.focus = focus) != null) {
            focus.setBounds(width - focus.width, height - focus.height,
                             focus.width, focus.height);
        }
    }

    public final void paint(Graphics graphics) {

        Graphics g = graphics;
        boolean hasEffect = false;
        
        // Held for the whole frame so load and clearLayers cannot swap the lists partway through;
        // the caller's clip is saved here and restored before release.
        synchronized (stateLock) {
                      
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();

            g.setClip(0, 0, width, this.height);

            // The lists are read once into locals so every pass in this frame uses the same
            // vectors.
            Vector markers = this.markerItems;
            Vector labels = this.labelItems;
            Vector paths = this.pathItems;

            g.setColor(0xfff2f2c7);
            g.fillRect(0, 0, width, this.height);

            // The first pass paints fills and standalone items, and the second pass draws outlines
            // so they sit above every fill. PolylinePainter items are rebuilt through resolver in
            // each pass. Any Effect sets hasEffect, which can hold back the loading text.
            if (markers != null) {

                for (int i = 0; i < markers.size(); ++i) {

                    Object item;

                    if ((item = markers.elementAt(i)) instanceof ColoredItem) {
                        ColoredItem colored;
                        (colored = (ColoredItem)item).paintSelected(g);
                    } else if (item instanceof Renderable) {
                        Renderable renderable;
                        (renderable = (Renderable)item).render(g);
                    } else if (item instanceof PolylinePainter) {
                        
                        PolylinePainter object;
                        ColoredItem painter;
                        
                        painter = (ColoredItem)(object = (PolylinePainter)item).build(resolver);
                        painter.paintSelected(g);
                        
                    } else if (item instanceof Effect) {
                        hasEffect = true;
                        ((Effect)item).draw(g);
                    } else if (item instanceof TimedBuffer) {
                        TimedBuffer label;
                        if ((label = (TimedBuffer)item).data != null) {
                            try {
                                // The byte data is decoded into an image on every frame and drawn
                                // at readPos, writePos; data that fails to decode is skipped.
                                g.drawImage(Image.createImage(label.data, 0, label.data.length), 
                                        label.readPos, label.writePos, 
                                        Graphics.TOP | Graphics.LEFT);
                            } catch (Exception gne) {}
                        }
                    }
                }

                for (int i = 0; i < markers.size(); ++i) {

                    Object item;

                    if ((item = markers.elementAt(i)) instanceof ColoredItem) {
                        ColoredItem colored;
                        (colored = (ColoredItem)item).draw(g);
                    } else if (item instanceof PolylinePainter) {
                        PolylinePainter object;
                        ColoredItem painter;
                        painter = (ColoredItem)(object = (PolylinePainter)item).build(resolver);
                        painter.draw(g);
                    }
                }
            }

            // Labels use the same fill-then-outline order as markers, drawn above them.
            if (labels != null) {

                for (int i = 0; i < labels.size(); ++i) {

                    Object item;

                    if ((item = labels.elementAt(i)) instanceof ColoredItem) {
                        ColoredItem colored;
                        (colored = (ColoredItem)item).paintSelected(g);
                    }
                }

                for (int i = 0; i < labels.size(); ++i) {

                    Object item;

                    if ((item = labels.elementAt(i)) instanceof ColoredItem) {
                        ColoredItem colored;
                        (colored = (ColoredItem)item).draw(g);
                    } else if (item instanceof TimedBuffer) {
                        TimedBuffer label;
                        if ((label = (TimedBuffer)item).data != null) {
                            try {
                                g.drawImage(Image.createImage(label.data, 0, label.data.length), 
                                        label.readPos, label.writePos, 
                                        Graphics.TOP | Graphics.LEFT);
                            } catch (Exception gne) {}
                        }
                    }
                }
            }
            
            Label gpsLabel = null;
            Label trackLabel = null;
            
            if (paths != null) {

                for (int i = 0; i < paths.size(); ++i) {

                    Object item;

                    // Labels of kind 4 and 3 are held back to draw above the background strip, and
                    // unselected DirectionArrows wait until the later pass. When several labels
                    // share a kind, the last one wins.
                    if ((item = paths.elementAt(i)) instanceof Label) {
                        Label nameLabel;
                        if ((nameLabel = (Label)item).kind == 4) {
                            trackLabel = nameLabel;
                            continue;
                        } else if (nameLabel.kind == 3) {
                            gpsLabel = nameLabel;
                            continue;
                        }
                    }

                    if (item instanceof Drawable) {
                        Drawable drawable;
                        if (!(item instanceof DirectionArrow) || 
                            ((DirectionArrow)item).selected) {
                            (drawable = (Drawable)item).draw(g);
                        }
                    }
                }
            }
            
            boolean hasItems = (markers != null && markers.size() != 0) || 
                               (labels != null && labels.size() != 0) ||
                               (paths != null && paths.size() != 0);

            // Example: screenWidth 240 and an image 100 wide give 239 / 100 + 1 = 3 tiles, enough
            // to span the width. At most height/8 rows of the strip show: with height 320 and
            // image height 60, y = 40 - 60 = -20, so only its bottom 40 rows are visible.
            if (background != null && tileMode == 2 && hasItems) {

                int tileCount = (UiHelper.renderer.screenWidth - 1) / 
                                background.getWidth() + 1;

                for (int i = 0; i < tileCount; ++i) {

                    g.drawImage(background, i * background.getWidth(), 
                                (this.height / 8 - background.getHeight()) > 0 ? 
                                0 : (this.height / 8 - background.getHeight()), 
                                Graphics.TOP | Graphics.LEFT);
                }
            }

            if (trackLabel != null) {
                trackLabel.draw(g);
            }

            if (gpsLabel != null) {
                gpsLabel.draw(g);
            }
            
            if (paths != null) {

                for (int i = 0; i < paths.size(); ++i) {

                    Object item;

                    if ((item = paths.elementAt(i)) instanceof DirectionArrow && 
                       !((DirectionArrow)item).selected) {
                        Drawable drawable;
                        (drawable = (Drawable)item).draw(g);
                    }
                }
            }
            
            // Shown when there are no items at all, or when the layers are complete, there is no
            // effect and only path items exist. It is centred using the current font.
            if ((!hasEffect && ((markers == null || markers.size() == 0) && 
                 (labels == null || labels.size() == 0)) && loaded) || !hasItems) {
                
                g.setColor(0x000000);
                g.drawString(loadingText, 
                             (width - g.getFont().charsWidth
                              (loadingText.toCharArray(), 0, loadingText.length()))/2, 
                             (this.height - g.getFont().getHeight()) / 2, 
                             Graphics.TOP | Graphics.LEFT);
            } 
            
            // The widget paints in its own coordinates, so the origin moves to its corner and then
            // back.
            if (focus != null && focus.visible) {
                g.translate(focus.posX, focus.posY);
                focus.paint(g);
                g.translate(-focus.posX, -focus.posY);
            }
            
            g.setColor(0x000000);
    
            // Debug line: the status text, then the ms since the last load and the free heap in KB
            // read after System.gc (for example, 204800 bytes >> 10 shows 200).
            if (statusText != null) {
                g.drawString(statusText, 5, 20, Graphics.TOP | Graphics.LEFT);
                System.gc();
                long used = System.currentTimeMillis() - startTime;
                long free = Runtime.getRuntime().freeMemory();
                g.drawString(used + "," + (free >> 10), 5, 40, Graphics.TOP | Graphics.LEFT);
            }
            
            DistanceFormatter.tryGarbageCollect();
            
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        
        synchronized (paintLock) {
            paintLock.notify();
        }
    }

    /**
     * Codes that are not positive go through findNextIndex first. Six results map to command
     * numbers, with 35 and 42 being the MIDP key codes for # and *. Returns false and does nothing
     * when there is no root screen or the code is unmapped.
     */
    public final boolean handleKey(int key) {

        GameScreen surface;
        if ((surface = getRootSurface()) == null) return false;

        int event = 0;

        // map the key code to a command id
        switch (key > 0 ? key : findNextIndex(key)) {
        case 1:
            event = 5611;
            break;
        case 2:
            event = 5613;
            break;
        case 5:
            event = 5614;
            break;
        case 6:
            event = 5612;
            break;
        case 35:
            event = 5602;
            break;
        case 42:
            event = 5601;
            break;
        default:
            break;
        }

        if (event != 0) {
            surface.listener.handleExtraCommand(surface, event);
            return true;
        }
        return false;
    }

    /**
     * Same mapping as handleKey, without the # and * entries.
     */
    public final boolean handleCommand(int command) {

        GameScreen surface = getRootSurface();
        if (surface == null) return false;

        int event = 0;

        switch (command > 0 ? command : findNextIndex(command)) {
        case 1:
            event = 5611;
            break;
        case 2:
            event = 5613;
            break;
        case 5:
            event = 5614;
            break;
        case 6:
            event = 5612;
            break;
        default:
            break;
        }

        if (event != 0) {
            surface.listener.handleExtraCommand(surface, event);
            return true;
        }
        return false;
    }
    
    /**
     * Maps tiles to markerItems, paths to labelItems and features to pathItems, storing the
     * vectors as they are. Callers also hold stateLock, which is what keeps paint out during the
     * swap.
     */
    private void applyLayers(LayerSet layers) {
        synchronized (paintLock) {
            markerItems = layers.tiles;
            labelItems = layers.paths;
            pathItems = layers.features;
        }
    }

    /**
     * Records startTime for the debug line, marks whether the layers are complete, and picks tile
     * mode 2 for free zoom or 1 otherwise. It then requests a repaint outside the lock. Any
     * exception is swallowed, leaving the state as far as it got.
     */
    public final void load(NavigationState task, LayerSet layers) {

        try {
            
            startTime = System.currentTimeMillis();

            synchronized (stateLock) {

                this.loaded = !layers.incomplete;

                if (task.freeZoom)
                    tileMode = 2;
                else
                    tileMode = 1;

                statusText = task.statusText;
                applyLayers(layers);
            }

            this.notifyChanged();

        } catch (Exception e) {}
    }

    /**
     * Only mode is kept; index is not used. Mode 2 turns on the background strip in paint.
     */
    public final void setMode(byte mode, byte index) {
        tileMode = mode;
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        LineRenderer.getInstance().setClip(width, height);
    }

    /**
     * Uses empty vectors rather than null, so paint then draws just the fill colour and the
     * loading text.
     */
    public final void clearLayers() {
        LayerSet layers = new LayerSet();
        layers.features = new Vector();
        layers.paths = new Vector();
        layers.tiles = new Vector();
        synchronized (stateLock) {
            applyLayers(layers);
        }
    }
}
