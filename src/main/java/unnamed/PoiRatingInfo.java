/*
 * Rating data for one POI that converts to and from a TxNode tree. Value 0 is the tag 196, values
 * 1 to 5 carry the rating fields, child 0 holds the DeviceInfo, and an optional child tagged 252
 * holds typed key/value extras. serialize writes this layout and deserialize reads it back, and
 * extraTypeCode keeps both sides on the same five type codes. Because putExtra is private and only
 * deserialize calls it, extras are filled only when decoding.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Combine the rating information from a POI.
 */
public final class PoiRatingInfo {

	/**
	 * Poi to get rating info.
	 */
	public DeviceInfo poi;

	/**
	 * Averaged rating score.
	 */
	public int avgRating;

	/**
	 * Tell if the rating feature of a given poi is enabled.
	 */
	public boolean ratingEnabled;

	/**
	 * Tell if current user has rated a given poi.
	 */
	public boolean hasUserRated;

	/**
	 * Update time of the rating.
	 */
	public long updateTime;
	
	/**
	 * Number of ratings, written as value 5.
	 */
	public int ratingCount;

	public boolean selected;
	
	/**
	 * Optional map from key to typed value; while null, serialize writes no extras node.
	 */
	private Hashtable extras;

	/**
	 * Default constructor.
	 */
	public PoiRatingInfo() {
		// Starts with an empty DeviceInfo so serialize can call poi.toMessage without a null
		// check.
		poi = new DeviceInfo();
		updateTime = 0;
	}

    /**
	 * Convert POI rating info to its node representation.
	 */
	public final TxNode serialize() {
		TxNode result = new TxNode();
		
		//0:	node type
		result.addValue(196L);
		//1: 	avgRating
		result.addValue((long)avgRating);
		//2:	isRatingEnable
		long payload = ratingEnabled ? 1 : 0;
		result.addValue(payload);
		//3:	hasUserRatedThisPoi
		payload = hasUserRated ? 1 : 0;
		result.addValue(payload);
		//4:	updateTime
		result.addValue(updateTime);
		//5:	ratingCount
		result.addValue((long)ratingCount);
		
		// Add associated DeviceInfo.
		result.addChild(poi.toMessage());
		
		// Each extra becomes one child: message 0 holds the key, value 0 the type code, and the
		// payload goes into value 1, message 1 or the binary field depending on type. For example,
		// Integer 7 under "x" becomes messages ["x"] and values [1, 7]. Values of unsupported
		// types get code -1 and are left out.
		if(extras != null) {
			TxNode extraRoot = new TxNode();
			// Tag 252 lets deserialize find this child among those after the DeviceInfo.
			extraRoot.addValue(252L);
			result.addChild(extraRoot);
			Enumeration keys = extras.keys();
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				TxNode item = new TxNode();
				Object value = extras.get(key);
				int type = extraTypeCode(value);
				if(type != -1) {
					item.addMessage(key);
					item.addValue((long)type);
					switch(type) {
						case 0: // Boolean value.
							boolean vBoolean = ((Boolean)value).booleanValue();
							item.addValue(vBoolean ? 1L : 0L);
							break;
						case 1: // Integer value.
							int vInteger = ((Integer)value).intValue();
							item.addValue((long)vInteger);
							break;
						case 2: // Long value.
							long vLong = ((Long)value).longValue();
							item.addValue(vLong);
							break;
						case 3: // String value
							String vString = (String)value;
							item.addMessage(vString);
							break;
						case 4: // Byte array value.
							byte[] vBytes = (byte[])value;
							item.binary = vBytes;
							break;
						default: // Unspecified value.
							break;
					}
					extraRoot.addChild(item);
				}
			}
		}
		return result;
	}

	/**
	 * Populate POI rating info from node data.
	 */
	public static PoiRatingInfo deserialize(TxNode data) {
		PoiRatingInfo result = null;
		// Returns null for null data or a wrong tag. Otherwise it takes child 0 as the DeviceInfo
		// and scans the later children for the first one tagged 252.
		if((data != null) && (data.getValue(0) == 196L)) {
			result = new PoiRatingInfo();
			result.avgRating = (int)data.getValue(1);
			result.ratingEnabled = ((int)data.getValue(2)) == 1;
			result.hasUserRated = ((int)data.getValue(3)) == 1;
			result.updateTime = data.getValue(4);
			result.ratingCount = (int)data.getValue(5);
			
			// Read device info from the first child.
			result.poi = new DeviceInfo(data.getChild(0));
			
			// Find the extra info root node.
			for(int i = 1; i < data.getChildCount(); i++) {
				if(data.getChild(i) == null
						|| data.getChild(i).getValueCount()<=0
						|| data.getChild(i).getValue(0) != 252L) {
					continue;
				}
				TxNode extraTagRoot = data.getChild(i);
				// An empty extras node ends decoding with extras still null.
				if(extraTagRoot.getChildCount()==0) {
					return result;
				}
				result.extras = new Hashtable();
				for(int j = 0; j < extraTagRoot.getChildCount(); j++) {
					TxNode item = extraTagRoot.getChild(j);
					// Items without a key or type code are skipped, and each case also skips items
					// that lack their payload.
					if(item.getMessageCount() > 0 && item.getValueCount() > 0) {
						String key = item.getMessage(0);
						int type = (int)item.getValue(0);
						switch(type) {
							case 0: // Boolean value.
								if(item.getValueCount() > 1) {
									int vBoolean = (int)item.getValue(1);
									result.putExtra(key, new Boolean(vBoolean == 1));
								}
								break;
							case 1: // Integer value.
								if(item.getValueCount() > 1) {
									int vInteger = (int)item.getValue(1);
									result.putExtra(key, new Integer(vInteger));
								}
								break;
							case 2: // Long value.
								if(item.getValueCount() > 1) {
									long vLong = item.getValue(1);
									result.putExtra(key, new Long(vLong));
								}
								break;
							case 3: // String value
								if(item.getMessageCount() > 1) {
									String vString = item.getMessage(1);
									result.putExtra(key, vString);
								}
								break;
							case 4: // Byte array value.
								if(item.binary != null) {
									byte[] vBytes = item.binary;
									result.putExtra(key, vBytes);
								}
								break;
							default: // Unspecified value.
								break;
						}
					}
				}
				// Only the first extras node is read; any later one is ignored.
				break;
			}
		}
		return result;
	}

	/**
	 * Ignores a null key and creates the table on first use; a null value is never put, since
	 * Hashtable rejects null values.
	 */
	private void putExtra(String key, Object value) {
		if(key == null) {
			return;
		}
		if(extras == null) {
			extras = new Hashtable();
		}
		if(value == null) {
			if(extras.contains(key)) {
				extras.remove(key);
			}
		} else {
			extras.put(key, value);
		}
	}
	
	/**
	 * Wire type codes shared by both directions: 0 Boolean, 1 Integer, 2 Long, 3 String, 4 byte
	 * array, and -1 for anything else, including null.
	 */
	private static int extraTypeCode(Object value) {
		if(value instanceof Boolean) {
			return 0;
		} else if(value instanceof Integer) {
			return 1;
		} else if(value instanceof Long) {
			return 2;
		} else if(value instanceof String) {
			return 3;
		} else if(value instanceof byte[]) {
			return 4;
		} else {
			return -1;
		}
	}
	
	/**
	 * Convert PoiRatingInfo to String.
	 * 
	 * @return String
	 */
    public final String toString(){
    	// Joins fields with & after the POI text; updateTime and ratingCount are left out, and
    	// extras are appended as key/value pairs with no separator between pairs.
    	StringBuffer strRatingInfo = new StringBuffer();
    	strRatingInfo.append("bizPoi:");
    	if(poi != null) {
    		strRatingInfo.append(poi.toString());
    	}
    	strRatingInfo.append( (new StringBuffer())
    			.append("&avgRating:").append(avgRating)
                .append("&isRatingEnable:").append(ratingEnabled)
                .append("&hasUserRatedThisPoi:").append(hasUserRated)
                .toString());
    	if(extras != null) {
            Enumeration keys = extras.keys();
            while(keys.hasMoreElements()) {
            	String key = (String)keys.nextElement();
            	Object value = extras.get(key);
            	strRatingInfo.append((new StringBuffer())
		    			.append("key:").append(key)
		                .append(", value:").append(value)
		                .toString());
            }
    	}
    	
        return strRatingInfo.toString();
    }

}
