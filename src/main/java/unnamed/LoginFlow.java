/*
 * Runs the start-up login. It reads a stored login record and the SIM number, then either hands
 * control straight to the parent or starts a SyncController session that fetches terms and logs
 * in, either anonymously or by pin. The session reports back through onItemEvent, which opens the
 * login, pin or terms form through openScreen and createScreen. Key commands on those forms arrive
 * in handleExtraCommand, which reads the form's selectedIndex to tell which form sent them. A
 * NavigatorScreen built from account data reports back through onChildEvent, and this flow reports
 * outcomes to its parent as onChildEvent events 4, 0 and -7.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

final public class LoginFlow extends ScreenState
{
    /**
     * onItemEvent compares the sender with this reference and drops events from any other Alert.
     */
    private SyncController  session;
    
    public LoginFlow(
            ScreenState parent)
    {
        super(parent);
        session = new SyncController(this);
        
        // startup runs inside the constructor, so the parent can receive event 4 before the
        // constructor returns. The session must already exist here because startup uses it.
        startup();
    }
    
    /**
     * Chooses between reusing a stored login and starting a new session. If loading the stored
     * record throws, the error is swallowed and the record is treated as absent. pinOkSim becomes
     * true only when a stored record is thrown away because its element 0 differs from the SIM
     * number; this blocks the anonymous SIM login and shows the changed-SIM message later.
     */
    private void startup()
    {
        boolean pinOkSim = false;
        Vector block1 = null;
        Vector rmsSetting = null;
        String sim = getSimNumber();
        try
        {
            block1 = UserStore.loadLoginInfo();
        }
        catch (Exception ex)
        {
        }
        
        if (block1 != null)
        {
            rmsSetting = UserStore.getRules();
            restoreNetworkSettings(rmsSetting);
            
            // A null or empty SIM number never clears the record, because there is nothing to
            // compare it with; only a known SIM that differs from element 0 does.
            if (sim != null && sim.length() > 0 && !sim.equals((String) block1.elementAt(0)))
            {
                // the stored login belongs to another SIM
                pinOkSim = true;
                block1 = null;
                UserStore.clearLoginInfo();
            }
        }
        
        // restore network rules
        rmsSetting = UserStore.getRules();
        // The rules are read again here so that network settings are also restored when there is
        // no login record. restoreNetworkSettings returns at once on null.
        if (rmsSetting != null)
            restoreNetworkSettings(rmsSetting);
            
        // have pin and valid pin, login
        if (block1 != null)
        {
            // Element 0 is the code compared with the SIM above and element 1 is the second code.
            // Both are stored in AppInfo before the parent is told with event 4.
            AppInfo.primaryCode = (String) block1.elementAt(0);
            AppInfo.secondaryCode = (String) block1.elementAt(1);
            
            if (parent != null)
            {
                parent.onChildEvent(this, 4);
            }
        }
        else
        {
            // no pin, ask for phoneNum
            AppContext.simMatches = !pinOkSim;
            
            // The simMatches value set just above is false only when a changed SIM cleared the
            // record. The anonymous SIM login runs only when the SIM was not changed and its
            // number is exactly 10 characters long. getSimNumber already cut longer values to 10,
            // so a shorter or missing number goes to the else branch, which only starts the
            // session.
            if (!pinOkSim && sim != null && sim.length() == 10)
            {
                GameScreen screen = (GameScreen) DisplayManager.current();
                screen.defaultAlertStyle = false;
                ScreenState.showStatus("Getting Terms");
                
                session.start();
                ScreenState.flushDisplay();
                
                // login as sim
                ScreenState.showLoading(0, "Launching App", null);
                
                // Sends an empty password and token with the SIM number as username.
                // handleExtraCommand fills the same keys from the form when the user types the
                // number instead.
                session.put(SyncController.KEY_PASSWORD, "");
                session.put(SyncController.KEY_TOKEN, "");
                session.put(SyncController.KEY_USERNAME, sim);
                session.startAnonymous();
            }
            else
            {
                GameScreen screen = (GameScreen) DisplayManager.current();
                screen.defaultAlertStyle = false;
                ScreenState.showStatus("Getting Terms");
                
                session.start();
                ScreenState.flushDisplay();
                
                // pinOkSim being true here means the stored record belonged to a different SIM.
                if (pinOkSim)
                {
                    ScreenState.showMessage("Original SIM has been changed. Please login again.");
                }
            }
        }
    }
    
    /**
     * Copies the saved rule arrays into the ConfigStore singleton. Elements 1, 2 and 5 must be
     * int[] and element 4 must be int[][], so the Vector needs at least six elements; elements 0
     * and 3 are not read here. A null Vector does nothing.
     */
    private static void restoreNetworkSettings(Vector rmsSetting)
    {
        if (rmsSetting == null)
            return;
            
        rmsSetting.elementAt(1);
        rmsSetting.elementAt(2);
        
        ConfigStore.getInstance().profileValues = (int[]) rmsSetting.elementAt(1);
        ConfigStore.getInstance().extraInts = (int[]) rmsSetting.elementAt(2);
        ConfigStore.getInstance().keyTable = (int[][]) rmsSetting.elementAt(4);
        ConfigStore.getInstance().codeList = (int[]) rmsSetting.elementAt(5);
    }
    
    /**
     * return the associated phone num with this phone or null
     */
    private static String getSimNumber()
    {
        String phoneNum = null;
        // If reading the MSISDN system property throws, the result is an empty string instead of
        // null. Every caller treats both null and empty as "no number".
        try
        {
            phoneNum = System.getProperty("MSISDN");
        }
        catch (Exception e)
        {
            phoneNum = "";
        }
        // A value of 10 characters or fewer passes unchanged; a 13-character value loses its first
        // 3 characters.
        if (phoneNum != null && phoneNum.length() > 10)
        {
            // truncate the phone number to 10 digits
            // get the trailing digits
            phoneNum = phoneNum.substring(phoneNum.length() - 10);
        }
        return phoneNum;
    }
    
    /**
     * Builds the form for surface 0 (login), 3 (pin) or 4 (terms), the only ids that produce a
     * screen. selectedIndex is then overwritten with the id and this flow becomes the listener,
     * which is how handleExtraCommand tells the forms apart.
     */
    public final Displayable createScreen(
            int surfaceID)
    {
        GameScreen screen = null;
        
        switch (surfaceID)
        {
            case 0:
            {
                // login screen; asks for the phone number when the SIM does not give it
                AlertForm dialog = new AlertForm();
                int selected = 0;
                
                dialog.selectedIndex = selected;
                dialog.setTitle("Login");
                dialog.setLeftCommand(7);
                dialog.setRightCommand(4);
                
                String phone = "";
                
                String sim = getSimNumber();
                // The phone field exists only when the SIM gives no number. On a phone whose SIM
                // reports one, the login form has no field, and handleExtraCommand uses the SIM
                // number instead.
                if (sim == null || "".equals(sim))
                {
                    dialog.addTextField("Phone#:",
                            phone,
                            1,
                            10);
                    dialog.getItem(0).setEnabled(true);
                }
                
                dialog.setSoftKey("Login", 4);
                screen = dialog;
            }
            break;
            
            case 3:
            {
                // pin screen
                AlertForm dialog = new AlertForm();
                int selected = 3;
                dialog.selectedIndex = selected;
                dialog.setTitle("Please enter your pin");
                
                dialog.setLeftCommand(2);
                dialog.setRightCommand(4);
                
                dialog.addTextField("Pin#:",
                        "",
                        1,
                        4);
                
                dialog.setSoftKey("Done", 4);
                // The Forgot Pin item posts command 1002; on the pin form, handleExtraCommand
                // answers it by calling the session's release.
                dialog.addItem(UiHelper.renderer.menuIcon, UiHelper.renderer.menuIcon, "Forgot Pin", -1, 1002);
                screen = dialog;
            }
            break;
            
            case 4:
            {
                // terms of use screen
                AlertForm dialog = new AlertForm();
                
                dialog.setTitle("Example Navigator Terms of Use");
                
                dialog.setLeftCommand(72);
                dialog.setRightCommand(18);
                
                // The terms text is whatever the session stored under KEY_RETRY_RESULT before
                // onItemEvent event 11 opened this form.
                dialog.setBody((String) session.get(SyncController.KEY_RETRY_RESULT),
                        4);
                screen = dialog;
            }
            break;
            
            default:
                break;
        }
        
        screen.selectedIndex = surfaceID;
        screen.listener = this;
        return screen;
    }
    
    public final void handleExtraCommand(
            GameScreen screen,
            int extraKey)
    {
        if (screen == null)
            return;
            
        // Commands -124 and -125 are checked before the form id because they come from the options
        // dialog raised by onItemEvent event 12, which can sit over any form. -124 restarts the
        // session and -125 exits the app.
        int screenId = screen.selectedIndex;
        
        // retry getting the terms
        if (extraKey == -124)
        {
            GameScreen current = (GameScreen) DisplayManager.current();
            current.defaultAlertStyle = false;
            current.showMessageAlert("Getting Terms");
            
            session.start();
            return;
        }
        else if (extraKey == -125)
        {
            AppContext.getInstance().exit();
            return;
        }
        
        switch (screenId)
        {
            case 4:
                // On the terms form, command 72 reports -7 to the parent and command 18 opens the
                // login form.
                if (extraKey == 72)
                {
                    parent.onChildEvent(this, -7);
                    return;
                }
                if (extraKey == 18)
                {
                    openScreen(0);
                    return;
                }
                // other keys on the terms screen are handled as on the login screen
            case 0:
            {
                AlertForm form = (AlertForm) screen;
                switch (extraKey)
                {
                    case 7:
                        parent.onChildEvent(this, -7);
                        break;
                    case 3:
                        session.stop();
                        ScreenState.hideLoading();
                        break;
                    case 4:
                    case 12:
                    {
                        // start signup process
                        String phoneNum = null;
                        // The SIM number takes priority over anything typed in field 0.
                        phoneNum = getSimNumber();
                        if (phoneNum == null || "".equals(phoneNum))
                            phoneNum = form.getFieldText(0);
                        // The do-while(false) block lets each failed check break out to the
                        // invalid-number message, while a successful start returns before it is
                        // reached.
                        do
                        {
                            // For example, "555123456" has 9 characters and breaks here.
                            // "-555123456" has 10 characters and parses, but is negative and
                            // breaks at the next check. "55512345ab" throws NumberFormatException
                            // and breaks in the catch.
                            if (phoneNum == null || phoneNum.length() != 10)
                            {
                                break;
                            }
                            
                            long num = 0;
                            try
                            {
                                num = Long.parseLong(phoneNum);
                                if (num < 0)
                                {
                                    break;
                                }
                                
                                // Field 1 text becomes the password when present, otherwise the
                                // phone number does. Field 2 text becomes the token when present,
                                // otherwise an empty string does.
                                String storedMail = form.getFieldText(1);
                                if (storedMail == null || storedMail.length() <= 0)
                                {
                                    session.put(SyncController.KEY_PASSWORD, phoneNum);
                                }
                                else
                                    session.put(SyncController.KEY_PASSWORD, storedMail);
                                    
                                String usrn = form.getFieldText(2);
                                if (usrn == null || usrn.length() <= 0)
                                    session.put(SyncController.KEY_TOKEN, "");
                                else
                                    session.put(SyncController.KEY_TOKEN, usrn);
                                    
                                ScreenState.showLoading(0,
                                        "Launching App",
                                        null);
                                
                                session.put(SyncController.KEY_USERNAME, phoneNum);
                                session.startAnonymous();
                            }
                            catch (NumberFormatException ex)
                            {
                                break;
                            }
                            
                            return;
                            
                        }
                        while (false);
                        
                        screen.showMessage("Your phone number is invalid.");
                    }
                    break;
                    
                    case 1001:
                        // The URL was stored under KEY_ERROR by onItemEvent event 1, whose overlay
                        // button sends this command. The app exits even when platformRequest
                        // fails.
                        String url = (String) session.get(SyncController.KEY_ERROR);
                        try
                        {
                            AppContext.getInstance().midlet.platformRequest(url);
                        }
                        catch (Exception e)
                        {
                        }
                        AppContext.getInstance().exit();
                        break;
                    
                    default:
                        break;
                }
                break;
            }
            
            case 3:
            {
                AlertForm form = (AlertForm) screen;
                switch (extraKey)
                {
                    case 1002:
                        ScreenState.showLoading(0,
                                "Sending pin request...",
                                null);
                        session.release();
                        break;
                    
                    // Command 2 clears the second code and the guest permission that onItemEvent
                    // event 8 granted, then leaves this form through popAndFlush.
                    case 2:
                        AppInfo.secondaryCode = "";
                        session.guestAllowed = false;
                        popAndFlush();
                        break;
                    
                    case 3:
                        AppInfo.secondaryCode = "";
                        session.stop();
                        ScreenState.hideLoading();
                        break;
                    case 4:
                    {
                        String pin = form.getFieldText(0);
                        do
                        {
                            // Only the length is checked, so "12ab" reaches startLogin unchanged,
                            // while "123" or an empty field shows the 4-digit message.
                            if (pin == null || pin.length() != 4)
                            {
                                break;
                            }
                            
                            ScreenState.showLoading(0,
                                    "Launching App",
                                    null);
                            session.startLogin(pin, false);
                            
                            return;
                        }
                        while (false);
                        
                        ScreenState.showMessage("Please type in 4-digit pin number.");
                    }
                    break;
                    
                    default:
                        break;
                }
                break;
            }
            
            default:
                break;
        }
    }
    
    /**
     * Only NavigatorScreen children are handled. Event 1 replaces the loading text, makes the
     * current alert non-modal and starts a login with an empty pin and true. The pin form's login
     * passes false instead.
     */
    public final void onChildEvent(
            ScreenState child,
            int eventID)
    {
        if (child instanceof NavigatorScreen)
        {
            switch (eventID)
            {
                case 1:
                {
                    ScreenState.hideLoading();
                    ScreenState.showLoading(0, "Launching App", null);
                    
                    GameScreen screen = (GameScreen) DisplayManager.current();
                    screen.setAlertModal(false);
                    session.startLogin("", true);
                    break;
                }
                
                default:
                {
                    break;
                }
            }
        }
    }
    
    /**
     * Receives progress from the session. The event id decides which form or message follows, and
     * most branches read their text from session keys filled before the event.
     */
    public final void onItemEvent(
            Alert item,
            int eventID)
    {
        if (item != session)
            return;
            
        GameScreen screen = null;
        String text = null;
        String server = null;
        
        switch (eventID)
        {
            case 5:
            case 6:
            {
                // Events 5 and 6 pass the session's HTTP result to a new NavigatorScreen whose
                // parent is this flow; that screen later reaches onChildEvent.
                ParamSet data = (ParamSet) item.get(SyncController.KEY_HTTP_RESULT);
                NavigatorScreen navi = new NavigatorScreen(this);
                navi.onAccountReady(data);
            }
                break;
            
            case 4:
            {
                parent.onChildEvent(this, 4);
            }
                break;
            
            case 1:
            {
                ScreenState.hideLoading();
                text = (String) session.get(SyncController.KEY_LOGIN_RESULT);
                screen = (GameScreen) DisplayManager.current();
                if (text == null || text.length() == 0)
                    text = "Unable to login. Please try again.";
                // When the session gives no URL, the OTA-URL app property is used, and failing
                // that a fixed default. Storing it back under KEY_ERROR lets command 1001 from the
                // overlay open it.
                server = (String) session.get(SyncController.KEY_ERROR);
                if (server == null)
                {
                    server = AppContext.getInstance().midlet.getAppProperty("OTA-URL");
                    if (server == null)
                        server = "http://signup.example/";
                }
                if (screen != null)
                {
                    session.put(SyncController.KEY_ERROR, server);
                    ScreenState.showOverlay(text,
                            new int[]
                            {
                                27
                            },
                            new int[]
                            {
                                1001
                            },
                            false);
                }
            }
                break;
            
            case 2:
            {
                // Unlike event 1, this branch does not hide the loading indicator before showing
                // the message.
                text = (String) session.get(SyncController.KEY_LOGIN_RESULT);
                screen = (GameScreen) DisplayManager.current();
                if (screen != null)
                {
                    if (text == null || text.length() == 0)
                        text = "Unable to login. Please try again.";
                    screen.showMessage(text);
                }
            }
                break;
            
            case 9:
            {
                // Events 9 and 10 differ only in the second argument passed to showMessage.
                ScreenState.hideLoading();
                text = (String) session.get(SyncController.KEY_LOGIN_RESULT);
                ScreenState.showMessage(text, 1);
            }
                break;
            
            case 10:
            {
                ScreenState.hideLoading();
                text = (String) session.get(SyncController.KEY_LOGIN_RESULT);
                ScreenState.showMessage(text, 2);
            }
                break;
            
            case 11:
            {
                ScreenState.hideLoading();
                openScreen(4);
            }
                break;
            
            case 8:
            {
                // Event 8 opens the pin form and allows guest mode until command 2 on that form
                // clears it.
                ScreenState.hideLoading();
                openScreen(3);
                session.guestAllowed = true;
            }
                break;
            
            case 12:
            {
                // The retry dialog offers commands -124 and -125, which handleExtraCommand accepts
                // from any form.
                text = (String) session.get(SyncController.KEY_LOGIN_RESULT);
                if (text == null || text.length() == 0)
                    text = "Unable to Get Terms. Please try again.";
                screen = (GameScreen) DisplayManager.current();
                screen.listener = this;
                
                if (screen != null)
                    screen.showOptionsDialog(text,
                            new int[]
                            {
                                12, 7
                            },
                            new int[]
                            {
                                -124, -125
                            },
                            false);
            }
                break;
            
            case 0:
            {
                parent.onChildEvent(this, 0);
            }
                break;
            
            default:
                break;
        }
    }
}
