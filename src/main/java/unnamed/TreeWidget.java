/*
 * Shows one CategoryTree node as a label that can expand into child TreeWidgets, which are built
 * on the first expand. Child 0 is always the label. expand, collapse and recalculateLayout restack
 * the children vertically and then ask the parent to relayout; the request passes up through
 * nested TreeWidgets until a ScrollPanel runs layoutItems. handleKey maps navigation actions on
 * the focused label to expanding, collapsing, stepping up to the parent, or choosing a leaf as the
 * scroll target. The casts expect the parent to be a TreeWidget or a ScrollPanel whenever layout
 * changes.
 */
package unnamed;

import java.util.Vector;

public final class TreeWidget extends FocusContainer {
    public boolean expanded = false;
    public boolean leaf = true;
    public LabelItem label = null;
    private String text = null;
    public long itemId;
    private CategoryTree item = null;
    private boolean childrenAdded = false;

    public TreeWidget(CategoryTree category) {
        this(category, UiHelper.renderer.itemHeight);
    }

    /**
     * A node with a non-empty child list is a non-leaf with label state 1; any other node is a
     * leaf with state 0. The widget starts collapsed and sized to its label.
     */
    private TreeWidget(CategoryTree item, int itemHeight) {
        this.text = item.getText();
        this.label = new LabelItem(this.text, itemHeight);
        Vector children = item.getChildren();
        if (children != null && children.size() > 0) {
            this.label.setState(1);
            this.leaf = false;
        } else {
            this.label.setState(0);
            this.leaf = true;
        }
        this.label.highlighted = false;
        this.height = this.label.height;
        this.width = this.label.width;
        addChild(this.label);
        this.item = item;
    }

    /**
     * Children are placed at x 8 and at i times this widget's current height, and expand restacks
     * them afterwards. childrenAdded is set even for an empty list, so the children are built only
     * once.
     */
    private void addChildren(TreeWidget parentWidget, Vector children) {
        if (children != null && children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                CategoryTree child = (CategoryTree) children.elementAt(i);
                TreeWidget widget = new TreeWidget(child);
                Widget childWidget = widget;
                widget.itemId = child.getItemId();
                parentWidget.addChild(childWidget);
                childWidget.posX = 8;
                childWidget.posY = i * this.height;
            }
        }
        parentWidget.childrenAdded = true;
    }

    /**
     * The label at index 0 and each child are stacked top to bottom: a label of height 20 and two
     * children of 20 give posY 0, 20 and 40, and a total height of 60.
     */
    private void expand() {
        if (!this.childrenAdded) {
            addChildren(this, this.item.getChildren());
        }
        this.expanded = true;
        this.label.highlighted = true;
        int y = 0;
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            Widget childWidget;
            (childWidget = getChild(index)).visible = true;
            childWidget.posY = y;
            if (childWidget.width + childWidget.posY > this.width) {
                this.width = childWidget.width + childWidget.posY;
            }
            y += childWidget.height;
        }
        this.height = y;
        // Sum the offsets of all ancestors to see whether the label lies below the visible area.
        int posSum = 0;
        int scrollSum = 0;
        Widget current = this.label;
        while (current.parent != null) {
            posSum += current.parent.posY;
            scrollSum += current.parent.scrollY;
            current = current.parent;
        }
        // If the ancestors' summed offset is within LabelItem.DEFAULT_HEIGHT plus 4 of the screen
        // bottom, or below it, focus moves to the next item.
        if (posSum >= scrollSum + UiHelper.renderer.screenHeight - LabelItem.DEFAULT_HEIGHT - 4) {
            focusNext();
        }
        if (this.parent instanceof TreeWidget) {
            ((TreeWidget) this.parent).recalculateLayout();
            return;
        }
        ((ScrollPanel) this.parent).layoutItems();
    }

    /**
     * The loop starts at 1 so the label stays visible. The other children are hidden but kept, and
     * the next expand shows them again without rebuilding them.
     */
    private void collapse() {
        this.expanded = false;
        this.label.highlighted = false;
        this.height = this.label.height;
        this.width = this.label.width;
        int count = getChildCount();
        for (int index = 1; index < count; index++) {
            Widget childWidget;
            (childWidget = getChild(index)).visible = false;
        }
        if (this.parent instanceof TreeWidget) {
            ((TreeWidget) this.parent).recalculateLayout();
            return;
        }
        ((ScrollPanel) this.parent).layoutItems();
    }

    /**
     * Shows every child and restacks it; a nested TreeWidget calls this when its size changed.
     * Width is compared before posY is updated, so each child's previous position is used.
     */
    private void recalculateLayout() {
        int y = 0;
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            Widget childWidget;
            (childWidget = getChild(index)).visible = true;
            if (childWidget.width + childWidget.posY > this.width) {
                this.width = childWidget.width + childWidget.posY;
            }
            childWidget.posY = y;
            y += childWidget.height;
        }
        this.height = y;
        if (this.parent instanceof TreeWidget) {
            ((TreeWidget) this.parent).recalculateLayout();
            return;
        }
        ((ScrollPanel) this.parent).layoutItems();
    }

    /**
     * Climbs through TreeWidget parents until it reaches a ScrollPanel, and returns null once a
     * widget has no parent.
     */
    private ScrollPanel getOwningScreen() {
        if (this.parent == null) {
            return null;
        }
        if (this.parent instanceof ScrollPanel) {
            return (ScrollPanel) this.parent;
        }
        return ((TreeWidget) this.parent).getOwningScreen();
    }

    /**
     * Acts only when the label has focus and findNextIndex maps the key to 8, 2 or 5; every other
     * case goes to FocusContainer's handling.
     */
    public final boolean handleKey(int key) {
        int action = findNextIndex(key);
        if ((action == 8 || action == 2 || action == 5) && getFocusedChild() == this.label) {
            // For action 2, an expanded non-leaf collapses itself. In other cases the parent tree
            // collapses and focuses its first child, and at the top level the screen listener
            // receives extra command 2.
            if (action == 2) {
                if (!this.leaf) {
                    if (this.expanded) {
                        collapse();
                    } else if (this.parent instanceof TreeWidget) {
                        ((TreeWidget) this.parent).collapse();
                        this.parent.focusFirst();
                    } else {
                        GameScreen screen;
                        if ((screen = getRootSurface()) != null && screen.listener != null) {
                            screen.listener.handleExtraCommand(screen, 2);
                        }
                    }
                    return true;
                }
                if (this.leaf) {
                    if (this.parent instanceof TreeWidget) {
                        ((TreeWidget) this.parent).collapse();
                        this.parent.focusFirst();
                    } else {
                        GameScreen screen;
                        if ((screen = getRootSurface()) != null && screen.listener != null) {
                            screen.listener.handleExtraCommand(screen, 2);
                        }
                    }
                    return true;
                }
            } else if (action == 5 && !this.leaf) {
                if (!this.leaf && !this.expanded) {
                    expand();
                    return true;
                }
            } else {
                // A leaf sends its itemId and a path label to the panel; the prefix is the text of
                // the parent's first child when that child is a LabelItem, so "Music" and "Jazz"
                // give "Music>Jazz". A non-leaf toggles between expanded and collapsed.
                if (this.leaf) {
                    ScrollPanel scrollPanel = getOwningScreen();
                    String prefix = "";
                    if (scrollPanel != null) {
                        Widget first;
                        if ((first = this.parent.getChild(0)) instanceof LabelItem) {
                            prefix = new StringBuffer().append(((LabelItem) first).text).append(">").toString();
                        }
                        scrollPanel.setScrollTarget(this.itemId, new StringBuffer().append(prefix).append(this.text).toString());
                    }
                    return true;
                }
                if (this.expanded) {
                    collapse();
                } else {
                    expand();
                }
            }
            return true;
        }
        return super.handleKey(key);
    }

    /**
     * Passes the hit up the tree with this.posY added to x, and ends in the ScrollPanel's
     * scrollBy; it returns false when the parent is neither type.
     */
    public final boolean hitTest(int x, int y) {
        if (this.parent instanceof TreeWidget) {
            return ((TreeWidget) this.parent).hitTest(this.posY + x, y);
        }
        if (this.parent instanceof ScrollPanel) {
            return ((ScrollPanel) this.parent).scrollBy(this.posY + x, y);
        }
        return false;
    }
}
