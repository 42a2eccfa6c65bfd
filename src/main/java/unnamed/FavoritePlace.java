/*
 * Holds one saved place and converts it to and from a TxNode record. toRecord writes the tag 199,
 * kind, flags, id and tag count as values. It then writes the label, both sharer strings and each
 * tag as messages. Its one child holds either the POI (kind 0 or 2) or the stop point. fromRecord
 * reads the same slots in the same order, so the two methods must change together.
 */
package unnamed;

import java.util.Vector;

public final class FavoritePlace {
  public long placeId;
  public String label;
  public String sharedFromUser;
  public String sharedFromPtn;
  public Vector tags;
  public byte kind;
  public Location stopPoint;
  public PoiRatingInfo poi;
  public byte flags;

  /**
   * Defaults to kind 3, which takes the stop-point branch in both record methods, not the POI one.
   */
  public FavoritePlace() {
    label = "";
    stopPoint = null;
    poi = null;
    kind = (byte) 3;
    flags = 0;
    sharedFromUser = "";
    sharedFromPtn = "";
  }

  public final String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append(new StringBuffer().append("id=").append(placeId).append("&label=").append(label).append("&sharedFromUser=").append(sharedFromUser).append("&sharedFromPTN=").append(sharedFromPtn).toString());
    buf.append("$POI:");
    if (poi != null) {
      buf.append(poi.toString());
    }
    buf.append("&STOP:");
    if (stopPoint != null) {
      buf.append(stopPoint.toString());
    }
    return buf.toString();
  }

  public final TxNode toRecord() {
    TxNode rec = new TxNode();
    rec.addValue((long) 199);
    rec.addValue((long) kind);
    rec.addValue((long) flags);
    rec.addValue(placeId);
    int sz;
    // A null tag vector is written as count 0 with no tag messages, and reads back as an empty
    // vector.
    int n = sz = tags == null ? 0 : tags.size();
    rec.addValue((long) sz);
    rec.addMessage(label);
    rec.addMessage(sharedFromUser);
    rec.addMessage(sharedFromPtn);
    for (int i = 0; i < n; i++) {
      rec.addMessage((String) tags.elementAt(i));
    }
    if ((kind == 0) || (kind == 2)) {
      rec.addChild(poi.serialize());
    } else {
      rec.addChild(stopPoint.serialize());
    }
    return rec;
  }

  public static FavoritePlace fromRecord(TxNode source) {
    // A null node, or one whose first value is not 199, yields null instead of a place.
    if (source == null || source.getValue(0) != 199) {
      return null;
    }
    FavoritePlace place = new FavoritePlace();
    place.kind = (byte) source.getValue(1);
    place.flags = (byte) source.getValue(2);
    place.placeId = source.getValue(3);
    place.label = source.getMessage(0);
    place.sharedFromUser = source.getMessage(1);
    place.sharedFromPtn = source.getMessage(2);
    int count = (int) source.getValue(4);
    place.tags = new Vector(count);
    for (int i = 0; i < count; i++) {
      // Tags start at message index 3, after the label and the two sharer strings; with count 2
      // they are messages 3 and 4.
      String tag = source.getMessage(i + 3);
      place.tags.insertElementAt(tag, i);
    }
    if ((place.kind == 0) || (place.kind == 2)) {
      place.poi = PoiRatingInfo.deserialize(source.getChild(0));
    } else {
      place.stopPoint = Location.deserialize(source.getChild(0));
    }
    return place;
  }
}
