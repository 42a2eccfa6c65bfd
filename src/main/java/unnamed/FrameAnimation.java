/*
 * Cycles through an array of images on a background thread. start launches a worker that sleeps
 * for delay milliseconds, calls notifyChanged and then advances frameIndex, wrapping to 0 after
 * the last frame. paint draws the current frame, centred over an optional fill in mode 2 and at
 * the top-left otherwise. isRunning and m_thread are shared between caller and worker; stop clears
 * both, so the worker exits once its current sleep ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation extends Widget implements Runnable 
{
	private int frameIndex=0;
	public int mode=0;
	private int background=-1;
	private volatile Thread m_thread=null;
	private boolean isRunning=false;
	private long delay=500;
	private Image[] frames;
	
	public FrameAnimation(Image[] a)
	{
		super();
		this.frames=a;
	}
	
	public final void setFrame(int index)
	{
		if ((index<0)||(index>=(frames.length))) return;
		this.frameIndex=index;
	}
		
	public final void start()
	{
		// A running worker blocks a second start until stop has cleared the thread reference.
		if (m_thread!=null) return;
		isRunning=true;
		m_thread=new Thread(this);
		m_thread.start();
	}
	
	public final void stop()
	{
		if (m_thread==null) return;
		if (isRunning) {
			isRunning=false;
			m_thread=null;
		}
	}
	
	public final void paint(Graphics g)
	{
		if (frames==null) return;
		if (frames[frameIndex]==null) return;
		// Mode 2 draws the frame centred over an optional background fill
		if (mode==2) {
			if (background!=-1) {
				g.setColor(background);
				g.fillRect(0,0,width,height);
			}
			int x=width>>1;
			int y=height>>1;
			
			g.drawImage(frames[frameIndex],x,y,Graphics.HCENTER|Graphics.VCENTER);
		}
		else {
			g.drawImage(frames[frameIndex],0,0,Graphics.TOP|Graphics.LEFT);
		}
		
	}
	
	public final void run()
	{
		try {
			// The identity check makes a worker from an earlier start quit even if a newer thread
			// has since been assigned.
			while (isRunning && m_thread==Thread.currentThread()) 
			{
				try {
					Thread.sleep(delay);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isRunning && m_thread==Thread.currentThread()) {
					notifyChanged();
					frameIndex++;
					if (frameIndex==frames.length) {
						frameIndex=0;
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
