/*
 * Builds the text of one route instruction and sets it as the dialog content, adding an optional
 * icon label. It uses phrases from GlobalState strings 44 to 47 when a current instance exists,
 * and English defaults otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TurnInstruction extends FormDialog
{
	private String startPrefix="Start at ";
	private String goWord=" go ";
	private String arrivePrefix=" - arrive at ";
	private String toPrefix=" - to ";
	
	public TurnInstruction()
	{
		super(3);
		if (GlobalState.current!=null) {
			startPrefix=GlobalState.current.getString(44);
			goWord=GlobalState.current.getString(45);
			arrivePrefix=GlobalState.current.getString(46);
			toPrefix=GlobalState.current.getString(47);
		}
	}
	
	public final void buildInstruction(int routeIndex,String roadSegment,String fromTo,Image icon)
	{
		StringBuffer b=new StringBuffer();
		// Index 0 gives a start line, index 1 an arrival line, and any other index a "to" line.
		if (routeIndex==0) {
			b.append(startPrefix);
			b.append(fromTo);
		}
		else if (routeIndex==1) {
			int index=fromTo.indexOf("@");
			// A destination of "Cafe@Paris" becomes "Cafe, Paris". An "@" at position 0 leaves the
			// text unchanged.
			if (index>0) {
				String nm=fromTo.substring(0,index),city=fromTo.substring(index+1);
				fromTo=nm+", "+city;
			}
			b.append(goWord);
			b.append(roadSegment);
			b.append(arrivePrefix);
			b.append(fromTo);
		}
		else {
			b.append(goWord);
			b.append(roadSegment);
			b.append(toPrefix);
			b.append(fromTo);
		}
		if (icon!=null) {
			imageLabel=new ScrollingLabel(icon);
			addChild(imageLabel);
		}
		setContent(b.toString(), 6);
	}


}
