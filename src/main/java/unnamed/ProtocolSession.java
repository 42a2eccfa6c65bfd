/*
 * Sends requests to a server as trees of TxNode records and turns the reply's tagged records into
 * public fields that subclasses and a NetworkModel listener read. sendRequest clears per-response
 * state, builds a header carrying the request type, caller data and client description nodes,
 * optionally adds sample payloads, and passes the tree to NetworkManager. handleResponse takes a
 * reply and fills fields through parseRecords. It then lets the listener veto further work via
 * processRequest, runs the subclass's processRecord, and reports the resulting status to the
 * listener. A few fields are static and so shared by every session, and profile data is also
 * copied into ConfigStore.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ProtocolSession
{
    /**
     * Receives outcome callbacks; handleResponse and sendCode check it for null before calling
     * showAlert, onItem or onProgress.
     */
    public NetworkModel listener;
    /**
     * Source of every client string and setting that buildPayloads places into a request.
     */
    public AppInfo session;
    /**
     * Result of the last processRecord call, set to 1 before each call; handleResponse passes 1
     * and 5 to showAlert and any other value to onItem.
     */
    public int status = 1;
    public int defaultCode = 103;
    public boolean connected = false;
    /**
     * Set by parseRecords for most tags; tags 115, 120, 161, 168, 187, 189, 190, 211 and 212 leave
     * it untouched. When it is true, handleResponse first asks listener.processRequest whether to
     * continue.
     */
    public boolean hasData = false;
    /**
     * Filled from tag-33 children, keyed by each child's second value and holding its binary
     * bytes; children with null or empty binary are skipped. binaryParams follows the same rule
     * for tag 34.
     */
    public Hashtable intParams;
    public Hashtable binaryParams;
    public String accountName;
    public String accountSecret;
    public byte[] imageData;
    public boolean trialFlag;
    public boolean flagEnabled;
    public String versionString;
    /**
     * Forty-two values laid out by parseProfile and then copied into ConfigStore.
     */
    public int[] profileValues;
    public int[] extraInts;
    public byte[] sessionKey;
    /**
     * Eight columns of shorts, with one row per 16-byte block of a tag-20 profile child;
     * keyTable[c][i] comes from byte offset 16*i + 2*c.
     */
    public int[][] keyTable;
    public int[] codeList;
    public String titleText;
    public String bodyText;
    /**
     * Collects every tag-32 child of one response in arrival order. For most other tags, a later
     * child of the same tag replaces the earlier one.
     */
    public Vector pendingPrompts = null;
    public TxNode primaryPayload;
    public String messageTitle;
    public TxNode secondaryPayload;
    public String secondaryTitle;
    public TxNode tertiaryPayload = null;
    public String sectionName;
    public TxNode sectionPayload;
    public int[] sectionIds;
    public String[] sectionNames;
    public String[][] sectionItems;
    public String headerText;
    public TxNode headerPayload;
    public String footerText;
    public TxNode footerPayload;
    public String actionLabel;
    public TxNode actionPayload;
    public String hintText;
    public TxNode hintPayload;
    public String noticeText;
    public TxNode noticePayload;
    public TxNode extraPayload;
    public String tokenText;
    public TxNode tokenPayload;
    public Vector messages;
    public Vector profiles;
    public Vector recordList;
    public Vector entryList;
    public Vector entryRecords;
    public String serverText;
    public TxNode serverPayload;
    public TxNode dataPayload;
    public String promptText;
    public TxNode statusPayload;
    public String statusText;
    public byte[] rawBytes;
    public int[] rawInts;
    /**
     * A reset on any session clears errorTexts, errorPayload, lastError and serverMessage for all
     * sessions.
     */
    public static Hashtable errorTexts = null;
    public static TxNode errorPayload = null;
    public static String lastError = null;
    public static String serverMessage = null;
    /**
     * Highest sequence value seen in tags 52 and 27 across all sessions. It starts at -1 and reset
     * leaves it alone, so it only grows.
     */
    public static long maxSequence = -1L;
    /**
     * Stays -1 until a tag-212 child with at least two values supplies its second value.
     */
    public int resultCode = -1;

    /**
     * Clears per-response state before each request, including the static error and server-message
     * fields. profileValues, extraInts, codeList, statusPayload, statusText and maxSequence are
     * not cleared, so they keep earlier values when a new response lacks those tags.
     */
    public void reset()
    {
        status = 1;
        defaultCode = 103;
        hasData = false;
        intParams = null;
        binaryParams = null;
        accountName = null;
        accountSecret = null;
        imageData = null;
        entryList = null;
        entryRecords = null;
        recordList = null;
        trialFlag = false;
        flagEnabled = false;
        versionString = null;
        sessionKey = null;
        keyTable = null;
        pendingPrompts = null;
        primaryPayload = null;
        messageTitle = null;
        secondaryPayload = null;
        secondaryTitle = null;
        tertiaryPayload = null;
        sectionName = null;
        sectionIds = null;
        sectionNames = null;
        sectionPayload = null;
        sectionItems = null;
        headerText = null;
        headerPayload = null;
        footerText = null;
        footerPayload = null;
        actionLabel = null;
        actionPayload = null;
        hintText = null;
        hintPayload = null;
        noticeText = null;
        noticePayload = null;
        serverText = null;
        serverPayload = null;
        promptText = null;
        titleText = null;
        bodyText = null;
        extraPayload = null;
        messages = null;
        tokenPayload = null;
        profiles = null;
        dataPayload = null;
        errorPayload = null;
        errorTexts = null;
        serverMessage = null;
        lastError = null;
        connected = false;
        resultCode = -1;
    }

    public ProtocolSession(final NetworkModel listener, final AppInfo session) {
        this.listener = listener;
        this.session = session;
    }

    /**
     * Shortcut that sends no integer values, no child nodes and no sample payloads.
     */
    public final void send(final int requestType, final String[] texts) {
        this.sendWithPayload(requestType, texts, null, null, 0);
    }

    /**
     * Delegates to NetworkManager.flush and holds no state of its own.
     */
    public void releaseResources() {
        NetworkManager.flush();
    }

    /**
     * Overridable entry point that forwards to sendRequest with no integer values.
     */
    public void sendWithPayload(final int requestType, final String[] texts, final TxNode[] children, final Loadable loadable, final int loadId) {
        this.sendRequest(requestType, null, texts, children, loadable, loadId);
    }

    /**
     * The header's values are requestType followed by values; its messages are one per text; its
     * children are the caller's children and then the client nodes. Samples go into a separate
     * tag-51 child of root. For example, send(5, {"a"}) gives a header with values [5], messages
     * ["a"] and the five nodes from buildPayloads.
     */
    public final void sendRequest(final int requestType, final int[] values, final String[] texts, final TxNode[] children, final Loadable loadable, final int loadId) {
        // Clearing first stops fields from the previous response from being read as part of this
        // request's answer.
        this.reset();
        final TxNode root = new TxNode();
        final TxNode header = new TxNode();
        root.addChild(header);
        header.addValue(requestType);
        if (values != null) {
            for (int i = 0; i < values.length; ++i) {
                header.addValue(values[i]);
            }
        }
        if (texts != null) {
            for (int j = 0; j < texts.length; ++j) {
                header.addMessage(texts[j]);
            }
        }
        if (children != null) {
            for (int k = 0; k < children.length; ++k) {
                header.addChild(children[k]);
            }
        }
        // Samples are added only for a positive loadId with a non-null loadable; loadId 0 sends
        // none.
        if (loadId > 0 && loadable != null) {
            appendPayloads(root, loadable.getSamples(loadId));
        }
        // Client nodes follow the caller's children, so the caller's children keep the lowest
        // child indexes of the header.
        final Vector payloads = this.buildPayloads(requestType);
        if (payloads != null) {
            for (int l = 0; l < payloads.size(); ++l) {
                header.addChild(payloads.elementAt(l));
            }
        }
        // Hands the finished tree to NetworkManager together with this session.
        NetworkManager.request(root, this);
    }

    // Builds the client description nodes sent with every request; type 199 sends only the first two.
    private Vector buildPayloads(final int requestType) {
        // Every node carries its tag as value 0 and then positional fields, so inserting or
        // reordering a call shifts every later index. Tag 86 holds three codes and tag 82 seven
        // client strings. For types other than 199, tags 83, 87 and 85 follow, making five nodes
        // in all.
        final Vector<TxNode> vector = new Vector<TxNode>();
        final TxNode codesNode;
        (codesNode = new TxNode()).addValue(86L);
        codesNode.addMessage(this.session.getPrimaryCode());
        codesNode.addMessage(this.session.getSecondaryCode());
        codesNode.addMessage(this.session.getTertiaryCode());
        vector.addElement(codesNode);
        final TxNode clientNode;
        (clientNode = new TxNode()).addValue(82L);
        clientNode.addMessage(this.session.getCarrier());
        clientNode.addMessage(this.session.getPlatform());
        clientNode.addMessage(this.session.getAppVersion());
        clientNode.addMessage(this.session.getBrand());
        clientNode.addMessage(this.session.getBuildNumber());
        clientNode.addMessage("");
        clientNode.addMessage(this.session.getLoginType());
        vector.addElement(clientNode);
        if (requestType != 199) {
            final TxNode settingsNode;
            (settingsNode = new TxNode()).addValue(83L);
            // Four numeric settings become values 1 to 4 after the tag, and the locale is the
            // node's only message.
            settingsNode.addValue(this.session.getTimeoutSetting());
            settingsNode.addValue(this.session.getRetrySetting());
            settingsNode.addValue(this.session.getZero());
            settingsNode.addValue(this.session.getBufferSetting());
            settingsNode.addMessage(this.session.getLocale());
            vector.addElement(settingsNode);
            final TxNode userNode;
            (userNode = new TxNode()).addValue(87L);
            userNode.addMessage(this.session.getDeviceId());
            userNode.addMessage(this.session.getUserId());
            // Map height and width travel as decimal strings; a height of 320 becomes "320".
            userNode.addMessage(new StringBuffer().append("").append(this.session.getMapHeight()).toString());
            userNode.addMessage(new StringBuffer().append("").append(this.session.getMapWidth()).toString());
            userNode.addMessage(this.session.getSessionToken());
            userNode.addMessage(this.session.getAddressLine());
            userNode.addMessage(this.session.getCity());
            userNode.addMessage(this.session.getState());
            userNode.addMessage(this.session.getServerUrl());
            userNode.addMessage(this.session.getServerPath());
            userNode.addMessage(new StringBuffer().append("").append(this.session.getFakeTrafficFlag()).toString());
            userNode.addMessage(new StringBuffer().append("").append(this.session.getFakeTrafficFlag()).toString());
            userNode.addMessage(new StringBuffer().append("").append(this.session.getFakeTrafficFlag()).toString());
            userNode.addMessage(new StringBuffer().append("").append(this.session.getFakeTrafficFlag()).toString());
            userNode.addMessage(this.session.getLanguageName());
            userNode.addMessage(this.session.getLastLocation());
            userNode.addMessage(this.session.getUserName());
            userNode.addMessage(this.session.getPassword());
            vector.addElement(userNode);
            final TxNode serverNode;
            (serverNode = new TxNode()).addValue(85L);
            serverNode.addMessage(this.session.getRoamingCode());
            serverNode.addMessage(this.session.getMapServerUrl());
            serverNode.addMessage(this.session.getTrafficServerUrl());
            serverNode.addMessage(this.session.getSearchServerUrl());
            serverNode.addMessage(this.session.getUpdateServerUrl());
            serverNode.addMessage("");
            serverNode.addMessage(this.session.getCarrierSettings());
            vector.addElement(serverNode);
        }
        return vector;
    }

    /**
     * A null response or a non-zero error skips parsing and passes error straight to showAlert.
     * Exceptions from processRequest, processRecord and onItem are swallowed, but one from
     * showAlert propagates to the caller.
     */
    public void handleResponse(final TxNode response, final TxNode request, final int error) throws Exception {
        if (response != null && error == 0) {
            this.parseRecords(response);
            boolean processRequest = true;
            if (this.hasData) {
                try {
                    // If processRequest throws, the flag keeps its default of true and processing
                    // continues.
                    processRequest = this.listener.processRequest(this);
                }
                catch (Exception ignored) {}
            }
            // Setting status before the call means a processRecord that throws is reported as
            // status 1 through showAlert.
            this.status = 1;
            // When the listener returns false, nothing is reported for this response.
            if (processRequest) {
                try {
                    this.status = this.processRecord(response, request);
                }
                catch (Exception ignored) {}
                if (this.status == 1 || this.status == 5) {
                    if (null != this.listener) {
                        this.listener.showAlert(request, this.status);
                    }
                }
                else if (null != this.listener) {
                    try {
                        this.listener.onItem(request, this.status);
                    }
                    catch (Exception ignored) {}
                }
            }
        }
        else if (null != this.listener) {
            this.listener.showAlert(request, error);
        }
    }

    // Reads the 42 profile values from the node and its first child, then the tagged extra children.
    private void parseProfile(final TxNode node) {
        // Returns without touching any field when node is null.
        if (node == null) {
            return;
        }
        // versionString defaults to "0" when the node carries no messages.
        this.versionString = "0";
        if (node != null && node.getMessageCount() > 0) {
            this.versionString = node.getMessage(0);
        }
        // Indexes 0-11 come from node values 1-12, and 12-17 from node values 13-18 narrowed to
        // bytes. Indexes 18-21 come from child values 1-4, 22-27 from child values 5-10 as bytes,
        // and 28-41 from child values 11-24. Without a child, indexes 18-41 stay 0.
        this.profileValues = new int[42];
        for (int i = 1; i <= 12; ++i) {
            this.profileValues[i - 1] = (int)node.getValue(i);
        }
        for (int j = 13; j <= 18; ++j) {
            // The byte cast keeps only the low eight bits as a signed value, so 300 becomes 44 and
            // 200 becomes -56.
            this.profileValues[j - 1] = (byte)(int)node.getValue(j);
        }
        if (node.getChildCount() > 0) {
            final TxNode child = node.getChild(0);
            for (int k = 19; k <= 22; ++k) {
                this.profileValues[k - 1] = (int)child.getValue(k - 18);
            }
            for (int l = 23; l <= 28; ++l) {
                this.profileValues[l - 1] = (byte)(int)child.getValue(l - 18);
            }
            this.profileValues[28] = (int)child.getValue(11);
            this.profileValues[29] = (int)child.getValue(12);
            this.profileValues[30] = (int)child.getValue(13);
            this.profileValues[31] = (int)child.getValue(14);
            this.profileValues[32] = (int)child.getValue(15);
            this.profileValues[33] = (int)child.getValue(16);
            this.profileValues[34] = (int)child.getValue(17);
            this.profileValues[35] = (int)child.getValue(18);
            this.profileValues[36] = (int)child.getValue(19);
            this.profileValues[37] = (int)child.getValue(20);
            this.profileValues[38] = (int)child.getValue(21);
            this.profileValues[39] = (int)child.getValue(22);
            this.profileValues[40] = (int)child.getValue(23);
            this.profileValues[41] = (int)child.getValue(24);
            if (node.getChildCount() > 1) {
                // Children after the first are told apart by value 0; each known tag replaces its
                // field, and unknown tags are skipped.
                for (int index = 1; index < node.getChildCount(); ++index) {
                    final TxNode entry;
                    final int tag;
                    if ((tag = (int)(entry = node.getChild(index)).getValue(0)) == 26) {
                        // Value 0 is the tag, so an entry with five values yields four integers;
                        // the same holds for tags 16 and 57.
                        this.extraInts = new int[entry.getValueCount() - 1];
                        for (int i = 0; i < entry.getValueCount() - 1; ++i) {
                            this.extraInts[i] = (int)entry.getValue(i + 1);
                        }
                    }
                    else if (tag == 16) {
                        final int count = entry.getValueCount() - 1;
                        this.sessionKey = new byte[count];
                        for (int i = 0; i < count; ++i) {
                            this.sessionKey[i] = (byte)(int)entry.getValue(i + 1);
                        }
                    }
                    else if (tag == 20) {
                        // 16 bytes per row, read as eight shorts
                        if (entry.binary != null && entry.binary.length > 0) {
                            // The row count is length divided by 16, so a 40-byte block gives two
                            // rows and its last eight bytes are ignored.
                            final int rows = entry.binary.length >> 4;
                            this.keyTable = new int[8][rows];
                            for (int i = 0; i < rows; ++i) {
                                this.keyTable[0][i] = Geometry.readShort(entry.binary, i << 4);
                                this.keyTable[1][i] = Geometry.readShort(entry.binary, (i << 4) + 2);
                                this.keyTable[2][i] = Geometry.readShort(entry.binary, (i << 4) + 4);
                                this.keyTable[3][i] = Geometry.readShort(entry.binary, (i << 4) + 6);
                                this.keyTable[4][i] = Geometry.readShort(entry.binary, (i << 4) + 8);
                                this.keyTable[5][i] = Geometry.readShort(entry.binary, (i << 4) + 10);
                                this.keyTable[6][i] = Geometry.readShort(entry.binary, (i << 4) + 12);
                                this.keyTable[7][i] = Geometry.readShort(entry.binary, (i << 4) + 14);
                            }
                        }
                    }
                    else if (tag == 53) {
                        // Title and body are messages 0 and 1 of the tag-53 child.
                        this.titleText = entry.getMessage(0);
                        this.bodyText = entry.getMessage(1);
                    }
                    else if (tag == 57) {
                        this.codeList = new int[entry.getValueCount() - 1];
                        for (int i = 0; i < entry.getValueCount() - 1; ++i) {
                            this.codeList[i] = (int)entry.getValue(i + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks root's direct children in order and dispatches on value 0, using -1 for a child with
     * no values so that it matches no case. Unknown tags are skipped. Deeper levels are read only
     * where a case opens a child's own children.
     */
    public final void parseRecords(final TxNode root) {
        if (root == null) {
            return;
        }
        int index = 0;
        while (root.getChildCount() > 0 && index < root.getChildCount()) {
            final TxNode child;
            final int tag = ((child = root.getChild(index)).getValueCount() >= 1) ? ((int)child.getValue(0)) : -1;
            switch (tag) {
                case 31: {
                    this.hasData = true;
                    this.messageTitle = child.getMessage(0);
                    this.primaryPayload = child.getChild(0);
                    break;
                }
                case 32: {
                    this.hasData = true;
                    if (this.pendingPrompts == null) {
                        this.pendingPrompts = new Vector();
                    }
                    this.pendingPrompts.addElement(child);
                    break;
                }
                case 33: {
                    this.hasData = true;
                    this.intParams = new Hashtable();
                    for (int i = 0; child.getChildCount() > 0 && i < child.getChildCount(); ++i) {
                        final TxNode entry;
                        if ((entry = child.getChild(i)).binary != null && entry.binary.length > 0) {
                            this.intParams.put(new Integer(entry.getSecondValue()), entry.binary);
                        }
                    }
                    // connected is set only when the tag-33 node's second value is 160; only reset
                    // clears it.
                    if (child.getValueCount() > 1 && 160L == child.getValue(1)) {
                        this.connected = true;
                    }
                    break;
                }
                case 34: {
                    this.hasData = true;
                    this.binaryParams = new Hashtable();
                    for (int j = 0; child.getChildCount() > 0 && j < child.getChildCount(); ++j) {
                        final TxNode entry;
                        if ((entry = child.getChild(j)).binary != null && entry.binary.length > 0) {
                            this.binaryParams.put(new Integer(entry.getSecondValue()), entry.binary);
                        }
                    }
                    break;
                }
                case 56: {
                    this.hasData = true;
                    this.serverText = child.getMessage(0);
                    this.serverPayload = child;
                    break;
                }
                case 58: {
                    this.hasData = true;
                    break;
                }
                case 41: {
                    this.hasData = true;
                    this.trialFlag = true;
                    break;
                }
                case 151: {
                    this.hasData = true;
                    this.headerText = child.getMessage(0);
                    this.headerPayload = child;
                    break;
                }
                case 152: {
                    this.hasData = true;
                    this.actionLabel = child.getMessage(0);
                    this.actionPayload = child;
                    break;
                }
                case 153: {
                    this.hasData = true;
                    this.hintText = child.getMessage(0);
                    this.hintPayload = child;
                    break;
                }
                case 154: {
                    this.hasData = true;
                    this.noticeText = child.getMessage(0);
                    this.noticePayload = child;
                    break;
                }
                case 155: {
                    this.hasData = true;
                    this.promptText = child.getMessage(0);
                    break;
                }
                case 37: {
                    this.hasData = true;
                    final TxNode record = child;
                    // Name, secret and image bytes all come from the same first child of the
                    // tag-37 node.
                    final TxNode account = child.getChild(0);
                    this.accountName = account.getMessage(0);
                    this.accountSecret = account.getMessage(1);
                    this.imageData = record.getChild(0).binary;
                    break;
                }
                case 101: {
                    this.hasData = true;
                    this.secondaryPayload = child;
                    break;
                }
                case 102: {
                    this.hasData = true;
                    this.secondaryTitle = child.getMessage(0);
                    this.tertiaryPayload = child.getChild(0);
                    break;
                }
                case 187: {
                    this.messages = new Vector();
                    // messages becomes the item list that StringListReader reads from the whole
                    // tag-187 node.
                    this.messages = StringListReader.fromRecord(child).items;
                    break;
                }
                case 161: {
                    // Stored in a static field, so the text is visible to every session until the
                    // next reset.
                    ProtocolSession.lastError = child.getMessage(0);
                    break;
                }
                case 42: {
                    this.hasData = true;
                    this.flagEnabled = true;
                    break;
                }
                case 46: {
                    this.hasData = true;
                    this.parseProfile(child);
                    // Only non-null results are copied into the ConfigStore singleton, where they
                    // replace the stored arrays.
                    if (this.profileValues != null) {
                        ConfigStore.getInstance().profileValues = this.profileValues;
                    }
                    if (this.extraInts != null) {
                        ConfigStore.getInstance().extraInts = this.extraInts;
                    }
                    if (this.keyTable != null) {
                        ConfigStore.getInstance().keyTable = this.keyTable;
                    }
                    if (this.codeList != null) {
                        ConfigStore.getInstance().codeList = this.codeList;
                    }
                    break;
                }
                case 113: {
                    this.hasData = true;
                    break;
                }
                case 211: {
                    ProtocolSession.serverMessage = child.getMessage(0);
                    if (child.getMessageCount() > 1) {
                        child.getMessage(1);
                    }
                    if (child.getMessageCount() > 2) {
                        child.getMessage(2);
                    }
                    if (child.getMessageCount() > 3) {
                        child.getMessage(3);
                    }
                    break;
                }
                case 212: {
                    if (child.getValueCount() > 1) {
                        // resultCode changes only when the node has at least two values.
                        this.resultCode = (int)child.getValue(1);
                        break;
                    }
                    break;
                }
                case 190: {
                    this.extraPayload = child;
                    break;
                }
                case 189: {
                    if (child.getChildCount() > 0) {
                        this.tokenPayload = child.getChild(0);
                        break;
                    }
                    break;
                }
                case 168: {
                    child.getValue(1);
                    // Each child becomes one ProfileEntry in order; because the vector is new,
                    // entries from an earlier tag-168 child in the same response are dropped.
                    this.profiles = new Vector();
                    for (int k = 0; k < child.getChildCount(); ++k) {
                        final ProfileEntry profileEntry = ProfileEntry.parse(child.getChild(k));
                        this.profiles.addElement(profileEntry);
                    }
                    break;
                }
                case 120: {
                    this.statusPayload = child;
                    if (child.getMessageCount() > 0) {
                        this.statusText = child.getMessage(0);
                        break;
                    }
                    break;
                }
                case 115: {
                    if (child.getChildCount() > 0) {
                        // errorTexts pairs value i with message i of the first child. For example,
                        // values [3, 7] with messages ["x", "y"] give 3 to "x" and 7 to "y", and a
                        // repeated code overwrites the earlier text.
                        ProtocolSession.errorPayload = child.getChild(0);
                        ProtocolSession.errorTexts = new Hashtable();
                        for (int l = 0; l < ProtocolSession.errorPayload.getValueCount(); ++l) {
                            final int code = (int)ProtocolSession.errorPayload.getValue(l);
                            final String s = ProtocolSession.errorPayload.getMessage(l);
                            ProtocolSession.errorTexts.put(new Integer(code), s);
                        }
                        break;
                    }
                    break;
                }
                case 59:
                // Tags 59 and 233 share dataPayload, so whichever appears later wins.
                case 233: {
                    this.hasData = true;
                    this.dataPayload = child;
                    break;
                }
                case 216: {
                    this.hasData = true;
                    this.footerText = child.getMessage(0);
                    this.footerPayload = child;
                    break;
                }
                case 52: {
                    this.hasData = true;
                    // Value 1 is the sequence number; maxSequence rises only when this number is
                    // larger, so an older response cannot lower it.
                    final long sequence = child.getValue(1);
                    if (sequence > ProtocolSession.maxSequence) {
                        ProtocolSession.maxSequence = sequence;
                    }
                    // Children tagged 199 become FavoritePlace entries and those tagged 195 become
                    // PacketHeader records; other tags and null children are skipped. Both vectors
                    // stay null when the node has no children.
                    if (child.getChildCount() > 0) {
                        this.entryRecords = new Vector();
                        this.recordList = new Vector();
                        for (int i = 0; i < child.getChildCount(); ++i) {
                            final TxNode entry;
                            if ((entry = child.getChild(i)) != null) {
                                if (entry.getValue(0) == 199L) {
                                    this.entryRecords.addElement(FavoritePlace.fromRecord(entry));
                                }
                                else if (entry.getValue(0) == 195L) {
                                    this.recordList.addElement(PacketHeader.fromPacket(entry));
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
                case 27: {
                    final long sequence;
                    if ((sequence = child.getValue(1)) > ProtocolSession.maxSequence) {
                        ProtocolSession.maxSequence = sequence;
                    }
                    this.hasData = true;
                    if (child.getChildCount() > 0) {
                        this.entryList = new Vector();
                        // Unlike tag 52, every child here is converted to a FavoritePlace without
                        // checking its tag.
                        for (int i = 0; i < child.getChildCount(); ++i) {
                            final TxNode entry = child.getChild(i);
                            this.entryList.addElement(FavoritePlace.fromRecord(entry));
                        }
                        break;
                    }
                    break;
                }
                case 150: {
                    this.hasData = true;
                    this.sectionName = child.getMessage(0);
                    this.sectionPayload = child;
                    this.sectionIds = new int[child.getChildCount()];
                    this.sectionNames = new String[child.getChildCount()];
                    this.sectionItems = new String[child.getChildCount()][];
                    for (int i = 0; i < child.getChildCount(); ++i) {
                        final TxNode section = child.getChild(i);
                        this.sectionIds[i] = (int)section.getValue(0);
                        this.sectionNames[i] = section.getMessage(0);
                        // Message 0 of each section is its name and the rest are its items, stored
                        // at the same index i as the section's id. Messages ["Name", "a", "b"]
                        // give the name "Name" and the items ["a", "b"].
                        final int itemCount = section.getMessageCount() - 1;
                        this.sectionItems[i] = new String[itemCount];
                        for (int k = 1; k <= itemCount; ++k) {
                            this.sectionItems[i][k - 1] = section.getMessage(k);
                        }
                    }
                    break;
                }
            }
            ++index;
        }
    }

    // Replaces any existing tag-51 child of root with a new one holding the given payloads.
    public static void appendPayloads(final TxNode root, final Vector payloads) {
        // A null or empty vector does nothing, leaving any existing tag-51 child in place, and
        // only the first tag-51 child is removed. PersistentState elements go through toRecord,
        // byte arrays are parsed from offset 0, and TxNodes are added unchanged; other types and
        // null results are dropped. Once payloads are present, root is used without a null check.
        if (payloads != null && payloads.size() > 0) {
            if (root != null && root.getChildCount() > 0) {
                for (int i = 0; i < root.getChildCount(); ++i) {
                    if (root.getChild(i).getValue(0) == 51L) {
                        root.removeChild(i);
                        break;
                    }
                }
            }
            final TxNode container;
            (container = new TxNode()).addValue(51L);
            root.addChild(container);
            for (int j = 0; j < payloads.size(); ++j) {
                final Object element = payloads.elementAt(j);
                TxNode payload = null;
                if (element instanceof PersistentState) {
                    payload = PersistentState.toRecord((PersistentState)element);
                }
                else if (element instanceof byte[]) {
                    payload = TxNode.parse((byte[])element, 0);
                }
                else if (element instanceof TxNode) {
                    payload = (TxNode)element;
                }
                if (payload != null) {
                    container.addChild(payload);
                }
            }
        }
    }

    /**
     * Subclasses interpret the parsed response, and the returned status decides between showAlert
     * (for 1 or 5) and onItem.
     */
    public abstract int processRecord(final TxNode response, final TxNode request) throws Exception;

    /**
     * Forwards progress to the listener's onProgress when a listener is set.
     */
    public final void sendCode(final int type, final int progress) throws Exception {
        if (this.listener != null) {
            this.listener.onProgress(progress);
        }
    }

    /**
     * Empties the vector in place; null is accepted and ignored.
     */
    public static void clearVector(final Vector vector) {
        if (vector != null) {
            vector.removeAllElements();
        }
    }
}
