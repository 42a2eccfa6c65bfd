/*
 * Turns a route leg and the current position into a closed, arrow-shaped outline polygon, returned
 * as a Vector of int[2] points. computePath is the entry point: for most steps it flattens the
 * leg's step coordinates and hands them to smoothFrom, which builds a short centreline across the
 * next group change after the position, widens it with Element.computeOffsets and caps it with a
 * tip. For type-4 steps whose next step ends close to where the current one ends, it instead joins
 * the last leftOffset units of the current step to the first rightOffset units of the step two
 * ahead, offsets and mitres those pieces, and outlines them with generateOffsets in a y-scaled
 * space. Built results are also stored in the static lastResult.
 */
package unnamed;

import java.util.Vector;

public final class RouteSmoother {
	/**
	 * Length taken back from the end of the current step's final coordinate in the type-4 direct
	 * path; public and non-final, so a change affects every later call.
	 */
	public static int leftOffset = 80;
	/**
	 * Length taken forward from the start of the following step's first coordinate in the type-4
	 * direct path.
	 */
	public static int rightOffset = 50;
	/**
	 * Latest result of computePath, set on each branch that builds a path, including null returned
	 * by buildSmoothedPath; early returns and exceptions leave it unchanged.
	 */
	public static Vector lastResult;

	/**
	 * Returns null unless the position has at least two points and a non-null group; otherwise
	 * concatenates every non-null step's coordinate objects in step order and smooths from the
	 * start of that list. smoothFrom matches position by reference, so an equal but separate
	 * Coordinate object yields null.
	 */
	private static Vector buildSmoothedPath(Coordinate position,
			RouteLeg currentLeg, ArrowListener arrowListener, int worldX,
			int worldY, long rotation) {
		if (position != null && currentLeg != null && position.pointCount() > 1
				&& position.group != null) {
			Vector path = new Vector();

			for (int stepIndex = 0; stepIndex < currentLeg.stepCount(); ++stepIndex) {
				RouteStep step;
				if ((step = currentLeg.getStep(stepIndex)) != null
						&& step.coordinates != null) {
					for (int coordIndex = 0; coordIndex < step.coordinates.length; ++coordIndex) {
						path.addElement(step.coordinates[coordIndex]);
					}
				}
			}

			return smoothFrom(position, path, arrowListener, worldX, worldY,
					rotation, 0);
		} else {
			return null;
		}
	}

	/**
	 * Scans from startIndex for the element that is position itself and has a following element
	 * with two or more points; returns null if there is none. Runs of neighbours sharing a group
	 * are skipped by recursing with the neighbour as position, so the arrow crosses the first
	 * group change.
	 */
	private static Vector smoothFrom(Coordinate position, Vector path,
			ArrowListener arrowListener, int worldX, int worldY, long rotation,
			int startIndex) {
		Vector smoothedPath = new Vector();

		for (int index = startIndex; index < path.size(); ++index) {
			Object pathElement;
			Coordinate nextPosition;
			if ((pathElement = path.elementAt(index)) == position
					&& index < path.size() - 1
					&& (nextPosition = (Coordinate) path.elementAt(index + 1))
							.pointCount() > 1) {
				// Groups match when both are the same reference or hold equal int values;
				// recursion resumes at index + 1, so earlier elements are not scanned again.
				if (position.group == nextPosition.group
						|| nextPosition.group != null
						&& position.group.intValue() == nextPosition.group
								.intValue()) {
					return smoothFrom(nextPosition, path, arrowListener,
							worldX, worldY, rotation, index + 1);
				}
				int[] vertex1;
				// Start point: position's third-from-last point when it has three or more;
				// otherwise the midpoint of the previous element's last two points if that element
				// has position's label; otherwise position's first point.
				if (position.pointCount() > 2) {
					vertex1 = new int[] { position.getX(position.pointCount() - 3),
							position.getY(position.pointCount() - 3) };
				} else if (index != 0) {
					Coordinate prevPosition;
					if ((prevPosition = (Coordinate) path.elementAt(index - 1))
							.pointCount() > 1
							&& position.label.equals(prevPosition.label)) {
						vertex1 = new int[] {
								prevPosition.getX(prevPosition.pointCount() - 2)
										+ prevPosition.getX(prevPosition.pointCount() - 1) >> 1,
								(prevPosition.getY(prevPosition.pointCount() - 2))
										+ (prevPosition
												.getY(prevPosition.pointCount() - 1)) >> 1 };
					} else {
						vertex1 = new int[] { position.getX(0), position.getY(0) };
					}
				} else {
					vertex1 = new int[] { position.getX(0), position.getY(0) };
				}

				int[] vertex2 = new int[] { nextPosition.getX(0),
						nextPosition.getY(0) };
				// Pulls the start point toward the junction until it is within 80. The junction
				// point is then added twice; the repeat remains for the width-20 offsets and is
				// removed only before the width-38 offsets.
				clampDistance(vertex1, vertex2, 80);
				smoothedPath.addElement(vertex1);
				smoothedPath.addElement(vertex2);
				smoothedPath.addElement(vertex2);
				int[] vertex4;
				// When the next element's last point is within 80 of its first, the whole next
				// element is followed, its last point is repeated, and one point of the element
				// after it is added; otherwise the path stops at the next element's second point,
				// pulled within 60 of the junction.
				if (Geometry.distance(
						(vertex4 = new int[] {
								nextPosition.getX(nextPosition.pointCount() - 1),
								nextPosition.getY(nextPosition.pointCount() - 1) })[0]
								- vertex2[0],
						vertex4[1] - vertex2[1]) <= 80) {
					for (int coordIndex = 1; coordIndex < nextPosition.pointCount(); ++coordIndex) {
						smoothedPath.addElement(new int[] {
								nextPosition.getX(coordIndex),
								nextPosition.getY(coordIndex) });
					}

					smoothedPath.addElement(vertex4);
					if (index + 2 < path.size()) {
						Coordinate nextAfterNext;
						if ((nextAfterNext = (Coordinate) path
								.elementAt(index + 2)).pointCount() > 1) {
							smoothedPath.addElement(new int[] {
									nextAfterNext.getX(1), nextAfterNext.getY(1) });
						}
					}
				} else {
					int[] vertex5;
					clampDistance(vertex5 = new int[] { nextPosition.getX(1),
							nextPosition.getY(1) }, vertex2, 60);
					smoothedPath.addElement(vertex5);
				}

				int[] vertex6 = (int[]) smoothedPath.lastElement();

				// Drops repeated copies of the final point while at least five points remain; with
				// fewer, the repeats stay and the backward search below steps over them.
				for (int indexOffset = smoothedPath.size() - 2; indexOffset >= 0
						&& smoothedPath.size() >= 5; indexOffset = smoothedPath
						.size() - 2) {
					int[] vertex8 = (int[]) smoothedPath
							.elementAt(indexOffset);
					if (vertex6[0] != vertex8[0] || vertex6[1] != vertex8[1]) {
						break;
					}

					smoothedPath.removeElementAt(smoothedPath.size() - 2);
				}

				int[] vertex7 = new int[2];
				int[] vertex9 = (int[]) smoothedPath.lastElement();
				int x1 = vertex9[0];
				int y1 = vertex9[1];
				int[] vertex10 = (int[]) smoothedPath
						.elementAt(smoothedPath.size() - 2);
				int x2 = vertex10[0];
				int y2 = vertex10[1];

				// Walk back until a point differs from the last one
				int searchIndex;
				for (searchIndex = smoothedPath.size() - 3; x1 == x2 && y1 == y2
						&& searchIndex >= 0; --searchIndex) {
					vertex10 = (int[]) smoothedPath.elementAt(searchIndex);
					x2 = vertex10[0];
					y2 = vertex10[1];
				}

				// The last non-zero step gives the tip direction: tip = last + 30*delta/length.
				// E.g. last (100,100), previous (100,40), length 60: tip = (100,
				// (60*100+30*60)/60) = (100,130). Above 150 the length is taken as 60, which puts
				// the tip half of delta past the end.
				int deltaX = x1 - x2;
				int deltaY = y1 - y2;
				int segmentLength;
				if ((segmentLength = Geometry.distance(deltaX, deltaY)) > 150) {
					segmentLength = 60;
				}

				// A zero length, reached when every point equals the last, puts the tip on the
				// last point and avoids a division by zero.
				if (segmentLength == 0) {
					vertex7[0] = x1;
					vertex7[1] = y1;
				} else {
					vertex7[0] = (segmentLength * x1 + 30 * deltaX) / segmentLength;
					vertex7[1] = (segmentLength * y1 + 30 * deltaY) / segmentLength;
				}

				// trimStart drops leading points while the line from the second-to-last point to
				// the tip crosses the first segment inside both bounding boxes.
				if (smoothedPath.size() > 4) {
					trimStart(smoothedPath, vertex7);
				}

				Vector leftOutline = new Vector();
				Vector rightOutline = new Vector();
				// Side outlines at 20 from Element.computeOffsets; smoothCorners then merges
				// corner pairs on each side.
				Element.computeOffsets(smoothedPath, 20, leftOutline, rightOutline);
				smoothCorners(leftOutline, true);
				smoothCorners(rightOutline, false);

				// Consecutive duplicates are removed only here, after the width-20 outlines, so
				// the width-38 offsets see no repeated neighbours; i steps back after a removal so
				// the same position is checked again.
				for (int i = 1; i < smoothedPath.size(); ++i) {
					int[] previous = (int[]) smoothedPath
							.elementAt(i - 1);
					int[] current = (int[]) smoothedPath
							.elementAt(i);
					if (previous[0] == current[0] && previous[1] == current[1]) {
						smoothedPath.removeElementAt(i);
						--i;
					}
				}

				Vector leftTip = new Vector();
				Vector rightTip = new Vector();
				// Only the last point of each width-38 list is used; together with the tip they
				// form the head, set out with 38 in place of the body's 20.
				Element.computeOffsets(smoothedPath, 38, leftTip, rightTip);
				leftOutline.addElement(leftTip.elementAt(leftTip.size() - 1));
				leftOutline.addElement(vertex7);
				leftOutline.addElement(rightTip.elementAt(rightTip.size() - 1));

				// Appending the right outline backwards closes the polygon: left side forward, one
				// head base point, the tip, the other base point, then the right side back to the
				// start.
				for (int i = 0; i < rightOutline.size(); ++i) {
					leftOutline.addElement(rightOutline.elementAt(rightOutline.size() - 1 - i));
				}

				return leftOutline;
			}
		}

		return null;
	}

	/**
	 * Writes to result where the infinite lines through the two point pairs cross; segment bounds
	 * are not checked.
	 */
	private static boolean findIntersection(int[] segment1A,
			int[] segment1B, int[] segment2A, int[] segment2B, int[] result) {
		return computeIntersection(segment1A[0], segment1A[1], segment1B[0],
				segment1B[1], segment2A[0], segment2A[1], segment2B[0],
				segment2B[1], result);
	}

	/**
	 * Parametric form with t = numerator/denominator along the first line and the products taken
	 * in long. E.g. (0,0)-(10,0) against (5,-5)-(5,5): denominator 100, numerator 50, result
	 * (5,0). A zero denominator means parallel or degenerate lines and returns false with result
	 * untouched.
	 */
	private static boolean computeIntersection(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4, int[] result) {
		int denominator;
		if ((denominator = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3)) == 0) {
			return false;
		} else {
			int numerator;
			long numeratorLong = numerator = (y1 - y3) * (x4 - x3) - (x1 - x3)
					* (y4 - y3);
			long denominatorLong = denominator;
			long deltaX = x2 - x1;
			long deltaY = y2 - y1;
			long offsetX;
			result[0] = (int) (x1 + (offsetX = numeratorLong * deltaX) / denominatorLong);
			long offsetY;
			result[1] = (int) (y1 + (offsetY = numeratorLong * deltaY) / denominatorLong);
			return true;
		}
	}

	private static int orientation(int[] pointA, int[] pointB, int[] pointC) {
		return orientation(pointA[0], pointA[1], pointB[0], pointB[1], pointC[0], pointC[1]);
	}

	/**
	 * Sign of which side of a→b the point c falls on, measured from b: a (0,0), b (1,0), c (1,1)
	 * gives 0*0 - 1*1 = -1; c (1,-1) gives +1; zero means collinear.
	 */
	private static int orientation(int ax, int ay, int bx, int by,
			int cx, int cy) {
		return (cx - bx) * (by - ay) - (cy - by) * (bx - ax);
	}

	/**
	 * Moves point1 in place to its midpoint with point2 (arithmetic shift, rounding toward
	 * negative infinity) until it is within maxDistance; e.g. (200,0) toward (0,0) with 80 becomes
	 * (100,0), then (50,0). Null or short arrays are ignored.
	 */
	private static void clampDistance(int[] point1, int[] point2,
			int maxDistance) {
		if (point1 != null && point2 != null && point1.length >= 2
				&& point2.length >= 2) {
			if (Geometry.distance(point1[0] - point2[0], point1[1] - point2[1]) > maxDistance) {
				point1[0] = point1[0] + point2[0] >> 1;
				point1[1] = point1[1] + point2[1] >> 1;
				clampDistance(point1, point2, maxDistance);
			}
		}
	}

	/**
	 * Slides a four-point window; when the lines through points 1-2 and 3-4 meet on the requested
	 * side of 2→3 (negative orientation for left, positive for right), points 2 and 3 are replaced
	 * by that meeting point, and the list shrinks by one. Index 0 adds an extra step, so the
	 * window at 1 is skipped; later windows run over the shortened list. Lists of three or fewer
	 * points are unchanged.
	 */
	private static void smoothCorners(Vector path, boolean leftSide) {
		if (path.size() > 3) {
			int[] first = (int[]) null;
			int[] second = (int[]) null;
			int[] third = (int[]) null;
			int[] fourth = (int[]) null;

			for (int index = 0; index < path.size() - 3; ++index) {
				first = (int[]) path.elementAt(index);
				second = (int[]) path.elementAt(index + 1);
				third = (int[]) path.elementAt(index + 2);
				fourth = (int[]) path.elementAt(index + 3);
				int[] intersection = new int[2];
				if (findIntersection(first, second, third, fourth, intersection)) {
					if (leftSide) {
						if (orientation(second, third, intersection) < 0) {
							path.removeElementAt(index + 2);
							path.removeElementAt(index + 1);
							path.insertElementAt(intersection, index + 1);
						}
					} else if (orientation(second, third, intersection) > 0) {
						path.removeElementAt(index + 2);
						path.removeElementAt(index + 1);
						path.insertElementAt(intersection, index + 1);
					}
				}

				if (index == 0) {
					++index;
				}
			}
		}
	}

	/**
	 * Removes the first point and retries while the line from the first to the second point meets
	 * the line from the second-to-last point to referencePoint inside both bounding boxes; stops
	 * below three points or when there is no crossing.
	 */
	private static void trimStart(Vector path, int[] referencePoint) {
		if (path != null && path.size() >= 3 && referencePoint != null) {
			int[] segmentStart = (int[]) path.elementAt(0);
			int[] segmentEnd = (int[]) path.elementAt(1);
			path.lastElement();
			int[] prevSegmentEnd = (int[]) path
					.elementAt(path.size() - 2);
			int[] intersection = new int[2];
			if (findIntersection(segmentStart, segmentEnd, prevSegmentEnd,
					referencePoint, intersection)
					&& isPointInSegments(segmentStart, segmentEnd,
							prevSegmentEnd, referencePoint, intersection)) {
				path.removeElementAt(0);
				trimStart(path, referencePoint);
			}
		}
	}

	/**
	 * Bounding-box test only: true when containingPoint lies, edges included, within the x and y
	 * ranges of the first two points and of the last two point arguments.
	 */
	private static boolean isPointInSegments(int[] point, int[] segment1A,
			int[] segment1B, int[] segment2Endpoint, int[] containingPoint) {
		int px = containingPoint[0];
		int py = containingPoint[1];
		int minX1 = Math.min(point[0], segment1A[0]);
		int maxX1 = Math.max(point[0], segment1A[0]);
		if (px < minX1 || px > maxX1) {
			return false;
		} else {
			int minX2 = Math.min(segment1B[0], segment2Endpoint[0]);
			int maxX2 = Math.max(segment1B[0], segment2Endpoint[0]);
			if (px < minX2 || px > maxX2) {
				return false;
			} else {
				int minY1 = Math.min(point[1], segment1A[1]);
				int maxY1 = Math.max(point[1], segment1A[1]);
				if (py < minY1 || py > maxY1) {
					return false;
				} else {
					int minY2 = Math.min(segment1B[1], segment2Endpoint[1]);
					int maxY2 = Math.max(segment1B[1], segment2Endpoint[1]);
					return py < minY2 || py > maxY2 ? false : true;
				}
			}
		}
	}

	/**
	 * Main route calculation method - creates smooth path for current step
	 */
	public static Vector computePath(NavigationState navigationState,
			Coordinate position, RouteLeg currentLeg,
			ArrowListener arrowListener, int worldX, int worldY, long rotation,
			int iterationCount) {
		// Any exception, such as firstElement on an empty list or a long division by a zero
		// rotation, becomes a null result.
		try {
			// More than three iterations gives null; the count is checked only here.
			if (iterationCount > 3) {
				return null;
			}

			if (currentLeg == null) {
				return null;
			}

			// Check current step type
			int currentIndex = navigationState.segmentIndex;
			RouteStep currentStep = currentLeg.getStep(currentIndex);

			// Steps of type 4 get special handling
			if (currentStep.type == 4) {
				if (position == null) {
					return null;
				}

				// Validate precondition
				if (currentStep == null || currentIndex == currentLeg.stepCount() - 1
						|| currentStep.coordinates == null
						|| currentStep.coordinates.length == 0) {
					return null;
				}

				// Get next step
				RouteStep nextStep = null;
				boolean shouldUseDirectPath = false;

				if (currentLeg.stepCount() > currentIndex + 1) {
					nextStep = currentLeg.getStep(currentIndex + 1);
					if (nextStep != null && nextStep.coordinates != null) {
						Coordinate currentEnd = currentStep.coordinates[currentStep.coordinates.length - 1];
						Coordinate nextEnd = nextStep.coordinates[nextStep.coordinates.length - 1];
						// Check if steps end at same location
						int currentX = currentEnd.getX(currentEnd.pointCount() - 1);
						int currentY = currentEnd.getY(currentEnd.pointCount() - 1);
						int nextX = nextEnd.getX(nextEnd.pointCount() - 1);
						int nextY = nextEnd.getY(nextEnd.pointCount() - 1);
						shouldUseDirectPath = (currentX == nextX && currentY == nextY);
					}
				}

				// Validate next step coordinates
				if (!shouldUseDirectPath && currentLeg.stepCount() > currentIndex + 1) {
					nextStep = currentLeg.getStep(currentIndex + 1);
					if (nextStep != null && nextStep.coordinates != null) {
						Coordinate currentEnd = currentStep.coordinates[currentStep.coordinates.length - 1];
						Coordinate nextStart = nextStep.coordinates[0];
						Coordinate nextEnd = nextStep.coordinates[nextStep.coordinates.length - 1];

						// Check if ends lie within 3 units of each other
						int currentX = currentEnd.getX(currentEnd.pointCount() - 1);
						int currentY = currentEnd.getY(currentEnd.pointCount() - 1);
						int nextEndX = nextEnd.getX(nextEnd.pointCount() - 1);
						int nextEndY = nextEnd.getY(nextEnd.pointCount() - 1);
						// Both axes must differ by less than 3: (100,100) and (102,98) pass, while
						// (100,100) and (103,100) fail.
						shouldUseDirectPath = (Math.abs(currentX - nextEndX) < 3 && Math
								.abs(currentY - nextEndY) < 3);

						// Otherwise compare the second point of the next step with
						// the second-to-last point of the current step
						if (!shouldUseDirectPath && nextStart.pointCount() > 1
								&& currentEnd.pointCount() > 1) {
							int nextStartX = nextStart.getX(1);
							int nextStartY = nextStart.getY(1);
							int currentStartX = currentEnd
									.getX(currentEnd.pointCount() - 2);
							int currentStartY = currentEnd
									.getY(currentEnd.pointCount() - 2);
							shouldUseDirectPath = (Math
									.abs(nextStartX - currentStartX) < 3 && Math
									.abs(nextStartY - currentStartY) < 3);
						}
					}
				}

				// Without a direct match the general smoothing is used, the same as for other step
				// types.
				if (!shouldUseDirectPath) {
					// Normal smooth path
					lastResult = buildSmoothedPath(position, currentLeg,
							arrowListener, worldX, worldY, rotation);
					return lastResult;
				}

				// Direct mode joins the current step's last coordinate to the first coordinate of
				// the step two ahead, so that step must exist and hold coordinates.
				if (currentLeg.stepCount() < currentIndex + 2) {
					return null;
				}

				RouteStep followingStep = currentLeg.getStep(currentIndex + 2);
				if (followingStep == null || followingStep.coordinates == null
						|| followingStep.coordinates.length == 0) {
					return null;
				}

				Coordinate currentEnd = currentStep.coordinates[currentStep.coordinates.length - 1];
				Coordinate followingStart = followingStep.coordinates[0];

				// Create offset paths for left and right sides
				Vector leftOffsetPath = new Vector();
				// addOffsetPoints collects the last leftOffset units of the current step's final
				// coordinate, listed from its end backward, and the first rightOffset units of the
				// following step's first coordinate, listed forward.
				addOffsetPoints(currentEnd, leftOffsetPath, leftOffset, 0, false);
				Vector rightOffsetPath = new Vector();
				addOffsetPoints(followingStart, rightOffsetPath, rightOffset, 0,
						true);

				// Process right path segments
				Vector rightSegments = new Vector();
				// Each pair with distinct points is shifted by distance -20 (for (0,0)-(10,0) that
				// gives (0,20)-(10,20)); identical points are skipped because they have no
				// direction.
				for (int i = 0; i < rightOffsetPath.size() - 1; ++i) {
					int[] start = (int[]) rightOffsetPath.elementAt(i);
					int[] end = (int[]) rightOffsetPath.elementAt(i + 1);
					if (start[0] != end[0] || start[1] != end[1]) {
						int[] offsetStart = new int[2];
						int[] offsetEnd = new int[2];
						computeOffsetSegment(start[0], start[1], end[0],
								end[1], offsetStart, offsetEnd, -20);
						rightSegments.addElement(offsetStart);
						rightSegments.addElement(offsetEnd);
					}
				}

				// Smooth right segments
				Vector smoothedRightSegments = new Vector();
				smoothedRightSegments.addElement(rightSegments.firstElement());
				// Neighbouring offset segments are joined at their crossing when segmentsIntersect
				// finds one; otherwise both inner ends are kept. x and y are passed swapped
				// because segmentsIntersect stores its result swapped, so intersection comes back
				// as (x, y).
				for (int i = 1; i < rightSegments.size() - 2; i += 2) {
					int[] p1 = (int[]) rightSegments.elementAt(i - 1);
					int[] p2 = (int[]) rightSegments.elementAt(i);
					int[] p3 = (int[]) rightSegments.elementAt(i + 1);
					int[] p4 = (int[]) rightSegments.elementAt(i + 2);
					int[] intersection = new int[2];
					if (segmentsIntersect(p1[1], p1[0], p2[1], p2[0], p3[1],
							p3[0], p4[1], p4[0], intersection)) {
						smoothedRightSegments.addElement(new int[] {
								intersection[0], intersection[1] });
					} else {
						smoothedRightSegments.addElement(p2);
						smoothedRightSegments.addElement(p3);
					}
				}
				smoothedRightSegments.addElement(rightSegments.lastElement());

				// Process left path segments
				Vector leftSegments = new Vector();
				for (int i = 0; i < leftOffsetPath.size() - 1; ++i) {
					int[] start = (int[]) leftOffsetPath.elementAt(i);
					int[] end = (int[]) leftOffsetPath.elementAt(i + 1);
					if (start[0] != end[0] || start[1] != end[1]) {
						int[] offsetStart = new int[2];
						int[] offsetEnd = new int[2];
						// The left points run backward from the current step's end, so distance 13
						// here shifts to the side that -13 would for forward travel, the same side
						// as the right pieces.
						computeOffsetSegment(start[0], start[1], end[0],
								end[1], offsetStart, offsetEnd, 13);
						leftSegments.addElement(offsetStart);
						leftSegments.addElement(offsetEnd);
					}
				}

				// Smooth left segments
				Vector smoothedLeftSegments = new Vector();
				smoothedLeftSegments.addElement(leftSegments.firstElement());
				for (int i = 1; i < leftSegments.size() - 2; i += 2) {
					int[] p1 = (int[]) leftSegments.elementAt(i - 1);
					int[] p2 = (int[]) leftSegments.elementAt(i);
					int[] p3 = (int[]) leftSegments.elementAt(i + 1);
					int[] p4 = (int[]) leftSegments.elementAt(i + 2);
					int[] intersection = new int[2];
					if (segmentsIntersect(p1[1], p1[0], p2[1], p2[0], p3[1],
							p3[0], p4[1], p4[0], intersection)) {
						smoothedLeftSegments.addElement(new int[] {
								intersection[0], intersection[1] });
					} else {
						smoothedLeftSegments.addElement(p2);
						smoothedLeftSegments.addElement(p3);
					}
				}
				smoothedLeftSegments.addElement(leftSegments.lastElement());

				// Combine right and left paths
				for (int i = 0; i < smoothedLeftSegments.size(); ++i) {
					smoothedRightSegments.insertElementAt(
							smoothedLeftSegments.elementAt(i), 0);
				}

				// Final processing
				if (smoothedRightSegments.size() <= 2) {
					return null;
				}

				// Remove duplicate points
				for (int i = smoothedRightSegments.size() - 1; i > 0; --i) {
					int[] current = (int[]) smoothedRightSegments
							.elementAt(i);
					int[] previous = (int[]) smoothedRightSegments
							.elementAt(i - 1);
					if (current[0] == previous[0] && current[1] == previous[1]) {
						smoothedRightSegments.removeElementAt(i);
					}
				}

				// Scale the y coordinates by the factor (13-bit fixed point)
				int pointY;
				int[] pivotPoint;
				int[] current;
				for (int i = 0; i < smoothedRightSegments.size(); ++i) {
					current = (int[]) smoothedRightSegments
							.elementAt(i);
					pointY = current[1];
					// rotation 8192 leaves y unchanged and 4096 halves it (100 becomes 50); the
					// outline is built in this scaled space and unscaled at the end.
					int scaledY = (int) (pointY * rotation >> 13);
					current[1] = scaledY;
				}

				int offset = 20;
				if (currentStep.type == 4) {
					offset = 10;
				}

				Vector finalPath = new Vector();
				// generateOffsets returns the index where its outline turns back at the last
				// point, and the head is inserted there; the outline distance is half of offset, 5
				// in this branch.
				int reverseIndex = generateOffsets(smoothedRightSegments,
						finalPath, offset >> 1);

				// Add arrow head
				int[] lastPoint = (int[]) smoothedRightSegments
						.elementAt(smoothedRightSegments.size() - 1);
				pivotPoint = (int[]) smoothedRightSegments
						.elementAt(smoothedRightSegments.size() - 2);
				// Tip = last + (last - pivot)*offset*30/(17*length). E.g. pivot (0,0), last
				// (0,100), length 100, offset 10: tip (0,117); baseDelta is 17/20 of the
				// extension, (0,14), turned a quarter turn to give base points (14,100) and
				// (-14,100). A zero length throws and the catch returns null.
				int segmentLength = Geometry.distance(lastPoint[0] - pivotPoint[0],
						lastPoint[1] - pivotPoint[1]);
				int tipX = lastPoint[0] + (lastPoint[0] - pivotPoint[0])
						* offset * 30 / (17 * segmentLength);
				int tipY = lastPoint[1] + (lastPoint[1] - pivotPoint[1])
						* offset * 30 / (17 * segmentLength);
				int baseDeltaX = (tipX - lastPoint[0]) * 17 / 20;
				int baseDeltaY = (tipY - lastPoint[1]) * 17 / 20;
				int leftX = lastPoint[0] - baseDeltaY;
				int leftY = lastPoint[1] + baseDeltaX;
				int rightX = lastPoint[0] + baseDeltaY;
				int rightY = lastPoint[1] - baseDeltaX;
				// Inserted at the turn as right base, tip, left base, so the polygon goes round
				// the head between its forward and return sides.
				finalPath.insertElementAt(new int[] { rightX, rightY },
						reverseIndex);
				finalPath.insertElementAt(new int[] { tipX, tipY },
						reverseIndex + 1);
				finalPath.insertElementAt(new int[] { leftX, leftY },
						reverseIndex + 2);

				// Undo the y scaling
				for (int i = 0; i < finalPath.size(); ++i) {
					int[] point = (int[]) finalPath.elementAt(i);
					long scaledY = point[1];
					// The shift back is done in long before dividing by rotation; truncation on
					// both passes can move a point by about a unit.
					pointY = (int) ((scaledY << 13) / rotation);
					point[1] = pointY;
				}

				lastResult = finalPath;
				return lastResult;
			}

			// Simple cases - just create smooth path
			lastResult = buildSmoothedPath(position, currentLeg, arrowListener,
					worldX, worldY, rotation);
			return lastResult;

		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Builds an outline along the path and back at the given distance;
	 * returns the index in the result where the way back starts.
	 */
	private static int generateOffsets(Vector path, Vector result, int distance) {
		int turnIndex = -1;
		int[] intersection = new int[2];
		short segmentCount = 0;
		int size = path.size();
		byte direction = 1;
		int index = 0;

		// Walks forward over indices 0 to size-1, turns at the last index, then walks back down to
		// index 1, so each segment is offset once per direction and the two passes lie on opposite
		// sides. It stops when the backward walk reaches 0; a one-point path would read index -1
		// and throw.
		while (true) {
			if (direction != 1 || index > size - 1) {
				if (direction != -1 || index <= 0) {
					return turnIndex;
				}
			}

			// Resetting segmentCount leaves the U-turn at the end unmitred; the return side starts
			// at turnIndex.
			if (index == size - 1) {
				turnIndex = result.size();
				direction = -1;
				segmentCount = 0;
			}

			int[] start = (int[]) path.elementAt(index);
			int[] end = (int[]) path.elementAt(index + direction);
			int startX = start[0];
			int startY = start[1];
			int endX = end[0];
			int endY = end[1];
			int[] offsetStart = new int[2];
			int[] offsetEnd = new int[2];
			computeOffsetSegment(startX, startY, endX, endY, offsetStart, offsetEnd, distance);
			result.addElement(offsetStart);
			result.addElement(offsetEnd);
			// From the second segment of each pass, the previous and new offset segments are
			// joined: the previous end moves to their crossing, the new start takes the new end's
			// values, and one point is dropped. Coordinates are passed swapped to match
			// segmentsIntersect's swapped result.
			if (segmentCount > 0) {
				int count = result.size();
				int[] prevStart = (int[]) result.elementAt(count - 4);
				int[] prevEnd = (int[]) result.elementAt(count - 3);
				int[] nextStart = (int[]) result.elementAt(count - 2);
				int[] nextEnd = (int[]) result.elementAt(count - 1);
				startX = prevStart[0];
				startY = prevStart[1];
				endX = prevEnd[0];
				endY = prevEnd[1];
				int nextStartX = nextStart[0];
				int nextStartY = nextStart[1];
				int nextEndX = nextEnd[0];
				int nextEndY = nextEnd[1];
				if (segmentsIntersect(startY, startX, endY, endX, nextStartY, nextStartX,
						nextEndY, nextEndX, intersection)) {
					prevEnd[0] = intersection[0];
					prevEnd[1] = intersection[1];
					nextStart[0] = nextEnd[0];
					nextStart[1] = nextEnd[1];
					result.removeElementAt(count - 1);
				}
			}

			index += direction;
			++segmentCount;
		}
	}

	/**
	 * Shifts both endpoints by (deltaY, -deltaX)*distance/length, with the product taken in long;
	 * e.g. (0,0)-(10,0) with distance 13 becomes (0,-13)-(10,-13). A zero length leaves both
	 * points unshifted.
	 */
	private static void computeOffsetSegment(int x1, int y1, int x2,
			int y2, int[] offsetStart, int[] offsetEnd, int distance) {
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		int shiftX = 0;
		int shiftY = 0;
		int length;
		if ((length = Geometry.distance(deltaX, deltaY)) != 0) {
			shiftX = (int) ((long) deltaY * distance / length);
			shiftY = -((int) ((long) deltaX * distance / length));
		}

		offsetStart[0] = x1 + shiftX;
		offsetStart[1] = y1 + shiftY;
		offsetEnd[0] = x2 + shiftX;
		offsetEnd[1] = y2 + shiftY;
	}

	/**
	 * The bounding boxes must overlap. A shared endpoint is returned directly; two segments that
	 * are both vertical in the first coordinate give false; a single vertical segment is solved by
	 * interpolating along the other; otherwise 8-bit fixed-point slopes and intercepts are solved,
	 * and the crossing must fall within the first segment's range. result[1] receives the first
	 * coordinate and result[0] the second.
	 */
	private static boolean segmentsIntersect(int x1, int y1, int x2, int y2,
			int x3, int y3, int x4, int y4, int[] result) {
		if (Math.min(x1, x2) <= Math.max(x3, x4)
				&& Math.min(x3, x4) <= Math.max(x1, x2)
				&& Math.min(y1, y2) <= Math.max(y3, y4)
				&& Math.min(y3, y4) <= Math.max(y1, y2)) {
			if (x1 - x3 == 0 && y1 - y3 == 0 || x1 - x4 == 0 && y1 - y4 == 0) {
				result[1] = x1;
				result[0] = y1;
				return true;
			} else if (x2 - x3 != 0 || y2 - y3 != 0) {
				if (x2 - x4 != 0 || y2 - y4 != 0) {
					if (x1 != x2 || x3 != x4) {
						if (x1 == x2) {
							result[1] = x1;
							result[0] = y3
									+ (int) (((long) y4 - y3)
											* ((long) x1 - x3)
											/ ((long) x4 - x3));
							return true;
						} else if (x3 == x4) {
							result[1] = x3;
							result[0] = y1
									+ (int) (((long) y2 - y1)
											* ((long) x3 - x1)
											/ ((long) x2 - x1));
							return true;
						} else {
							// E.g. (0,0)-(10,10) and (0,10)-(10,0): slopes 256 and -256,
							// intercepts 0 and 2560, scaledX = (2560<<8)/512 = 1280, crossX 5,
							// crossY 5. Slopes that are equal after truncation count as parallel.
							long slope1 = (y1 - y2 << 8) / (x1 - x2);
							long slope2 = (y3 - y4 << 8) / (x3 - x4);
							if (slope1 == slope2) {
								return false;
							} else {
								long intercept1 = ((long) y1 << 8) - slope1
										* x1;
								long intercept2;
								long scaledX = ((intercept2 = ((long) y3 << 8)
										- slope2 * x3)
										- intercept1 << 8)
										/ (slope1 - slope2);
								long crossX = scaledX >> 8;
								if (crossX >= Math.min(x1, x2)
										&& crossX <= Math.max(x1, x2)) {
									int crossY = (int) ((scaledX * slope1 >> 8)
											+ intercept1 >> 8);
									result[1] = (int) crossX;
									result[0] = crossY;
									return true;
								} else {
									return false;
								}
							}
						}
					} else {
						return false;
					}
				} else {
					result[1] = x2;
					result[0] = y2;
					return true;
				}
			} else {
				result[1] = x2;
				result[0] = y2;
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Appends points from index 0 when reverse is true, or from the last index otherwise, summing
	 * Geometry.distance lengths up to maxLength; the segment that would exceed it is cut by
	 * interpolation and the walk stops. E.g. lengths 30 then 70 with maxLength 50 add two points,
	 * then a point 20/70 along the next segment, and return 50. Fewer than two points add nothing
	 * and return currentLength.
	 */
	private static int addOffsetPoints(Coordinate coords, Vector result,
			int maxLength, int currentLength, boolean reverse) {
		if (coords == null || coords.coords == null || coords.pointCount() < 2) {
			return currentLength;
		}

		int pointCount = 0;
		int startIndex = reverse ? 0 : coords.pointCount() - 1;

		// Process each point in the coordinate sequence
		while (true) {
			if (!(reverse && startIndex < coords.pointCount())
					&& !(!reverse && startIndex >= 0)) {
				break;
			}

			int x = coords.getX(startIndex);
			int y = coords.getY(startIndex);

			// If we've already added points, check distance limit
			if (pointCount > 0) {
				// The neighbour already added lies one step back in the walk direction.
				int prevX = coords.getX(startIndex + (reverse ? -1 : 1));
				int prevY = coords.getY(startIndex + (reverse ? -1 : 1));
				int segmentLength = Geometry.distance(prevX, prevY, x, y);

				// If the accumulated length would exceed the limit, interpolate the end point
				if (currentLength + segmentLength > maxLength) {
					int interpX = prevX
							+ (x - prevX) * (maxLength - currentLength)
							/ segmentLength;
					int interpY = prevY
							+ (y - prevY) * (maxLength - currentLength)
							/ segmentLength;
					result.addElement(new int[] { interpX, interpY });
					currentLength = maxLength;
					break;
				}
				currentLength += segmentLength;
			}

			// Add current point to result
			result.addElement(new int[] { x, y });

			// Move to next point
			startIndex = reverse ? (startIndex + 1) : (startIndex - 1);
			pointCount++;
		}

		return currentLength;
	}
}
