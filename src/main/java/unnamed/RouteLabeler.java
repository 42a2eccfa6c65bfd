/*
 * Chooses and places road-name labels along a navigation route, in three phases per pass:
 * onResult, then onData, then collectResults. onResult resets state and records the current road,
 * the next road (skipping steps whose coordinates are all of kind 3 or 1) and the candidate
 * coordinates from the current edge onward. onData buffers Coordinates; the first Section replaces
 * the candidates with the buffered points in the same groups. Each Section that passes the filters
 * gets a DirectionArrow at the midpoint of the segment that touches or crosses a candidate.
 * collectResults adds a next-road label, ranks labels into five slots and drops those whose
 * vertical bands overlap.
 */
package unnamed;

import java.util.Vector;

public final class RouteLabeler implements DataCallback
{
	private ArrowListener projection;
	private String currentName=null,currentRef=null,currentBaseName=null,nextName=null,nextRef=null,afterNextName=null;
	private boolean active=true;
	private Vector candidates=new Vector(), pendingPoints=new Vector(),pendingSegments=new Vector();
	/**
	 * Makes the candidate flush happen once per pass, on the first Section that arrives after
	 * onResult.
	 */
	private boolean candidatesFlushed=false;
	/**
	 * The five highest-ranked labels, best first; filled slots form a prefix, so the first null
	 * marks the end.
	 */
	private DirectionArrow[] labelSlots=new DirectionArrow[5];
	private Vector labels=new Vector();
	
	/**
	 * Longer forms come before shorter ones so that "south bond " is tried before "south " and "s
	 * ". Only the first match is used.
	 */
	public static final String[] directionPrefixes={"south bond ","north bond ","east bond ","west bond ","south ","north ","east ","west ","s ","n ","e ","w "};
	public static final String[] directionSuffixes={" s"," n"," w"," e"};
	
	/**
	 * Matching runs on a lowercase copy, but the cut is made on the original, so case is kept. At
	 * most one prefix and one suffix are removed: "North Main St E" becomes "Main St E" and then
	 * "Main St".
	 */
	private static String stripDirection(String name)
	{
		if (name==null) return null;
		String lname=name.toLowerCase();
		String ret=name;
		for (int i=0;i<directionPrefixes.length;i++) {
			if (lname.startsWith(directionPrefixes[i])) {
				ret=ret.substring(directionPrefixes[i].length());
				break;
			}
		}
		for (int i=0;i<directionSuffixes.length;i++) {
			if (lname.endsWith(directionSuffixes[i])) {
				ret=ret.substring(0,ret.length()-directionSuffixes[i].length());
				break;
			}
		}
		return ret;
	}
	
	public final void onResult(NavigationState state,ArrowListener proj)
	{
		candidates.removeAllElements();
		pendingPoints.removeAllElements();
		labels.removeAllElements();
		pendingSegments.removeAllElements();
		projection=proj;
	
		currentName=null;
		currentRef=null;
		currentBaseName=null;
		nextName=null;
		nextRef=null;
		afterNextName=null;
		candidatesFlushed=false;
		active=false;
		
		// Unless the state is active and has a route and an edge, the names stay null, the
		// candidates stay empty and active stays false.
		if ((state!=null)&&(state.active)&&(state.route!=null)&&(state.edge!=null)) {
			currentName=state.route.getStep(state.segmentIndex).name;
			currentBaseName=stripDirection(currentName);
			
			currentRef=state.route.getStep(state.segmentIndex).ref;

			
			if ((state.segmentIndex>=0)&&((state.segmentIndex+1)<state.route.stepCount())) {
				int delta=1;
				RouteStep step=state.route.getStep(state.segmentIndex+1);
				// Example: if step index+1 has only kind 1 coordinates, delta becomes 2 and
				// index+2 is tried. Steps with null coordinates are skipped too. If no step
				// qualifies, nextName stays null.
				while (step!=null) {
					// Skip steps whose coordinates are all of kind 3 or 1
					int i=0;
					while ((step.coordinates!=null)&&(i<step.coordinates.length)) {
						Coordinate c=step.coordinates[i];
						if ((c.type!=3)&&(c.type!=1)) break;
						else i=i+1;
					}
					if ((step.coordinates==null)||(i==step.coordinates.length)) {
						delta=delta+1;
						if ((state.segmentIndex+delta)<state.route.stepCount()) step=state.route.getStep(state.segmentIndex+delta);
						else step=null;
					}
					else {
						nextName=step.name;
						nextRef=step.ref;
						break;
					}
				}
			}
			if ((state.segmentIndex>=0)&&(state.segmentIndex<state.route.stepCount())) {
				RouteStep step=state.route.getStep(state.segmentIndex);
				if ((step!=null)&&(step.coordinates!=null)) {
					int i=0;
					// The edge is found by identity. Candidates start at the edge and include it;
					// if the edge is absent, i ends at the length and nothing is added.
					while (i<step.coordinates.length) {
						Coordinate c=step.coordinates[i];
						if (c==state.edge) break;
						i=i+1;
					}	
					while (i<step.coordinates.length) {
						Coordinate cn=step.coordinates[i];
						candidates.addElement(cn);
						i=i+1;
					}
				}
				// For a type 0 step, the following step's name and coordinates become
				// afterNextName and extra candidates, and nextName and nextRef are cleared so no
				// next-road label is made.
				if (step.type==0) {
					if ((state.segmentIndex+1)<state.route.stepCount()) {
						step=state.route.getStep(state.segmentIndex+1);
						afterNextName=step.name;
						if ((step!=null)&&(step.coordinates!=null)) {
							for (int i=0;i<step.coordinates.length;i++) {
								Coordinate cn=step.coordinates[i];
								candidates.addElement(cn);
							}
						}
					}
					nextName=null;
					nextRef=null;
				}

			}
			active=true;
		}
		
		// Cleared each pass so that ranking in layoutLabels starts from empty slots.
		for (int i=0;i<5;i++) {
			labelSlots[i]=null;
		}
	}
	
	/**
	 * Returns the labels vector itself, which the next onResult empties. If the top label is the
	 * next road by name or ref, only that label is returned.
	 */
	public final Vector collectResults(Object context,ArrowListener proj)
	{
		addLabelFromSegment();
		layoutLabels(labels,proj,context);
		if (labels.size()>0) {
			DirectionArrow a=(DirectionArrow)labels.elementAt(0);
			if (a.name.equalsIgnoreCase(nextName)||a.name.equalsIgnoreCase(nextRef)) {
				labels.removeAllElements();
				labels.addElement(a);
			}
		}
		return labels;
	}
	
	/**
	 * Only the first pending segment is used. An existing label that carries nextRef as its name
	 * is renamed to nextName instead of being duplicated.
	 */
	private void addLabelFromSegment()
	{
		if (pendingSegments.size()==0) return;
		boolean exists=false;
		for (int j=0;j<labels.size();j++) {
			DirectionArrow a=(DirectionArrow)labels.elementAt(j);
			if (a.name.equals(nextName)) { exists=true; break; }	
			else if (a.name.equalsIgnoreCase(nextRef)) {
				a.name=nextName;
				a.text=stripDirection(nextName);
				exists=true;
				break;
			}
		}
		if (!exists) {
			Section s=(Section)pendingSegments.elementAt(0);
			int mapLevel=NavMapLoader.getInstance().zoomLevel;
			String labelText=stripDirection(nextName);
			DirectionArrow n=new DirectionArrow(nextName,labelText,projection,mapLevel);
			
			// With five points, mid is 2 and the anchor is the midpoint of points 2 and 1; with
			// two or three points it is points 1 and 0.
			int mid=s.items.size()/2;
			int i=-1,j=-1;
			if (mid!=0) {
				i=mid;
				j=mid-1;
			}
			else {
				i=mid;
				j=mid+1;
			}
			int pt1[]=(int[])s.items.elementAt(i);
			int pt2[]=(int[])s.items.elementAt(j);
			int lx=(pt1[0]+pt2[0])/2;
			int ly=(pt1[1]+pt2[1])/2;
			n.transformPoints(new int[]{lx,ly});
			
			labels.addElement(n);
		}
	}
	
	/**
	 * Labels that pass inBounds are ranked into the slots, then newLabels is rebuilt from the
	 * slots in rank order. Each kept label reserves the band from y-5 to y+25. Example: labels at
	 * y=100 and y=120 give bands 95..125 and 115..145, which overlap, so the second is dropped.
	 */
	private void layoutLabels(Vector newLabels,ArrowListener proj,Object context)
	{
		for (int i=0;i<newLabels.size();i++) {
			DirectionArrow n=(DirectionArrow)newLabels.elementAt(i);
			n.prepare();
			if (inBounds(n)!=null) {
				insertSlot(n);
			}
		}
		newLabels.removeAllElements();
		
		Vector boxes=new Vector();
		
		for (int i=0;i<5;i++) {
			if (labelSlots[i]==null) break;
			/*
			 * Each label reserves a full-width band around its first point;
			 * labels whose band overlaps an earlier one are skipped.
			 */
			int[] p1=(int[])((SignShape)(labelSlots[i])).projected.elementAt(0);
			int y=p1[1];
			int x=0;
			int x2=Screen.width;
			int y2=y-5;
			int y3=y+25;
			boolean collides=false;
			for (int n=0;n<boxes.size();n++) {
				int[] r=(int[])boxes.elementAt(n);
				if ((x<=r[1])&&(x2>=r[0])&&(y2<=r[3])&&(y3>=r[2])) {
					collides=true;
					break;
				}
			}
			if (!collides) {
				int[] r=new int[4];
				r[0]=x; r[1]=x2; r[2]=y2; r[3]=y3;
				boxes.addElement(r);
				// The next road's label goes to the front so that collectResults can test it
				// first.
				if (labelSlots[i].name.equalsIgnoreCase(nextName)) newLabels.insertElementAt(labelSlots[i],0);
				else newLabels.addElement(labelSlots[i]);
			}
		}
	}
	
	/**
	 * Moves the entries from shiftStartIndex onward one place later and drops the last. If the
	 * start slot is empty, nothing moves because it can be written directly.
	 */
	private static void shiftSlotsDown(int shiftStartIndex,DirectionArrow[] arr,int arrSize)
	{
		DirectionArrow n=arr[shiftStartIndex];
		if (n==null) return;
		for (int i=arrSize-1;i>shiftStartIndex;i--) {
			arr[i]=arr[i-1];
		}
	}
	
	/**
	 * A label that ranks no higher than all five filled slots is dropped. A label tied with a slot
	 * goes after it, because a tie returns 0.
	 */
	private void insertSlot(DirectionArrow n)
	{
		DirectionArrow[] arr=labelSlots;
		
		for (int i=0;i<5;i++) {
			int result=compareLabels(arr[i],n);
			if (result==-1) {
				// Insert before the first slot that ranks lower than the new label
				shiftSlotsDown(i,arr,5);
				arr[i]=n;
				return;
			}
		}
	}
	
	/**
	 * Requires exactly eight projected points. The first point must lie at least 20 from the top,
	 * 15 from the bottom and 10 from each side.
	 */
	private static DirectionArrow inBounds(DirectionArrow n)
	{
		if ((n==null)||(n.projected==null)||(n.projected.size()!=8)) return null;
		int[] p1=(int[])n.projected.elementAt(0);
		int y=p1[1];
		int x=p1[0];
		
		if ((y<20)||(y>(Screen.height-15))||(x<10)||(x>(Screen.width-10))) return null;
		return n;
	}
	
	/**
	 * A null n1 ranks lowest. The next road ranks highest, and when both are the next road, n1
	 * keeps its place. After that, a higher zoomLevel wins, then a higher priority. Any exception
	 * counts n1 as lower.
	 */
	private int compareLabels(DirectionArrow n1,DirectionArrow n2)
	{
		try {
			if (n1==null) return -1;
			if (n2==null) return 1;
			if (n1.name.equalsIgnoreCase(nextName)) return 1;
			if (n2.name.equalsIgnoreCase(nextName)) return -1;
	
			if (n1.zoomLevel<n2.zoomLevel) return -1;
			if (n1.zoomLevel>n2.zoomLevel) return 1;
			if (n1.priority()>n2.priority()) return 1;
			if (n1.priority()<n2.priority()) return -1;
			return 0;
		}
		catch (Exception ex) {
			return -1;
		}
	}
	
	public final void onData(Object obj)
	{
		if (obj instanceof Section) processSegment((Section)obj);
		else if (obj instanceof Coordinate) pendingPoints.addElement(obj);
	}
	
	/**
	 * Walks backwards so that removals do not skip entries. Example: candidate groups {4,7} and
	 * pending groups {4,9} leave the point of group 4, which then becomes the only candidate.
	 */
	private void flushCandidates()
	{
		for (int i=(pendingPoints.size()-1);i>=0;i--) {
			Coordinate p1=(Coordinate)pendingPoints.elementAt(i);
			int j=0;
			while (j<candidates.size()) {
				Coordinate c=(Coordinate)candidates.elementAt(j);
				if (c.group.intValue()==p1.group.intValue()) break;
				j=j+1;
			}
			if (j==candidates.size()) pendingPoints.removeElementAt(i);
		}
		candidates.removeAllElements();
		int i=0;
		while (i<pendingPoints.size()) {
			Object o=pendingPoints.elementAt(i);
			candidates.addElement(o);
			i=i+1;
		}
		
	}
	
	private void processSegment(Section s)
	{
		// The flush happens even if this Section is rejected by the checks that follow.
		if ((active)&&(!candidatesFlushed)) {
			flushCandidates();
			candidatesFlushed=true;
		}
		if ((s==null)||(s.items==null)||(s.items.size()<=1)
			||(s.text==null)) return;
		String name=s.text,labelText=stripDirection(name);
		// Skips the current road, sections of type 1 or 3, and the road after a type 0 step.
		if ((labelText.equalsIgnoreCase(currentName))||(s.type==1)||(s.type==3)||(s.text.equalsIgnoreCase(afterNextName))) return;
		
		// The next road is queued before the duplicate check, so addLabelFromSegment can still
		// place it.
		if ((s.text.equals(nextName))||(s.text.equals(nextRef))) {
			pendingSegments.addElement(s);
		}

		if (alreadyLabeled(name,labelText)) return;
		
		int crossingIndex=-1;
		if (active) {
			// This is the first section point within 2 units of any candidate point on both axes.
			crossingIndex=findNearestPointIndex(s,candidates);
		}
		else crossingIndex=s.items.size()/2;
		Object n=null;
		
		int zoomLevel=NavMapLoader.getInstance().zoomLevel;
		// Segments of type 2, 0 or 4 may also be labelled where they cross a candidate
		if ((crossingIndex==-1)&&(zoomLevel>0)
		&&((s.type==2)||(s.type==0)
		||(s.type==4))) {
			crossingIndex=findCrossingIndex(s,candidates);
			if (crossingIndex!=-1) {
				// findCrossingIndex returns i for the part from i to i+1, so moving to i+1 makes
				// the pair i+1 and i below use that same part. At 0, the else branch already takes
				// points 0 and 1.
				if (crossingIndex!=0) crossingIndex++;
			}
		}
		if (crossingIndex!=-1) {
			int i=-1,j=-1;
			DirectionArrow arr=new DirectionArrow(name,labelText,projection,zoomLevel);
			if (crossingIndex!=0) {
				i=crossingIndex;
				j=crossingIndex-1;
			}
			else {
				i=crossingIndex;
				j=crossingIndex+1;
			}
			int pt1[]=(int[])s.items.elementAt(i);
			int pt2[]=(int[])s.items.elementAt(j);
			// Example: points (10,20) and (14,30) anchor the label at (12,25).
			int lx=(pt1[0]+pt2[0])/2;
			int ly=(pt1[1]+pt2[1])/2;
			arr.transformPoints(new int[]{lx,ly});
			labels.addElement(arr);
		}
	}

	/**
	 * Returns the first section part that intersects any part of a candidate polyline. The y
	 * values are passed before the x values.
	 */
	private static int findCrossingIndex(Section s,Vector candidates)
	{
		if ((s.items==null)||(s.items.size()<=1)) return -1;
		if (candidates.size()==0) return -1;
		for (int i=0;i<(s.items.size()-1);i++) {
			int pt1[]=(int[])s.items.elementAt(i);
			int pt2[]=(int[])s.items.elementAt(i+1);
			int lx1=pt1[0],ly1=pt1[1];
			int lx2=pt2[0],ly2=pt2[1];
			
			for (int j=0;j<candidates.size();j++) {
				Coordinate c1=(Coordinate)candidates.elementAt(j);
				
				for (int k=0;k<(c1.pointCount()-1);k++) {
					int cx1=c1.getX(k);
					int cy1=c1.getY(k);

					int cx2=c1.getX(k+1);
					int cy2=c1.getY(k+1);
					
					if (Geometry.segmentsIntersect(ly1,lx1,ly2,lx2,cy1,cx1,cy2,cx2)) return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first point close to a candidate, not the closest one.
	 */
	private static int findNearestPointIndex(Section s,Vector candidates)
	{
		if ((s.items==null)||(s.items.size()<=1)) return -1;
		if (candidates.size()==0) return -1;
		for (int i=0;i<s.items.size();i++) {
			int pt1[]=(int[])s.items.elementAt(i);
			int lx1=pt1[0],ly1=pt1[1];
			for (int j=0;j<candidates.size();j++) {
				Coordinate c1=(Coordinate)candidates.elementAt(j);
				for (int k=0;k<c1.pointCount();k++) {
					int cx1=c1.getX(k);
					int cy1=c1.getY(k);
					if ((isClose(lx1,cx1))&&(isClose(ly1,cy1))) return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * While active, rejects the current road by base name or ref and any name or ref carried by a
	 * candidate. In every case, rejects text that an existing label already shows.
	 */
	private boolean alreadyLabeled(String name,String labelText)
	{
		if (active) {
			if ((labelText.equals(currentBaseName))||(name.equalsIgnoreCase(currentRef))) return true;
			for (int i=0;i<candidates.size();i++) {
				Coordinate c=(Coordinate)candidates.elementAt(i);
				if ((name.equals(c.label))||(name.equals(c.ref))) return true;
			}
		}
		if (labels!=null) {
			for (int i=0;i<labels.size();i++) {
				DirectionArrow a=(DirectionArrow)labels.elementAt(i);
				if (labelText.equals(a.text)) return true;
			}
		}
		return false;
	}
		
	/**
	 * True for differences of at most 2: 10 and 12 are close, 10 and 13 are not.
	 */
	private static boolean isClose(int i,int j)
	{
		int diff=Math.abs(i-j);
		if (diff<3) return true;
		return false;
	}

}
