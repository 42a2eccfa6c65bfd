/*
 * Sends location updates as requests 200 and 201 and parses the replies. Both senders put the
 * latitude, longitude and record id into the first three parameters as decimal strings, followed
 * by any extra ones. processRecord collects map tiles and reads status records. A status-64 reply
 * to 200 fills routeSteps, a status-64 reply to 201 fills routePoints, and both set routeType.
 * reset clears every parsed result.
 */
package unnamed;

import java.util.Vector;

public final class RouteParser extends ProtocolSession {
    public Vector segments;
    public Vector routeSteps;
    public Vector routePoints;
    public int routeType;

    public RouteParser(NetworkModel connection,
                       AppInfo appInfo) {
        super(connection, appInfo);
    }

    /**
     * With one extra value the array has four entries, the extra one at index 3; with null or none
     * it has exactly three.
     */
    public final void sendLocationUpdate(int latitude, int longitude, int recordId,
                                         String[] additionalParams) {
        String[] params = null;
        if (additionalParams != null && additionalParams.length > 0) {
            params = new String[3 + additionalParams.length];
            for (int i = 3; i < params.length; i++) {
                params[i] = additionalParams[i - 3];
            }
        } else {
            params = new String[3];
        }

        params[0] = new StringBuffer().append("").append(latitude).toString();
        params[1] = new StringBuffer().append("").append(longitude).toString();
        params[2] = new StringBuffer().append("").append(recordId).toString();

        send(200, params);
    }

    /**
     * Builds the same parameters as sendLocationUpdate, but sends request 201 with the given
     * callback state and priority.
     */
    public final void sendLocationUpdateWithCallback(int latitude, int longitude, int recordId,
                                                     String[] additionalParams, Loadable state,
                                                     int priority) {
        String[] params = null;
        if (additionalParams != null && additionalParams.length > 0) {
            params = new String[3 + additionalParams.length];
            for (int i = 3; i < params.length; i++) {
                params[i] = additionalParams[i - 3];
            }
        } else {
            params = new String[3];
        }

        params[0] = new StringBuffer().append("").append(latitude).toString();
        params[1] = new StringBuffer().append("").append(longitude).toString();
        params[2] = new StringBuffer().append("").append(recordId).toString();

        sendWithPayload(201, params, null, state, priority);
    }

    /**
     * Returns 5 when there is no request record. Otherwise it reads the expected code from the
     * first value of the response's first child and scans the request record's children in order.
     */
    public final int processRecord(TxNode requestRecord, TxNode responseRecord)
            throws Exception {

        if (requestRecord == null) {
            return 5;
        }

        int requestStatusCode = (int) responseRecord.getChild(0).getValue(0);
        TxNode root = requestRecord;
        if (root.getChildCount() > 0) {
            // segments is replaced only when there are children, so a record with none leaves
            // earlier tiles in place.
            segments = new Vector();

            for (int i = 0; i < root.getChildCount(); i++) {
                TxNode record;
                // Records of type 1235 or 1234 that carry binary data become map tiles, with value
                // 1 as the key and value 2 as the level; those without data are skipped.
                if ((record = root.getChild(i)).getFirstValue() == 1235
                        || record.getFirstValue() == 1234) {
                    byte[] thumbnail = record.binary;
                    long key = record.getValue(1);
                    int level = (int) record.getValue(2);
                    if (thumbnail != null) {
                        MapTile tile = new MapTile();
                        tile.key = key;
                        tile.level = level;
                        tile.raw = thumbnail;
                        segments.addElement(tile);
                    }
                }

                // A first value of 0 marks a status record, whose second and third values are the
                // code and the status.
                if (0 == (int) record.getValue(0)) {
                    int statusCodeInRecord = record.getSecondValue();
                    int statusInRecord = record.getThirdValue();

                    // Code and status are stored only when the code matches the expected one;
                    // otherwise this.status stays as it was.
                    if (requestStatusCode == statusCodeInRecord) {
                        defaultCode = statusCodeInRecord;
                        status = statusInRecord;
                    }

                    // Status 65 returns at once, even when the code did not match.
                    if (statusInRecord == 65) {
                        TxNode errorRoot;
                        if ((errorRoot = record.getChild(0)) != null
                                && errorRoot.getMessageCount() > 0) {
                            errorRoot.getMessage(0);
                        }
                        return statusInRecord;
                    }

                    TxNode responseRoot;
                    if (statusCodeInRecord == 200) {
                        responseRoot = record.getChild(0);
                        // Only status 64 fills results, but any record with code 200 or 201 ends
                        // the scan at the break.
                        if (statusInRecord == 64) {
                            responseRoot.getValue(0);
                            routeType = (int) responseRoot.getValue(1);
                            responseRoot.getValue(2);
                            routeSteps = new Vector();
                            for (int j = 0; j < responseRoot.getChildCount(); j++) {
                                ModuleInfo event =
                                        ModuleInfo.parse(responseRoot.getChild(j));
                                routeSteps.addElement(event);
                            }
                        }
                        break;
                    }
                    if (statusCodeInRecord == 201) {
                        responseRoot = record.getChild(0);
                        if (statusInRecord == 64) {
                            routeType = (int) responseRoot.getValue(0);
                            routePoints = new Vector();
                            for (int j = 0; j < responseRoot.getChildCount(); j++) {
                                TrafficIncident incident =
                                        TrafficIncident.fromRecord(responseRoot.getChild(j));
                                routePoints.addElement(incident);
                            }
                        }

                        break;
                    }
                }
            }
        }

        // Returns the status field, which keeps its earlier value when no status record matched.
        return this.status;
    }

    /**
     * Clears the parsed steps, points, tiles and route type after the base reset.
     */
    public final void reset() {
        super.reset();

        routeSteps = null;
        routePoints = null;
        routeType = 0;
        segments = null;
    }
}
