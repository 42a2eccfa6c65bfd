/*
 * Draws a centred panel with a message, a live percentage and a 100-pixel progress bar, with an
 * optional header, wrapped footer, image or animated spinner. start launches a worker thread whose
 * run loop ticks every 500 ms, moves percent by an estimate or toward fadeTarget, and calls
 * notifyChanged after each wait. stopThread, reached through deactivate, ends that loop with the
 * running flag, the thread identity check and a notify on lock. When a spinner is shown, start
 * also hands the panel to RetryTask, and handle then cycles frameIndex every 200 ms while running.
 * paint reads percent, frameIndex and textY, which other threads change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingPanel extends BorderedPanel implements Runnable, StepListener 
{
    public static int[] delays =
    {
        1000, 6000, 400, 3000, 20000
    };

    /**
     * Cleared by stopThread; the run loop and the spinner loop in handle both exit once it is
     * false.
     */
    private boolean running = false;
    private int percent = 0;
    /**
     * Counts 500 ms ticks between single-percent steps and is reset to zero at each step.
     */
    private int tickCounter;
    /**
     * Percent added per tick while below 33 when speedMode is not 4; only setSpeed sets it.
     */
    private int stepSize;
    private Thread thread = null;
    /**
     * Monitor for the 500 ms tick wait, so stopThread can wake run at once instead of after the
     * timeout.
     */
    private Object lock = new Object();
    /**
     * Percent captured once fadeTarget becomes nonzero; the remaining distance to 100 is scaled
     * from here.
     */
    private int fadeStart;
    /**
     * Zero means estimate progress from ticks; otherwise a 0 to 100 share of the distance from
     * fadeStart to 100.
     */
    public int fadeTarget;
    private String message;
    private ScrollingLabel imageView;
	private CheckItem subtitle;
    /**
     * Screen y of the percent line, not panel-relative, because paint draws the text and bar
     * before translating.
     */
    private int textY;
    public int frameIndex = 0;
    public Image spinnerImage;
    public int spinnerX;
    public int spinnerY;
    public int frameWidth;
    /**
     * Static, so each construction reloads both tiles and every panel draws with the latest ones.
     */
    private static Image filledTile;
    private static Image emptyTile;
    private int contentTop;
    public int mode = 0;
    /**
     * Ceiling for the tick-driven steps, so an estimated bar stalls at 96 rather than showing
     * full.
     */
    public int maxPercent = 96;
    public int stepDivisor = 2;
    /**
     * Value 4 paces steps by stepDivisor; any other value uses stepSize below 33 and then one step
     * per two ticks.
     */
    private int speedMode = 0;
	
    public LoadingPanel() 
    {
        this("");
    }
    
    private LoadingPanel(String message) 
    {
        this(message, null);
    }

	public LoadingPanel(final String message, final String header, final String footer) 
    {
        this.message = message == null || message.length() == 0 ? "Loading" : message;

        this.alignment = 6;
		// Leaves 10 px on each side; e.g. a 240 px screen gives width 220 and posX (240 - 220) >>
		// 1 = 10.
		this.width = UiHelper.renderer.screenWidth - 20;
        this.posX = (UiHelper.renderer.screenWidth - this.width) >> 1;

        this.contentTop = 2;

        filledTile = ImageLoader.loadImage(UiHelper.config.filledTileId);
        emptyTile = ImageLoader.loadImage(UiHelper.config.emptyTileId);
        // base reserves the bar row: the top margin, one tile height and 7 px of spacing.
        int base = contentTop;
        base += filledTile.getHeight();
        base += 7;

        // Footer indent of half a space width plus 4 px, matching the 8 px plus one space
        // subtracted from the footer width below.
        int border = (UiHelper.getCachedFont(this.alignment).charWidth(' ') >> 1) + 4;

        ScrollingLabel headerLabel = new ScrollingLabel(header);
        headerLabel.setAlignment(16);
        headerLabel.highlightColor = 0;
        headerLabel.bgColor = 16777215;
        addChild(headerLabel);
        headerLabel.setBounds((this.width - headerLabel.width) >> 1, 4, headerLabel.width, headerLabel.height);
        // Running y below the header: its top offset of 4 plus its height and a 2 px gap.
        int cur = 4 + (headerLabel.height + 2);

        int width = this.width - 8 - UiHelper.getCachedFont(this.alignment).charWidth(' ');
        ScrollingLabel footerLabel = new ScrollingLabel(footer, 6, width);
        footerLabel.posX = border;
        footerLabel.posY = cur;
        addChild(footerLabel);
        cur += footerLabel.height + 25;

        // extra keeps the required height so setSubtitle can add the subtitle height to it later.
        this.extra = base + cur;

        // Height only grows; a base height already larger is kept.
        if ((base + cur) > this.height) 
		{
            this.height = base + cur;
        }

        // Centres the panel vertically after its final height is known.
        this.posY = (UiHelper.renderer.screenHeight - this.height) >> 1;
        this.visible = false;

        this.setBounds(this.posX, this.posY, this.width, this.height);
        this.textY = UiHelper.renderer.textStartY;
    }
    
    public LoadingPanel(final String message, final Image image) 
    {
        this.message = message == null || message.length() == 0 ? "Loading" : message;

        this.width = UiHelper.renderer.panelWidth;
        this.posX = (UiHelper.renderer.screenWidth - this.width) >> 1;
        this.contentTop = 2;
        this.alignment = 6;
        filledTile = ImageLoader.loadImage(UiHelper.config.filledTileId);
        emptyTile = ImageLoader.loadImage(UiHelper.config.emptyTileId);

        if (image != null) 
		{
            this.imageView = new ScrollingLabel(image);
            this.imageView.posY = this.contentTop;
            this.imageView.posX = (this.width - this.imageView.width) / 2;
            this.addChild(this.imageView);
            // Since imageView.posY equals contentTop (2), a 20 px image moves contentTop to 2 + 2
            // + 20 + 2 = 26.
            this.contentTop += this.imageView.posY + this.imageView.height + 2;
        }

        int extra = this.contentTop;
        extra += filledTile.getHeight();
        extra += 7;

        this.extra = extra;
        // The panel is at least the renderer's minimum height, taller only when the content needs
        // more.
        this.height = UiHelper.renderer.minHeight;

        if (extra > this.height) 
		{
            this.height = extra;
        }

        this.posY = (UiHelper.renderer.screenHeight - this.height) >> 1;
        this.visible = false;
        this.setBounds(this.posX, this.posY, this.width, this.height);

        // without an image, an animated spinner is shown instead
        if (this.imageView == null) 
		{
            this.spinnerImage = ImageLoader.loadImage(UiHelper.config.spinnerImageId);
            // The spinner image is a horizontal strip of equal frames; e.g. 240 px with 8 frames
            // gives 30 px per frame.
            this.frameWidth = this.spinnerImage.getWidth() / UiHelper.config.spinnerFrameCount;
            this.spinnerX = (this.width - this.frameWidth) >> 1;
            this.spinnerY = 10;
        }

        this.textY = UiHelper.renderer.textStartY;
    }

    public final void setSubtitle(final String string, final int color) 
	{
        if (this.subtitle == null) 
		{
            this.subtitle = new CheckItem(string, color, 1);
            // Only the first call grows the panel; later calls reuse the item, so the height grows
            // once.
            this.extra += this.subtitle.height;

            if (this.extra > this.height) 
			{
                this.height = this.extra;
            }

            // Pins the subtitle to the bottom edge in panel coordinates.
            this.subtitle.setBounds(0, this.height - this.subtitle.height, this.width, this.subtitle.height);
            this.addChild(this.subtitle);

            // Moves the percent line up so that line, its 3 px gap, the bar tile and the subtitle
            // all fit above the panel's bottom edge on screen.
            this.textY = (this.posY + this.height) - this.subtitle.height - UiHelper.getCachedFont(6).height - 3 - 2
                    - LoadingPanel.filledTile.getHeight() - 3;
        } 
		else 
		{
            // Later calls only replace the text and the value stored in itemIndex; the layout
            // stays as is.
            this.subtitle.label = string;
            this.subtitle.itemIndex = color;
       }

    }

    public final void onLayout(final int value) 
	{
        // Forwards the value only when a host and its listener both exist; otherwise it is
        // dropped.
        if ((this.host != null) && (this.host.listener != null)) 
		{
            this.host.listener.handleExtraCommand(this.host, value);
        }
    }

    public final synchronized void start() 
	{
        // A second start while a thread exists does nothing, so there is at most one progress
        // thread per panel.
        if (null == this.thread) 
		{
            this.running = true;
            this.percent = 0;
            this.thread = new Thread(this);
            this.thread.start();

            // The spinner loop is only scheduled when no image was supplied and a spinner sheet
            // was loaded.
            if ((this.imageView == null) && (this.spinnerImage != null)) 
			{
                RetryTask.submit(this, this.mode);
            }
        }
    }

    public final void run() 
	{
        try 
		{
            while (true) 
			{
                // The identity check lets a thread left behind by stopThread exit even if start
                // has since set running again.
                if (!this.running || this.thread != Thread.currentThread()) 
				{
                    break;
                }

                this.notifyChanged();

                try 
				{
                    synchronized (this.lock) 
					{
                        // Ticks every 500 ms; the notify in stopThread ends the wait early, and an
                        // interrupt ends the loop.
                        this.lock.wait(500L);
                    }
                } 
				catch (Exception e) 
				{
                    break;
                }

                // estimate progress until an explicit target is set
                if (this.fadeTarget == 0) 
				{
                    // Below 33 the bar moves fast: e.g. stepSize 16 adds 16 per tick, while mode 4
                    // adds 1 per stepDivisor ticks.
                    if (this.percent < 33) 
					{
                        if (this.speedMode == 4) 
						{
                            ++this.tickCounter;

                            if (this.tickCounter >= this.stepDivisor) 
							{
                                this.tickCounter = 0;
                                this.percent = this.percent + 1;
                            }
                        } 
						else 
						{
                            this.percent += this.stepSize;
                        }
                    } 
					else 
					{
                        // From 33 upward steps slow to one percent per stepDivisor ticks (mode 4)
                        // or per two ticks, and stop at maxPercent.
                        ++this.tickCounter;

                        if (this.speedMode == 4) 
						{
                            if (this.tickCounter >= this.stepDivisor) 
							{
                                this.tickCounter = 0;

                                if (this.percent < this.maxPercent) 
								{
                                    this.percent = this.percent + 1;
                                }
                            }
                        } 
						else if (this.tickCounter >= 2) 
						{
                            this.tickCounter = 0;

                            if (this.percent < this.maxPercent) 
							{
                                this.percent = this.percent + 1;
                            }
                        }
                    }
                }
				else 
				{
                    // A start of 0 is caught again on each tick, which is harmless because the
                    // formula then reduces to fadeTarget itself.
                    if (this.fadeStart == 0) 
                    {
                        this.fadeStart = this.percent;
                    }

                    if (this.percent < this.maxPercent) 
                    {
                        // Scales fadeTarget onto the remaining range; e.g. fadeStart 40 and
                        // fadeTarget 50 give 40 + 50 * 60 / 100 = 70.
                        this.percent = this.fadeStart + this.fadeTarget * (100 - this.fadeStart) / 100;
                    }
                }
            }
        } 
		catch (Throwable t) 
		{
			// Any failure is logged and ends the thread, leaving the bar where it stopped.
			ErrorReporter.Log.log(t);
        }
    }

    public final void deactivate() 
	{
        super.deactivate();
        this.stopThread();
    }

    private synchronized void stopThread() 
	{
        if (thread == null)
		{
            return;
		}

        // Clearing running also stops the spinner loop in handle at its next 200 ms check.
        this.running = false;

        if (this.thread != null) 
		{
            synchronized (this.lock) 
			{
                this.lock.notify();
            }

            // Resetting percent and the thread lets a later start begin again from zero.
            this.percent = 0;
            this.thread = null;
        }
    }

    public final void setSpeed(final int speed) 
	{
        this.fadeTarget = 0;
        // speed must be nonzero; e.g. speed 1000 gives 16500 / 1000 = 16 percent per tick below
        // 33.
        this.stepSize = 16500 / speed;
    }

    public final void paint(final Graphics g) 
	{
        g.setColor(16777215);
        g.fillRoundRect(this.posX, this.posY, this.width, this.height, 5, 5);
        g.setColor(6316128);
        g.drawRoundRect(this.posX, this.posY, this.width - 1, this.height - 1, 5, 5);
        String firstLine = null;
        String text = null;
        int index;
        TextItem font;

        // Splits only at a CRLF after position 0; a message starting with CRLF stays on one line.
        if ((index = this.message.indexOf("\r\n")) > 0) 
		{
            firstLine = this.message.substring(0, index);
            text = this.message.substring(index + "\r\n".length()) + " " + this.percent + "%";
        } 
		else 
		{
            text = this.message + " " + this.percent + "%";
        }

        font = UiHelper.getCachedFont(6);

        int textWidth = font.stringWidth(text);

        if (firstLine != null) 
		{
            int firstWidth = font.stringWidth(firstLine);
            // The first line is centred on its own width and drawn one font height plus 3 px above
            // the percent line.
            font.draw(g, this.posX + ((this.width - firstWidth) / 2), this.textY - font.height - 3, firstLine, 0, 20);
            textWidth = font.stringWidth(text);
        }

        font.draw(g, this.posX + ((this.width - textWidth) / 2), this.textY, text, 0, 20);
        // The bar is 100 px wide and centred, so each percent point is one pixel column.
        int barX = this.posX + (this.width - 100 >> 1);
        int barY = (this.textY + font.height) + 5;
        Image tile = LoadingPanel.filledTile;
        int i = 0;

        // Draws one filled tile per percent; e.g. at 30 filled columns cover barX to barX + 29 and
        // empty ones barX + 30 to barX + 99.
        while (i < this.percent) 
		{
            g.drawImage(tile, barX + i, barY, 20);
           ++i;
        }

        Image emptyImage = LoadingPanel.emptyTile;
        i = 0;

        while (i < (100 - this.percent)) 
		{
            g.drawImage(emptyImage, (barX + this.percent) + i, barY, 20);
           ++i;
        }

        // Children and the spinner use panel-relative positions, so the origin moves to the panel
        // corner until the final translate undoes it.
        g.translate(this.posX, this.posY);
        super.paint(g);

        if (this.spinnerImage != null) 
		{
            // Copies frame frameIndex out of the strip; e.g. frame 3 with 30 px frames starts at x
            // 90.
            g.drawRegion(this.spinnerImage, this.frameIndex * this.frameWidth, 0, this.frameWidth, 
                    this.spinnerImage.getHeight(), 0, this.spinnerX, this.spinnerY, 0);
        }

        g.translate(-this.posX, -this.posY);
    }

    public final void handle(final int id) throws Exception 
	{
        // Only the id that start submitted with runs the loop, which lasts until stopThread clears
        // running.
        if (id == this.mode) 
		{
            while (this.running) 
			{
                Thread.sleep(200);
                ++this.frameIndex;
                // Wraps the frame back to 0 after the last frame of the strip.
                this.frameIndex %= UiHelper.config.spinnerFrameCount;
                this.notifyChanged();
            }
        }
    }

    public final void setAnimation(final int mode, final long time) 
	{
        this.speedMode = mode;
        // Spreads 96 steps over the given milliseconds of 500 ms ticks; e.g. 96000 gives 192 ticks
        // / 96 = 2, while under 48000 it is 0, so the first test in run passes on every tick.
        this.stepDivisor = ((int)((time / 500) / 96));
    }
}
