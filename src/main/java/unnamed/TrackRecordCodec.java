/*
 * Builds and reads the tree messages of a track exchange. encode groups the caller's vectors into
 * three TxNode records, typed 112, 111 and 164 and each stamped with the same nb, and sends them
 * as request 413. processRecord takes the reply and records the status of the child matching the
 * request's record type. For children of types 413, 412 and 411 with status 64, it fills the
 * public vectors, which reset empties along with the base session. Every decoded track record
 * raises the shared static lastTimestamp to the largest nb seen.
 */
package unnamed;

import java.util.Vector;

/**
 * Encodes track records and decodes the replies.
 */
public final class TrackRecordCodec extends ProtocolSession {

    /**
     * Shared by all instances: the largest nb seen in decoded records, -1 until one is read;
     * handleRecord only raises it.
     */
    public static long lastTimestamp = -1L;

	/**
	 * Filled from replies by record code: segments 108, segmentsB 107, stopsA 110, stopsB 109,
	 * markers 116.
	 */
	public Vector segments = new Vector();
	public Vector segmentsB = new Vector();
	public Vector turns = new Vector();
	public Vector stopsA = new Vector();
	public Vector stopsB = new Vector();
	public Vector markers = new Vector();

	/**
	 * Beacon results by code: entries 165, exits 166, exitsB 167.
	 */
	public Vector entries = new Vector();
	public Vector exits = new Vector();
	public Vector exitsB = new Vector();

	/**
	 * points is replaced by each 411 reply, and nodes and labels by each 412 reply.
	 */
	public Vector points = new Vector();
	public Vector nodes = new Vector();
	public Vector labels = new Vector();
	public Vector notes = new Vector();
	public Vector alerts = new Vector();
	public Vector extras = new Vector();

	public TrackRecordCodec(NetworkModel lbl, AppInfo ti)
	{
		super(lbl, ti);
	}


	public final void reset()
	{
		super.reset();
		ProtocolSession.clearVector(segments);

		ProtocolSession.clearVector(segmentsB);

		ProtocolSession.clearVector(turns);
		ProtocolSession.clearVector(stopsA);
		ProtocolSession.clearVector(stopsB);
		ProtocolSession.clearVector(markers);
		ProtocolSession.clearVector(entries);
		ProtocolSession.clearVector(exits);
		ProtocolSession.clearVector(exitsB);
		ProtocolSession.clearVector(points);

		ProtocolSession.clearVector(nodes);
		ProtocolSession.clearVector(labels);
		ProtocolSession.clearVector(notes);
		ProtocolSession.clearVector(alerts);
		ProtocolSession.clearVector(extras);

	}


	/**
	 * Vectors land in records by argument position, not by name. Turns, segsB and segsA go to the
	 * 111 record as 110, 116 and 109. Beacons, exit-to-park beacons and notes go to the 164 record
	 * as 165, 167 and 166. Start stops, stops and parking stops go to the 112 record as 108, 106
	 * and 107. The records are sent in the order 112, 111, 164 as request 413.
	 */
	public final void encode(long nb, Vector trkStartStopV,
			Vector trkPrkingStopV, Vector trkStopV, Vector trkTurnV, Vector trkSegsAV,
			Vector trkSegsBV, Vector trkBcnsV, Vector trkNotesV,
			Vector trkExitToParkBcnsV) 
	{
		TxNode trkRecV = buildRouteRecord(nb, trkTurnV, trkSegsBV, trkSegsAV);
		TxNode trkBcnV = buildCellRecord(nb, trkBcnsV, trkExitToParkBcnsV, trkNotesV);
		TxNode stopTrkRecV = buildStopRecord(nb, trkStartStopV, trkStopV, trkPrkingStopV);
		
		TxNode handleTree[] = {stopTrkRecV, trkRecV, trkBcnV};

		this.sendWithPayload(413, null, handleTree, null, 0);
	}


	private TxNode buildCellRecord(long nb, Vector trkStartStopV, Vector trkPrkingStopV, Vector trkStopV)
	{
		// Each record holds its type, then nb, then one child group per non-empty vector.
		TxNode txNode = new TxNode();
		txNode.addValue(164L);
		txNode.addValue(nb);

		addBeacons(trkStartStopV, txNode, 165);
		addBeacons(trkPrkingStopV, txNode, 167);
		addBeacons(trkStopV, txNode, 166);
		return txNode;
	}


	private TxNode buildRouteRecord(long nb, Vector trkTurnV, Vector trkBcnsV, Vector trkSegsAV)
	{
		TxNode txNode = new TxNode();
        txNode.addValue(111L);
		txNode.addValue(nb);

		addDescriptors(trkTurnV, txNode, 110);
		addDescriptors(trkBcnsV, txNode, 116);
		addDescriptors(trkSegsAV, txNode, 109);
		return txNode;
	}


	private TxNode buildStopRecord(long nb, Vector trkSegsBV, Vector trkNotesV, Vector trkStopsV)
	{
		TxNode txNode3 = new TxNode();
		txNode3.addValue(112L);
		txNode3.addValue(nb);

		addDescriptors(trkSegsBV, txNode3, 108);
		addDescriptors(trkNotesV, txNode3, 106);
		addDescriptors(trkStopsV, txNode3, 107);
		return txNode3;
	}


	/**
	 * Adds a child node tagged with the record code, holding one entry per element.
	 */
	private static void addBeacons(Vector trkBcnsV, TxNode txNode, int record)
	{
		// A null or empty vector adds no group, so a record may carry only its type and nb.
		if (trkBcnsV != null && trkBcnsV.size() > 0) {
			TxNode trkBcns = new TxNode();
			txNode.addChild(trkBcns);
			trkBcns.addValue((long) record);
			for (int i = 0; i < trkBcnsV.size(); i++) {
				// Elements must be PacketHeader, or the cast throws ClassCastException.
				Object pk = ((PacketHeader)trkBcnsV.elementAt(i)).toPacket();
				trkBcns.addChild(pk);
			}
		}
	}


	/**
	 * Adds a child node tagged with the record code, holding one entry per element.
	 */
	private static void addDescriptors(Vector trkV, TxNode txNode, int record)
	{
		if (trkV != null && trkV.size() > 0) {
			TxNode trkChild = new TxNode();
			txNode.addChild(trkChild);
			trkChild.addValue((long) record);
			for (int i = 0; i < trkV.size(); i++) {
				// Elements must be FavoritePlace, or the cast throws ClassCastException.
				Object dp = ((FavoritePlace)trkV.elementAt(i)).toRecord();
				trkChild.addChild(dp);
			}
		}
	}


    /**
     * Returns 5 for a null reply. Otherwise each reply child gives a tag (second value) and a
     * status (third value), and the child whose tag equals the request's record type sets
     * defaultCode and status. For example, a child with tag 413 and status 64 against a 413
     * request sets status 64 and is parsed. If no tag matches, the previous status is returned.
     */
    public final int processRecord(TxNode txNode, TxNode decoded) throws Exception 
    {
        if (txNode == null) {
        	return 5;
        }

        // record type of the request, matched against the reply records
        TxNode child0 = decoded.getChild(0);
        int thDrec = (int)child0.getValue(0);

        if (txNode.getChildCount() > 0)
            {
	            for (int i = 0; i < txNode.getChildCount(); i++)
	            {
	                TxNode txNode0 = txNode.getChild(i);
	                int tagVal = txNode0.getSecondValue();
	                int userDataTag = txNode0.getThirdValue();
	
	                if (thDrec == tagVal)
	                {
	                	this.defaultCode = tagVal;
	                	this.status = userDataTag;
	                }

	                // Parsing depends only on the child's own tag and status 64, not on whether it
	                // matched the request.
	                if (tagVal == 413) 
	                {
	                    if (userDataTag == 64)
	                    {
	                        parseProfile(txNode0);
	                    }
	                } 
	                
	                else if (tagVal == 412) 
	                {
	                    if (userDataTag == 64)
	                    {
	                        readPoints(txNode0);
	                    }
	                } 
	                
	                else if (tagVal == 411) 
	                {
	                    if (userDataTag == 64)
	                    {
	                        readTags(txNode0);
	                    }
	                }
	            }
            }
            return status;
    }

    /**
     * Parse track data
     * @param txNode
     */
    private void parseProfile(TxNode txNode) {
        // Only the three record types encode builds, 111, 164 and 112, are read; other children
        // are skipped.
        if (txNode != null && txNode.getChildCount() > 0) {
            for (int i = 0; i < txNode.getChildCount(); i++) {
                TxNode txNode0 = txNode.getChild(i);
                if (txNode0.getValue(0) == 111L || txNode0.getValue(0) == 164L
                		|| txNode0.getValue(0) == 112L) {
                    handleRecord(txNode0);
                }
            }
        }
    }

	private void handleRecord(TxNode txNode0)
	{
		long nb = txNode0.getValue(1);

		if (nb > lastTimestamp) {

			lastTimestamp = nb;
		}

		for (int k = 0; k < txNode0.getChildCount(); k++) {

			TxNode txNode1 = txNode0.getChild(k);

			if (txNode1 == null) {
				continue;
			}
				
			// Groups without entries are skipped before their code is read.
			if (txNode1.getChildCount() <= 0) {
				continue;
			}
			
			int rec = (int)txNode1.getValue(0);
			
			// Codes not listed, such as 106, fall through and are ignored.
			switch (rec) {

			case 108:
				readCoordinates(segments, txNode1);
				break;
			case 110:
				readCoordinates(stopsA, txNode1);
				break;
			case 116:
				readCoordinates(markers, txNode1);
				break;
			case 107:
				readCoordinates(segmentsB, txNode1);
				break;
			case 109:
				readCoordinates(stopsB, txNode1);
				break;
			case 165:
				readBeacons(entries, txNode1);
				break;
			case 166:
				readBeacons(exits, txNode1);
				break;
			case 167:
				readBeacons(exitsB, txNode1);
				break;
			default:
			}
		}	
	}


    /**
     * Expand coordinates into a vector of coordinates
     * @param vector Coordinate vector
     * @param txNode Tree node
     */
    private static void readCoordinates(Vector vector, TxNode txNode) {

        // Appends without clearing, so repeated replies accumulate until reset.
        if (txNode != null && txNode.getChildCount() > 0) {
            for (int i = 0; i < txNode.getChildCount(); i++) {
                TxNode txNode0 = txNode.getChild(i);
                FavoritePlace dp = FavoritePlace.fromRecord(txNode0);
                vector.addElement(dp);
            }
        }
    }
    
    /**
     * Expand beacons into a vector of beacons
     * @param vector Beacon vector
     * @param txNode Tree node
     */
    private static void readBeacons(Vector vector, TxNode txNode) {

        if (txNode != null && txNode.getChildCount() > 0) {
            for (int i = 0; i < txNode.getChildCount(); i++) {
                TxNode txNode0 = txNode.getChild(i);
                PacketHeader dp = PacketHeader.fromPacket(txNode0);
                vector.addElement(dp);
            }
        }
    }    

    /**
     * Read points
     * @param txNode
     */
    private void readPoints(TxNode txNode) {
        // nodes and labels are cleared only when the reply has children, so an empty reply leaves
        // the previous ones in place. Children typed 199 become FavoritePlace nodes, those typed
        // 195 become PacketHeader labels, and any other type is dropped.
        if (txNode != null && txNode.getChildCount() > 0) {

            ProtocolSession.clearVector(nodes);
            ProtocolSession.clearVector(labels);
            for (int i = 0; i < txNode.getChildCount(); i++) {
                TxNode txNode0 = txNode.getChild(i);
                if (txNode0.getValue(0) == 199L) {
                    FavoritePlace dp = FavoritePlace.fromRecord(txNode.getChild(i));
                    nodes.addElement(dp);
                } 
                else if (txNode0.getValue(0) == 195L) {
                    PacketHeader p = PacketHeader.fromPacket(txNode.getChild(i));
                    labels.addElement(p);
                }
            }
        }
    }

    /**
     * Read tags
     * @param txNode
     */
    private void readTags(TxNode txNode) {
        if (txNode != null && txNode.getChildCount() > 0) {

            // Every child becomes a point, replacing the previous list.
            ProtocolSession.clearVector(points);
            for (int i = 0; i < txNode.getChildCount(); i++) {
                FavoritePlace pr = FavoritePlace.fromRecord(txNode.getChild(i));
                points.addElement(pr);
            }
        }
    }   

}
