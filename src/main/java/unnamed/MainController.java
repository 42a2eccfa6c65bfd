/*
 * Drives a tree of menu screens: a tools menu, preferences with guide-tone and speech-input
 * sub-forms, an about menu with details, support, PIN, feedback, terms, referral and cancellation
 * screens, and an image-paged tour. createScreen builds each screen from an integer id and stores
 * that id in the screen's selectedIndex. handleExtraCommand then routes user actions by that id,
 * and onItemEvent routes ServiceClient responses by the id of currentScreen. Preference form rows
 * map to preference keys by position only, so createScreen, saveGuideChoices and saveSpeechChoices
 * must walk the keys in the same order and skip the same ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Tools & Extras controller: menus, preferences, about, feedback and product tour screens.
public final class MainController extends ScreenState implements CommandListener, ProgressListener {
    /**
     * Static key handed to engine.get in onItemEvent to fetch the error text for opcode 6.
     */
    public static Object lock;

    /**
     * Network client created with this controller as its owner; its results come back through
     * onItemEvent, which ignores events from any other source.
     */
    public ServiceClient engine;
    /**
     * Screen last built by createScreen or last acted on in handleExtraCommand; onItemEvent reads
     * its selectedIndex to decide what a server response means, so it must point at the screen
     * that issued the request.
     */
    private GameScreen currentScreen;
    /**
     * Result of the last cancellation request; its title is shown on screen 25 and its name is the
     * number dialled from there.
     */
    private ParamSet lastResponse;

    public static final String[] toolsMenuItems;
    public static final String[] aboutItems;
    public static String emptyFeedbackText;

    /**
     * Position of the shown tour page within AppContext.pages, reset to 0 when the tour starts and
     * moved by the next and back commands.
     */
    private int guideIndex;
    /**
     * Row on the Preferences form holding key 4, recorded while the form is built so focus tests
     * and refocusing after a tone choice can find it.
     */
    public int guideToneItem = 0;
    /**
     * Row on the Preferences form holding key 3, recorded while building the form.
     */
    public int speechItem = 0;
    /**
     * Key position (not row) of key 9; the speech input form shows the speechCount keys that
     * follow this position.
     */
    private int speechBase = 0;
    private int speechCount = 3;
    private boolean guideFromMenu = false;
    /**
     * Index into the key-4 label list chosen by the user; -1 means no choice yet. It is set from
     * the stored value when Preferences opens and overrides the stored value as that row's
     * selection.
     */
    private int selectedGuideTone = -1;
    /**
     * Names saved just before the Edit Name form overwrites them; leaving Preferences with back
     * writes them back, and saving clears them so the edit stays.
     */
    private String pendingFirstName;
    private String pendingLastName;
    /**
     * Set when an option item is opened on Preferences, so moving to the tone row first offers to
     * save.
     */
    private boolean editsPending = false;
    /**
     * Dialog started from the first tools menu item, kept so the cancel action on the tools menu
     * can be forwarded to it.
     */
    public RouteScreen feedbackDialog;

    public MainController(ScreenState parent) {
        super(parent);
        this.engine = new ServiceClient(this);
    }

    public final void goBack() {
        // Replaces the whole stack with the tools menu, screen 0.
        replaceScreen(0);
        flushDisplay();
    }

    /**
     * Entry point that starts the tour directly; only id 16 does anything, and guideFromMenu is
     * set so ending the tour clears the stack and notifies the parent.
     */
    public final void startVoiceGuide(int screenId) {
        try {
            switch (screenId) {
                case 16:
                    guideFromMenu = true;
                    guideIndex = 0;
                    // Without loaded pages the current screen shows its busy alert and pages are
                    // requested; the response arrives as opcode 10, which pushes the first page.
                    if (AppContext.pages == null) {
                        this.currentScreen = (GameScreen) DisplayManager.current();
                        this.currentScreen.showDefaultAlert();
                        this.engine.requestList();
                    } else {
                        guideIndex = 0;
                        pushScreen(16);
                    }
                default:
                    return;
            }
        } catch (Throwable t) {
            // Any failure while starting the tour ends the MIDlet.
            AppContext.getInstance().midlet.notifyDestroyed();
        }
    }

    /**
     * Builds the screen for an id. Cases that fall through to the shared tail get selectedIndex,
     * back as left command, this as listener and usually command 4 on the right. Cases 11, 16 and
     * 24 return early and skip that tail.
     */
    public final Displayable createScreen(int screenId) {
        AlertForm screen;
        int i;
        // Cleared first so that a case which fails, such as a tour page that cannot be decoded,
        // leaves no earlier screen behind.
        this.currentScreen = null;
        switch (screenId) {
            case 0:
                this.currentScreen = createListScreen("Tools & Extras");
                ((AlertForm) this.currentScreen).multiSelect = true;
                // Item i gets action 100 + i, so the item order in toolsMenuItems fixes the action
                // codes 100 to 104 handled for screen 0.
                for (i = 0; i < toolsMenuItems.length; i++) {
                    ((AlertForm) this.currentScreen).addItem(toolsMenuItems[i], 4, 100 + i);
                }
                break;
            case 3:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("Preferences");
                this.currentScreen.setRightCommand(32);
                int row = 0;
                // Walks key positions 0 up to the length of CODES_MAIN, while row counts only the
                // items actually added; keys flagged by isExtraCode add nothing.
                for (i = 0; i < PrefFlags.CODES_MAIN.length; i++) {
                    int pref = UserStore.getPrefKeyAt(i);
                    if (!PrefFlags.isExtraCode(pref)) {
                        int[] opts = UserStore.getIdsForKey(pref);
                        String prefName = UserStore.getPrefNameByKey(pref);
                        String[] labels = UserStore.getLabelsForKey(pref);
                        int sel = 0;
                        // Picks the option whose id equals the stored value for this key; with no
                        // match the first option (0) is shown.
                        for (int idx = 0; idx < opts.length; idx++) {
                            if (PrefFlags.values[pref] == opts[idx]) {
                                sel = idx;
                                break;
                            }
                        }
                        if (pref == 4) {
                            this.guideToneItem = row;
                            for (int idx = 0; idx < labels.length; idx++) {
                                // Labels for key 4 have the form name@price (64 is the code of
                                // '@'); only the name part is shown here.
                                int atPos = labels[idx].indexOf(64);
                                if (atPos != -1) {
                                    labels[idx] = labels[idx].substring(0, atPos);
                                }
                            }
                            // The tone row takes the user's pending choice rather than the stored
                            // value, so after picking a tone on screen 17 the new choice shows
                            // before it is saved.
                            sel = this.selectedGuideTone;
                        } else if (pref == 3) {
                            this.speechItem = row;
                        } else if (pref == 9) {
                            // Stores the key's position i, not the row, because screen 23 reads
                            // the keys following this position.
                            this.speechBase = i;
                        }
                        if (pref == 4) {
                            ((AlertForm) this.currentScreen).addOptions(prefName + ":", labels, sel, false);
                        } else if (pref == 8) {
                            // Key 8 adds no item and, by continuing, also skips row++, so later
                            // rows keep consecutive numbers.
                            continue;
                        } else if (pref == 3 && this.selectedGuideTone != 0) {
                            ((AlertForm) this.currentScreen).addOptions(prefName + ":", labels, sel, false);
                        } else if (PrefFlags.isSingleCode(pref)) {
                            // Keys flagged by isSingleCode show a one-entry option with an empty
                            // label and no colon after the name.
                            String[] fixed = new String[1];
                            fixed[0] = "";
                            ((AlertForm) this.currentScreen).addOptions(prefName, fixed, sel, false);
                        } else if (!PrefFlags.isSingleCode(pref)) {
                            ((AlertForm) this.currentScreen).addOptions(prefName + ":", labels, sel);
                        }
                        row++;
                    }
                }
                break;
            case 4:
                this.currentScreen = createListScreen("About");
                // Item i gets action 100 + i; entry 5 is left out when UserStore.isSupported() is
                // true.
                for (i = 0; i < aboutItems.length; i++) {
                    if (i != 5 || !UserStore.isSupported()) {
                        ((AlertForm) this.currentScreen).addItem(aboutItems[i], 4, 100 + i);
                    }
                }
                ((AlertForm) this.currentScreen).addButton("Cancel RouteMate subscription", 4, 117);
                break;
            case 5:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("Feedback");
                this.currentScreen.setRightCommand(4);
                // Without config names the form only shows emptyFeedbackText and no Submit item.
                if (UserStore.configNames != null) {
                    for (i = 0; i < UserStore.configNames.length; i++) {
                        int selectedIndex = 0;
                        // For each config entry the stored option is matched case-insensitively
                        // against its values; the last match wins and a null option leaves index
                        // 0.
                        for (int j = 0; j < UserStore.configValues[i].length && UserStore.configOptions[i] != null; j++) {
                            if (UserStore.configValues[i][j].equalsIgnoreCase(UserStore.configOptions[i])) {
                                selectedIndex = j;
                            }
                        }
                        ((AlertForm) this.currentScreen).addOptions(UserStore.configNames[i] + ":", UserStore.configValues[i], selectedIndex);
                    }
                    ((AlertForm) this.currentScreen).addItem("Submit", 4, 4);
                } else {
                    ((AlertForm) this.currentScreen).addInfo("Feedback", emptyFeedbackText);
                }
                break;
            case 11:
                // Call screen built by RouteScreen with this as command listener, so its back and
                // call commands arrive in commandAction.
                return RouteScreen.createCallScreen("611", this);
            case 12:
                screen = new AlertForm();
                screen.selectedIndex = 12;
                screen.setTitle("Referral");
                screen.setLeftCommand(2);
                screen.setRightCommand(4);
                screen.listener = this;
                // Single text field at index 0, read back with getFieldText(0) when the form is
                // submitted.
                screen.addTextField("Referral Code:", "", 1, 10);
                screen.setSoftKey("Done", 4);
                this.currentScreen = screen;
                break;
            case 13:
                this.currentScreen = new GameScreen(false, true, 3);
                this.currentScreen.setTitle("About");
                this.currentScreen.setLeftCommand(2);
                this.currentScreen.listener = this;
                FocusContainer aboutPanel = this.currentScreen.bodyPanel;
                int aboutColor = UiHelper.renderer.textColor;
                int aboutRowY = 0;
                // Name, version and build labels are stacked from y = 20, each 5 pixels below the
                // previous label's height.
                ScrollingLabel nameLabel = new ScrollingLabel("RouteMate", aboutColor, aboutPanel.width);
                nameLabel.highlightColor = UiHelper.renderer.accentColor;
                nameLabel.alignment2 = 2;
                nameLabel.posX = 0;
                aboutRowY = 20;
                nameLabel.posY = aboutRowY;
                aboutRowY += nameLabel.height + 5;
                aboutPanel.addChild(nameLabel);
                // Version and build come from application descriptor properties; a missing
                // property is concatenated as the text null.
                String version = AppContext.getInstance().midlet.getAppProperty("MIDlet-Version");
                String versionText = "Version: " + version;
                ScrollingLabel versionLabel = new ScrollingLabel(versionText, aboutColor, aboutPanel.width);
                versionLabel.highlightColor = UiHelper.renderer.accentColor;
                versionLabel.alignment2 = 2;
                versionLabel.posX = 0;
                versionLabel.posY = aboutRowY;
                aboutRowY += versionLabel.height + 5;
                aboutPanel.addChild(versionLabel);
                String buildNumber = AppContext.getInstance().midlet.getAppProperty("BuildNumber");
                String buildText = "Build: " + buildNumber + "";
                ScrollingLabel buildLabel = new ScrollingLabel(buildText, aboutColor, aboutPanel.width);
                buildLabel.highlightColor = UiHelper.renderer.accentColor;
                buildLabel.alignment2 = 2;
                buildLabel.posX = 0;
                buildLabel.posY = aboutRowY;
                aboutPanel.addChild(buildLabel);
                ScrollingLabel attributionLabel = new ScrollingLabel(UserStore.getAttributions(), 6, aboutPanel.width);
                attributionLabel.highlightColor = UiHelper.renderer.accentColor;
                attributionLabel.alignment2 = 2;
                // The attribution is anchored to the bottom: with a screen height of 320, a footer
                // of 40 and a label height of 20, attrY = 320 - 40 - 30 - 20 - 5 = 225 and the
                // label sits at y = 230.
                int attrY = this.currentScreen.getHeight() - UiHelper.renderer.footerHeight - 30 - attributionLabel.height - 5;
                attributionLabel.posY = attrY + 5;
                aboutPanel.addChild(attributionLabel);
                // Extra label placed below the attribution's top line, offset by the build label's
                // height plus 2.
                if (AppInfo.getInstance().fakeTraffic > 0) {
                    int trafficY = attrY + buildLabel.height + 2;
                    ScrollingLabel trafficLabel = new ScrollingLabel("With Fake Traffic", aboutColor, aboutPanel.width);
                    trafficLabel.highlightColor = 16777215;
                    trafficLabel.alignment2 = 2;
                    trafficLabel.posY = trafficY;
                    aboutPanel.addChild(trafficLabel);
                }
                break;
            case 14:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("PIN #");
                this.currentScreen.setLeftCommand(2);
                this.currentScreen.listener = this;
                // Element 1 of the login info is shown as the PIN; the screen is pushed once the
                // PIN request answers with opcode 8.
                String pinNumber = (String) UserStore.loadLoginInfo().elementAt(1);
                ((AlertForm) this.currentScreen).addTextField("PIN Number:", pinNumber, 1, -1);
                break;
            case 15:
                // Form with command 34 and back; handleExtraCommand dials for any action on screen
                // 15 other than back or cancel.
                this.currentScreen = AppInfo.createForm(15, "Support Info", "Call 1-800-555-0199 or dial 611 for support.", 34, 2, this, null, 3);
                break;
            case 16:
                try {
                    Vector vPages = AppContext.pages;
                    int leftCmd = 2;
                    int midCmd = 17;
                    // On the first page of the first set the left command becomes 45 (quit
                    // tour). On the last page of the last set the middle command becomes 46
                    // (done).
                    if (this.guideIndex == 0 && this.engine.isFirstSet()) {
                        leftCmd = 45;
                    }
                    if (this.guideIndex == vPages.size() - 1 && this.engine.isLastSet()) {
                        midCmd = 46;
                    }
                    // Each page is raw image bytes decoded into the page image; a bad index or
                    // undecodable data ends in the catch below.
                    byte[] guidePage = (byte[]) vPages.elementAt(this.guideIndex);
                    this.currentScreen = AppInfo.createImageForm(16, "Pathway", Image.createImage(guidePage, 0, guidePage.length), midCmd, leftCmd, this, null);
                    this.currentScreen.selectedIndex = screenId;
                    return this.currentScreen;
                } catch (Exception ex) {
                    // swallow decode errors, return null screen
                    return this.currentScreen;
                }
            case 17:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("Select Guide Tone");
                String[] tonePrices = UserStore.getLabelsForKey(4);
                for (i = 0; i < tonePrices.length; i++) {
                    // Each entry is name@price; only a price part equal to "1" counts as
                    // selectable, and everything else is listed in a different colour. Item i gets
                    // action 100 + i, which case 17 of handleExtraCommand turns back into the
                    // label index.
                    int atIndex = tonePrices[i].indexOf(64);
                    String toneName = tonePrices[i];
                    String price = "";
                    // atIndex must be above 0, so an entry starting with '@' keeps its whole text
                    // as the name and counts as not selectable.
                    if (atIndex > 0) {
                        toneName = tonePrices[i].substring(0, atIndex);
                        price = tonePrices[i].substring(atIndex + 1);
                    }
                    boolean isStandard = price.equals("1");
                    if (isStandard) {
                        ((AlertForm) this.currentScreen).addItem(toneName, 4, 100 + i);
                    } else {
                        ((AlertForm) this.currentScreen).addColoredItem(toneName, 4, 100 + i, 8421504);
                    }
                }
                break;
            case 18:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("Edit Name");
                this.currentScreen.setRightCommand(4);
                String userName = UserStore.getUserName(false);
                String userLastName = UserStore.getUserName(true);
                ((AlertForm) this.currentScreen).addTextField("First Name:", userName, 3, 30);
                ((AlertForm) this.currentScreen).addTextField("Last Name:", userLastName, 3, 30);
                break;
            case 22:
                this.currentScreen = new GameScreen(false, true, 3);
                this.currentScreen.setTitle("Terms & Conditions");
                this.currentScreen.listener = this;
                FocusContainer tcPanel = this.currentScreen.bodyPanel;
                // The terms text starts at the header height inside the body panel.
                int termsTop = UiHelper.renderer.headerHeight;
                ScrollingLabel termsText = new ScrollingLabel("Visit www.routemate.example for complete RouteMate Terms & Conditions.", 4, tcPanel.width);
                termsText.highlightColor = UiHelper.renderer.accentColor;
                termsText.alignment2 = 2;
                termsText.posX = 0;
                termsText.posY = termsTop;
                tcPanel.addChild(termsText);
                break;
            case 23:
                this.currentScreen = new AlertForm();
                this.currentScreen.setTitle("Speech Input");
                this.currentScreen.setRightCommand(32);
                // Key events also come back to this controller, not only commands.
                this.currentScreen.keyHandler = this;
                // Item i maps to the key at position speechBase + 1 + i; saveSpeechChoices uses
                // the same mapping when saving.
                for (i = 0; i < this.speechCount; i++) {
                    int speechPref = UserStore.getPrefKeyAt(i + this.speechBase + 1);
                    int[] speechOpts = UserStore.getIdsForKey(speechPref);
                    String speechName = UserStore.getPrefNameByKey(speechPref);
                    String[] speechLabels = UserStore.getLabelsForKey(speechPref);
                    int speechSel = 0;
                    for (int idx = 0; idx < speechOpts.length; idx++) {
                        if (PrefFlags.values[speechPref] == speechOpts[idx]) {
                            speechSel = idx;
                            break;
                        }
                    }
                    ((AlertForm) this.currentScreen).addOptions(speechName + ":", speechLabels, speechSel);
                }
                break;
            case 24:
                // Confirmation form with command 18; that action is handled after the main switch,
                // which sends the cancel request.
                GameScreen cancelScreen = AppInfo.createForm(24, "Cancellation", "Are you sure you want to cancel RouteMate subscription?", 18, 2, this, this, 3);
                return cancelScreen;
            case 25:
                // Shows the title of the last cancellation response; lastResponse must have been
                // set by onItemEvent before this id is pushed.
                this.currentScreen = AppInfo.createForm(25, "RouteMate", this.lastResponse.title, 34, 2, this, null, 3);
                break;
            case 202:
                this.currentScreen = createListScreen("Submit");
                ((AlertForm) this.currentScreen).addInfo("You have submitted.", "");
                break;
            default:
                break;
        }
        // Shared tail for the screens that did not return early.
        this.currentScreen.selectedIndex = screenId;
        this.currentScreen.setLeftCommand(2);
        // These ids keep their own right command (32 for the forms that save, for example) or none
        // at all.
        if (screenId != 3 && screenId != 2 && screenId != 13 && screenId != 14 && screenId != 15 && screenId != 23 && screenId != 22 && screenId != 24 && screenId != 25) {
            this.currentScreen.setRightCommand(4);
        }
        if (screenId == 0) {
            AppInfo.showSharedNotice(this.currentScreen);
        }
        this.currentScreen.listener = this;
        return this.currentScreen;
    }

    /**
     * Routes an action from a screen. Back (2) and cancel (3) are handled first for every id; the
     * rest dispatch on the screen id, and the closing checks for screens 23 and 24 run after the
     * switch.
     */
    public final void handleExtraCommand(GameScreen form, int action) {
        super.handleExtraCommand(form, action);
        this.currentScreen = form;
        int id = this.currentScreen.selectedIndex;
        // Forms tagged -54321 handle dial (34) by calling RouteScreen.callNumber and handle back
        // by popping.
        if (form.selectedIndex == -54321) {
            if (action == 34) {
                AppContext.getInstance().dial(RouteScreen.callNumber);
            } else if (action == 2) {
                super.popAndFlush();
            }
        }
        if (action == 2) {
            if (id == 16) {
                // Back on the first page of a set asks the server for the set before it and
                // shows the busy alert. Otherwise the previous page replaces the current one.
                if (this.guideIndex == 0 && this.engine.requestPrevious()) {
                    this.currentScreen.showDefaultAlert();
                } else {
                    this.guideIndex--;
                    popScreen();
                    pushScreen(16);
                }
            } else {
                // Leaving Preferences with back drops unsaved choices and, when Edit Name stored
                // the previous names, writes them back and clears the name-changed flag.
                if (id == 3) {
                    this.editsPending = false;
                    this.selectedGuideTone = -1;
                    if (this.pendingFirstName != null && this.pendingFirstName.length() > 0 && this.pendingLastName != null && this.pendingLastName.length() > 0) {
                        UserStore.setNameChanged(false);
                        UserStore.setUserName(this.pendingFirstName, false);
                        UserStore.setUserName(this.pendingLastName, true);
                        this.pendingFirstName = null;
                        this.pendingLastName = null;
                    }
                }
                // Screen 25 sits on top of the confirmation screen 24, so back removes both.
                if (id == 25) {
                    popScreen();
                }
                popScreen();
                // After popping, currentScreen follows the newly shown form so later responses are
                // routed by its id.
                Displayable current = currentDisplayable();
                if (current instanceof AlertForm) {
                    this.currentScreen = (AlertForm) current;
                }
            }
            flushDisplay();
            return;
        }
        if (action == 3) {
            // Cancel on the tools menu is passed to the dialog started from it before pending
            // requests are dropped.
            if (id == 0 && this.feedbackDialog != null) {
                this.feedbackDialog.handleExtraCommand(this.currentScreen, 3);
            }
            this.engine.cancelRequests();
            ScreenState.hideLoading();
            return;
        }
        switch (id) {
            case 0:
                switch (action) {
                    case 100:
                        // The dialog is kept in feedbackDialog so a later cancel can reach it.
                        this.feedbackDialog = new RouteScreen(this, 8);
                        this.feedbackDialog.startScreen();
                        break;
                    case 101:
                        RouteScreen searchDialog = new RouteScreen(this, 10);
                        searchDialog.startScreen();
                        break;
                    case 102:
                        this.guideIndex = 0;
                        if (AppContext.pages != null) {
                            pushScreen(16);
                        } else {
                            // Same path as startVoiceGuide: busy alert now, and opcode 10 later
                            // pushes the first page.
                            GameScreen currentDialog = (GameScreen) DisplayManager.current();
                            currentDialog.showDefaultAlert();
                            this.engine.requestList();
                        }
                        break;
                    case 103:
                        // Converts the stored tone value into its list index so the Preferences
                        // form opens with it selected; with no match the previous
                        // selectedGuideTone is kept.
                        int[] toneKeys = UserStore.getIdsForKey(4);
                        int savedTone = PrefFlags.values[4];
                        for (int idx = 0; idx < toneKeys.length; idx++) {
                            if (savedTone == toneKeys[idx]) {
                                this.selectedGuideTone = idx;
                            }
                        }
                        pushScreen(3);
                        break;
                    case 104:
                        pushScreen(4);
                        break;
                }
                flushDisplay();
                break;
            case 3:
                if (action == 111) {
                    // Action 111 opens the tone list, the second button of the purchase prompt.
                    openScreen(17);
                    return;
                } else if (action == 110) {
                    // Action 110, the first button of the purchase prompt, asks the server again;
                    // opcode 12 in onItemEvent then hides loading and opens the tone list.
                    ScreenState.showDefault();
                    this.engine.retry();
                    return;
                } else if (action == 112) {
                    // The Yes answer to the save prompt saves first and then asks about purchases.
                    saveGuideChoices();
                    ScreenState.showOverlay("Check for new website purchases?", new int[]{18, 19}, new int[]{110, 111}, false);
                    return;
                } else if (action == 113) {
                    ScreenState.showOverlay("Check for new website purchases?", new int[]{18, 19}, new int[]{110, 111}, false);
                    return;
                } else if (action == -121) {
                    // Focus on the tone row goes through the purchase prompt, offering to save
                    // first when edits are pending.
                    if (((AlertForm) this.currentScreen).focusedIndex() == this.guideToneItem) {
                        if (this.editsPending) {
                            ScreenState.showOverlay("Save your edits before processing?", new int[]{18, 19}, new int[]{112, 113}, false);
                            return;
                        } else {
                            ScreenState.showOverlay("Check for new website purchases?", new int[]{18, 19}, new int[]{110, 111}, false);
                            return;
                        }
                    }
                    if (((AlertForm) this.currentScreen).focusedIndex() == this.speechItem) {
                        // Index 0 is the only tone that does not trigger the hint about
                        // instruction-only speech.
                        if (this.selectedGuideTone != 0) {
                            this.currentScreen.showMessage("'Instructions Only' is recommended with the guide tone selected.");
                        }
                        ((AlertForm) this.currentScreen).getSelectedItem().open();
                    } else if (((AlertForm) this.currentScreen).focusedIndex() == toLocalIndex(this.speechBase)) {
                        openScreen(23);
                    }
                } else if (action == -122) {
                    if (((AlertForm) this.currentScreen).focusedIndex() == this.speechItem && currentScreen.hintBubble != null && !currentScreen.hintBubble.visible) {
                        currentScreen.hintBubble.hide();
                    }
                } else if (action == -101) {
                    ((AlertForm) this.currentScreen).getSelectedItem().open();
                    this.editsPending = true;
                    return;
                } else if (action == 32) {
                    // Saves, returns to the previous screen and confirms there; if saving stops on
                    // a tone that is not selectable, a message is shown and the pop still happens.
                    saveGuideChoices();
                    popAndFlush();
                    ((GameScreen) DisplayManager.current()).showTextDialog("Saved successfully.", 2);
                    return;
                } else {
                    if (action == 36 && currentScreen.hintBubble != null && currentScreen.hintBubble.visible) {
                        currentScreen.hintBubble.show();
                    }
                    return;
                }
                return;
            case 4:
                switch (action) {
                    case 100:
                        pushScreen(13);
                        break;
                    case 101:
                        pushScreen(15);
                        break;
                    case 102:
                        // The PIN screen is pushed when the response arrives with opcode 8.
                        this.currentScreen.showMessageAlert("Getting PIN");
                        this.engine.requestPin();
                        return;
                    case 103:
                        // Config entries are loaded before the feedback form is built, since
                        // createScreen reads them.
                        UserStore.loadConfig();
                        pushScreen(5);
                        break;
                    case 104:
                        pushScreen(22);
                        break;
                    case 105:
                        pushScreen(12);
                        break;
                    case 117:
                        pushScreen(24);
                        break;
                }
                break;
            case 5:
                if (action == -101) {
                    ((AlertForm) this.currentScreen).getSelectedItem().open();
                    return;
                } else if (action == 4 || action == -106) {
                    if (UserStore.configNames == null) {
                        return;
                    }
                    // Item i on the feedback form is config entry i, so the chosen option index
                    // picks the value written back.
                    for (int i = 0; i < UserStore.configNames.length; i++) {
                        int displaySel = ((AlertForm) this.currentScreen).getItem(i).getIndex();
                        UserStore.configOptions[i] = UserStore.configValues[i][displaySel];
                    }
                    UserStore.updateConfigOptions(UserStore.configNode);
                    this.engine.submitFeedback();
                    this.currentScreen.showMessageAlert("Submitting");
                    return;
                } else if (action == 36 && currentScreen.hintBubble != null && currentScreen.hintBubble.visible) {
                    currentScreen.hintBubble.show();
                    return;
                } else {
                    return;
                }
            case 12:
                if (action == 4 || action == -106) {
                    AlertForm referralScreen = (AlertForm) this.currentScreen;
                    String refCode = referralScreen.getFieldText(0);
                    // Only the length is checked: codes shorter than 10 characters stay on the
                    // form with a message. On success the response with opcode 4 returns to the
                    // tools menu.
                    if (refCode != null && refCode.length() >= 10) {
                        this.engine.requestReferral(refCode);
                        this.currentScreen.showMessageAlert("Submitting");
                        break;
                    } else {
                        this.currentScreen.showMessage("Referral Code must be 10 digits.");
                        return;
                    }
                }
                break;
            case 15:
                // Any action on the support screen other than back or cancel dials the support
                // number.
                AppContext.getInstance().dial("611");
                break;
            case 16:
                if (action == 17) {
                    // On the last loaded page of a set that is not the last, the next set is
                    // requested. The response resets guideIndex and shows the page.
                    if (!this.engine.isLastSet() && this.guideIndex == AppContext.pages.size() - 1) {
                        this.currentScreen.showDefaultAlert();
                        this.engine.requestList();
                    } else {
                        this.guideIndex++;
                        popScreen();
                        pushScreen(16);
                    }
                } else if (action == 46 || action == 45 || action == 58) {
                    // Dropping the pages makes the next tour start request them again.
                    AppContext.pages = null;
                    // A tour started from startVoiceGuide closes the whole controller, while one
                    // started from the menu only pops its page after clearing the engine session.
                    if (this.guideFromMenu) {
                        clearStack();
                        this.parent.onChildEvent(this, -4);
                    } else {
                        this.engine.clearSession();
                        popScreen();
                    }
                }
                break;
            case 17:
                if (action >= 100 && action < 200) {
                    String[] tones = UserStore.getLabelsForKey(4);
                    // The action code minus 100 is the label index, matching the 100 + i codes of
                    // screen 17.
                    String toneEntry = tones[action - 100];
                    this.selectedGuideTone = action - 100;
                    int priceSep = toneEntry.indexOf(64);
                    String toneName = toneEntry;
                    String pricePart = "";
                    if (priceSep > 0) {
                        toneName = toneEntry.substring(0, priceSep);
                        pricePart = toneEntry.substring(priceSep + 1);
                    }
                    boolean isFree = false;
                    if (pricePart.equals("1")) {
                        isFree = true;
                    }
                    // A selectable tone returns to Preferences and refocuses the tone row; the
                    // choice stays in selectedGuideTone until saved or discarded.
                    if (isFree) {
                        popAndOpen(2, 3);
                        ((AlertForm) currentDisplayable()).focus(this.guideToneItem);
                    } else {
                        this.currentScreen.showMessage("You must first purchase this voice at pathway.example");
                    }
                }
                break;
            case 18:
                if (action == 4) {
                    AlertForm editNameScreen = (AlertForm) this.currentScreen;
                    // The current names are kept before being overwritten, so back on Preferences
                    // can restore them; once the first name is stored, an empty last name leaves
                    // the new first name stored.
                    this.pendingFirstName = UserStore.getUserName(false);
                    this.pendingLastName = UserStore.getUserName(true);
                    String firstName = editNameScreen.getFieldText(0);
                    if (firstName != null && firstName.length() > 0) {
                        UserStore.setUserName(firstName, false);
                        String lastName = editNameScreen.getFieldText(1);
                        if (lastName != null && lastName.length() > 0) {
                            UserStore.setUserName(lastName, true);
                            // The name-changed flag is set only after both names are stored.
                            UserStore.setNameChanged(true);
                            popAndOpen(2, 3);
                        } else {
                            editNameScreen.showMessage("Please enter last name");
                        }
                    } else {
                        editNameScreen.showMessage("Please enter first name");
                    }
                }
                break;
            case 23:
                if (action == 36) {
                    if (currentScreen.hintBubble != null && currentScreen.hintBubble.visible) {
                        currentScreen.hintBubble.show();
                    }
                } else if (action == -101) {
                    ((AlertForm) this.currentScreen).getSelectedItem().open();
                } else if (action == 32) {
                    // Actions 32 and 112 both save the speech keys and return with a confirmation;
                    // 113 returns without saving.
                    saveSpeechChoices(this.speechBase + 1, this.speechCount);
                    popAndFlush();
                    ((GameScreen) DisplayManager.current()).showTextDialog("Saved successfully.", 2);
                } else if (action == 112) {
                    saveSpeechChoices(this.speechBase + 1, this.speechCount);
                    popAndFlush();
                    ((GameScreen) DisplayManager.current()).showTextDialog("Saved successfully.", 2);
                } else if (action == 113) {
                    popAndFlush();
                }
                break;
            case 24:
                break;
            case 25:
                if (action == 34) {
                    // Dials the name carried by the last cancellation response.
                    AppContext.getInstance().dial(this.lastResponse.name);
                } else if (action == 2) {
                    popScreen();
                    popScreen();
                    flushDisplay();
                }
                break;
        }
        // Cancel and close commands only apply to the speech input and cancellation screens
        if (id == 23 || id == 24) {
            if (action == 18) {
                // Action 18 is the confirm command of the cancellation form; its result arrives in
                // onItemEvent as opcode 4 with screen id 24.
                this.engine.cancelRequest();
                this.currentScreen.showMessageAlert("Cancelling");
            } else if (action == 27) {
                popScreen();
                flushDisplay();
            }
        }
        flushDisplay();
    }

    public final void onStart(int code) {
    }

    public final void onUpdate(int code) {
    }

    public final void onDone(int code) {
    }

    /**
     * Handles responses from engine: opcode 4 is success, 6 an error, 8 a PIN, 10 loaded tour
     * pages and 12 a finished retry. The meaning is chosen by the id of currentScreen, whose alert
     * is dismissed first.
     */
    public final void onItemEvent(Alert task, int opcode) {
        if (task != this.engine) {
            return;
        }
        this.currentScreen.dismissAlert();
        int screen = this.currentScreen.selectedIndex;
        switch (opcode) {
            case 4:
                // A referral success pops the referral and About screens and pushes the tools
                // menu.
                if (screen == 12) {
                    popScreen();
                    popScreen();
                    pushScreen(0);
                } else if (screen == 24) {
                    ParamSet result = (ParamSet) task.get(ServiceClient.RESULT_KEY);
                    this.lastResponse = result;
                    // These statuses show the response title on screen 25; the second group shows
                    // it as a message, and any other status shows nothing.
                    if (result.status == 1305 || result.status == 1303 || result.status == 1306) {
                        pushScreen(25);
                        flushDisplay();
                        return;
                    } else {
                        if (result.status == 1304 || result.status == 1302 || result.status == 1307) {
                            this.currentScreen.showMessage(this.lastResponse.title);
                        }
                        return;
                    }
                } else {
                    // Other successes, such as feedback, pop the current form and report on the
                    // screen below it.
                    popScreen();
                }
                flushDisplay();
                GameScreen msgScreen = (GameScreen) DisplayManager.current();
                if (msgScreen != null) {
                    msgScreen.showMessage("Submitted successfully.");
                    return;
                }
                break;
            case 6:
                // Error text is read from the engine under lock; null or empty text falls back to
                // a generic connection message.
                String errorMsg = (String) this.engine.get(lock);
                String displayMsg = errorMsg;
                if (displayMsg == null || displayMsg.length() == 0) {
                    displayMsg = "Can't connect to server. Please try again later.";
                }
                GameScreen errorScreen = (GameScreen) DisplayManager.current();
                if (errorScreen != null) {
                    errorScreen.showMessage(displayMsg);
                    return;
                }
                break;
            case 8:
                pushScreen(14);
                flushDisplay();
                return;
            case 10:
                // When pages arrive while a page is shown, startsAtEnd decides whether to show the
                // last page (moving back to an earlier set) or the first (moving on), and the old
                // page is popped before the new one is pushed.
                if (this.currentScreen.selectedIndex == 16) {
                    if (this.engine.startsAtEnd()) {
                        this.guideIndex = AppContext.pages.size() - 1;
                    } else {
                        this.guideIndex = 0;
                    }
                    popScreen();
                }
                pushScreen(16);
                flushDisplay();
                return;
            case 12:
                ScreenState.hideLoading();
                openScreen(17);
                break;
        }
    }

    /**
     * Event -4 from a child clears this controller's stack and passes -4 to the parent; -3 only
     * refreshes the display.
     */
    public final void onChildEvent(ScreenState child, int event) {
        switch (event) {
            case -4:
                clearStack();
                this.parent.onChildEvent(this, -4);
                return;
            case -3:
                flushDisplay();
                break;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back and call commands come from call screens built by RouteScreen with this as their
        // listener.
        if (command == RouteScreen.backCommand) {
            super.popAndFlush();
        } else if (command == RouteScreen.callCommand) {
            AppContext.getInstance().dial(RouteScreen.callNumber);
        }
    }

    private static AlertForm createListScreen(String title) {
        AlertForm screen = new AlertForm();
        screen.setTitle(title);
        return screen;
    }

    /**
     * Reads item i of the current form as the option index for the key at position startKey + i,
     * in the order used by screen 23. Failures of savePrefConfig are ignored, but the pending
     * names are still cleared so a name edit is kept.
     */
    private void saveSpeechChoices(int startKey, int count) {
        for (int i = 0; i < count; i++) {
            int idx = ((AlertForm) this.currentScreen).getItem(i).getIndex();
            int prefKey = UserStore.getPrefKeyAt(i + startKey);
            PrefFlags.values[prefKey] = UserStore.getIdsForKey(prefKey)[idx];
        }
        try {
            UserStore.savePrefConfig();
        } catch (Exception ex) {
        } finally {
            this.pendingFirstName = null;
            this.pendingLastName = null;
            this.editsPending = false;
        }
    }

    private static int toLocalIndex(int globalIdx) {
        // Subtracts the count that UserStore returns for positions 0 to globalIdx from the
        // position, giving the row that focusedIndex is compared with.
        return globalIdx - UserStore.countEnabledFeatures(0, globalIdx);
    }

    private void saveGuideChoices() {
        // Bounds the walk to all preference keys, as the Preferences form does.
        int count = PrefFlags.CODES_MAIN.length;
        int skipped = 0;
        // the item index only advances for preferences shown on the form
        for (int i = 0; i + skipped < count; ) {
            int prefKey = UserStore.getPrefKeyAt(i + skipped);
            // These are the same exclusions as the Preferences form: hidden keys are never added
            // and key 8 is skipped by its continue. Read-only keys take their one-entry item but
            // store nothing. Changing either side alone shifts the mapping between item and key.
            if (PrefFlags.isExtraCode(prefKey) || prefKey == 8) {
                skipped++;
            } else if (PrefFlags.isSingleCode(prefKey)) {
                i++;
            } else {
                // i is the row on the form, while i + skipped is the key position.
                int idx = ((AlertForm) this.currentScreen).getItem(i).getIndex();
                if (prefKey == 4) {
                    String[] labels = UserStore.getLabelsForKey(prefKey);
                    String label = labels[idx];
                    // Same name@price check as screen 17; a non-selectable tone stops the save
                    // with a message, leaving keys before it updated in memory but not stored.
                    int atPos = label.indexOf(64);
                    String toneName = label;
                    String pricePart = "";
                    if (atPos > 0) {
                        toneName = label.substring(0, atPos);
                        pricePart = label.substring(atPos + 1);
                    }
                    boolean isFree = false;
                    if (pricePart.equals("1")) {
                        isFree = true;
                    }
                    if (!isFree) {
                        this.currentScreen.showMessage("You must first purchase this voice at pathway.example");
                        return;
                    }
                }
                // The option index chosen on the form selects the stored value for this key. It
                // must match the order returned by getLabelsForKey.
                PrefFlags.values[prefKey] = UserStore.getIdsForKey(prefKey)[idx];
                i++;
            }
        }
        try {
            // Save failures are ignored; the finally block clears pending names and the edit flag
            // in every case, which commits a name edit.
            UserStore.savePrefConfig();
        } catch (Exception ex) {
        } finally {
            this.pendingFirstName = null;
            this.pendingLastName = null;
            this.editsPending = false;
        }
    }

    static {
        // Of these objects, only lock is kept. It is the key passed to get for error text.
        new Object();
        new Object();
        new Object();
        new Object();
        new Object();
        new Object();
        new Object();
        lock = new Object();
        new Object();

        String emptyText = "There are currently no feedback items.";
        emptyFeedbackText = emptyText;
        String[] confirmTexts = new String[]{"Confirm to delete it", "Yes", "No"};
        toolsMenuItems = new String[]{"Record Location", CodeTable.guideLabel, "Product Tour", "Preferences", "About"};
        // Order fixes the action codes 100 to 105 handled for screen 4; entry 5 is the one
        // createScreen can leave out.
        aboutItems = new String[]{"Details", "Support Info", "Your PIN Number", "Give Feedback", "Terms and Conditions", "Referral Code"};
        (new String[1])[0] = "Record Location";
    }
}
