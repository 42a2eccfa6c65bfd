/*
 * Captures audio from mediaUrl into an in-memory buffer that is handed to the VoiceRecorder as its
 * output buffer. execute holds lock during setup, then waits on it until the timeout passes,
 * cancel wakes it, or playerUpdate reports an error. It then stops the player, commits the
 * recording and closes the player. getRecordedData polls running and is woken by the notify on
 * this in execute's finally block. The TimedTask runs afterwards unless the run was cancelled.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Records audio from mediaUrl through VoiceRecorder. execute blocks until a timeout, a cancel or a
 * player error.
 */
public final class AudioRecorder 
	implements
	  Callback, PlayerListener
{

  private boolean cancelled;
  private Object lock = new Object();
  private Player player = null;
  private boolean errored;
  public boolean running;
  private byte[] recordedData;
  private long timeoutMs;
  private TimedTask listener;
  public VoiceRecorder output;
  private String mediaUrl;
  
  public AudioRecorder(TimedTask app, int utkSessionId, long timeoutMs, VoiceRecorder output, String mediaUrl) {
	  this.listener = app;
	  this.timeoutMs = timeoutMs;
	  this.output = output;
	  this.mediaUrl = mediaUrl;
  }


  public final void execute(int seconds)
  {
	running = true;
    cancelled = false;
    errored = false;

    ByteArrayOutputStream outputStream = null;
    
    try
    {      
      outputStream = new ByteArrayOutputStream();
      synchronized (lock)
      {
        			
        // A setup failure closes the player and returns, but the outer finally still runs, so
        // waiters are notified and the listener still fires unless the run was cancelled.
        try
        {
          player = CaptureStandIn.createPlayer(mediaUrl);
          player.addPlayerListener(this);
          player.realize();
          	  
    	  output.outputBuffer = outputStream;

          output.start(player);
          
          // cancel sets its flag without taking lock, so it may already have run during setup; the
          // player is then never started.
          if (!cancelled)
          {
            player.start();
          }
        }
        catch (Throwable ex)
        {
          closePlayer();
          running = false;
          return;
        }

        // wait releases lock, which lets cancel and playerUpdate enter and notify; the extra 200
        // ms wait runs even after an early wake.
        lock.wait(timeoutMs);
        lock.wait(200);
        stopPlayer();

        // The buffer is read only after stopPlayer has stopped the player and committed the
        // recording.
        recordedData = outputStream.toByteArray();
        closePlayer();
      }




    }
    catch (Throwable ex)
    {
      closePlayer();
    }
    finally
    {
    	running = false;
        synchronized (this)
        {
          notify();
        }


    if(outputStream != null) try { outputStream.close(); } catch(Exception e) {}
    if (!cancelled)
    {
      if (listener != null)
      {
        try 
        {
          listener.execute();
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    }

  }
  
  private void closePlayer()
  {
    try 
    {
      if (player != null)
      {
        player.close();
        player = null;
      }
    }
    catch (Throwable ex)
    {
    }
  }

  /**
   * Sets the flag first, then blocks on lock until execute is waiting, so the notify cuts the
   * timeout wait short.
   */
  public final void cancel()
  {
    cancelled = true;
    synchronized (lock)
    {
      lock.notify();
    }
    
  }
  
  public final boolean isDone()
  {
    return cancelled;
  }
  
  public final String getName()
  {
    return output.contentType;
  }
  
  private void stopPlayer() throws MediaException
  {
    
    if (player != null) player.stop();

    output.stopRecording();
    output.commitRecording();			
  
  }
  
  /**
   * Returns null at once after a player error; otherwise polls every 500 ms, or sooner when
   * execute notifies, until running is false.
   */
  public final byte[] getRecordedData()
  {
    if (errored) return null;
    while (running)
    {
      try
      {
        synchronized (this)
        {
          wait(500);
        } 
      }
      catch(Exception e) {}
    }
    return recordedData;
  }
  
  /**
   * Only "error" and "deviceUnavailable" events matter: they stop the player, set errored and wake
   * execute's wait. The method blocks while execute holds lock during setup.
   */
  public final void playerUpdate(Player p, String evt, Object evtData)
  {
    try
    {
      if ("error".equals(evt) || "deviceUnavailable".equals(evt)) 
      {
        synchronized (lock)
        {
          if (player != null) player.stop();
          errored = true;
          lock.notifyAll();
        }
      }
    }
    catch (Throwable ex)
    {
    }
  }

}
