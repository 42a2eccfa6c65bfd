package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The category picker: the tree of search categories in a scrolling panel. Picking a leaf sends
 * -102; getTimestamp and getQueryText then give its id and its "parent>leaf" name.
 */
public final class SearchForm extends GameScreen {
    private ScrollPanel panel;
    private long searchId;

    /**
     * The top-level category holding searchId, when there is one, starts with the focus.
     */
    public SearchForm(CategoryTree root, long searchId) {
        super(false, true, 1);
        this.searchId = searchId;
        this.panel = new ScrollPanel();
        this.panel.setBounds(0, 0, this.bodyPanel.width, this.bodyPanel.height);
        this.bodyPanel.addChild(this.panel);
        // A null root leaves the panel empty and nothing focused.
        Vector children = root == null ? null : root.getChildren();
        int focus = -1;
        for (int i = 0; children != null && i < children.size(); i++) {
            CategoryTree category = (CategoryTree) children.elementAt(i);
            TreeWidget node = new TreeWidget(category);
            node.itemId = category.getItemId();
            this.panel.addChild(node);
            // Only the first top-level category containing searchId takes the focus.
            if (focus == -1 && contains(category, searchId)) {
                focus = i;
            }
        }
        // Layout comes first so the focus index refers to placed children and the scroll has a
        // content height to keep them in view.
        this.panel.layoutItems();
        if (focus != -1) {
            this.panel.setFocusIndex(focus);
        }
        this.bodyPanel.focusChild(this.panel);
    }

    /**
     * Depth-first; the node itself counts as containing its own id.
     */
    private static boolean contains(CategoryTree node, long id) {
        if (node.getItemId() == id) {
            return true;
        }
        Vector children = node.getChildren();
        for (int i = 0; children != null && i < children.size(); i++) {
            if (contains((CategoryTree) children.elementAt(i), id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id of the picked category, or the one the form opened with.
     */
    public final long getTimestamp() {
        // ScrollPanel.pickedId stays -1 until a leaf is picked, so until then the opening id is
        // returned.
        return this.panel.pickedId != -1 ? this.panel.pickedId : this.searchId;
    }

    public final String getQueryText() {
        return this.panel.pickedPath;
    }

    /**
     * The right soft key picks the focused category as select does.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // While a dialog is visible the right key goes to super, so the dialog handles it.
        if (command == this.rightCommand && (this.dialog == null || !this.dialog.visible)) {
            keyPressed(getKeyCode(Canvas.FIRE));
            return;
        }
        super.commandAction(command, displayable);
    }
}
