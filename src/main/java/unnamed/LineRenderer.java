/*
 * Fills polygons on an LCDUI Graphics using a scan-line method. Vertices are copied into a reused
 * Tally array in 8-bit fixed point, with value holding x and count holding y. Each edge is then
 * stepped row by row, and its crossing x values go into per-row sorted linked lists built from a
 * pooled Node array. drawSpans then draws a horizontal line between each pair of crossings. A
 * single instance owns all of these buffers, which are reused across calls and grown in fixed
 * steps. setClip must run before any draw, because it sizes the row table and sets the bounds that
 * fillSpans and drawSpans clip against.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Scan Line Polygon Fill Sort Method
public final class LineRenderer {
    /**
     * Built when the class loads; the constructor allocates the point and node pools at their
     * starting capacity.
     */
    private static LineRenderer instance = new LineRenderer();

    public int clipWidth;
    public int clipHeight;

    /**
     * Positions of x and y inside each int[] vertex taken from the caller's vectors.
     */
    public static int xIndex = 0;
    public static int yIndex = 1;

    public Tally[] points = null;
    public int pointCapacity = 400;
    public int nodeCapacity = 400;
    public static int nodeGrowStep = 200;
    public Node[] nodePool = null;
    public int nodeCount = 0;
    /**
     * Indexed by scanline y, each entry is the head of that row's crossings in ascending x; stays
     * null until setClip creates it.
     */
    public Node[] rowLists = null;
    public Tally scratchStart = new Tally();
    public Tally scratchEnd = new Tally();

    private LineRenderer() {
        allocate();
    }

    private void allocate() {
        this.points = new Tally[this.pointCapacity];
        for (int i = 0; i < this.pointCapacity; i++) {
            this.points[i] = new Tally();
        }

        this.nodePool = new Node[this.nodeCapacity];
        for (int i = 0; i < this.nodeCapacity; i++) {
            this.nodePool[i] = new Node();
        }
    }

    /**
     * Reallocates the pools if either has been set to null, then returns the shared instance.
     */
    public static synchronized LineRenderer getInstance() {
        if (instance.points == null || instance.nodePool == null) {
            instance.allocate();
        }
        return instance;
    }

    public final void setClip(int width, int height) {
        this.clipWidth = width;
        this.clipHeight = height;
        this.rowLists = new Node[height];
    }

    public final void drawPolyline(PolylineData data, Graphics g, boolean isBackground) {
        if (data != null && g != null && data.points != null && data.points.size() != 0) {
            // One slot more than the vertex count, so the first vertex can be repeated to close
            // the ring; 3 vertices give 4 entries and fillSpans walks 3 edges.
            int ySize = data.points.size() + 1;
            ensurePoints(ySize);
            int idx = 0;
            for (int i = 0; i < data.points.size(); i++) {
                int[] pt = (int[]) data.points.elementAt(i);
                // Shifted into 8-bit fixed point; fillSpans shifts back by 8, so the fractional
                // bits are always zero here.
                this.points[idx].value = pt[xIndex] << 8;
                this.points[idx].count = pt[yIndex] << 8;
                idx++;
            }
            int[] first = (int[]) data.points.elementAt(0);
            this.points[idx].value = first[xIndex] << 8;
            this.points[idx].count = first[yIndex] << 8;
            fillSpans(ySize, g, isBackground);
            if (isBackground) {
                // In background mode the outline between consecutive input points is also stroked;
                // fillSpans has already stroked every edge, including the closing one.
                for (int i = 0; i < data.points.size() - 1; i++) {
                    int[] from = (int[]) data.points.elementAt(i);
                    int[] to = (int[]) data.points.elementAt(i + 1);
                    g.drawLine(from[xIndex], from[yIndex], to[xIndex], to[yIndex]);
                }
            }
        }
    }

    private void fillSpans(int ySize, Graphics g, boolean isBackground) {
        // Row lists are cleared and the node pool rewound before each polygon, so no crossings
        // carry over between calls.
        clearRange(rowLists, 0, this.clipHeight);
        this.nodeCount = 0;
        for (int i = 0; i < ySize - 1; i++) {
            // Orders each edge so scratchStart has the smaller y; edges with equal y take the else
            // branch.
            if (this.points[i].count < this.points[i + 1].count) {
                this.scratchStart.value = this.points[i].value >> 8;
                this.scratchStart.count = this.points[i].count >> 8;
                this.scratchEnd.value = this.points[i + 1].value >> 8;
                this.scratchEnd.count = this.points[i + 1].count >> 8;
            } else {
                this.scratchStart.value = this.points[i + 1].value >> 8;
                this.scratchStart.count = this.points[i + 1].count >> 8;
                this.scratchEnd.value = this.points[i].value >> 8;
                this.scratchEnd.count = this.points[i].count >> 8;
            }

            if (isBackground) {
                g.drawLine(this.scratchStart.value, this.scratchStart.count, this.scratchEnd.value, this.scratchEnd.count);
            }

            // Horizontal edges add no crossings, which also keeps the division below away from a
            // zero row count.
            if (this.scratchStart.count != this.scratchEnd.count) {
                addSpanPoint(this.scratchStart.value, this.scratchStart.count);
                int x = this.scratchStart.value << 8;
                // Shift binds looser than minus, so this is (dx << 8) / dy, the x step per row in
                // fixed point. For (10,0) to (20,4): 2560/4 = 640, and x runs 3200, 3840, 4480,
                // adding crossings 12, 15, 17 at rows 1–3. The end row is left out, so where one
                // edge ends and the next begins, the shared vertex is counted once.
                int invslope = (this.scratchEnd.value - this.scratchStart.value << 8) / (this.scratchEnd.count - this.scratchStart.count);
                for (int y = this.scratchStart.count + 1; y < this.clipHeight && y < this.scratchEnd.count; y++) {
                    x += invslope;
                    addSpanPoint(x >> 8, y);
                }
            }
        }
        drawSpans(g, isBackground);
    }

    /**
     * Builds a closed ring from listeners in order, then pending in reverse, then the first
     * listener again, when both are non-empty; otherwise it uses items as they stand.
     */
    public final void drawPath(ItemList itemList, Graphics g, boolean isBackground) {
        if (itemList != null && g != null) {
            // Returns without drawing when neither the listeners/pending pair nor items has any
            // points.
            if ((itemList.listeners == null || itemList.pending == null || itemList.listeners.size() == 0 || itemList.pending.size() == 0) && (itemList.items == null || itemList.items.size() == 0)) {
                return;
            }
            int count;
            if (itemList.listeners.size() != 0 && itemList.pending.size() != 0) {
                // For example 3 listeners and 2 pending give 6 entries: 5 vertices plus the
                // repeated first one.
                count = itemList.listeners.size() + itemList.pending.size() + 1;
            } else {
                // No closing vertex is added on the items path, so fillSpans does not walk the
                // edge from the last item back to the first.
                count = itemList.items.size();
            }
            ensurePoints(count);
            int idx = 0;
            if (itemList.listeners.size() != 0 && itemList.pending.size() != 0) {
                for (int i = 0; i < itemList.listeners.size(); i++) {
                    int[] pt = (int[]) itemList.listeners.elementAt(i);
                    this.points[idx].value = pt[xIndex] << 8;
                    this.points[idx].count = pt[yIndex] << 8;
                    idx++;
                }
                for (int i = itemList.pending.size() - 1; i >= 0; i--) {
                    int[] pt = (int[]) itemList.pending.elementAt(i);
                    this.points[idx].value = pt[xIndex] << 8;
                    this.points[idx].count = pt[yIndex] << 8;
                    idx++;
                }
                int[] first = (int[]) itemList.listeners.elementAt(0);
                this.points[idx].value = first[xIndex] << 8;
                this.points[idx].count = first[yIndex] << 8;
            } else {
                for (int i = 0; i < itemList.items.size(); i++) {
                    int[] pt = (int[]) itemList.items.elementAt(i);
                    this.points[idx].value = pt[xIndex] << 8;
                    this.points[idx].count = pt[yIndex] << 8;
                    idx++;
                }
            }
            fillSpans(count, g, isBackground);
        }
    }

    /**
     * Inserts x into row y's list in ascending order and ignores rows outside 0 to clipHeight-1;
     * an x equal to an existing one goes after the first match.
     */
    private void addSpanPoint(int x, int y) {
        if (y >= 0 && y < this.clipHeight) {
            Node node;
            if (this.rowLists[y] == null) {
                (node = obtainNode()).x = x;
                this.rowLists[y] = node;
            } else {
                node = this.rowLists[y];
                Node cNode = null;
                if (x < node.x) {
                    (cNode = obtainNode()).x = x;
                    cNode.next = node;
                    this.rowLists[y] = cNode;
                } else {
                    while (node.next != null && x > node.next.x) {
                        node = node.next;
                    }
                    if (node.next == null) {
                        (cNode = obtainNode()).x = x;
                        node.next = cNode;
                    } else {
                        (cNode = obtainNode()).x = x;
                        cNode.next = node.next;
                        node.next = cNode;
                    }
                }
            }
        }
    }

    /**
     * Pairs crossings in order (first with second, third with fourth) and fills between them,
     * clamping to 0 and clipWidth-1. It skips pairs whose right end is at or left of 0, stops once
     * a left end reaches clipWidth, and drops an unpaired last crossing.
     */
    private void drawSpans(Graphics g, boolean isBackground) {
        for (int y = 0; y < this.clipHeight; y++) {
            if (this.rowLists[y] != null) {
                Node node = this.rowLists[y];
                if (node.next != null) {
                    while (node.next != null && node.x < this.clipWidth) {
                        if (node.next.x > 0) {
                            int a = node.x < 0 ? 0 : node.x;
                            int b = node.next.x >= this.clipWidth ? this.clipWidth - 1 : node.next.x;
                            if (isBackground) {
                                // Background mode also paints the rows above and below, and paints
                                // its own row one pixel wider at each end, so each span becomes a
                                // three-row band.
                                g.drawLine(a, y - 1, b, y - 1);
                                g.drawLine(a - 1, y, b + 1, y);
                                g.drawLine(a, y + 1, b, y + 1);
                            } else {
                                g.drawLine(a, y, b, y);
                            }
                        }
                        // Jumps two nodes ahead to the next pair and ends the row when fewer than
                        // two remain.
                        if ((node = node.next.next) == null || node.next == null) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Grows the point capacity in steps of 200 until it reaches pointCount, e.g. 450 needed from
     * 400 gives 600; existing Tally objects are kept and the new slots are filled.
     */
    private void ensurePoints(int pointCount) {
        int i;
        if (pointCount > this.pointCapacity) {
            i = this.pointCapacity;
            while (pointCount > this.pointCapacity) {
                this.pointCapacity += 200;
            }
            Tally[] grown = new Tally[this.pointCapacity];
            System.arraycopy(this.points, 0, grown, 0, i);
            this.points = grown;
            for (int i2 = i; i2 < this.pointCapacity; i2++) {
                this.points[i2] = new Tally();
            }
        }
    }

    /**
     * Nulls the first slot and then doubles the cleared region by copying: for 5 rows it copies 1,
     * then 2, then 1 element; the array must have at least one element.
     */
    private static void clearRange(Node[] array, int offset, int elementCount) {
        array[offset] = null;
        for (int i = 1; i < elementCount; i += i) {
            int j = Math.min(i + i, elementCount);
            System.arraycopy(array, offset, array, offset + i, j - i);
        }
    }

    /**
     * When the pool is exhausted it grows by nodeGrowStep and keeps the old nodes, which the row
     * lists still reference; each node handed out has its x and next reset.
     */
    private Node obtainNode() {
        Node[] grown;
        if (this.nodeCount >= this.nodeCapacity) {
            grown = new Node[this.nodeCapacity + nodeGrowStep];
            System.arraycopy(this.nodePool, 0, grown, 0, this.nodeCapacity);
            for (int i = this.nodeCapacity; i < this.nodeCapacity + nodeGrowStep; i++) {
                grown[i] = new Node();
            }
            this.nodeCapacity += nodeGrowStep;
            this.nodePool = null;
            this.nodePool = grown;
        }
        this.nodePool[this.nodeCount].x = 0;
        this.nodePool[this.nodeCount].next = null;
        return this.nodePool[this.nodeCount++];
    }
}
