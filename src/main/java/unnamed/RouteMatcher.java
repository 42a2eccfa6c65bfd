/*
 * Matches a position to a route by scoring projections onto route polylines. The packet's kind and
 * subKind serve as the point's x and y, and offset serves as its reported heading; heading is only
 * checked once packed reaches maxAge. match resets the best fields, and scanLegs walks legs, steps
 * and nearby coordinates. tryCandidate projects onto each segment through scanSegments and
 * projectOntoSegment, and considerCandidate keeps the highest score. Intermediate results pass
 * between these methods through instance fields, not return values.
 */
package unnamed;

public final class RouteMatcher
{
  public int angleTolerance;
  public int distanceTolerance;
  public int angleShift;
  public int distanceShift;
  public int distanceWeight;
  public int angleWeight;
  public int sameRoadBonus;
  public int farPenalty;
  public int distScale;
  
  public RouteLeg bestLeg;
  public RouteStep bestStep;
  public int bestStepIndex;
  public int bestPointIndex;
  public Coordinate bestPoint;
  
  public Coords bestSegment; 
  
  public boolean forceAccept;
  public boolean accepted;
  
  public boolean allowAnyDirection;
  
  public int speedFactor;
  
  public Coords currentSegment;
  
  public int bestScore = Integer.MIN_VALUE;

  public int resultX;
  public int resultY;
  public int resultOffset;
  
  public RouteLeg leg;
  public RouteStep step;
  public int stepIndex;
  public int pointIndex;
  public Coordinate point;
  
  public int resultIndex;
  
  /**
   * projDist and angleDiff start at Integer.MAX_VALUE, so any real value compares smaller.
   */
  private void resetProjection()
  {
    hasProjection = false;
    projX = Integer.MIN_VALUE;
    projY = Integer.MIN_VALUE;
    projOffset = Integer.MIN_VALUE;
    projDist = Integer.MAX_VALUE;
    angleOk = false;
    angleDiff = Integer.MAX_VALUE;
  }
  
  public boolean hasProjection;
  public int projX;
  public int projY;
  public int projOffset;
  public int projDist;
  
  public boolean angleOk;
  public int angleDiff;
  
  public boolean foundCandidate;
  public int candX;
  public int candY;
  public int candOffset;
  public int candDist;
  public boolean candAngleOk;
  public int candIndex;
  public int candAngleDiff;
  
  
  /**
   * Must run before scanSegments, which replaces the candidate only when a projection is strictly
   * closer than candDist.
   */
  private void resetCandidate()
  {
    foundCandidate = false;
    candX = Integer.MIN_VALUE;
    candY = Integer.MIN_VALUE;
    candOffset = Integer.MIN_VALUE;
    candDist = Integer.MAX_VALUE;
    candAngleOk = false;
    candIndex = Integer.MIN_VALUE;
    candAngleDiff = Integer.MAX_VALUE;
  }
  
  private void clearBestPoint()
  {
    bestPoint = null;
  }
  
  private void clearLeg()
  {
    leg = null;
    step = null;
    point = null;
    stepIndex = Integer.MAX_VALUE; 
    pointIndex = Integer.MAX_VALUE;
  }
  
  private void clearBestSegment()
  {
    bestSegment = null;
  }
  
  /**
   * Tolerances are powers of two from the band exponents, which lets scores divide by them with a
   * shift. Example: angleBand 5 and distBand 6 give tolerances 32 and 64.
   */
  private RouteMatcher(
    int timeScale, int angleBand, int distBand, int cost1, int cost2, int cost3,
    int cost4, int skip1, int skip2, int distMult)
  {
    super();
    this.angleShift = angleBand;
    this.distanceShift = distBand;
    this.angleTolerance = 1 << this.angleShift;
    this.distanceTolerance = 1 << this.distanceShift;
    this.distanceWeight = cost1;
    this.angleWeight = cost2;
    this.sameRoadBonus = cost3;
    this.farPenalty = cost4;
    this.distScale = distMult;
  }
  
  /**
   * Needs at least nine entries in args and ten in extraArgs. args[3], args[4], args[8] and
   * args[5] become the distance weight, angle weight, same-road bonus and far penalty, and
   * extraArgs[9] becomes distScale.
   */
  public RouteMatcher(int[] args, int[] extraArgs)
  {
    this(args[0], args[1], args[2], args[3], args[4], args[8], args[5], args[6], args[7], extraArgs[9]);
  }
    
  private int[] segVector = new int[3];
  private int[] pointVector = new int[2];
  private int[] resultVector = new int[4];
  /**
   * Returns 0 when some candidate passed every acceptance test, or when packet is null, and 1
   * otherwise. With withSpeed, failing candidates are scored too and bestSegment is still filled.
   */
  public final int match(
    PersistentState packet, RouteLeg[] legs, Coords segment,
    boolean mustContain, boolean withSpeed, boolean omitTrend)
  {
    return match(packet,legs,segment,mustContain,withSpeed,omitTrend,1);
  }
  private int match(
    PersistentState packet, RouteLeg[] legs, Coords segment,
    boolean mustContain, boolean withSpeed, boolean omitTrend, int factor)
  {
    // With no current segment, legs must be non-empty, since legs[0] is read before packet is
    // checked.
    if(segment != null)
    {
      bestLeg = segment.leg;
    }
    else
    {
      bestLeg = legs[0];
    }
    forceAccept = withSpeed;
    allowAnyDirection = omitTrend;
    speedFactor = factor;
    
    if(packet == null) return 0;
    
    accepted = false;
    bestScore = Integer.MIN_VALUE;
    currentSegment = segment;
    
    scanLegs(packet, legs, mustContain);
    
    // Only an accepted match also copies the packet's packed and offset into bestSegment's
    // position.
    if(accepted || withSpeed)
    {
      clearBestSegment();
      bestSegment = new Coords();
      
      bestSegment.leg = bestLeg;
      
      bestSegment.setSegment(
        bestStepIndex, bestPointIndex, resultIndex,
        resultOffset, resultX, resultY,packet.recordId);
      
      if(accepted)
      {
        bestSegment.position.packed = packet.packed;
        bestSegment.position.offset = packet.offset;
        bestSegment.position.unpack();
        return 0;
      }
      
    }
    return 1;
  }
    
  
  /**
   * A candidate on the same leg as the current segment earns sameRoadBonus; ties keep the earlier
   * candidate because the comparison is strict.
   */
  private void considerCandidate(PersistentState packet)
  {
    int score = Integer.MIN_VALUE;
    if(forceAccept)
    {
      score = farCost(candDist);
    }
    else
    {
      score = matchCost(candDist, candAngleDiff, timeCost(point, packet));
    }
    
    if(currentSegment != null && currentSegment.leg != null)
    {
      if(leg.getLegId() == currentSegment.leg.getLegId())
        score += sameRoadBonus;
    }
    
    if(bestScore < score)
    {
      bestScore = score;
      bestLeg = leg;
      bestStep = step;
      bestStepIndex = stepIndex;
      bestPointIndex = pointIndex;
      resultX = candX;
      resultY = candY;
      resultOffset = candOffset;
      resultIndex = candIndex;
    }
  }
  
  /**
   * Example: distanceWeight 100, filterHint 50 and distance 20 give 100*30/50 = 60; angleWeight
   * 64, angleTolerance 32 and angle error 8 give 64*24 >> 5 = 48; total 108.
   */
  private int matchCost(int timeNeeded, int angleError, int filterHint)
  {
    return distanceWeight * Math.abs(filterHint - timeNeeded) / filterHint + (angleWeight * Math.abs(angleTolerance - angleError) >> angleShift);
  }
  
  /**
   * Example: distanceShift 6 gives tolerance 64; distance 16 with farPenalty 10 scores 10*48 >> 6
   * = 7, and anything beyond 64 scores 0.
   */
  private int farCost(int speedHint)
  {
    if(speedHint > distanceTolerance) return 0;
    return farPenalty * Math.abs(distanceTolerance - speedHint) >> distanceShift;
  }
  
  /**
   * Example: an estimate of 5 and profileValues[30] of 512 give 5*10*512 >> 10 = 25.
   */
  private static int timeCost(Coordinate route, PersistentState packet)
  {
    int[] timings = ConfigStore.getInstance().profileValues;
    
    int timeNeeded = 0;
    timeNeeded = Calculator.estimate(route.type, packet);
    return timeNeeded * 10 * timings[30] >> 10;
  }
  
  private void tryCandidate(
    PersistentState packet, RouteLeg routeLeg, RouteStep routeStep,
    Coordinate coord, int segmentIndex, int pointIndex,
    boolean mustContain)
  {
    clearBestPoint();
    resetCandidate();
    
    try
    {
      // With mustContain set, the point is only projected once packed has reached maxAge.
      if(!mustContain || packet.packed >= packet.maxAge)
      {
        int[] segLens = routeStep.getLengths(pointIndex);
        scanSegments(coord, segLens, packet,routeStep.getHeading());
      }
      else
      {
        foundCandidate = false;
      }
    } 
    catch(Exception e)
    {
      return;
    }
    int filterHint = 0;
    filterHint = timeCost(coord, packet) * speedFactor;

    // Once any coordinate passes, accepted stays true for the rest of the scan. In forceAccept
    // mode, failing coordinates are still scored through farCost.
    if(foundCandidate && candDist <= distanceTolerance && candAngleOk && candDist <= filterHint)
    {
      accepted = true;
    }
    else if(!forceAccept)
    {
      return;
    }

    clearLeg();
    
    leg = routeLeg;
    step = routeStep;
    point = coord;
    stepIndex = segmentIndex;
    this.pointIndex = pointIndex;
    bestPoint = coord;

    considerCandidate(packet);
  }

  private void scanLegs(
    PersistentState packet, RouteLeg[] legs, boolean mustContain)
  {
    RouteStep routeStep = null;
    Coordinate coord = null;
    int worsen = 0;
    for(int i = 0; i < legs.length; ++i)
    {
      RouteLeg routeLeg = legs[i];
      
      int prevDist = 0;
      worsen = 0;
      for(int j = 0; j < routeLeg.stepCount(); ++j)
      {
        routeStep = routeLeg.getStep(j);
        if(routeStep.coordinates == null || routeStep.coordinates.length == 0) continue;
        int heading  = routeStep.getHeading();
        final int stepDist = Geometry.segmentDistance(packet.kind, packet.subKind, routeStep.coordinates[0].getX(0), routeStep.coordinates[0].getY(0), heading);
        // stop once more than five steps in a row lie farther away than the first one
        if(prevDist == 0) prevDist = stepDist;
        if(stepDist > prevDist) worsen++;
        else worsen = 0;
        if(worsen > 5) break;
        int worstDist = 0;
        int worsen1 = 0;
        // The same cut-off applies within a step to coordinates farther than the step's first one.
        for(int k = 0; k < routeStep.coordinates.length; ++k)
        {
          coord = routeStep.coordinates[k];
        
          final int distToRep = Geometry.segmentDistance(packet.kind, packet.subKind, coord.getX(0), coord.getY(0), heading); 
          if(worstDist == 0) worstDist = distToRep;
          if(distToRep > worstDist) worsen1++;
          else worsen1 = 0;
          if(worsen1 > 5) break;
          // Only coordinates whose bounding box, widened by 1000 on every side, contains the point
          // are tried.
          if(Geometry.inBox(packet.kind, packet.subKind, coord.minX - 1000, coord.minY - 1000, coord.maxX + 1000, coord.maxY + 1000))
          {
            tryCandidate(packet, routeLeg, routeStep, coord, j,k, mustContain);            
          }
          
        }
      }
    }
  }
  
  
  /**
   * candIndex records the segment with the closest valid projection. A coordinate with a single
   * point has no segments and leaves no candidate.
   */
  public final void scanSegments(Coordinate coord, int[] segLens, PersistentState packet, int heading)
  {
    final int segCount = coord.pointCount()-1;
    
    for(int seg = 0; seg < segCount; ++seg)
    {
      resetProjection();
      int endX = coord.getX(seg+1);
      int endY = coord.getY(seg+1);
      int startX = coord.getX(seg);
      int startY = coord.getY(seg);
      projectOntoSegment(
        startX, startY,
        segLens[seg], endX, endY,
        packet, heading, coord.type == 1 || allowAnyDirection);

      if(hasProjection && projDist < candDist)
      {
        foundCandidate = hasProjection;
        candX = projX;
        candY = projY;
        candOffset = projOffset;
        candDist = projDist;
        candAngleOk = angleOk;
        candIndex = seg;
        candAngleDiff = angleDiff;
      }
    }
  }
  
  /**
   * Clamps the projection to the segment ends and sets the proj and angle fields, working in the
   * instance's scratch arrays.
   */
  private synchronized void projectOntoSegment(
    int x1, int y1, int segLen, int x2, int y2, PersistentState packet, int heading, boolean nonOneWayOK)
  {
    int divisor = 0;
    
    segVector[0] = x2 - x1;
    segVector[1] = y2 - y1;
    segVector[2] = segLen;
    pointVector[0] = packet.kind - x1;
    pointVector[1] = packet.subKind - y1;

    hasProjection = true;
    try
    {
      resultVector[2] = Geometry.projectLength(            
        segVector[0], segVector[1],
        segVector[2],
        pointVector[0], pointVector[1], heading);
    } catch (Exception e) {
    	hasProjection = false;
    	return;
    }
      
      // Example: segment (0,0) to (100,0), length 100, projected length 40 gives a foot at (40,0).
      if(0 == segVector[2])
      {
        resultVector[0] = 0;
        resultVector[1] = 0;
      }
      else
      {
          resultVector[0] = ((segVector[0] * resultVector[2])/segVector[2]);
          resultVector[1] = ((segVector[1] * resultVector[2])/segVector[2]);
      }
    
    divisor = resultVector[2];
    
    // Only the branch past the end multiplies its distance by distScale.
    if(divisor < 0 || (segVector[0] == 0 && segVector[1] == 0))
    {
      // "before" start of segment
      projX = x1;
      projY = y1;
      projOffset = 0;
      projDist = Geometry.offsetDistance(
        pointVector[0], pointVector[1], heading);
    }
    else if(divisor > segVector[2])
    {      
      // "after" end of segment
      projX = x2;
      projY = y2;      
      projOffset = segVector[2];
      projDist = Geometry.segmentDistance(packet.kind, packet.subKind, x2, y2, heading);
      projDist *= distScale;
    }
    else
    {
      projX = x1 + resultVector[0];
      projY = y1 + resultVector[1];
      projOffset = resultVector[2];
      projDist = Math.abs(Geometry.signedOffset(segVector[0], segVector[1], segVector[2], pointVector[0], pointVector[1],heading));
    }
    // Outside forceAccept, a distance past tolerance stops here with angleOk still false.
    if(projDist > distanceTolerance)
    {
      hasProjection = false;
      if(!forceAccept) return;
    }

    int adjustValue = 0;

    int packedAge = packet.packed;
    // Below maxAge, angleOk becomes true and angleDiff keeps its reset value.
    if(packedAge >= packet.maxAge)
    {

      // subtract reported heading
      int reportedHeading = packet.offset;
      int bearing = Geometry.bearing(x1,y1,x2,y2);
      int diff = Math.abs(bearing - reportedHeading);
      // Example: bearing 350 and reported heading 10 differ by 340, which folds to 20.
      if(diff > 180) diff = 360 - diff;


      angleDiff = diff;
      angleOk = true;
      if(forceAccept) return;

      int adjustedTolerance = angleTolerance;
      // Example: maxAge 5 gives a threshold of min(50, 100) = 50, and a tolerance of 32 halves to
      // 16.
      if(Navigator.PREFERRED_MODE == 0 && packedAge >= Math.min(packet.maxAge * 10, 100))
      {
        adjustedTolerance /= 2;
      }
      // reject out of tolerance match

      if(diff < adjustedTolerance)
        adjustValue = 0;
      else if(180 - diff < adjustedTolerance)
      {
        // heading runs against the segment
        if(!nonOneWayOK)
        {
          // An opposite heading is rejected only when nonOneWayOK is false; otherwise adjustValue
          // stays 0.
          adjustValue = 1;
          hasProjection = false;
        }
      }
      else
      {
        hasProjection = false;
        adjustValue = 2;
      }
    }
    angleOk = 0 == adjustValue;

  }
  
}
