/*
 * Plays the bytes assembled from the list's parts, at a stored volume if one was set, and returns
 * only after the player reports end of media, an error or an unavailable device, after cancel, or
 * after 15 seconds. execute creates, starts and finally closes the player, while playerUpdate and
 * cancel, which run on other threads, release it by notifying the shared lock.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays audio bytes from assemble through an MMAPI Player, blocking the caller until playback
 * ends, fails, or is stopped.
 */
public final class SoundPlayer extends BaseList implements PlayerListener 
{
    /**
     * The player of the current execute call; cancel and playerUpdate reach it through this field.
     */
    private Player player;
    private Object lock = new Object();
    private VolumeControl volumeControl;
    /**
     * -1 means no volume was set, so execute leaves the player's default level alone.
     */
    private int volume;

    public SoundPlayer(final MenuItem[] items, final String contentType) 
	{
        super(items, contentType);
        this.volumeControl = null;
        this.volume = -1;
    }

    public final void execute(final int index) 
	{
        // Without parts there is nothing to assemble, so nothing plays.
        if (super.parts == null) 
		{
            return;
        }

        try 
		{
            if (!this.finished) 
			{
                // Busy-waits in 50 ms steps while the recorder captures, so playback does
                // not overlap it.
                byte[] data = this.assemble();

               while ((VoiceRecorder.getInstance()).isCapturing()) 
				{
                    Geometry.pause(50L);
                }

                if (data != null) 
				{
                    this.player = Manager.createPlayer(new ByteArrayInputStream(data), super.contentType);

                    if (isValidVolume(this.volume)) 
					{
                        // Realizing first is what makes the player's controls, including
                        // VolumeControl, available through getControls.
                        this.player.realize();
                        Control[] controls = ((Controllable)this.player).getControls();
                        int i = 0;

                        while (i < controls.length) 
                        {
                            if ((controls[i] instanceof VolumeControl)) 
							{
                                // If several controls qualify, the last one found is used.
                                this.volumeControl = ((VolumeControl)controls[i]);
                            }

                           ++i;
                        }

                        if (this.volumeControl != null) 
						{
                            VolumeControl control = this.volumeControl;

                            int level = this.volume;

                           control.setLevel(level);
                        }
                    }

                    this.player.addPlayerListener(this);
                    this.player.start();
                    // wait until playback ends or is stopped
                    synchronized(this.lock) {
                        // Released by playerUpdate on end or error, or by cancel. The
                        // 15-second limit keeps a missed event from blocking forever.
                        this.lock.wait(15000);
                    }
                }
            }

        } 
		catch (Exception e) 
		{
           // Any exception, including a timeout or media failure, closes the player and returns
           // quietly without playing.
           if (this.player != null) 
			{
                this.player.close();
            }

           return;
        }
        catch (Throwable t) 
		{
            // Other throwables also close the player first so it is not left open, then propagate
            // to the caller.
            if (this.player != null) 
			{
                this.player.close();
            }

            throw t;
        }

        // Runs after the wait ends, also when playerUpdate has already closed the player.
        if (this.player != null) 
		{
            this.player.close();
        }
    }

    public final void cancel() 
	{
        super.cancel();

        try 
		{
            if (this.player != null) 
			{
                // Stopping and then notifying makes a blocked execute return at once instead of
                // waiting out its 15 seconds.
                this.player.stop();
            }

            synchronized (this.lock) 
			{
                this.lock.notify();

            }
        } 
		catch (Exception e) 
		{
        }
    }

    public final void playerUpdate(final Player source, final String event, final Object eventData) 
	{
        try 
		{
            // These strings are the MMAPI PlayerListener event names for end of media, error and
            // device unavailable; other events leave execute waiting.
            if (("endOfMedia".equals(event)) || ("error".equals(event)) || ("deviceUnavailable".equals(event))) 
			{
                if (this.player != null) 
				{
                    // Closes the player before waking execute, which closes it again after the
                    // wait.
                    this.player.close();
                }

                synchronized (this.lock) 
				{
                    this.lock.notify();
                }
            }
        } 
		catch (Exception e) 
		{
           return;
        }
    }

    public final void setVolume(final int level) 
	{
        // Out-of-range levels are ignored, keeping the previous value.
        if (SoundPlayer.isValidVolume(level)) 
		{
            this.volume = level;
        }
    }

    private static boolean isValidVolume(final int level) 
	{
        // Accepts 0 to 100, the VolumeControl level range; e.g. -1 and 101 are rejected and 0 and
        // 100 accepted.
        if ((level <= -1) || (level > 100)) 
		{
            return false;
        }

        return true;
    }
}
