/*
 * Holds one place's fields, decoded by fromPacket from a TxNode, with numbers taken from the
 * packet's values and text from its messages, each by fixed index.
 */
package unnamed;

public final class PlaceRecord {
	
	public long poiId;
	public int category;
	public long updateTime;
	public boolean verified;
	public boolean deleted;
	public long createTime;
	public long modifyTime;
	public String name = "";
	public String address = "";
	public String phone = "";
	public String website = "";
	public String description = "";
	public String imageUrl = "";
	public String extraInfo = "";
	
	/**
	 * Returns null unless the packet exists and its value 0 is the tag 189. Values 5 and 6 become
	 * true only when they equal exactly 1, and messages 0 to 6 fill the seven text fields in
	 * order.
	 */
	public static PlaceRecord fromPacket(TxNode packet) {
		PlaceRecord place = null;
		if(packet != null 
				&& packet.getValue(0) == 189L) {
			place = new PlaceRecord();
			place.poiId = packet.getValue(1);
			place.category = (int)packet.getValue(2);
			place.updateTime = packet.getValue(3);
			packet.getValue(4); // read but not kept
			place.verified = ((int)packet.getValue(5)) == 1;
			place.deleted = ((int)packet.getValue(6)) == 1;
			place.createTime = packet.getValue(7);
			place.modifyTime = packet.getValue(8);
			place.name = packet.getMessage(0);
			place.address = packet.getMessage(1);
			place.phone = packet.getMessage(2);
			place.website = packet.getMessage(3);
			place.description = packet.getMessage(4);
			place.imageUrl = packet.getMessage(5);
			place.extraInfo = packet.getMessage(6);
		}
			
		return place;
	}
	
}
