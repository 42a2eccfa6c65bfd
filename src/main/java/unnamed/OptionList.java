package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drop-up option list anchored at (px, py). Each added item moves posY up, so the bottom edge
 * stays at py. In TYPE_INDENT mode the right edge stays at px.
 */
public final class OptionList extends BorderedPanel
{
    public static byte TYPE_PLAIN  = 0;
    public static byte TYPE_INDENT = 1;
    
    public byte type;              // 1 means the item is indented, otherwise not.
    
    private int       selected     = -1;
    
    public OptionList(
            byte mode,
            int px,
            int py)
    {
        super();
        type = mode;
        // width is read before it is set to 0 below, so the anchor uses the width the superclass
        // set.
        if (type == TYPE_INDENT)
            posX = px - width;
        else
            posX = px;
        width = 0;
        height = 9;
        // update pos
        posY = py - height;
    }
    
    public final boolean handleKey(
            int action)
    {
        if (action == UiHelper.renderer.selectKey)
        {
            // the focused entry sends its command, which closes the list
            if (getFocusedChild() == null || !getFocusedChild().handleKey(action))
                deactivate();
            return true;
        }
        else
        {
            return super.handleKey(action);
        }
    }
    
    /**
     * update the size of this
     */
    public final void addItem(
            String text,
            int style)
    {
        // compute size and positions of the item to be added
        // modify the pos/size of this to contain this item
        // add item to bottom, its index == oldsz
        if (type == TYPE_INDENT)
            posX += width;
        // The bottom padding added by the previous call is taken off so that the new item sits
        // directly below the existing ones. The padding is added back at the end of the method.
        height -= 5;// top padding
        CheckItem child = new CheckItem(text, style, 1);
        child.posX = 4;
        child.posY = height;
        // posY moves up by the item height while height grows by the same amount, so the bottom
        // edge does not move.
        posY -= child.height;
        height += child.height;
        // update width of this
        int newWidth = child.width + leftEdge.getWidth() + rightEdge.getWidth();
        // When the list grows wider, every existing item is resized to the new inner width, which
        // is width minus 3 on each side.
        if (newWidth > width)
        {
            width = newWidth;
            for (int idx = 0; idx < children.size(); idx++)
            {
                ((CheckItem) getChild(idx)).width = width - 3 - 3;
            }
        } else
        {
            child.width = width - 3 - 3;
        }
        addChild(child);
        // In TYPE_INDENT mode posX is recomputed from the new width so the right edge stays at the
        // anchor.
        if (type == TYPE_INDENT)
            posX -= width;
        height += 5;// bottom padding
    }
    
    /**
     * re-adjust the size and pos of the items
     */
    private void layoutItems()
    {
        if (type == TYPE_INDENT)
            posX += width;
        // update width of this
        for (int idx = 0; idx < getChildCount(); idx++)
        {
            Widget w = getChild(idx);
            if (w instanceof CheckItem)
            {
                CheckItem child = (CheckItem) w;
                // The width is only ever increased here. Removing a wide item does not shrink the
                // list.
                int newWidth = child.preferredWidth() + 3 + 3;
                if (newWidth > width)
                {
                    width = newWidth;
                }
            }
        }
        for (int idx = 0; idx < getChildCount(); idx++)
        {
            Widget w = getChild(idx);
            if (w instanceof CheckItem)
            {
                CheckItem child = (CheckItem) w;
                child.width = width - 3 - 3;
            }
        }
        if (type == TYPE_INDENT)
            posX -= width;
    }
    
    public final void paint(
            Graphics g)
    {
        if (!visible || !enabled)
            return;
        // Layout runs on every paint, so preferred-width changes since addItem are picked up
        // before drawing.
        layoutItems();
        g.translate(posX, posY);
        paintBorder(g);
        super.paint(g);
        g.translate(-posX, -posY);
    }
    
    // - on an event occured on a child...
    public final void onLayout(
            int idx)
    {
        // Choosing an item closes the list before the host listener is told which index was
        // picked.
        deactivate();
        if (host != null)
        {
            host.listener.handleExtraCommand(host, idx);
        }
    }
    
    public final void setItemEnabled(
            int index,
            boolean isCheck)
    {
        if (index < 0 || index >= getChildCount())
            return;
        Widget w = getChild(index);
        if (w instanceof CheckItem)
        {
            // When the state is unchanged, setEnabled is not called.
            if (isCheck == w.enabled)
                return;
            CheckItem child = (CheckItem) w;
            child.setEnabled(isCheck);
        }
    }
    
    /**
     * set focus on specific index -1 to clear focus.
     */
    public final void setSelected(
            int idx)
    {
        // An out-of-range index, including -1, clears the highlight. notifyChanged is then called
        // even if nothing was highlighted.
        if (idx < 0 || idx > getChildCount() - 1)
        {
            // clear the focus if it is set on some item
            if (selected >= 0)
            {
                Widget old = getChild(selected);
                if (old != null && old instanceof CheckItem)
                {
                    ((CheckItem) old).highlighted = false;
                }
                selected = -1;
            }
            notifyChanged();
            return;
        }
        if (selected != idx)
        {
            // selected may be -1 here. The null check on getChild covers that case.
            Widget old = getChild(selected);
            if (old != null && old instanceof CheckItem)
            {
                ((CheckItem) old).highlighted = false;
            }
            Widget cur = getChild(idx);
            if (cur != null && cur instanceof CheckItem)
            {
                ((CheckItem) cur).highlighted = true;
            }
            selected = idx;
            notifyChanged();
        }
    }
}
