/*
 * Sends numbered requests through the inherited send and sendRequest, and interprets replies in
 * processRecord. processRecord walks the children of the reply, reads each child's code and
 * status, and updates public fields such as title, url, closed, hasMedia, nodeRef and pendingText.
 * For most codes, status 64 selects one branch and other statuses copy a message into title.
 * Replies with code 403 also move a depth stack made of depth, currentDepth and depthStack, which
 * popIfNested and sendBack use to request an earlier level. reset clears only closed, hasMedia,
 * inMarkup and url, so the depth fields and title survive it.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class ResponseParser extends ProtocolSession {
    public String title;
    public String subtitle;
    public boolean closed = false;
    public boolean hasMedia = false;
    public boolean inMarkup = false;
    public TxNode nodeRef = null;
    public String url = null;
    /**
     * The level sendBack asks for; it is replaced by the level a 403 reply reports, or by 0 when
     * the reply carries none.
     */
    public int depth = 0;
    /**
     * The level left by the last forward move; 0 makes popIfNested do nothing.
     */
    public int currentDepth = 0;
    /**
     * Holds Integer levels, pushed when a 403 reply moves forward and popped when one moves back.
     */
    public Stack depthStack = new Stack();
    /**
     * True after the last 403 reply moved back to a stacked level.
     */
    public boolean restoring = false;
    /**
     * Text of the last 112 reply, or "" when that reply carried no message.
     */
    public String pendingText = "";

    public ResponseParser(NetworkModel e, AppInfo appInfo) {
        super(e, appInfo);
    }

    public final void reset() {
        super.reset();
        this.closed = false;
        this.hasMedia = false;
        this.inMarkup = false;
        this.url = null;
    }

    public final void sendNavigate(String str) {
        send(301, new String[]{str});
    }

    /**
     * Sends code 1 with nine strings: positions 5 and 6 are "0", positions 7 and 8 are empty, and
     * the last is index as decimal text, so index 7 gives "7".
     */
    public final void sendRecord(String str, String name, String id, String value, int index) {
        send(1, new String[]{str, name, id, value, "0", "0", "", "", new StringBuffer().append("").append(index).toString()});
    }

    /**
     * Uses the same code 1 as sendRecord but with only four strings, in the order id then name.
     */
    public final void sendItem(String str, String id, String name, String value) {
        send(1, new String[]{str, id, name, value});
    }

    public final void sendEvent(String str) {
        send(2, new String[]{str});
    }

    public final void sendRefresh() {
        send(112, null);
    }

    /**
     * Puts all indices as text first and the values after them, so indices {2,5} with values
     * {"a","b"} give {"2","5","a","b"}. values needs at least as many entries as indices, or the
     * loop throws ArrayIndexOutOfBoundsException.
     */
    public final void sendMixed(int[] indices, String[] values) {
        int length = indices.length;
        String[] data = new String[2 * length];
        for (int i = 0; i < length; i++) {
            data[i] = new StringBuffer().append("").append(indices[i]).toString();
            data[length + i] = values[i];
        }
        send(3, data);
    }

    public final void sendPause() {
        send(111, null);
    }

    public final void sendBack() {
        sendRequest(403, new int[]{this.depth}, null, null, null, 0);
    }

    /**
     * A request goes out only when currentDepth is non-zero and the stack is non-empty, and it
     * asks for the level on top of the stack. The stack is not popped here; processRecord pops it
     * when the 403 reply arrives.
     */
    public final boolean popIfNested() {
        boolean hasStack;
        if ((hasStack = this.currentDepth != 0 && this.depthStack.size() > 0)) {
            sendRequest(403, new int[]{((Integer) this.depthStack.peek()).intValue()}, null, null, null, 0);
        }
        return hasStack;
    }

    public final void sendSubmit() {
        send(416, null);
    }

    /**
     * Returns 5 when there is no reply. Otherwise the first child of the request supplies the code
     * that was asked for, and a reply child with that same code sets defaultCode and status. The
     * return value is whatever status the children last set, so with no matching child it keeps
     * its earlier value.
     */
    public final int processRecord(TxNode node, TxNode request) {
        if (node == null) {
            return 5;
        }
        TxNode requestHead = request.getChild(0);
        int key = (int) requestHead.getValue(0);
        if (node.getChildCount() > 0) {
            // Children with codes 403, 416, 1, 2, 3 or 301 end the loop after their branch,
            // skipping later children and the code-37 check; children with other codes continue to
            // the next child.
            for (int i = 0; i < node.getChildCount(); i++) {
                TxNode child = node.getChild(i);
                int txtCode = child.getSecondValue();
                int status = child.getThirdValue();
                if (key == txtCode) {
                    this.defaultCode = txtCode;
                    this.status = status;
                }
                int j;
                if (txtCode == 403) {
                    if (status == 64) {
                        boolean found = false;
                        // The whole reply, not just this child, is searched for a node whose first
                        // value is 160; that node's first child holds the new depth at value 1.
                        for (j = 0; j < node.getChildCount(); j++) {
                            TxNode txRoot = node.getChild(j);
                            if (txRoot.getValueCount() > 0 && txRoot.getValue(0) == 160L) {
                                TxNode txEl = txRoot.getChild(0);
                                int newDepth = (int) txEl.getValue(1);
                                found = true;
                                // A forward move needs the new depth to be at least depth and
                                // currentDepth to be at most depth. For example, depth 2,
                                // currentDepth 1, newDepth 3 pushes 1 and sets currentDepth 2 and
                                // depth 3. Any other case takes currentDepth from the top of the
                                // stack, pops it, and sets restoring.
                                if (this.depth <= newDepth && this.currentDepth <= this.depth) {
                                    this.depthStack.push(new Integer(this.currentDepth));
                                    this.currentDepth = this.depth;

                                    this.restoring = false;
                                } else {
                                    this.currentDepth = ((Integer) this.depthStack.peek()).intValue();
                                    this.depthStack.pop();
                                    this.restoring = true;
                                }
                                this.depth = newDepth;
                                break;
                            }
                        }
                        // With no 160 node the reply counts as a forward move to depth 0.
                        if (!found) {
                            this.depthStack.push(new Integer(this.currentDepth));
                            this.currentDepth = this.depth;
                            this.depth = 0;
                            this.restoring = false;
                        }
                        this.messages = new Vector();
                        // Each child is expected to be a string-list record with first value 187,
                        // because fromRecord returns null otherwise. Only the last child's list
                        // remains in messages.
                        for (int j2 = 0; j2 < child.getChildCount(); j2++) {
                            TxNode childNode = child.getChild(j2);
                            this.messages = StringListReader.fromRecord(childNode).items;
                        }
                    }
                    break;
                } else if (txtCode == 416) {
                    if (status == 64) {
                        // The last grandchild entry whose first value is 4 becomes nodeRef; if
                        // none matches, nodeRef keeps its old value.
                        for (int k = 0; k < child.getChildCount(); k++) {
                            TxNode blockNode = child.getChild(k);
                            for (int l = 0; l < blockNode.getChildCount(); l++) {
                                TxNode entryNode = blockNode.getChild(l);
                                if (entryNode.getValue(0) == 4L) {
                                    this.nodeRef = entryNode;
                                }
                            }
                        }
                    }
                    break;
                } else if (txtCode == 1) {
                    if (status != 64) {
                        if (child.getMessageCount() > 0) {
                            this.title = child.getMessage(0);
                        }
                        if (child.getMessageCount() > 1) {
                            String msg = child.getMessage(1);
                            if (msg != null && msg.toLowerCase().startsWith("http")) {
                                this.url = child.getMessage(1);
                            }
                        }
                        parseProfile(child);
                    } else {
                        if (child.getValueCount() > 3 && child.getValue(3) == 1L) {
                        }
                    }
                    break;
                } else if (txtCode == 2 || txtCode == 3) {
                    if (status != 64) {
                        if (child.getMessageCount() > 0) {
                            this.title = child.getMessage(0);
                        }
                    } else {
                        // These flags stay set until reset clears them.
                        if (txtCode == 2) {
                            this.closed = true;
                        } else if (txtCode == 3) {
                            this.hasMedia = true;
                        }
                    }
                    break;
                } else if (txtCode == 301) {
                    // Code 301 takes over defaultCode and status even when the request asked for
                    // another code. When there are two messages and the second is non-null, title
                    // ends up as the second one. dataPayload is cleared, then set to the first
                    // child if there is one.
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status != 64) {
                        if (child.getMessageCount() > 1 && child.getMessage(1) != null) {
                            this.title = child.getMessage(0);
                            this.title = child.getMessage(1);
                        } else {
                            this.title = child.getMessage(0);
                        }
                        this.dataPayload = null;
                        if (child.getChildCount() > 0) {
                            this.dataPayload = child.getChild(0);
                        }
                    } else if (64 == this.status && child.getChildCount() > 0) {
                        this.dataPayload = child.getChild(0);
                    }
                    break;
                } else if (txtCode == 303) {
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status != 64) {
                        if (child.getMessageCount() > 0) {
                            // Code 303 prefers message 1 for the title when at least two messages
                            // are present, otherwise message 0.
                            this.title = child.getMessage(child.getMessageCount() > 1 ? 1 : 0);
                        }
                        this.dataPayload = null;
                    } else if (64 == this.status && child.getChildCount() > 0) {
                        this.dataPayload = child.getChild(0);
                    }
                } else if (txtCode == 302) {
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status != 64) {
                        if (child.getMessageCount() > 0) {
                            this.title = child.getMessage(0);
                        }
                        // A 302 reply with a status other than 64 leaves status at 65, which is 64
                        // | 1.
                        this.status = 64 | 1;
                    } else if (64 == this.status) {
                        String msg = child.getMessage(0);
                    }
                } else if (txtCode == 300) {
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status == 64) {
                        // On status 64 the reply's first child is taken as dataPayload.
                        this.dataPayload = child.getChild(0);
                    }
                } else if (txtCode == 112) {
                    this.pendingText = "";
                    if (child.getMessageCount() > 0) {
                        this.pendingText = child.getMessage(0);
                    }
                } else if (txtCode == 501) {
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status == 64) {
                        TxNode childNodeNav = child.getChild(0);
                        if (childNodeNav != null) {
                            if (childNodeNav.getMessageCount() > 0) {
                                String msg = childNodeNav.getMessage(0);
                            }
                        }
                    } else if (status != 64) {
                        if (child.getMessageCount() > 0) {
                            this.title = child.getMessage(0);
                        }
                    }
                } else if (txtCode == 4) {
                    this.defaultCode = txtCode;
                    this.status = status;
                    if (status == 64) {
                        if (child.getMessageCount() > 0) {
                            this.subtitle = child.getMessage(0);
                        }
                    } else if (child.getMessageCount() > 0) {
                        this.title = child.getMessage(0);
                    }
                }
                // A child whose first value is 37 turns on markup mode and forces defaultCode 111
                // and status 64; that status becomes the return value unless a later child changes
                // it.
                if ((j = child.getFirstValue()) == 37) {
                    this.inMarkup = true;
                    this.defaultCode = 111;
                    this.status = 64;
                }
            }
        }
        return this.status;
    }

    /**
     * Stops at the first child whose first value is 254 and that carries at least two messages.
     */
    private void parseProfile(TxNode txTable) {
        if (txTable != null) {
            if (txTable.getChildCount() > 0) {
                for (int i = 0; i < txTable.getChildCount(); i++) {
                    TxNode txRoot = txTable.getChild(i);
                    if (txRoot.getValue(0) == 254L) {
                        if (txRoot.getMessageCount() >= 2) {
                            String block = txRoot.getMessage(1);
                            int posSep;
                            if ((posSep = block.indexOf("=")) != -1) {
                                block.substring(posSep + 1);
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void sendStart() {
        send(4, null);
    }

    public final void sendStop() {
        send(303, null);
    }
}
