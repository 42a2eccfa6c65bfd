package unnamed;

import java.util.Vector;

/**
 * POI category tree as the server sends it. Each node has values [itemId, flag], message 0 the
 * name, and one child node per sub-category.
 */
public final class CategoryTree {

    public long itemId;
    public boolean flag;
    public String name;
    public Vector subCategories = new Vector();

    public CategoryTree(TxNode node) {
        this.itemId = node.getValue(0);
        // Only value 1 counts as set; any other value gives false.
        this.flag = node.getValue(1) == 1L;
        this.name = node.getMessage(0);
        // A missing name becomes empty, so getText never returns null.
        if (this.name == null) {
            this.name = "";
        }
        // Builds the whole subtree at once, one nested call per level of depth.
        for (int i = 0; i < node.getChildCount(); i++) {
            this.subCategories.addElement(new CategoryTree(node.getChild(i)));
        }
    }

    public final Vector getChildren() {
        return this.subCategories;
    }

    public final String getText() {
        return this.name;
    }

    public final long getItemId() {
        return this.itemId;
    }
}
