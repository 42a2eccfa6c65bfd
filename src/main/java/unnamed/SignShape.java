/*
 * Projects a sign's int[] clip points through Projection and tests them against a ViewPolygon.
 * prepare fills projected and sets minLevel, which priority returns, so prepare runs before
 * priority is read.
 */
package unnamed;

import java.util.Vector;

/**
 * A sign made of clip points in map coordinates. minLevel starts as the fallback level and is
 * overwritten by prepare.
 */
public class SignShape {
   public Vector clips = new Vector();
   public int minLevel = 0;
   public Vector projected;
   public int[] origin;

   public int priority() {
      return this.minLevel;
   }

   /**
    * True only if polygon contains every clip point; an empty list or an exception also gives
    * true.
    */
   public boolean isClipped(ViewPolygon polygon) {
      try {
         for(int index = 0; index < this.clips.size(); ++index) {
            if(!polygon.containsPoint((int[])this.clips.elementAt(index))) {
               return false;
            }
         }

         return true;
      } catch (Exception e) {
         System.out.println("StreetSign - clip, exc:" + e.getMessage());
         return true;
      }
   }

   public void prepare() {
      // Depths 7 then 3 leave 3; with no point of positive depth, minLevel ends at
      // Integer.MAX_VALUE.
      int level = 2147483647;

      try {
         if(this.clips == null) {
            // Returns past the final assignment, leaving minLevel unchanged.
            return;
         }

         this.projected = new Vector();

         for(int index = 0; index < this.clips.size(); ++index) {
            int[] point;
            int[] projectedPoint;
            if((point = (int[])this.clips.elementAt(index)).length > 2) {
               if((projectedPoint = Projection.projectPoint(point, point[2])) != null && projectedPoint[2] > 0 && projectedPoint[2] < level) {
                  level = projectedPoint[2];
               }
            } else {
               projectedPoint = Projection.projectPoint(point, 0);
               // A two-element point discards any smaller depth found so far.
               level = this.minLevel;
            }

            if(projectedPoint != null) {
               this.projected.addElement(projectedPoint);
            }
         }
      } catch (Exception e) {
         System.out.println("Sign - translate, exc:" + e.getMessage());
      }

      this.minLevel = level;
   }
}
