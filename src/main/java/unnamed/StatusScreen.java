/*
 * Lays out the shared map canvas above a banner strip and keeps it filled with navigation status.
 * The strip holds a primary text label, a distance label, a label that alternates between a second
 * distance and an arrival clock time, and an optional direction icon. Callers push data through
 * updateStatus, which rewrites each label only when its value changes, and through remap, which
 * places a shared overlay label at one or two map positions. The static overlay is set as the
 * canvas focus when the screen is shown and removed on pause and hide. Soft keys are swallowed,
 * the back key becomes command -116, and with the compact renderer paint draws divider lines over
 * the layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen shows the map together with a status bar of navigational
 * information about the current position.
 */
public final class StatusScreen extends GameScreen implements Listener {

    /** The instance of the MapCanvas widget used on this screen */
    public MapCanvas canvas;
    /**
     * Cleared by dismissAlert; while true, updateStatus does not record the current selection.
     */
    private boolean waiting = false;
    private ScrollingLabel bonusLabel = null;
    private ScrollingLabel primaryLabel;
    private ScrollingLabel rankLabel;
    private ScrollingLabel clockLabel;
    /**
     * Last distance shown; -1 makes the first call format the label unless the distance is -1 too.
     */
    private int rank = -1;
    private int selection = -1;
    /**
     * Last angle value used to pick the direction icon; -1 forces a load on the first update.
     */
    private int iconIndex = -1;
    private String primaryText = "";
    private String secondaryText = "";
    private ScrollingLabel frameLabel;
    /**
     * Which of the two alternating bottom-right texts is shown; updateStatus flips it at most once
     * every five seconds.
     */
    private boolean showFirstLine = true;
    private long lastToggleTime = 0;
    /**
     * Read once at construction, so a later change to the renderer's compact flag does not switch
     * this screen's layout.
     */
    private boolean useCustomLayout = UiHelper.renderer.compact;
    public String extraText = "";
    private ScrollingLabel leftIcon;
    private ScrollingLabel hourglassIcon;
    private ScrollingLabel clockIcon;
    /**
     * Static, so every instance shares one overlay, which onShow and addListCommands install on
     * the canvas.
     */
    private static TextOverlay commandMenu = new TextOverlay();
    private ScrollingLabel extraLabel;
    private Image leftImage;
    private String firstSuffix;
    private String secondSuffix;

    public StatusScreen() {
        super(true, false);

        this.primaryLabel = new ScrollingLabel("");
        this.rankLabel = new ScrollingLabel("");
        this.clockLabel = new ScrollingLabel("");
        this.extraLabel = new ScrollingLabel("");

        // Fallback suffixes for remap, used when GlobalState.current is null; otherwise strings 42
        // and 43 replace them.
        this.firstSuffix = "st";
        this.secondSuffix = "nd";
        if (null != GlobalState.current) {
            firstSuffix = GlobalState.current.getString(42);
            secondSuffix = GlobalState.current.getString(43);
        }

        super.drawBackground = false;

        FocusContainer mainPanel = super.bodyPanel;

        //init res
        this.bannerImage = ImageLoader.loadImage(UiHelper.config.bannerImageId);
        // The banner, clock and toggle images must load, since their sizes are read below without
        // a null check.
        this.leftImage = ImageLoader.loadImage(UiHelper.config.leftImageId);
        this.clockImage = ImageLoader.loadImage(UiHelper.config.clockImageId);
        this.toggleImage = ImageLoader.loadImage(UiHelper.config.toggleImageId);
        //init navi map
        this.canvas = MapCanvas.getInstance();
        this.canvas.setMode((byte) 2, MapCanvas.styleId);
        // The map fills the height above the banner: a 320-pixel screen with a 60-pixel banner
        // gives a 260-pixel map and a banner container at y 260.
        int mapPanelHeight = super.getHeight() - bannerImage.getHeight();
        this.canvas.setBounds(0, 0, super.getWidth(), mapPanelHeight);
        NavMapLoader.setScreenSize(0, 0, canvas.width, canvas.height);
        mainPanel.addChild(this.canvas);

        this.leftIcon = new ScrollingLabel(leftImage);
        this.leftIcon.setVisible(false);
        this.leftIcon.posX = 5;
        this.leftIcon.posY = 4;
        mainPanel.addChild(this.leftIcon);

        this.hourglassIcon = new ScrollingLabel(clockImage);
        // Both right-edge icons share one spot and start hidden; updateStatus shows exactly one of
        // them.
        this.hourglassIcon.posX = super.getWidth() - clockImage.getWidth();
        this.hourglassIcon.posY = UiHelper.renderer.iconY;
        this.hourglassIcon.setVisible(false);

        this.clockIcon = new ScrollingLabel(toggleImage);
        this.clockIcon.posX = super.getWidth() - toggleImage.getWidth();
        this.clockIcon.posY = UiHelper.renderer.iconY;
        this.clockIcon.setVisible(false);

        this.container = new FocusContainer();
        this.container.setBounds(0, mapPanelHeight, super.getWidth(), bannerImage.getHeight());
        mainPanel.addChild(this.container);

        this.frameLabel = new ScrollingLabel(bannerImage);
        // The primary label always gets alignment 3, while the other two choose theirs in
        // layoutLabel from their width.
        this.primaryLabel.setAlignment(12);
        this.rankLabel.setAlignment(13);
        this.clockLabel.setAlignment(14);
        this.primaryLabel.highlightColor = 0xffffff;
        this.rankLabel.highlightColor = 0xffffff;
        this.clockLabel.highlightColor = 0xffffff;
        applyLabelStyle(this.primaryLabel, UiHelper.renderer.primaryBounds);
        layoutLabel(this.rankLabel, UiHelper.renderer.rankBounds);
        layoutLabel(this.clockLabel, UiHelper.renderer.clockBounds);
        this.container.addChild(this.frameLabel);
        this.container.addChild(this.primaryLabel);
        this.container.addChild(this.rankLabel);
        this.container.addChild(this.clockLabel);
        this.container.addChild(this.hourglassIcon);
        this.container.addChild(this.clockIcon);
    }
    private FocusContainer container;
    private Image bannerImage;
    private Image clockImage;
    private Image toggleImage;
    /**
     * Shared by all instances; because it starts at zero, the first remap call with two positions
     * switches at once.
     */
    private static long lastSwitchTime = 0;
    /**
     * Index of the position remap shows; reset to 1 whenever fewer than two positions are given.
     */
    private static int suffixIndex = 1;

    /**
     * Reattaches the map canvas to this screen if needed and installs the
     * hidden overlay on it.
     */
    public final void addListCommands() {
        this.canvas = MapCanvas.getInstance();
        // The canvas is a shared instance, so when another screen holds it, it is reparented to
        // this body panel and resized.
        if (canvas.getRootSurface() != this) {
            FocusContainer mainPanel = super.bodyPanel;
            this.canvas.parent = mainPanel;
            Image mapBackground = ImageLoader.loadImage(UiHelper.config.bannerImageId);
            if (null != mapBackground) {
                int mapPanelHeight = super.getHeight() - mapBackground.getHeight();
                this.canvas.setBounds(0, 0, super.getWidth(), mapPanelHeight);
            } else {
                // Without a banner image the map height falls back to renderer.topY.
                this.canvas.setBounds(0, 0, super.getWidth(), UiHelper.renderer.topY);
            }
            NavMapLoader.setScreenSize(0, 0, canvas.width, canvas.height);
        }
        this.canvas.setFocus(commandMenu);
        StatusScreen.commandMenu.setVisible(false);

    }

    /**
     * Update whatever we have to here when the status comes in.
     */
    public final void updateStatus(String primary, String secondary, int angle, int distance, long descenders, int descending, int current) {
        // Nothing is updated while the list menu is visible, so changes arriving then appear only
        // with a later call.
        if (null != super.softKeyBar && null != super.listMenu && super.listMenu.visible) {
            return;
        }

        if (angle != iconIndex) {
            Image bonusImage = null;
            final int i = 0;
            // The icon id is the angle plus 200, so angle 5 loads icon 205; iconIndex is updated
            // even if the load fails, so the same angle is not retried.
            bonusImage = ImageLoader.loadIcon(angle + 200);
            iconIndex = angle;

            // The label is created once, on the first successful load, and afterwards only has its
            // image swapped.
            if (null == bonusLabel) {
                if (null != bonusImage) {
                    bonusLabel = new ScrollingLabel(bonusImage);
                    super.bodyPanel.addChild(bonusLabel);
                    if (!useCustomLayout) {
                        // Vertically centred in the banner: container y 260, height 60 and icon
                        // height 40 give y 270.
                        bonusLabel.setBounds(2, this.container.posY + (this.container.height - UiHelper.renderer.iconHeight) / 2,
                                UiHelper.renderer.iconWidth, UiHelper.renderer.iconHeight);
                    } else {
                        bonusLabel.setBounds(UiHelper.renderer.bonusBounds[0], UiHelper.renderer.bonusBounds[1],
                                UiHelper.renderer.bonusBounds[2], UiHelper.renderer.bonusBounds[3]);
                        bonusLabel.bgColor = 0xffffff;
                    }
                    bonusLabel.alignment2 = 2;
                }
            } else if (null != bonusImage) {
                bonusLabel.setImage(bonusImage, false);
                bonusLabel.notifyChanged();
            }
        }

        if (primary == null) {
            primary = "";
        }
        if (!this.primaryText.equals(primary)) {
            this.primaryText = primary;
            final int primaryWidth = UiHelper.renderer.fonts[12].stringWidth(primary);
            final int primaryBound = UiHelper.renderer.primaryBounds[2];
            // Text that fits is shown whole; longer text is wrapped to the slot width less the
            // width of "...", and only the first row is shown with "..." appended.
            if (primaryWidth < primaryBound) {
                layoutLabel(this.primaryLabel, UiHelper.renderer.primaryBounds);
                this.primaryLabel.setText(primary, true);
            } else {
                Vector primaryRows = UiHelper.wrapTextWithFont(primary, 12,
                        primaryBound - UiHelper.renderer.fonts[12].stringWidth("..."));
                layoutLabel(this.primaryLabel, UiHelper.renderer.primaryBounds);
                this.primaryLabel.setText((String) primaryRows.elementAt(0) + "...",
                        true);
            }
            this.primaryLabel.notifyChanged();
        }

        if (secondary == null) {
            secondary = "";
        }

        if (!this.secondaryText.equals(secondary)) {
            // Stored only; no label shows the secondary text.
            this.secondaryText = secondary;
        }
        if (this.rank != distance) {
            this.rank = distance;
            String text = DistanceFormatter.formatDistance((long) distance);

            this.rankLabel.setText(text, true);
            this.rankLabel.notifyChanged();
        }
        // switch between the two displays every five seconds
        if ((System.currentTimeMillis() - lastToggleTime) > 5000) {
            // Since lastToggleTime starts at 0, the first call flips showFirstLine to false, so
            // the clock time is shown first.
            lastToggleTime = System.currentTimeMillis();
            showFirstLine = !showFirstLine;
        }
        final String lastText;

        if (showFirstLine) {
            this.hourglassIcon.setVisible(false);
            this.clockIcon.setVisible(true);
            this.clockIcon.notifyChanged();
            // The toggle icon goes with the second distance, formatted like the rank distance.
            lastText = DistanceFormatter.formatDistance(descenders);
        } else {
            this.hourglassIcon.setVisible(true);
            this.clockIcon.setVisible(false);
            this.hourglassIcon.notifyChanged();
            // descending is taken as seconds from now, so 600 shows the clock time ten minutes
            // ahead.
            lastText = DistanceFormatter.formatClockTime(System.currentTimeMillis() + descending * 1000);
        }

        if (null == this.clockLabel.text || !this.clockLabel.text.equals(lastText)) {
            this.clockLabel.setText(lastText, true);
            this.clockLabel.notifyChanged();
            if (useCustomLayout) {
                // extraText is pushed only when the clock text changes, so a new extraText waits
                // for the next change.
                this.extraLabel.setText(extraText, true);
                this.extraLabel.notifyChanged();
            }
        }

        if (!waiting && this.selection != current) {
            this.selection = current;
        }
    }

    private static void layoutLabel(ScrollingLabel label, short[] bounds) {
        // Alignment 3 is chosen when the label is wider than its slot and 2 otherwise, using the
        // width from before the new bounds apply.
        if (label.width > bounds[2]) {
            label.alignment2 = 3;
        } else {
            label.alignment2 = 2;
        }
        // Bounds are set without a notification; truncateText then works on the new size and a
        // single notifyChanged follows.
        label.setBoundsNoNotify(bounds[0], bounds[1], bounds[2], bounds[3]);
        label.truncateText();
        label.notifyChanged();
    }

    private static void applyLabelStyle(ScrollingLabel label, short[] bounds) {
        label.alignment2 = 3;
        label.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public final void setIconVisible(boolean visible) {
        this.leftIcon.setVisible(visible);
    }

    public final void onPause() {
        // The shared overlay is dropped from the canvas so another screen does not inherit it.
        this.canvas.setFocus((TextOverlay) null);
        super.onPause();

    }

    public final void onHide() {
        this.canvas.setFocus((TextOverlay) null);
        super.onHide();
    }

    public final void onShow() {
        super.onShow();
        // Reinstalled hidden; remap makes it visible when positions arrive.
        this.canvas.setFocus(StatusScreen.commandMenu);
        StatusScreen.commandMenu.setVisible(false);
        if (this.listener != null) {
            this.listener.handleExtraCommand(this, 38);
        }
    }

    public final void onItem(TrafficIncident item, int nId) {
    }

    public final void removeListCommands() {
        // Calls the base class directly; showAlertOfType below routes here, so this avoids calling
        // itself.
        super.showAlertOfType(0);
    }

    public final void showDefaultAlert() {
        removeListCommands();

    }

    public final void showAlertOfType(int nAlertType) {
        // The requested type is ignored; every alert becomes the base alert of type 0.
        showDefaultAlert();
    }

    public final void dismissAlert() {
        waiting = false;

        super.dismissAlert();
    }

    public final void keyPressed(int nKeyCode) {
        if (nKeyCode == UiHelper.renderer.leftSoftKey || nKeyCode == UiHelper.renderer.rightSoftKey) {
            return;
        }
        if (nKeyCode == UiHelper.renderer.backKey) {
            // Back is reported to the listener as -116 and is not passed to the base screen.
            super.listener.handleExtraCommand(this, -116);
            return;
        }
        super.keyPressed(nKeyCode);
    }

    public final void commandAction(Command c, Displayable d) {
        int commandId = 0;
        if (c == super.leftCommand) {
            // Calls the base keyPressed rather than this class's, which would drop the soft-key
            // code.
            super.keyPressed(UiHelper.renderer.leftSoftKey);
            return;
        } else if (c == super.rightCommand) {
            super.keyPressed(UiHelper.renderer.rightSoftKey);
            return;
        }

        super.commandAction(c, d);
    }

    public final void keyRepeated(int nKeyCode) {
        if (nKeyCode == UiHelper.renderer.leftSoftKey || nKeyCode == UiHelper.renderer.rightSoftKey) {
            return;
        }
        super.keyRepeated(nKeyCode);
    }

    public final void onUpdate() {
        // Each update only resends the loader's last request.
        NavMapLoader.getInstance().resubmitLast();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (useCustomLayout) {
            // Only the compact layout draws grey dividers: at y primaryBounds[3], at dividerY[1],
            // down the rank column's left edge, and along the top and bottom of the bonus box;
            // popups are painted after them so they lie on top.
            g.setColor(0x69695f);
            g.drawLine(0,
                    UiHelper.renderer.primaryBounds[3],
                    UiHelper.renderer.screenWidth,
                    UiHelper.renderer.primaryBounds[3]);
            g.drawLine(0, UiHelper.renderer.dividerY[1],
                    UiHelper.renderer.screenWidth, UiHelper.renderer.dividerY[1]);
            g.drawLine(UiHelper.renderer.rankBounds[0],
                    UiHelper.renderer.primaryBounds[3],
                    UiHelper.renderer.rankBounds[0], UiHelper.renderer.bottomY);
            g.drawLine(UiHelper.renderer.bonusBounds[0],
                    UiHelper.renderer.bonusBounds[1], UiHelper.renderer.screenWidth,
                    UiHelper.renderer.bonusBounds[1]);
            g.drawLine(UiHelper.renderer.bonusBounds[0],
                    UiHelper.renderer.bonusBounds[1] + UiHelper.renderer.bonusBounds[3],
                    UiHelper.renderer.screenWidth,
                    UiHelper.renderer.bonusBounds[1] + UiHelper.renderer.bonusBounds[3]);
            super.paintPopups(g);
        }
    }

    /**
     * Shows the overlay label at one of the given positions; with two or more
     * positions it alternates between the first two every five seconds.
     */
    public final void remap(int[] xs, int[] ys) {
        // Missing or empty arrays hide the overlay and reset the index.
        if (null == xs || null == ys || 0 == xs.length || 0 == ys.length) {
            StatusScreen.suffixIndex = 1;
            StatusScreen.commandMenu.setVisible(false);
            return;
        }

        StatusScreen.commandMenu.setVisible(true);
        if (xs.length == 1) {
            StatusScreen.suffixIndex = 1;
            // A single position gets an empty label.
            StatusScreen.commandMenu.showLabel(xs[0], ys[0], "");
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Alternates between the first two positions only; further entries are never shown, and
        // both arrays need at least two entries here.
        if (currentTime - StatusScreen.lastSwitchTime > 5000) {
            StatusScreen.suffixIndex = StatusScreen.suffixIndex == 0 ? 1 : 0;

            lastSwitchTime = currentTime;
        }

        // The label is the 1-based index plus its suffix, so index 0 with the default suffixes
        // gives "1st".
        String text = "" + (StatusScreen.suffixIndex + 1);
        if (StatusScreen.suffixIndex == 0) {
            text = text + this.firstSuffix;
        } else {
            text = text + this.secondSuffix;
        }
        StatusScreen.commandMenu.showLabel(xs[StatusScreen.suffixIndex], ys[StatusScreen.suffixIndex], text);
    }
}
