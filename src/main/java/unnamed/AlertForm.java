package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list and form screen: rows of items, fields, options and text in a scrolling list, with a
 * footer for a prompt or find field. UP and DOWN move the focus between the active rows; select
 * sends the focused row's command to the listener, and the right soft key does too while the row
 * shows its own soft key label. Keys set with setKey send their command directly.
 */
public class AlertForm extends GameScreen {
    /**
     * Stored as the soft key bar's size in list mode; a row whose soft key label index equals it
     * opens the menu.
     */
    private static final int MENU_COMMAND = 44;
    /**
     * How far UP or DOWN scrolls, in the units of row heights, when no active row lies further
     * that way.
     */
    private static final int SCROLL_STEP = 16;

    /** Holds the prompt and find fields under the list. */
    public FocusContainer footer;
    private FocusContainer list;
    private ImageItem findRow;
    private ScrollBar scrollBar;
    private Widget status;
    /** Font of the rows; 0 keeps the default. */
    public int layout;
    public boolean compact;
    public boolean scrollable;
    public boolean checkable;
    public boolean selectable = true;
    public boolean multiSelect;
    public boolean searchEnabled;
    public boolean cleanFlag = true;
    public boolean refreshPolicy = true;
    public boolean titled;
    public boolean menuEnabled;
    public boolean hasMore;
    public boolean hasPrev;
    public int pageIndex;
    public int pageCount;
    public String notice;
    private boolean paging;
    private int pageSize;
    private int firstIndex;
    private int contentHeight;
    private boolean freeScroll;
    /**
     * Parallel to keyCommands: keys[i] sends keyCommands[i]. Each setKey appends, and the first
     * match wins, so a later binding of the same key never takes effect.
     */
    private int[] keys = new int[0];
    private int[] keyCommands = new int[0];
    private String softKeyLabel;
    /**
     * -1 while setSoftKey has not been called.
     */
    private int softKeyCommand = -1;
    private Hashtable menuItems = new Hashtable();

    public AlertForm() {
        this(false);
    }

    public AlertForm(boolean listMode) {
        super(listMode, true, 1);
        init();
    }

    /**
     * Layout 0 gives the logo header of the menus; any other layout is the font of the rows.
     */
    public AlertForm(boolean listMode, int layout) {
        super(listMode, true, layout == 0 ? 0 : 1);
        this.layout = layout;
        init();
    }

    private void init() {
        this.list = new FocusContainer();
        this.footer = new FocusContainer();
        // Until layoutItems runs, the list fills the body and the footer sits below it with no
        // height.
        this.list.setBoundsNoNotify(0, 0, this.bodyPanel.width, this.bodyPanel.height);
        this.footer.setBoundsNoNotify(0, this.bodyPanel.height, this.bodyPanel.width, 0);
        this.bodyPanel.addChild(this.list);
        this.bodyPanel.addChild(this.footer);
        // The page line between list and footer; layoutItems gives it no height unless paging is
        // on.
        this.status = new Widget() {
            public void paint(Graphics g) {
                paintStatus(g, this.width, this.height);
            }
        };
        this.status.focusable = false;
        this.bodyPanel.addChild(this.status);
    }

    /**
     * focusIndex holds the index of the row's soft key label in UiStrings.labels, and index holds
     * its command.
     */
    private ImageItem add(ImageItem row, int softKey, int command) {
        row.focusIndex = softKey;
        row.index = command;
        return add(row);
    }

    private ImageItem add(ImageItem row) {
        row.compact = this.compact;
        // Rows made with font 3, as every text row here is, take the form's font when one is set.
        if (this.layout > 0 && row.fontId == 3) {
            row.fontId = this.layout;
        }
        if (!this.selectable) {
            row.focusable = false;
        }
        // Leaves 6 for the scroll bar and sets a minimum height of one page share, e.g. list 240
        // high with pageSize 5 gives 48. The row is only stacked under the others; layoutItems
        // restacks everything.
        row.layout(this.list.width - (this.scrollable ? 6 : 0), this.pageSize > 0 ? this.list.height / this.pageSize : 0);
        row.setBoundsNoNotify(0, this.contentHeight, row.width, row.height);
        this.contentHeight += row.height;
        this.list.addChild(row);
        // When the container has focused the new row, full focus handling runs so the soft key and
        // banner follow it.
        if (row == getSelectedItem()) {
            onFocusChanged();
        } else {
            requestRepaint();
        }
        return row;
    }

    private ImageItem textRow(Image icon, String text, int fontId) {
        ImageItem row = new ImageItem(ImageItem.KIND_TEXT, null);
        row.icon = icon;
        row.text = text;
        row.fontId = fontId;
        return row;
    }

    private ImageItem item(int kind, String label) {
        if (this.titled) {
            // Counts every row already in the list, lines and info rows too: firstIndex 20 with 3
            // rows gives "24. ".
            label = (this.firstIndex + this.list.getChildCount() + 1) + ". " + label;
        }
        return new ImageItem(kind, label);
    }

    public final ImageItem addItem(String label, int softKey, int command) {
        return add(item(ImageItem.KIND_ITEM, label), softKey, command);
    }

    public final ImageItem addItem(int iconId, int focusedIconId, String label, int softKey, int command) {
        return addItem(iconId, focusedIconId, label, softKey, command, null);
    }

    public final ImageItem addItem(int iconId, int focusedIconId, String label, int softKey, int command, String subtitle) {
        ImageItem row = item(ImageItem.KIND_ITEM, label);
        if (iconId != -1) {
            row.setIcons(iconId, focusedIconId);
        }
        row.subtitle = subtitle;
        return add(row, softKey, command);
    }

    /**
     * A menu row whose image shows in the form's banner while it has the focus, unless the banner
     * holds a loaded ad (error false); the digit key 1 + index chooses it too.
     */
    public final ImageItem addOption(int index, String label, int command, boolean error, int iconId) {
        ImageItem row = addItem(label, 4, command);
        if (error) {
            row.image = ImageLoader.loadImage(iconId);
        }
        // Index 0 binds '1'; from index 9 on the key is no longer a digit.
        setKey('1' + index, command);
        // Refreshes the banner in case this row already has the focus.
        onFocusChanged();
        return row;
    }

    public final ImageItem addButton(String label, int softKey, int command) {
        return addButton(label, softKey, command, true);
    }

    public final ImageItem addButton(String label, int softKey, int command, boolean centered) {
        ImageItem row = new ImageItem(ImageItem.KIND_BUTTON, label);
        row.centered = centered;
        return add(row, softKey, command);
    }

    public final ImageItem addColoredItem(String label, int softKey, int command, int color) {
        ImageItem row = new ImageItem(ImageItem.KIND_ITEM, label);
        row.textColor = color;
        return add(row, softKey, command);
    }

    public final ImageItem addCountItem(String label, int count, int softKey, int command) {
        ImageItem row = new ImageItem(ImageItem.KIND_ITEM, label);
        row.count = count;
        return add(row, softKey, command);
    }

    /**
     * A review title with its stars; the rating is in tenths of a star.
     */
    public final ImageItem addReview(String title, int rating, int softKey, int command) {
        ImageItem row = new ImageItem(ImageItem.KIND_ITEM, title);
        row.rating = rating;
        return add(row, softKey, command);
    }

    public final ImageItem addText(Image icon, String text) {
        return add(textRow(icon, text, 3));
    }

    public final ImageItem addText(Image icon, String text, int softKey, int command) {
        return add(textRow(icon, text, 3), softKey, command);
    }

    /**
     * Wrapped text followed by more paragraphs, each wrapped on its own.
     */
    public final ImageItem addTextLines(Image icon, String text, int softKey, int command, Vector notes) {
        ImageItem row = textRow(icon, text, 3);
        row.notes = notes;
        return add(row, softKey, command);
    }

    /**
     * A line of text that takes no focus.
     */
    public final ImageItem addLine(String text, int fontId) {
        ImageItem row = textRow(null, text, fontId);
        row.focusable = false;
        return add(row);
    }

    public final void setBody(String text, int fontId) {
        addLine(text, fontId);
    }

    public final ImageItem addInfo(String title, String text) {
        ImageItem row = new ImageItem(ImageItem.KIND_INFO, title);
        row.text = text;
        row.focusable = false;
        return add(row);
    }

    /**
     * A review: its stars, text, time and writer.
     */
    public final ImageItem addDetail(int rating, String detail, String time, String reviewer) {
        ImageItem row = new ImageItem(ImageItem.KIND_INFO, null);
        row.rating = rating;
        row.text = detail;
        // A null time gives "" and an empty writer drops " by", so "3 days ago" with no writer
        // stays "3 days ago".
        row.subtitle = (time == null ? "" : time) + (reviewer == null || reviewer.length() == 0 ? "" : " by " + reviewer);
        row.focusable = false;
        return add(row);
    }

    /**
     * The rating summary of a place.
     */
    public final ImageItem addSummary(int avgRating, int ratingCount, boolean ratingEnabled, long placeId, boolean hasUserRated) {
        ImageItem row = new ImageItem(ImageItem.KIND_INFO, "Average rating:");
        if (ratingEnabled) {
            row.rating = avgRating;
            // One rating is singular, any other count, 0 too, is plural.
            row.text = ratingCount + (ratingCount == 1 ? " rating" : " ratings")
                    + (hasUserRated ? ", one of them yours" : "");
        } else {
            row.text = "Not rated yet";
        }
        row.focusable = false;
        return add(row);
    }

    public final ImageItem addImage(Image image, int height) {
        ImageItem row = new ImageItem(ImageItem.KIND_IMAGE, null);
        row.image = image;
        row.height = height;
        row.focusable = false;
        return add(row);
    }

    /**
     * A label with its value, chosen like an item.
     */
    public final ImageItem addField(String label, String value, int softKey, int command) {
        ImageItem row = new ImageItem(ImageItem.KIND_FIELD, label);
        row.text = value;
        return add(row, softKey, command);
    }

    public final ImageItem addField(String label, String value, String detail, int softKey, int command) {
        // The detail is appended after a space only when it is not empty.
        return addField(label, detail == null || detail.length() == 0 ? value : value + " " + detail, softKey, command);
    }

    /**
     * A choice between options; LEFT and RIGHT step through them. A row that can't be edited in
     * place is reported as -121 when chosen, an editable one as -101.
     */
    public final ImageItem addOptions(String label, String[] options, int selected) {
        return addOptions(label, options, selected, true);
    }

    public final ImageItem addOptions(String label, String[] options, int selected, boolean editable) {
        ImageItem row = new ImageItem(ImageItem.KIND_OPTIONS, label);
        row.choices = options;
        // An out-of-range choice falls back to 0; with an empty array the choice is still 0.
        row.choice = selected >= 0 && selected < options.length ? selected : 0;
        row.choiceEditable = editable;
        return add(row);
    }

    private ImageItem inputRow(String label, String text, int mode, int maxLength) {
        ImageItem row = new ImageItem(ImageItem.KIND_INPUT, label);
        // The editor becomes a child of the row, so it is laid out and painted with it; release
        // frees it.
        row.editor = new Releasable(text, mode, maxLength);
        row.addChild(row.editor);
        return row;
    }

    /**
     * A text field; mode 1 takes digits, 3 letters and 4 both. maxLength -1 is no limit.
     */
    public final ImageItem addTextField(String label, String text, int mode, int maxLength) {
        return add(inputRow(label, text, mode, maxLength));
    }

    /**
     * A text field whose changes are reported only after notifyDelay ms without typing.
     */
    public final ImageItem addSearchField(String label, String text, int mode, int maxLength, boolean editable, int notifyDelay) {
        ImageItem row = inputRow(label, text, mode, maxLength);
        row.editor.editable = editable;
        row.editor.notifyDelay = notifyDelay;
        return add(row);
    }

    /**
     * A field in the footer; its font is the label's.
     */
    public final ImageItem setPrompt(String label, String text, int fontId) {
        // Mode 4 takes digits and letters, with no length limit.
        ImageItem row = inputRow(label, text, 4, -1);
        row.fontId = fontId;
        this.footer.addChild(row);
        layoutItems();
        return row;
    }

    /**
     * The find field under the list. While searchEnabled is set, typing on the list goes into it.
     */
    public final ImageItem addFindField(String label, String text, int maxLength) {
        // There is only one find field: a later call just sets its text and keeps the first label
        // and maxLength.
        if (this.findRow == null) {
            this.findRow = inputRow(label, text, 4, maxLength);
            this.footer.addChild(this.findRow);
        } else {
            this.findRow.setText(text);
        }
        layoutItems();
        return this.findRow;
    }

    public final void setFindEnabled(boolean enabled) {
        this.searchEnabled = enabled;
    }

    public final String getFindText() {
        return this.findRow == null ? null : this.findRow.getText();
    }

    /**
     * An entry of the options menu: on the soft key bar's list in list mode, else a screen
     * command of its own.
     */
    public final void addMenuItem(String label, int command) {
        // In list mode the entry goes on the soft key bar, whose size becomes MENU_COMMAND.
        if (this.listMode) {
            this.softKeyBar.size = MENU_COMMAND;
            this.softKeyBar.open(label, command);
        } else {
            // Priorities rise with each entry so they keep the order they were added; menuItems
            // maps the command back to its id for commandAction.
            Command entry = new Command(label, Command.SCREEN, this.menuItems.size() + 2);
            this.menuItems.put(entry, new Integer(command));
            addCommand(entry);
        }
    }

    /**
     * Binds a key code or a game action to a command.
     */
    public final void setKey(int key, int command) {
        int n = this.keys.length;
        int[] k = new int[n + 1];
        int[] c = new int[n + 1];
        System.arraycopy(this.keys, 0, k, 0, n);
        System.arraycopy(this.keyCommands, 0, c, 0, n);
        k[n] = key;
        c[n] = command;
        this.keys = k;
        this.keyCommands = c;
    }

    /**
     * Binds a key on the last row added to a command of its own.
     */
    public final void markItem(int key, int command) {
        int n = this.list.getChildCount();
        if (n > 0) {
            ImageItem row = (ImageItem) this.list.getChild(n - 1);
            row.markKey = key;
            row.markCommand = command;
        }
    }

    /**
     * Puts a label of its own on the right soft key, sending command.
     */
    public final void setSoftKey(String label, int command) {
        this.softKeyLabel = label;
        this.softKeyCommand = command;
        // The old command is dropped first, so only one right command is ever on the screen.
        if (this.rightCommand != null) {
            removeCommand(this.rightCommand);
        }
        this.rightCommandId = command;
        if (this.listMode) {
            // In list mode the soft key bar's downIndex is set too; onFocusChanged may switch it
            // to the menu.
            this.softKeyBar.downIndex = command;
        }
        this.rightCommand = UiHelper.createCommand(label);
        addCommand(this.rightCommand);
    }

    /**
     * Rows are sized so that size rows fill the list.
     */
    public final void setPageSize(int size) {
        // Size 0 sets no minimum row height.
        this.pageSize = size;
        layoutItems();
    }

    /**
     * The position of the first row in the whole list, for numbering and positions.
     */
    public final void setFirstIndex(int index) {
        // Rows already added keep their numbers, so set this before adding rows.
        this.firstIndex = index;
    }

    /**
     * Shows "< page of count >" under the list.
     */
    public final void enablePaging() {
        this.paging = true;
        layoutItems();
    }

    public final void clearItems() {
        // Editors are released before their rows leave the list.
        for (int i = 0; i < this.list.getChildCount(); i++) {
            release(this.list.getChild(i));
        }
        // The suggestion list of a field in the list goes with it; one attached to the footer
        // stays.
        if (this.overlay != null && this.overlay.inputField != null && this.overlay.inputField.parent != null
                && this.overlay.inputField.parent.parent == this.list) {
            this.overlay = null;
        }
        this.list.removeAllChildren();
        this.list.scrollY = 0;
        layoutItems();
    }

    /**
     * Removes the prompt fields; the find field stays.
     */
    public final void clearFooter() {
        int count = this.footer.getChildCount();
        // Nothing to do when the footer is empty or holds only the find field.
        if (count == 0 || (count == 1 && this.footer.getChild(0) == this.findRow)) {
            return;
        }
        // Only a focus on a list row is restored; footer indices no longer exist after the
        // removal.
        int keep = focusedIndex();
        for (int i = 0; i < count; i++) {
            if (this.footer.getChild(i) != this.findRow) {
                release(this.footer.getChild(i));
            }
        }
        // Everything is removed and the find field added back, so it stays last and alone.
        this.footer.removeAllChildren();
        if (this.findRow != null) {
            this.footer.addChild(this.findRow);
        }
        layoutItems();
        if (keep >= 0 && keep < this.list.getChildCount()) {
            focus(keep);
        }
    }

    private static void release(Widget row) {
        if (row instanceof ImageItem && ((ImageItem) row).editor != null) {
            ((ImageItem) row).editor.release();
        }
    }

    /**
     * Stacks the rows, sizes the footer and keeps the focused row in view.
     */
    public final synchronized void layoutItems() {
        int width = this.bodyPanel.width;
        int footerHeight = 0;
        for (int i = 0; i < this.footer.getChildCount(); i++) {
            ImageItem row = (ImageItem) this.footer.getChild(i);
            row.layout(width, 0);
            row.setBoundsNoNotify(0, footerHeight, row.width, row.height);
            footerHeight += row.height;
        }
        // Paging takes one line of font 6 plus 2; otherwise the status line has no height.
        int statusHeight = this.paging ? UiHelper.getCachedFont(6).height + 2 : 0;
        // Body 300, footer 40 and status 14 give a list 246 high, the status at 246 and the footer
        // at 260.
        int listHeight = this.bodyPanel.height - footerHeight - statusHeight;
        this.footer.setBoundsNoNotify(0, listHeight + statusHeight, width, footerHeight);
        this.status.setBoundsNoNotify(0, listHeight, width, statusHeight);
        int rowWidth = width;
        if (this.scrollable) {
            rowWidth -= 6;
        }
        int minHeight = this.pageSize > 0 ? listHeight / this.pageSize : 0;
        int y = 0;
        // A hidden row keeps its place, as Widget.setVisible repaints only that place when it shows.
        for (int i = 0; i < this.list.getChildCount(); i++) {
            ImageItem row = (ImageItem) this.list.getChild(i);
            row.layout(rowWidth, minHeight);
            row.setBoundsNoNotify(0, y, row.width, row.height);
            y += row.height;
        }
        this.contentHeight = y;
        this.list.setBoundsNoNotify(0, 0, width, listHeight);
        if (this.scrollable && y > listHeight) {
            if (this.scrollBar == null) {
                // Made once when first needed, then only hidden when the rows fit.
                this.scrollBar = new ScrollBar(null, 6);
                this.scrollBar.parent = this.bodyPanel;
                this.bodyPanel.addChild(this.scrollBar);
            }
            this.scrollBar.setBoundsNoNotify(width - 6, 0, 6, listHeight);
            this.scrollBar.visible = true;
        } else if (this.scrollBar != null) {
            this.scrollBar.visible = false;
        }
        keepInView();
        requestRepaint();
    }

    private void keepInView() {
        ImageItem row = getSelectedItem();
        // Scrolling stops where the last row meets the bottom; content shorter than the list gives
        // 0.
        int max = Math.max(0, this.contentHeight - this.list.height);
        // While freeScroll is set, the focused row does not pull the view back to itself.
        if (row != null && row.parent == this.list && !this.freeScroll) {
            // A row above the view scrolls to the top; one below it scrolls so its bottom meets
            // the list's bottom.
            if (row.posY < this.list.scrollY) {
                this.list.scrollY = row.posY;
            } else if (row.posY + row.height > this.list.scrollY + this.list.height) {
                this.list.scrollY = row.posY + row.height - this.list.height;
            }
        }
        if (this.list.scrollY > max) {
            this.list.scrollY = max;
        }
        if (this.list.scrollY < 0) {
            this.list.scrollY = 0;
        }
        if (this.scrollBar != null && this.contentHeight > 0) {
            // The track leaves out two squares of the bar's width. Bar 200 high and 6 wide gives
            // 188; list 200 of content 800 sets 47, and scrollY 400 gives an offset of 94.
            int track = this.scrollBar.height - 2 * this.scrollBar.width;
            this.scrollBar.contentHeight = track * this.list.height / this.contentHeight;
            this.scrollBar.thumbOffset = track * this.list.scrollY / this.contentHeight;
        }
        // The hidden suggestion list follows its field after a scroll.
        placeOverlay();
    }

    private void paintStatus(Graphics g, int width, int height) {
        TextItem font = UiHelper.getCachedFont(6);
        String text = null;
        // A notice replaces the page line.
        if (this.notice != null) {
            text = this.notice;
        } else if (this.paging && this.pageCount > 0) {
            // Page 1 of 5 gives "< 2 of 5 >", the first page "  1 of 5 >": spaces stand in for
            // missing arrows so the width stays the same.
            text = (this.pageIndex > 0 ? "< " : "  ") + (this.pageIndex + 1) + " of " + this.pageCount
                    + (this.pageIndex < this.pageCount - 1 ? " >" : "  ");
        }
        if (text != null && height > 0) {
            // Anchor 17 is HCENTER | TOP, so the text is centred on the middle of the line.
            font.draw(g, width >> 1, 1, ImageItem.fit(font, text, width - 4), 0x404040, 17);
        }
    }

    public final int getItemCount() {
        return this.list.getChildCount() + this.footer.getChildCount();
    }

    /**
     * Row i, counting the list first and then the footer; null when there is none.
     */
    public final ImageItem getItem(int i) {
        // List rows come first, then footer rows, with indices continuing.
        int n = this.list.getChildCount();
        if (i >= 0 && i < n) {
            return (ImageItem) this.list.getChild(i);
        }
        if (i >= n && i < n + this.footer.getChildCount()) {
            return (ImageItem) this.footer.getChild(i - n);
        }
        return null;
    }

    /**
     * The typed text of row i.
     */
    public final String getFieldText(int i) {
        ImageItem row = getItem(i);
        return row == null ? null : row.getText();
    }

    /**
     * The value of row i: a field's text with its completion.
     */
    public final String getFieldValue(int i) {
        ImageItem row = getItem(i);
        return row == null ? null : row.getValue();
    }

    public final void setValue(int i, String value) {
        ImageItem row = getItem(i);
        if (row != null) {
            row.setText(value);
            if (row.editor != null) {
                // The old completion is cleared so it is not joined to the new value.
                row.editor.setSuggestion("");
                row.editor.setCompletion("");
            }
        }
    }

    /**
     * Attaches the suggestion list to the field of row i; InputScreen fills it, and DOWN from the
     * field moves into it.
     */
    public final void attachSuggestions(int i) {
        ImageItem row = getItem(i);
        if (row == null || row.editor == null) {
            return;
        }
        // The list starts hidden and takes no focus; DOWN from the field shows it once it has
        // entries. It replaces any earlier one.
        InputScreen list = new InputScreen();
        list.host = this;
        list.inputField = row.editor;
        list.focusable = false;
        list.visible = false;
        row.editor.expandable = true;
        this.overlay = list;
        placeOverlay();
    }

    /**
     * The suggestion list, attached to the first field when none is.
     */
    public final InputScreen suggestionList() {
        // Stops at the first field; returns null when no row has one.
        for (int i = 0; this.overlay == null && i < getItemCount(); i++) {
            if (getItem(i).editor != null) {
                attachSuggestions(i);
            }
        }
        return this.overlay;
    }

    private void placeOverlay() {
        // A list on show is not moved, and a field outside a container has no place to measure.
        if (this.overlay == null || this.overlay.inputField == null || this.overlay.visible) {
            return;
        }
        Releasable field = this.overlay.inputField;
        FocusContainer row = field.parent;
        if (row == null || row.parent == null) {
            return;
        }
        // The field's x is the sum of the offsets of the body, the container, the row and the
        // field.
        int x = this.bodyPanel.posX + row.parent.posX + row.posX + field.posX;
        int y = row.getContentHeight() + field.posY + field.height;
        this.overlay.setBoundsNoNotify(x, y, field.width, this.overlay.height);
    }

    public final void focus(int i) {
        ImageItem row = getItem(i);
        // A missing or inactive row is ignored and the focus stays where it was.
        if (row == null || !row.isActive()) {
            return;
        }
        FocusContainer container = row.parent;
        container.focusChild(row);
        if (this.bodyPanel.getFocusedChild() != container) {
            this.bodyPanel.focusChild(container);
        }
        onFocusChanged();
    }

    public final int focusedIndex() {
        Widget focused = this.bodyPanel.getFocusedChild();
        if (focused == this.list) {
            return this.list.focusIndex;
        }
        if (focused == this.footer && this.footer.focusIndex >= 0) {
            return this.list.getChildCount() + this.footer.focusIndex;
        }
        return -1;
    }

    public final ImageItem getSelectedItem() {
        return getItem(focusedIndex());
    }

    /**
     * The focused row's position in the whole list, counting the rows before the first one.
     */
    public final int getSelectedPosition() {
        // firstIndex 20 with the fourth row focused gives 23; with no focus it gives firstIndex -
        // 1.
        return this.firstIndex + focusedIndex();
    }

    public final void setSelectedPosition(int position) {
        focus(position - this.firstIndex);
    }

    private void onFocusChanged() {
        ImageItem row = getSelectedItem();
        // The banner is the first list row when it is an image row. It keeps the last image shown,
        // as rows without one leave it alone.
        ImageItem banner = this.list.getChildCount() > 0 ? (ImageItem) this.list.getChild(0) : null;
        if (row != null && row.image != null && banner != null && banner.kind == ImageItem.KIND_IMAGE) {
            banner.image = row.image;
        }
        keepInView();
        // Leaving the field hides its suggestions.
        if (this.overlay != null && (row == null || row.editor != this.overlay.inputField)) {
            this.overlay.visible = false;
            this.overlay.focusable = false;
        }
        if (this.listMode) {
            this.softKeyBar.setFocus(row);
            // A row labelled with the menu's own label, or any row without a label while
            // menuEnabled is set, opens the menu with the right soft key.
            boolean menu = row != null && this.softKeyBar.submenu != null && (row.focusIndex == this.softKeyBar.size
                    || (this.menuEnabled && row.focusIndex == -1 && row.altFocusIndex == -1));
            this.softKeyBar.downIndex = menu ? this.softKeyBar.size : this.rightCommandId;
        }
        showRowSoftKey(row);
        requestRepaint();
    }

    /**
     * The right soft key shows the focused row's label, or the screen's own one (in list mode the
     * soft key bar's, which may be its menu). It is put up even where the screen's command was not
     * (GO with sound on), so the phone shows what the key does.
     */
    private void showRowSoftKey(ImageItem row) {
        // Nothing is shown before a right command exists or while input is locked.
        if (this.rightCommand == null || this.inputLocked) {
            return;
        }
        String label;
        int id = this.listMode ? this.softKeyBar.downIndex : this.rightCommandId;
        // The row's own label wins; the setSoftKey label applies only while it still matches the
        // right command id.
        if (row != null && row.focusIndex >= 0 && row.focusIndex < UiStrings.labels.length) {
            label = UiStrings.labels[row.focusIndex];
        } else if (this.softKeyLabel != null && this.rightCommandId == this.softKeyCommand) {
            label = this.softKeyLabel;
        } else if (id >= 0 && id < UiStrings.labels.length) {
            label = UiStrings.labels[id];
        } else {
            return;
        }
        // A Command's label is fixed, so a new one with the same type and priority replaces it; it
        // is also put back if it was taken off the screen.
        if (!label.equals(this.rightCommand.getLabel()) || !this.commands.contains(this.rightCommand)) {
            Command old = this.rightCommand;
            this.rightCommand = new Command(label, old.getCommandType(), old.getPriority());
            removeCommand(old);
            addCommand(this.rightCommand);
        }
    }

    private boolean moveFocus(int step) {
        int n = getItemCount();
        // Inactive rows are skipped and the footer follows the list. With no focus, DOWN starts at
        // row 0 and UP tries nothing.
        for (int i = focusedIndex() + step; i >= 0 && i < n; i += step) {
            if (getItem(i).isActive()) {
                focus(i);
                return true;
            }
        }
        // With no active row further that way, the list scrolls freely so text longer than the
        // view can be read.
        int max = this.contentHeight - this.list.height;
        if ((step > 0 && this.list.scrollY < max) || (step < 0 && this.list.scrollY > 0)) {
            this.list.scrollY += step * SCROLL_STEP;
            this.freeScroll = true;
            keepInView();
            this.freeScroll = false;
            requestRepaint();
            return true;
        }
        // At the end of the scroll the next or previous page is asked for.
        if (step > 0 && this.hasMore) {
            send(-115);
            return true;
        }
        if (step < 0 && this.hasPrev) {
            send(-120);
            return true;
        }
        return false;
    }

    public final boolean isBusy() {
        return this.alertBox != null && this.alertBox.visible;
    }

    /**
     * Takes down a progress box and shows the form as it was.
     */
    public final void restore() {
        dismissAlert();
        onFocusChanged();
    }

    private void send(int command) {
        if (this.listener != null) {
            this.listener.handleExtraCommand(this, command);
        }
    }

    private boolean popupOpen() {
        return (this.dialog != null && this.dialog.visible) || (this.hintBubble != null && this.hintBubble.visible)
                || (this.alertBox != null && this.alertBox.visible) || (this.listMenu != null && this.listMenu.visible)
                || (this.overlay != null && this.overlay.visible && this.overlay.focusable);
    }

    public void keyPressed(int keyCode) {
        try {
            if (!popupOpen() && handleFormKey(keyCode)) {
                if (this.keyHandler != null) {
                    this.keyHandler.onStart(keyCode);
                }
                return;
            }
        } catch (Throwable e) {
            ErrorReporter.Log.log(e);
            return;
        }
        // Unused keys go to the base screen, which may move the focus or close a popup, so the
        // soft keys are brought up to date after it.
        super.keyPressed(keyCode);
        if (!popupOpen()) {
            onFocusChanged();
        }
    }

    private boolean handleFormKey(int keyCode) {
        int action = -1;
        // Only negative codes are read as game actions, so digit keys like 2 and 8 are not taken
        // as UP and DOWN.
        if (keyCode < 0) {
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                action = -1;
            }
        }
        ImageItem row = getSelectedItem();
        boolean typing = row != null && row.editor != null && row.editor.editable && row.editor.enabled;
        boolean printable = keyCode >= 32 && keyCode < 127;
        // While a field is being typed in, printable keys go to it rather than to bound keys.
        if (!typing || !printable) {
            for (int i = 0; i < this.keys.length; i++) {
                if (keyCode == this.keys[i] || (keyCode < 0 && action == this.keys[i])) {
                    send(this.keyCommands[i]);
                    return true;
                }
            }
        }
        // Digits 1 to 9 choose rows 0 to 8. The key is used up even when there is no such row.
        if (!typing && this.multiSelect && keyCode >= '1' && keyCode <= '9') {
            ImageItem picked = getItem(keyCode - '1');
            if (picked != null && picked.isActive()) {
                focus(keyCode - '1');
                picked.activate();
            }
            return true;
        }
        // Typing on the list goes into the find field, the clear key too.
        if (!typing && this.searchEnabled && this.findRow != null
                && (printable || keyCode == UiHelper.renderer.clearKey)) {
            return this.findRow.editor.handleKey(keyCode);
        }
        // DOWN from a field opens its suggestions only when there are some.
        if (typing && action == Canvas.DOWN && this.overlay != null
                && this.overlay.inputField == row.editor && this.overlay.getChildCount() > 0) {
            this.overlay.visible = true;
            this.overlay.focusable = true;
            this.overlay.onShown();
            requestRepaint();
            return true;
        }
        // Where the right soft key opens the menu or keeps the screen's own command, select still
        // opens the focused row.
        if (this.listMode && keyCode == UiHelper.renderer.selectKey && !typing && row != null && row.index != -1
                && (row.focusIndex == -1 || (this.softKeyBar.submenu != null && this.softKeyBar.downIndex == this.softKeyBar.size))) {
            return row.activate();
        }
        if (action == Canvas.UP || action == Canvas.DOWN) {
            return moveFocus(action == Canvas.DOWN ? 1 : -1);
        }
        // LEFT and RIGHT change the page only when not typing.
        if (!typing && ((action == Canvas.LEFT && this.hasPrev) || (action == Canvas.RIGHT && this.hasMore))) {
            send(action == Canvas.LEFT ? -119 : -115);
            return true;
        }
        return false;
    }

    public void commandAction(Command command, Displayable displayable) {
        Integer entry = command == null ? null : (Integer) this.menuItems.get(command);
        // Options menu entries send their own ids.
        if (entry != null && !popupOpen()) {
            send(entry.intValue());
            return;
        }
        // Outside list mode, the right command opens the focused row when the row shows its own
        // label.
        if (!this.listMode && command == this.rightCommand && command != null && !popupOpen()) {
            ImageItem row = getSelectedItem();
            if (row != null && row.focusIndex != -1 && row.isActive() && row.activate()) {
                return;
            }
        }
        super.commandAction(command, displayable);
        // A command that closed a popup gives the soft keys back to the focused row, as a key does.
        if (!popupOpen()) {
            onFocusChanged();
        }
    }

    /**
     * A fresh show lays the rows out again and empties the prompt field unless the caller turned
     * refreshPolicy or cleanFlag off.
     */
    public void onShow() {
        super.onShow();
        // Prompt fields are emptied; the find field keeps its text.
        if (this.cleanFlag) {
            for (int i = 0; i < this.footer.getChildCount(); i++) {
                ImageItem row = (ImageItem) this.footer.getChild(i);
                if (row != this.findRow && row.editor != null) {
                    row.editor.setText("");
                }
            }
        }
        // focus skips inactive rows, so this takes the first active one.
        for (int i = 0; this.autoFocus && focusedIndex() == -1 && i < getItemCount(); i++) {
            focus(i);
        }
        if (this.refreshPolicy) {
            layoutItems();
        }
        onFocusChanged();
    }

    public void onHide() {
        super.onHide();
        // Every editor is released when the form is hidden.
        for (int i = 0; i < getItemCount(); i++) {
            release(getItem(i));
        }
    }
}
