/*
 * Sends numbered requests through the inherited sendWithPayload, each as an array of string values
 * and optional node payloads. processRecord reads the matching responses into public fields for
 * callers to pick up, and it stores only parts whose status is 64. Named binary resources from
 * entry 230 go into a cache, which handleResponse uses to attach image data to the inventory and
 * buildings lists before the base class handles the response. The static inRequest flag is set by
 * releaseResources and cleared by every send through this class.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds requests 406 to 417 and parses their responses.
 */
public final class ServerSession extends ProtocolSession {

    /**
     * Read only by reset and handleResponse here; its elements must be PoiRatingInfo, because
     * cacheVectorItems casts them.
     */
    public Vector inventory;
    /**
     * Replaced with a new list of PoiRatingInfo on each 407 response carrying entry 198 with
     * status 64.
     */
    public Vector buildings;
    public Vector itemList;
    public Vector effectList;
    public int mapWidth;
    public int mapHeight;
    /**
     * Command id and status of the response node whose command matches the request's; resultCode2
     * is also what processRecord returns.
     */
    public int messageType;
    public int resultCode2;
    public ReviewSummary playerInfo;
    public Review statusInfo;
    public Vector rankList;
    public int sessionTime;
    /**
     * The entry 197 node itself, kept alongside mapWidth and mapHeight, which come from its third
     * and fourth values.
     */
    public TxNode rootNode;
    // set by releaseResources, cleared when a request is sent
    public static boolean inRequest = false;
    /**
     * Maps a resource name to its bytes from entry 230; created lazily, and emptied rather than
     * dropped by reset.
     */
    private Hashtable resourceCache;

    public ServerSession(NetworkModel connection, AppInfo session) {
        super(connection, session);
    }

    public final void reset() {
        // Only the lists, rootNode, mapWidth and the cache contents are cleared; the other result
        // fields keep their last values.
        super.reset();
        this.inventory = null;
        this.buildings = null;
        this.itemList = null;
        this.effectList = null;
        this.rankList = null;
        this.rootNode = null;
        this.mapWidth = 0;
        if (null != this.resourceCache) {
            this.resourceCache.clear();
        }
    }

    /**
     * Sends request 407 with the given values and location.
     */
    public final void sendNamedRecord(String user, int aupBfr, int snuSuf, Location currHandle, int currSetting, int repAdvisory, int scrollDelta, int navAid, int comAm, int hs) {
        // Numbers become strings by concatenation with an empty string, in the order of the nine
        // values listed; the location travels separately as a serialized node.
        this.sendWithPayload(407,
                new String[]{user, "" + aupBfr, "" + snuSuf, "" + currSetting,
                    "" + (repAdvisory), "" + scrollDelta, "" + navAid, "" + comAm,
                    "" + hs},
                new TxNode[]{currHandle.serialize()}, null, 0);
    }

    /**
     * Sends request 407 with the given values.
     */
    public final void sendExtendedRecord(String user, int mtteEnc, int skepTlhicNu, int naump, int ip, int cotor, int spenk, int supermech, int humvee, int rot, int vwalContenderSlot, int eleventh, int twelfth, int denverPb,
            int fourteenth, int fifteenth) {

        // Sixteen string values and no node payload.
        this.sendWithPayload(407,
                new String[]{user, "" + mtteEnc, "" + skepTlhicNu, "" + naump, "" + ip,
                    "" + (cotor),
                    "" + spenk, "" + supermech, "" + humvee, "" + rot,
                    "" + vwalContenderSlot, "" + (eleventh), "" + twelfth,
                    "" + denverPb, "" + fourteenth, "" + fifteenth},
                null, null, 0);
    }

    /**
     * Sends request 406 for the given id.
     * @param user
     */
    public final void sendTime(long user) {

        this.sendWithPayload(406,
                new String[]{"" + user}, null,
                null, 0);
    }

    /**
     * Sends request 408 for the entries from `bottom' to `bottom + count'.
     */
    public final void sendRange(long top, int bottom, int count) {

        // The third value is the end index, not the count: bottom 20 with count 10 sends "20" and
        // "30".
        this.sendWithPayload(408,
                new String[]{"" + top, "" + bottom, "" + (bottom + count)},
                null, null, 0);
    }

    /**
     * Sends request 409 with the two given ids.
     */
    public final void sendPair(long user, long source) {

        this.sendWithPayload(409,
                new String[]{"" + user, "" + source},
                null, null, 0);
    }

    /**
     * Sends request 410 with the given id and value.
     */
    public final void sendCount(long userId, int score) {
        this.sendWithPayload(410,
                new String[]{"" + userId, "" + score},
                null, null, 0);

    }

    public final void sendHandle(OfferRecord offer) {
        // No string values, only the offer as a single node.
        this.sendWithPayload(417,
                null, new TxNode[]{offer.toPacket()}, null, 0);
    }

    /**
     * Clears the in-request flag before passing the request on.
     */
    public final void sendWithPayload(int commandId, String[] nameValueStrings, TxNode[] documentData, Loadable completionListener, int postData) {
        // Cleared before delegating, so inRequest is false from the moment any request leaves this
        // class until releaseResources runs.
        ServerSession.inRequest = false;
        super.sendWithPayload(commandId, nameValueStrings, documentData, completionListener, postData);
    }

    public final void releaseResources() {
        ServerSession.inRequest = true;
        super.releaseResources();
    }

    public final void handleResponse(TxNode doc, TxNode root, int errFlags) throws Exception {
        // Image data is attached from whatever the cache holds at this point, before the base
        // class processes the new response.
        this.cacheVectorItems(this.inventory);
        this.cacheVectorItems(this.buildings);
        super.handleResponse(doc, root, errFlags);
    }

    public final int processRecord(TxNode commandPacket, TxNode originalRequest) {

        if (null == commandPacket) {
            // A missing response yields 5 and leaves the stored results untouched.
            return 5;
        }
        // The request's command id is the first value of its first child.
        int targetCommand = (int) originalRequest.getChild(0).getValue(0);

        int child;
        if (commandPacket.getChildCount() > 0) {
            for (child = 0; child < commandPacket.getChildCount(); child++) {
                TxNode commandNode = commandPacket.getChild(child);
                // Each child node carries its command id as second value and its status as third.
                int command = commandNode.getSecondValue();
                int status = commandNode.getThirdValue();
                if (targetCommand == command) {
                    this.messageType = command;
                    this.resultCode2 = status;
                }

                // Each command branch below ends the loop with break, so only the first node for
                // 406 to 410 or 417 is parsed; nodes with any other command are passed over.
                if (command == 407) {
                    for (int i = 0; i < commandNode.getChildCount(); i++) {
                        TxNode paramNode = commandNode.getChild(i);
                        // Each sub-entry has an id as first value and its own status as second
                        // value; only status 64 is taken.
                        int paramId = paramNode.getFirstValue();
                        int paramStatus = (int) paramNode.getValue(1);
                        if (paramId == 197) {
                            if (64 == paramStatus) {
                                // A successful 197 entry overrides the status stored for the
                                // request with 64.
                                this.resultCode2 = paramStatus;
                                this.mapWidth = (int) paramNode.getValue(2);
                                this.mapHeight = (int) paramNode.getValue(3);
                                this.rootNode = paramNode;
                            }
                        } else if (paramId == 198) {
                            if (64 == paramStatus) {
                                // A fresh list replaces the old one even when the entry has no
                                // children, leaving it empty.
                                this.buildings = new Vector();
                                if (paramNode.getChildCount() > 0) {
                                    for (int j = 0; j < paramNode.getChildCount(); j++) {
                                        this.buildings.addElement(PoiRatingInfo.deserialize(paramNode.getChild(j)));
                                    }
                                }
                            }
                        } else if (paramId == 200) {
                            if (64 == paramStatus) {
                                this.itemList = new Vector();
                                if (paramNode.getChildCount() > 0) {
                                    for (int j = 0; j < paramNode.getChildCount(); j++) {
                                        this.itemList.addElement(ReviewSummary.parse(paramNode.getChild(j)));
                                    }
                                }
                            }
                        } else if (paramId == 201) {
                            if (64 == paramStatus) {
                                this.effectList = new Vector();
                                if (paramNode.getChildCount() > 0) {
                                    for (int j = 0; j < paramNode.getChildCount(); j++) {
                                        this.effectList.addElement(OfferRecord.fromPacket(paramNode.getChild(j)));
                                    }
                                }
                            }
                        } else if (paramId == 230) {
                            if (64 == paramStatus) {
                                if (null == this.resourceCache) {
                                    this.resourceCache = new Hashtable();
                                }
                                paramNode.getValue(2);
                                paramNode.getValue(3);
                                if (paramNode.getChildCount() > 0) {
                                    for (int j = 0; j < paramNode.getChildCount(); j++) {

                                        TxNode mapNode = paramNode.getChild(j);
                                        String nodeName = mapNode.getMessage(0);
                                        byte[] bi = mapNode.binary;
                                        // Hashtable.put rejects null, so every child needs a name
                                        // and binary data; a repeated name keeps the last bytes.
                                        this.resourceCache.put(nodeName, bi);
                                    }
                                }
                            }
                        }
                    }
                    break;
                } else if (command == 406) {
                    // These branches test resultCode2, which holds this node's status only when
                    // its command matched the request; otherwise it keeps an earlier value.
                    if (64 == this.resultCode2) {
                        this.playerInfo = ReviewSummary.parse(commandNode.getChild(0));
                    }
                    break;
                } else if (command == 408) {
                    // The list is renewed before the status test, so a failed 408 leaves rankList
                    // empty rather than null.
                    this.rankList = new Vector();
                    if (64 == this.resultCode2) {
                        for (int i = 0; i < commandNode.getChildCount(); i++) {
                            ReviewEntry rankValue = ReviewEntry.parse(commandNode.getChild(i));
                            this.rankList.addElement(rankValue);
                        }
                    }
                    break;
                } else if (command == 409) {
                    if (64 == this.resultCode2) {
                        this.statusInfo = Review.parse(commandNode.getChild(0));
                    }
                    break;
                } else if (command == 410) {
                    if (64 == this.resultCode2) {
                        // Taken from the first value of the node's first child, narrowed to int.
                        this.sessionTime = (int) commandNode.getChild(0).getValue(0);
                    }
                    break;
                } else if (command == 417) {
                    if (64 == this.resultCode2) {
                        commandNode.getMessage(0);
                    } else {
                        commandNode.getMessage(0);
                    }
                    break;
                }
            }
        }
        // If no node matched the request, this is the value left by an earlier call or by reset.
        return this.resultCode2;
    }

    private byte[] lookupResource(String resPath) {
        if (null != this.resourceCache) {
            // Null when the name has no entry.
            return (byte[]) this.resourceCache.get(resPath);
        }
        return (null);
    }

    private void cacheVectorItems(Vector vec) {
        // Nothing happens until an entry 230 has put at least one resource in the cache.
        if (null != this.resourceCache && this.resourceCache.size() > 0) {
            if (null != vec) {

                for (int i = 0; i < vec.size(); i++) {

                    PoiRatingInfo pre = (PoiRatingInfo) vec.elementAt(i);
                    String url = pre.poi.brand;
                    if (null != url) {
                        // The brand and extraA lookups discard their results; only the last lookup
                        // is stored.
                        this.lookupResource(url);
                    }
                    if (null != pre.poi.address) {
                        Location m = pre.poi.address;
                        String localFile = m.extraA;
                        this.lookupResource(localFile);
                        // The key joins address and city with a comma and space, so "A" and "B"
                        // give "A, B"; imageData becomes null when no entry matches.
                        localFile = m.address + ", " + m.city;
                        m.imageData = this.lookupResource(localFile);
                    }
                }
            }
        }
    }
}
