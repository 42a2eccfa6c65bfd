/*
 * Runs a spoken search dialog that takes the user through one or more questions (city and state,
 * street, address, airport, business) and reports the outcome to the parent screen. startListening
 * shows the spoken prompt screen (-50). A talk key event calls onStart, which starts recording. A
 * later key event with the same code, or the scheduler calling execute, ends the capture, and
 * handleRecording then sends the audio through the ResponseCache request chosen by the current
 * step. The cache answers through onItemEvent, which shows a confirm screen (-70), a candidate
 * list (-80) or the typed-entry form (-90). Confirmed picks are stored under mode and step, and
 * advanceFlow either asks the next question or lets submitChoice report; the callbacks read the
 * current screen's selectedIndex to decide what to do.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * mode (41 to 45) chooses the flow and step (11 to 16) chooses the question. Almost every builder
 * and handler reads both, so they must be set before a screen is built or a request is sent.
 */
public final class VoiceSearchScreen extends ScreenState
    implements TimedTask, ProgressListener, LoadListener {

    /**
     * Taken from the constructor's third argument. submitChoice treats 5 and 27 specially and
     * otherwise reports by mode.
     */
    private int status;

    /**
     * Flow selector, one of 41 to 45. advanceFlow holds the step order for each mode, and session
     * entries are filed under it.
     */
    public int mode;

    /**
     * Session key under which sendRecording keeps the captured audio while a GPS fix is fetched;
     * onData reads it back.
     */
    public static final Object audioKey;

    /**
     * Session key for the recognised text kept alongside audioKey during a GPS wait.
     */
    public static final Object textKey;

    public static boolean voiceEnabled = false;

    static {
        audioKey = new Object();
        textKey = new Object();
    }

    /**
     * Set by startRecording and cleared by stopRecorder only when the recorder is still capturing;
     * stopAndProcess does nothing more while it is false.
     */
    private boolean recording;

    /**
     * Blocks another startRecording until an answer arrives, the user backs out of recording, or a
     * prompt reset turns it back on.
     */
    private boolean canRecord;

    /**
     * Cleared by sendRecording while a request is in flight, so onUpdate cannot stop and resend.
     * onItemEvent, onComplete and the failure and reset paths set it again.
     */
    private boolean pendingResult;

    /**
     * Holds the text typed into the prompt form's field when command -100 arrives; event 7 is then
     * sent to the parent.
     */
    public String searchQuery;

    /**
     * Talk key code read once from the renderer; onStart and onUpdate react only to this code.
     */
    private int timerId;

    /**
     * Two-frame microphone animation from the latest recording form. startRecording starts it, and
     * stopAndProcess stops it and resets it to frame 0.
     */
    private FrameAnimation recordingAnimation;

    /**
     * Audio type from AppInfo, set in the static block at the end of the class and passed with
     * every play call.
     */
    private static String sessionToken;

    /**
     * Element 0 is the title used when createScreen builds the -70 and -80 screens; showResults
     * and showSuggestions replace it before pushing.
     */
    private Vector labels;

    /**
     * Loader waiting for a GPS fix. onData and onComplete return at once when it is null, and any
     * command 3 cancels and clears it.
     */
    private RetryingLoader pendingTask;

    /**
     * Question being asked: 11 where to search, 12 street or address, 13 second street, 14 city
     * and state, 15 airport, 16 business search.
     */
    public int step;

    /**
     * Steps saved by setStep when asked. pop restores the top one when leaving the typed form or
     * the spoken prompt.
     */
    private Stack stepHistory;

    /**
     * Stores confirmed picks by mode and step, holds the latest results and sends the recognition
     * requests; its answers come back through onItemEvent.
     */
    private ResponseCache session;

    /**
     * showResults sets it before waiting for playback. Command 4 on the confirm screen clears it,
     * so no automatic confirm is scheduled once the user has already confirmed.
     */
    private boolean retryAllowed = true;

    /**
     * Number of no-result answers, counted by countAttempt to choose its tone.
     */
    private int attempts;
    private VoiceRecorder recorder;

    /**
     * Sets mode and then the step. With flag true the old step goes onto stepHistory so pop can
     * return to it.
     */
    private void enterMode(int i, int j, boolean flag) {
        mode = i;
        setStep(j, flag);
    }

    /**
     * Builds a new form for a screen id: -90 typed search, -60 recording, -50 spoken prompt, -70
     * confirm, -80 candidate list. Any other id returns null.
     */
    public Displayable createScreen(int i) {
        Object obj = null;
        switch (i) {
            case -90:
                obj = buildSearchForm();
                break;

            case -60:
                String recordTexts[] = screenTexts();
                obj = buildRecordingForm(recordTexts[0]);
                break;

            case -50:
                String promptTexts[] = screenTexts();
                obj = buildPromptForm(promptTexts[0], promptTexts[1]);
                break;

            case -70:
                String s = (String)labels.elementAt(0);
                String s1 = null;
                // The confirm hint depends on step and mode: step 14 outside mode 44 gets the
                // retry wording, and every other case gets the correction wording.
                if(step == 14 && mode != 44) {
                    s1 = "(Click BACK to retry)";
                } else {
                    s1 = "(Click BACK if not right)";
                }
                obj = buildRetryForm(s, s1);
                break;

            case -80:
                String s2 = (String)labels.elementAt(0);
                obj = buildListForm(s2);
                break;
        }
        return ((Displayable) (obj));
    }

    /**
     * i is the mode, j the first step and k the status. Recording and results start allowed, and
     * the talk key code is captured here.
     */
    public VoiceSearchScreen(ScreenState parentScreen, int i, int j, int k) {
        super(parentScreen);
        canRecord = true;
        pendingResult = true;
        searchQuery = null;
        labels = new Vector();
        stepHistory = new Stack();
        session = new ResponseCache(this);
        attempts = 0;
        timerId = UiHelper.renderer.talkKeyCode;
        mode = i;
        step = j;
        status = k;
        recorder = VoiceRecorder.getInstance();
    }

    /**
     * Shows a loading indicator with the given text.
     */
    private static void showProgress(String s) {
        showLoading(0, s, null);
    }

    /**
     * Plays tone 831; showSuggestions calls it right after pushing the list.
     */
    private static void showRetryMessage() {
        AppInfo.getInstance().playTone(831);
    }

    /**
     * Handles only events from the ResponseCache. Every answer first re-enables recording and
     * onUpdate. Then 1 shows the typed form with a not-found message, 2 goes back to the spoken
     * prompt, 3 shows the top result for confirmation, and 4 lists the candidates.
     */
    public void onItemEvent(Alert event, int i) {
        if(!(event instanceof ResponseCache)) {
            return;
        }
        canRecord = true;
        pendingResult = true;
        switch (i) {
            case 1:
                onNoResult();
                break;

            case 2:
                onRecognitionFailed();
                break;

            case 3:
                // A single-result answer holds a Boolean at 0, which showResults uses to decide
                // whether to auto-confirm after playback, and the audio node at 1.
                Vector vector = (Vector)session.get(ResponseCache.RESULT_KEY);
                boolean flag = ((Boolean)vector.elementAt(0)).booleanValue();
                TxNode node = (TxNode)vector.elementAt(1);
                showResults(flag, node);
                break;

            case 4:
                Vector vector1 = (Vector)session.get(ResponseCache.RESULT_KEY);
                // For several candidates element 0 is itself a Vector. The list rows, however, are
                // rebuilt from session.results in buildResultItems.
                Vector vector2 = (Vector)vector1.elementAt(0);
                showSuggestions(vector2);
                break;
        }
    }

    /**
     * Builds the spoken prompt form: a hint, the prompt text and a mic icon, each centred
     * horizontally and stacked. When s2 is given, a text field with label s2 and hint s3 is placed
     * at the bottom of the panel so the user can type instead.
     */
    private GameScreen buildPromptForm(String s, String s1, String s2, String s3) {
        AlertForm form = new AlertForm(true);
        form.listener = this;
        form.keyHandler = this;
        form.cleanFlag = false;
        form.refreshPolicy = false;
        form.selectedIndex = -50;
        form.setLeftCommand(2);
        form.setRightCommand(26);
        form.setTitle(s);
        int width = form.bodyPanel.width;
        ScrollingLabel hintLabel = new ScrollingLabel("Hold TALK key", width);
        hintLabel.setAlignment(3);
        hintLabel.alignment2 = 2;
        int hintHeight = hintLabel.height;
        int hintWidth = hintLabel.width;
        form.bodyPanel.addChild(hintLabel);
        ScrollingLabel promptLabel = new ScrollingLabel(s1, width);
        promptLabel.alignment2 = 2;
        promptLabel.setAlignment(4);
        int promptHeight = promptLabel.height;
        int promptWidth = promptLabel.width;
        form.bodyPanel.addChild(promptLabel);
        Image image = ImageLoader.loadImage(UiHelper.config.micIcon);
        ScrollingLabel iconLabel = new ScrollingLabel(image);
        iconLabel.alignment2 = 2;
        int iconHeight = iconLabel.height;
        int iconWidth = iconLabel.width;
        form.bodyPanel.addChild(iconLabel);
        int panelHeight = form.bodyPanel.height;
        // Vertical start of the stack with 6 and 15 pixel gaps; the shift applies after all the
        // subtractions. Example: panel 200, hint 20, prompt 40, icon 30 gives
        // (200-20-6-40-15-30)>>1 = 44.
        int top = panelHeight - hintHeight - 6 - promptHeight - 15 - iconHeight >> 1;
        if(s2 != null) {
            Widget commandBar = form.footer;
            form.setPrompt(s2, "", 5);
            // The footer is resized to the field's height and placed 2 pixels above the panel
            // bottom.
            int fieldHeight = ((Widget)form.getItem(0)).height;
            commandBar.setBoundsNoNotify(0, panelHeight - fieldHeight - 2, commandBar.width, fieldHeight);
            form.getItem(0).setHint(s3);
            // With a field the spare space is divided by four instead of two, moving the stack up.
            // The same example with a 30 pixel field gives (59)>>2 = 14.
            top = panelHeight - hintHeight - 6 - promptHeight - 15 - iconHeight - fieldHeight >> 2;
        }
        hintLabel.setBoundsNoNotify(width - hintWidth >> 1, top, hintWidth, hintHeight);
        // The prompt sits 6 pixels under the hint, and the icon 15 pixels under the prompt.
        int y = top + (hintHeight + 6);
        promptLabel.setBoundsNoNotify(width - promptWidth >> 1, y, promptWidth, promptHeight);
        iconLabel.setBoundsNoNotify(width - iconWidth >> 1, y + (promptHeight + 15), iconWidth, iconHeight);
        return form;
    }

    /**
     * Prompt form without a text field, used for the -50 screen and by buildRecordingForm.
     */
    private GameScreen buildPromptForm(String s, String s1) {
        return buildPromptForm(s, s1, null, null);
    }

    /**
     * Text lines for the confirm screen, taken from the first result only. Step 16 results are
     * Vectors whose first element is the name, and the other steps hold Location objects. Step 12
     * outside mode 43 and step 13 both fall to the last branch: the address, then city, region and
     * extraB.
     */
    private String[] buildResultLabels() {
        String texts[] = null;
        Vector sessionResults;
        sessionResults = session.results;

        if(step == 16) {
            texts = new String[1];
            texts[0] = (String)((Vector)sessionResults.firstElement()).firstElement();
        } else if(step == 14) {
            texts = new String[1];
            Location place = (Location)sessionResults.firstElement();
            texts[0] = (new StringBuffer()).append(place.city).append(",").append(place.region).toString();
        } else if(step == 12 && mode == 43) {
            texts = new String[1];
            texts[0] = ((Location)sessionResults.firstElement()).address;
        } else if(step == 15) {
            texts = new String[3];
            Location airport = (Location)sessionResults.firstElement();
            texts[0] = airport.name;
            texts[1] = airport.address;
            // Three lines: the airport name, its address, then city and region with extraB after a
            // space.
            texts[2] = (new StringBuffer()).append(airport.city).append(",").append(airport.region).append(" ").append(airport.extraB).toString();
        } else {
            texts = new String[2];
            Location place = (Location)sessionResults.firstElement();
            texts[0] = place.address;
            texts[1] = (new StringBuffer()).append(place.city).append(",").append(place.region).append(" ").append(place.extraB).toString();
        }
        return texts;
    }

    /**
     * Takes the screen that is current before the call, then pushes a freshly built prompt form
     * onto the display manager. The taken screen is reworked into the recording view: footer and
     * body emptied, a Now Recording label and a two-frame mic animation centred. Returns null when
     * that screen is not an AlertForm.
     */
    private GameScreen buildRecordingForm(String s) {
        Displayable displayable = DisplayManager.current();
        String texts[] = screenTexts();
        DisplayManager.push(buildPromptForm(texts[0], texts[1]));
        AlertForm form = null;
        if(displayable instanceof AlertForm) {
            form = (AlertForm)displayable;
            form.listener = this;
            form.keyHandler = this;
            form.selectedIndex = -60;
            form.setLeftCommand(2);
            form.setRightCommand(26);
            form.setTitle(s);
            FocusContainer commandPanel;
            (commandPanel = form.footer).removeAllChildren();
            commandPanel.notifyChanged();
            FocusContainer panel;
            (panel = form.bodyPanel).removeAllChildren();
            int width = panel.width;
            int height = panel.height;
            ScrollingLabel label = new ScrollingLabel("Now Recording...", panel.width);
            label.alignment2 = 2;
            int labelHeight = label.height;
            int labelWidth = label.width;
            panel.addChild(label);
            Image image = ImageLoader.loadImage(UiHelper.config.micIcon);
            Image image1 = ImageLoader.loadImage(UiHelper.config.micIconActive);
            FrameAnimation animation;
            (animation = new FrameAnimation(new Image[] {
                image, image1
            })).mode = 2;
            int iconHeight = image.getHeight();
            int iconWidth = image.getWidth();
            panel.addChild(animation);
            recordingAnimation = animation;
            // Centres label and icon with a 15 pixel gap. Example: height 200, label 20, icon 30
            // gives (200-20-15-30)>>1 = 67, and the icon top is 67+20+15 = 102.
            int top = height - labelHeight - 15 - iconHeight >> 1;
            label.setBoundsNoNotify(width - labelWidth >> 1, top, labelWidth, labelHeight);
            animation.setBoundsNoNotify(width - iconWidth >> 1, top + (labelHeight + 15), iconWidth, iconHeight);
        }
        return form;
    }

    /**
     * One line per result for the candidate list, following the same step and mode rules as
     * buildResultLabels but joined with commas into a single row. An empty result set gives an
     * empty array.
     */
    private String[] buildResultItems() {
        String items[] = null;
        Vector sessionResults = session.results;
        int i = sessionResults.size();
        items = new String[i];
        for(int j = 0; j < i; j++) {
            if(step == 16) {
                items[j] = (String)((Vector)sessionResults.elementAt(j)).firstElement();
                continue;
            }
            if(step == 14) {
                Location place = (Location)sessionResults.elementAt(j);
                items[j] = (new StringBuffer()).append(place.city).append(",").append(place.region).toString();
                continue;
            }
            if(step == 12 && mode == 43) {
                items[j] = ((Location)sessionResults.elementAt(j)).address;
                continue;
            } else if(step == 15) {
                Location airport = (Location)sessionResults.elementAt(j);
                items[j] = (new StringBuffer()).append(airport.name).append(": ").append(airport.address).append(",").append(airport.city).append(",").append(airport.region).append(" ").append(airport.extraB).toString();
                continue;
            }
            Location place = (Location)sessionResults.elementAt(j);
            items[j] = (new StringBuffer()).append(place.address).append(",").append(place.city).append(",").append(place.region).append(" ").append(place.extraB).toString();
        }

        return items;
    }

    /**
     * Builds the candidate list. Row j carries command 100 + j, so handleExtraCommand recovers the
     * index by subtracting 100.
     */
    private GameScreen buildListForm(String s) {
        int i = -80;
        AlertForm form = new AlertForm();
        form.listener = this;
        form.selectedIndex = i;
        form.setLeftCommand(2);
        form.setRightCommand(4);
        form.setTitle(s);
        // Rows per page are the space under the header divided by the row height, e.g. (320-40)/20
        // = 14.
        int visibleHeight = UiHelper.renderer.screenHeight - UiHelper.renderer.headerHeight;
        form.setPageSize(visibleHeight / UiHelper.renderer.rowHeight);
        form.scrollable = true;
        String items[] = buildResultItems();
        for(int index = 0; items != null && index < items.length; index++) {
            form.addItem(items[index], 4, 100 + index);
        }

        return form;
    }

    /**
     * Builds the confirm screen: the result lines from buildResultLabels centred one under
     * another, with the hint placed below them.
     */
    private GameScreen buildRetryForm(String s, String s1) {
        AlertForm form = new AlertForm(true);
        form.listener = this;
        form.keyHandler = this;
        form.selectedIndex = -70;
        form.setLeftCommand(2);
        form.setRightCommand(4);
        form.setTitle(s);
        FocusContainer panel;
        int width = (panel = form.bodyPanel).width;
        int height = panel.height;
        String texts[] = buildResultLabels();
        ScrollingLabel hintLabel = new ScrollingLabel(s1, panel.width);
        hintLabel.setAlignment(4);
        hintLabel.alignment2 = 2;
        int hintWidth = hintLabel.width;
        int hintHeight = hintLabel.height;
        panel.addChild(hintLabel);
        // Starts a quarter of the spare height down, counting each line as tall as the hint plus
        // 2. Example: height 200, hint 20, two lines gives (200-22*3-15)>>2 = 29.
        int top = height - (hintHeight + 2) * (1 + texts.length) - 15 >> 2;
        for(int index = 0; texts != null && index < texts.length; index++) {
            ScrollingLabel line = new ScrollingLabel(texts[index], panel.width);
            line.alignment2 = 2;
            line.setBounds(width - line.width >> 1, top, line.width, line.height);
            panel.addChild(line);
            // Each line advances the next one by its own height plus 2.
            top += line.height + 2;
        }

        // The hint goes its own height plus 21 pixels below the point reached after the last line.
        hintLabel.setBounds(width - hintWidth >> 1, top + (hintHeight + 15 + 6), hintWidth, hintHeight);
        return form;
    }

    /**
     * Typed-entry form for the current step. The field label and hint follow the step, and step 15
     * also swaps the spoken prompt text. A step outside 11 to 16 gets an empty label and hint.
     */
    private GameScreen buildSearchForm() {
        String texts[] = screenTexts();
        String s = "";
        String s1 = "";
        switch (step) {
            case 11:
                // fall through

            case 14:
                s = "City:";
                s1 = "Type City Name";
                break;

            case 12:
                if(mode == 42) {
                    s = "Address:";
                    s1 = "Type Number & Name";
                } else {
                    s = "Street:";
                    s1 = "Type Street Name";
                }
                break;

            case 13:
                s = "Street:";
                s1 = "Type Street Name";
                break;

            case 15:
                s = "Airport:";
                s1 = "Type Airport";
                texts[1] = "Say the airport name or 3-letter code.";
                break;

            case 16:
                s = "Search:";
                s1 = "search for";
                break;
        }
        return buildPromptForm(texts[0], texts[1], s, s1);
    }

    /**
     * Puts the field name for the step in labels, shows the confirm screen and plays the result
     * audio. With flag set it blocks until playback ends. Unless retryAllowed was cleared, it then
     * schedules this task after 2500 ms, so execute confirms the first result if the confirm
     * screen is still on top.
     */
    private void showResults(boolean flag, TxNode node) {
        String s = "";
        switch (step) {
            case 12:
                if(mode == 42) {
                    s = "Address";
                } else if(mode == 43) {
                    s = "Street";
                }
                break;

            case 13:
                s = "Address";
                break;

            case 14:
                s = "City & State";
                break;

            case 15:
                s = "Airport";
                break;

            case 16:
                s = "Search For";
                break;
        }
        labels.removeAllElements();
        labels.addElement(s);
        pushScreen(-70);
        flushDisplay();
        sendQuery(node);
        if(flag) {
            retryAllowed = true;
            Geometry.pause(500L);
            // Waits 500 ms first, then polls every 300 ms, blocking the caller until the player
            // reports it has stopped.
            for(; AppContext.audioPlayer.isPlaying(); Geometry.pause(300L)) { }
            AppContext.audioPlayer.stop();
            if(retryAllowed) {
                AlarmScheduler.getInstance().schedule(this, 2500L);
            }
        }
    }

    /**
     * Plays prompt rule "4" combined with the result node. Playback exceptions are ignored, so the
     * screen flow goes on without audio.
     */
    private static void sendQuery(TxNode node) {
        TxNode prompt = AppContext.promptNodes.findRule("4");
        MenuItem clips[] = null;
        clips = AppContext.audioPlayer.buildClips(prompt, node);
        try {
            AppContext.audioPlayer.play(clips, sessionToken);
        } catch(Exception exception) { }
    }

    /**
     * Plays the nearby-search announcement for a place. Nothing plays when either argument is null
     * or the node has no binary data. Rule "8" is used when the place has no placeId, and rule "5"
     * otherwise.
     */
    private static void sendQueryWithPlace(TxNode node, Location place) {
        if(node == null || place == null) {
            return;
        }
        if(node != null && node.binary != null) {
            TxNode prompt;
            String s = "5";
            if(place == null || place.placeId == null) {
                s = "8";
            }
            prompt = AppContext.promptNodes.findRule(s);
            MenuItem clips[] = null;
            clips = AppContext.audioPlayer.buildPlaceClips(prompt, node, place);
            try {
                AppContext.audioPlayer.play(clips, sessionToken);
            } catch(Exception exception) { }
        }
    }

    /**
     * Runs when the scheduler fires. On the confirm screen it stores the first result and
     * advances, as command 4 would. On any other screen, including a current displayable that is
     * not a GameScreen, it stops recording and processes the capture.
     */
    public void execute() throws Exception {
        int i = -60;
        Displayable displayable;
        if ((displayable = DisplayManager.current()) instanceof GameScreen) {
            i = ((GameScreen) displayable).selectedIndex;
        }
        if(i == -70) {
            Vector sessionResults;
            sessionResults = session.results;
            if(sessionResults != null && sessionResults.size() > 0) {
                session.put(mode, step, sessionResults.elementAt(0));
            }
            advanceFlow();
        } else {
            stopAndProcess();
        }
    }

    // Progress updates are not used by this screen.
    public void tick(long progress) throws Exception {
    }

    /**
     * Starts recording only for a talk key event while the spoken prompt screen is on top.
     */
    public void onStart(int i) {
        int j = -1;
        Displayable displayable;
        if ((displayable = DisplayManager.current()) instanceof GameScreen) {
            j = ((GameScreen) displayable).selectedIndex;
        }
        if(j == -50 && i == timerId) {
            startRecording();
        }
    }
    /**
     * Ends recording on a talk key event while capturing, unless a request is already in flight.
     */
    public void onUpdate(int i) {
        if(recording && i == timerId && pendingResult) {
            stopAndProcess();
        }
    }

    public void onDone(int i) {
    }
    /**
     * Step order per mode: 43 goes 14, 12, 13; 42 goes 14, 12; 41 goes 14, 16; 44 is 14 only; 45
     * is 15 only. Each move saves the previous step and prompts again, and after the last step
     * submitChoice reports. Any other mode and step pair does nothing.
     */
    private void advanceFlow() {
        switch (mode) {
            case 43: // '+'
                if(step == 14) {
                    enterMode(mode, 12, true);
                    startListening();
                } else if(step == 12) {
                    enterMode(mode, 13, true);
                    startListening();
                } else if(step == 13) {
                    submitChoice();
                }
                break;

            case 42: // '*'
                if(step == 14) {
                    enterMode(mode, 12, true);
                    startListening();
                } else if(step == 12) {
                    submitChoice();
                }
                break;

            case 41: // ')'
                if(step == 14) {
                    enterMode(mode, 16, true);
                    startListening();
                } else if(step == 16) {
                    submitChoice();
                }
                break;

            case 44: // ','
                if(step == 14) {
                    submitChoice();
                }
                break;

            case 45: // '-'
                if(step == 15) {
                    submitChoice();
                }
                break;
        }
    }

    /**
     * Reports the finished flow to the parent. Status 27 sends event 6 whatever the mode.
     * Otherwise modes 43, 42, 44 and 45 send 4, 1, 3 and 2. Mode 41, or status 5 in any mode,
     * announces the picked business near the step 14 location and sends event 5.
     */
    private void submitChoice() {
        if(status != 5) {
            if(status == 27) {
                parent.onChildEvent(this, 6);
                return;
            }
            switch (mode) {

                case 43: // '+'
                    parent.onChildEvent(this, 4);
                    return;

                case 42: // '*'
                    parent.onChildEvent(this, 1);
                    return;

                case 41:
                    // continues with the nearby search below
                    break;
                case 44:
                    parent.onChildEvent(this, 3);
                    return;

                case 45: // '-'
                    parent.onChildEvent(this, 2);
                    return;

                default:
                    return;
            }
        }
        TxNode node = null;
        Location place;
        Vector vector;
        place = (Location)getSessionItem(14);
        vector = (Vector)getSessionItem(16);
        // Step 16 entries are Vectors with the audio node at index 2.
        node = (TxNode)vector.elementAt(2);
        sendQueryWithPlace(node, place);
        parent.onChildEvent(this, 5);
    }

    /**
     * Shows the Did You Mean list built from session.results and plays tone 831.
     */
    private void showSuggestions(Vector vector) {
        String s = "Did You Mean?";
        labels.removeAllElements();
        labels.addElement(s);
        pushScreen(-80);
        flushDisplay();
        showRetryMessage();
    }

    /**
     * Dispatches commands from every form of this screen, keyed by the form's selectedIndex j and
     * the command i. Command 26 leaves the flow with event -4 whatever form is shown, and -132
     * starts a GPS lookup before the per-form handling.
     */
    public void handleExtraCommand(GameScreen form, int i) {
        int j = form.selectedIndex;
        // These commands on the confirm or list screen are passed to the parent unchanged.
        if((j == -70 || j == -80)
                && (i == 67 || i == 66 || i == 233 || i == 212
                    || i == 213 || i == 214 || i == 70)) {
            parent.handleExtraCommand(form, i);
        } else if(i == 69 && (j == -70 || j == -80)) {
            GameScreen current = (GameScreen)DisplayManager.current();
            if(current.hintBubble != null && ((Widget)current.hintBubble).visible) {
                current.hintBubble.hide();
            }
            return;
        } else if(i == 26) {
            AlarmScheduler.getInstance().cancel(this);
            AppContext.audioPlayer.stop();
            parent.onChildEvent(this, -4);
        } else {
            // A command 3 anywhere abandons a GPS wait; onData and onComplete then return at once.
            if(i == 3 && pendingTask != null) {
                pendingTask.cancelled = true;
                pendingTask = null;
            }
            if(i == -132) {
                startSearchTask();
            }
            switch (j) {
                case -80:
                    if(i == 3) {
                        // Command 3 on the list sets ServerSession.inRequest, reloads the cache
                        // and clears the stack.
                        ServerSession.inRequest = true;
                        session.reload();
                        clearStack();
                    } else if(i == 2) {
                        AppContext.audioPlayer.stop();
                        popScreen(true);
                        popScreen(true);
                        pushScreen(-90);
                        flushDisplay();
                    } else if(i >= 100) {
                        int k = i - 100;
                        Vector sessionResults;
                        sessionResults = session.results;
                        if(sessionResults != null && sessionResults.size() > 0) {
                            session.put(mode, step, sessionResults.elementAt(k));
                        }
                        advanceFlow();
                    }
                    break;

                case -70:
                    if(i == 3) {
                        // Command 3 on the confirm screen also cancels the pending auto-confirm
                        // before reloading.
                        AlarmScheduler.getInstance().cancel(this);
                        ServerSession.inRequest = true;
                        session.reload();
                        clearStack();
                    } else if(i == 2) {
                        AlarmScheduler.getInstance().cancel(this);
                        ServerSession.inRequest = true;
                        session.reload();
                        AppContext.audioPlayer.stop();
                        popScreen(true);
                        popScreen(true);
                        pushScreen(-90);
                        flushDisplay();
                        showNotFoundMessageCode(true);
                    } else if(i == 4) {
                        retryAllowed = false;
                        AlarmScheduler.getInstance().cancel(this);
                        AppContext.audioPlayer.stop();
                        Vector sessionResults;
                        sessionResults = session.results;
                        if(sessionResults != null && sessionResults.size() > 0) {
                            session.put(mode, step, sessionResults.elementAt(0));
                        }
                        advanceFlow();
                    }
                    break;

                case -60:
                    // BACK during recording stops capture and the timer, allows a new recording
                    // and pops the recording screen.
                    if(i == 2) {
                        AppContext.audioPlayer.stop();
                        stopRecorder();
                        AlarmScheduler.getInstance().cancel(this);
                        canRecord = true;
                        popAndFlush();
                    } else if(i == 3) {
                        stopRecorder();
                    }
                    break;

                case -50:
                    if(i == 2) {
                        AppContext.audioPlayer.stop();
                        pop();
                        flushDisplay();
                    } else if(i == -100) {
                        AlertForm alertform = (AlertForm)form;
                        searchQuery = alertform.getFieldText(0);
                        if(searchQuery != null && searchQuery.length() != 0) {
                            parent.onChildEvent(this, 7);
                        }
                    } else if(i == 3) {
                        clearStack();
                        session.reload();
                        canRecord = true;
                        pendingResult = true;
                    } else if(i == -106) {
                        handleRecording();
                    }
                    break;
            }
        }
    }

    /**
     * Shows the GPS wait and starts a loader that reports to this screen; its fix arrives in
     * onData.
     */
    private void startSearchTask() {
        showGpsWait();
        pendingTask = new RetryingLoader(true, this, 1, false);
        pendingTask.scheduleRetry();
    }

    /**
     * GPS result from the loader, ignored once pendingTask is cleared. Empty data ends the search
     * with a weak-signal message and an app restart. Otherwise the fix's kind and subKind become
     * the latitude and longitude of the step 14 place.
     */
    public void onData(Vector vector) throws Exception {
        if(pendingTask == null) {
            return;
        }
        String s;
        byte audio[];
        if(vector == null || vector.size() == 0) {
            clearStack();
            AppContext.gpsProvider.stop();
            AppContext.gpsProvider.reset();
            GameScreen form;
            (form = (GameScreen)currentDisplayable()).showMessage("GPS signal weak. Find better sky view.");
            AppContext.restart();
            return;
        }
        PersistentState fix = (PersistentState)vector.firstElement();
        Location place = (Location)getSessionItem(14);
        place.latitudeE5 = fix.kind;
        place.longitudeE5 = fix.subKind;
        s = (String)session.get(textKey);
        audio = (byte[])session.get(audioKey);
        // The stashed audio and text are sent only when both are present; otherwise only the
        // coordinates are stored.
        if(s != null && audio != null) {
            session.request.sendQuery(audio, s, currentPlace());
        }
    }

    /**
     * When the loader completes while still pending, recording is re-enabled, GPS is stopped and
     * reset, and the weak-signal message is shown before the restart.
     */
    public void onComplete() throws Exception {
        if(pendingTask == null) {
            return;
        } else {
            pendingResult = true;
            canRecord = true;
            AppContext.gpsProvider.stop();
            AppContext.gpsProvider.reset();
            clearStack();
            showGpsSignalWeak();
            AppContext.restart();
            return;
        }
    }

    /**
     * A wait stage of the loader ran out; it goes on with the next one.
     */
    public final void onStatus(byte stage) {
    }

    /**
     * Reads text and audio from the recorder. Missing or empty audio counts as a failed
     * recognition. Otherwise the recording screen is popped if it is on top, a step-specific
     * loading text is shown and the audio is sent.
     */
    private void handleRecording() {
        String s = "";
        byte audio[] = null;
        s = recorder.getResultText();
        audio = recorder.getResultBytes();
        if(audio == null || audio.length == 0) {
            onRecognitionFailed();
            canRecord = true;
            pendingResult = true;
            return;
        } else {
            GameScreen form = (GameScreen)DisplayManager.current();
            if(form.selectedIndex == -60) {
                pop();
            }
            flushDisplay();
            showProgress();
            sendRecording(s, audio);
            return;
        }
    }

    /**
     * Picks the request by step, and by mode for step 12: 15 sends text, 14 sends a flag that is
     * true in modes 44 and 41, 12 sends payload or update with the location, 13 sends delete with
     * the first street, 16 sends a query around the location.
     */
    private void sendRecording(String s, byte audio[]) {
        pendingResult = false;
        switch (step) {
            case 15:
                session.request.sendText(audio, s);
                break;

            case 14:
                boolean flag = false;
                if(mode == 44 || mode == 41) {
                    flag = true;
                }
                session.request.sendFlag(audio, s, flag);
                break;

            case 12:
                if(mode == 42) {
                    session.request.sendPayload(audio, s, currentPlace());
                } else if(mode == 43) {
                    session.request.sendUpdate(audio, s, currentPlace());
                }
                break;

            case 13:
                session.request.sendDelete(audio, s, currentPlace());
                break;

            case 16:
                Object obj = getSessionItem(14);
                if(obj instanceof Location && ((Location)obj).typeCode == 6) {
                    Location place = (Location)getSessionItem(14);
                    // No position known yet: keep the recording and fetch a GPS fix first
                    if(place != null && place.typeCode == 6 && place.latitudeE5 == 0 && place.longitudeE5 == 0) {
                        // The recording is kept in the session, and onData resends it once the fix
                        // arrives.
                        session.put(audioKey, audio);
                        session.put(textKey, s);
                        pendingTask = new RetryingLoader(this, 1, false);
                        pendingTask.scheduleRetry();
                        return;
                    }
                }
                session.request.sendQuery(audio, s, currentPlace());
                break;
        }
    }

    /**
     * Returns the prompt code for the current step, or -1 for an unknown step, and plays it when
     * flag is true. Step 12 gives 808 in mode 42 and 809 otherwise; step 14 gives 807 in mode 41
     * and 830 otherwise.
     */
    private int showNotFoundMessageCode(boolean flag) {
        int i = -1;
        switch (step) {
            case 12:
                if(mode == 42) {
                    i = 808;
                    break;
                }
                i = 809;
                break;
            case 13:
                i = 810;
                break;
            case 14:
                if(mode == 41) {
                    i = 807;
                } else {
                    i = 830;
                }
                break;
            case 15:
                i = 811;
                break;
            case 16:
                i = 812;
                break;
            default:
                i = -1;
                break;
        }
        if(flag) {
            AppInfo.getInstance().playTone(i);
        }
        return i;
    }

    /**
     * Resets the animation in every case, then stops capture and processes the result only while
     * recording.
     */
    private void stopAndProcess() {
        if(recordingAnimation != null) {
            recordingAnimation.stop();
            recordingAnimation.setFrame(0);
        }
        if(!recording) {
            return;
        } else {
            stopRecorder();
            handleRecording();
            return;
        }
    }

    /**
     * Drops the recording screen when it is on top, then one more screen. It shows the spoken
     * prompt again and plays 814 followed by the step's prompt code.
     */
    private void onRecognitionFailed() {
        GameScreen form = (GameScreen)DisplayManager.current();
        if(form.selectedIndex == -60) {
            super.popScreen(true);
        }
        super.popScreen(true);
        pushScreen(-50);
        flushDisplay();
        int prompts[] = null;
        prompts = (new int[] {
            814, showNotFoundMessageCode(false)
        });
        AppInfo.getInstance().playVibrate(prompts);
    }

    /**
     * Steps 12 and 16 search around the step 14 location. A Coords source is copied into a
     * fresh Location holding only coordinates. Step 13 uses the street picked in step 12. Other
     * steps send an empty Location.
     */
    private Location currentPlace() {
        if(step != 12 && step != 16) {
            if(step == 13) {
                return (Location)getSessionItem(12);
            }
            return new Location();
        }
        if(getSessionItem(14) instanceof Coords) {
            Location place = new Location();
            Coords gpsSource = (Coords)getSessionItem(14);
            place.latitudeE5 = gpsSource.getLatitude();
            place.longitudeE5 = gpsSource.getLongitude();
            return place;
        }
        return (Location)getSessionItem(14);
    }

    /**
     * Replaces the top screen with the typed form after counting the attempt, then shows the
     * not-found text.
     */
    private void onNoResult() {
        super.popScreen(true);
        countAttempt();
        pushScreen(-90);
        flushDisplay();
        showNotFoundMessage();
    }

    /**
     * The first miss plays 813 and every later one plays 834.
     */
    private void countAttempt() {
        if(attempts >= 1) {
            AppInfo.getInstance().playTone(834);
        } else {
            AppInfo.getInstance().playTone(813);
        }
        attempts = attempts + 1;
    }

    private void stopRecorder() {
        AlarmScheduler.getInstance().cancel(this);
        // The capture is stopped only when recorder.isCapturing() is true. recording is cleared
        // only inside that branch.
        if(recorder != null && recorder.isCapturing()) {
            recording = false;
            recorder.stopCapture();
        }
    }

    /**
     * Clears this mode's stored picks only at its first step (11 for 41, 15 for 45, 14 for the
     * others). A new flow therefore starts empty, while later steps keep the earlier answers.
     */
    private void resetSession() {
        switch (mode) {
            case 41:
                if(step == 11) {
                    session.clearEntries(41);
                }
                break;

            case 42:
                if(step == 14) {
                    session.clearEntries(42);
                }
                break;

            case 43:
                if(step == 14) {
                    session.clearEntries(43);
                }
                break;

            case 44:
                if(step == 14) {
                    session.clearEntries(44);
                }
                break;

            case 45:
                if(step == 15) {
                    session.clearEntries(45);
                }
                break;
        }
    }

    /**
     * Step 11 offers Current Location or Somewhere Else, with codes 1035 and 1036. Any other step
     * shows the spoken prompt and plays the tip code from nextStepCode, when there is one,
     * followed by the step's prompt code.
     */
    public void startListening() {
        resetSession();
        String texts[] = screenTexts();
        if(step == 11) {
            UserStore.getDsrPoiTimes();
            Object obj = null;
            String choices[] = {
                "Current Location", "Somewhere Else"
            };
            int codes[] = {
                1035, 1036
            };
            showChoices(texts[1], choices, codes);
        } else {
            pushScreen(-50);
            flushDisplay();
            int prompts[] = null;
            int tipCode = nextStepCode();
            if(mode == 41 && step == 14) {
                if(tipCode != -1) {
                    prompts = (new int[] {
                        tipCode, showNotFoundMessageCode(false)
                    });
                } else {
                    prompts = (new int[] {
                        showNotFoundMessageCode(false)
                    });
                }
            } else if(tipCode != -1) {
                prompts = (new int[] {
                    tipCode, showNotFoundMessageCode(false)
                });
            } else {
                prompts = (new int[] {
                    showNotFoundMessageCode(false)
                });
            }
            AppInfo.getInstance().playVibrate(prompts);
        }
    }

    /**
     * Returns tip 815 at the first step of each mode, or at step 16 of mode 41 when the step 14
     * location has typeCode 6, while fewer than five tips have been given. It also stops any
     * playback. Example: stored 3 returns 815 and saves 4; stored 5 returns -1 and saves 5.
     */
    private int nextStepCode() {
        int i = -1;
        byte tipData[] = UserStore.getDsrTipTimes();
        byte tipCount = 0;
        // The count is the first stored byte; missing or empty data counts as zero.
        if(tipData != null && tipData.length > 0) {
            tipCount = tipData[0];
        }
        AppContext.audioPlayer.stop();
        switch (mode) {
            case 43: // '+'
                if(step == 14 && tipCount < 5) {
                    i = 815;
                    tipCount++;
                }
                break;

            case 42: // '*'
                if(step == 14 && tipCount < 5) {
                    i = 815;
                    tipCount++;
                }
                break;

            case 41: // ')'
                if(step == 14) {
                    if(tipCount < 5) {
                        i = 815;
                        tipCount++;
                    }
                } else if(step == 16 && getSessionItem(14) instanceof Location) {
                    Location place = (Location)getSessionItem(14);
                    if(place != null && place.typeCode == 6 && tipCount < 5) {
                        i = 815;
                        tipCount++;
                    }
                }
                break;

            case 44: // ','
                if(step == 14 && tipCount < 5) {
                    i = 815;
                    tipCount++;
                }
                break;

            case 45: // '-'
                if(step == 15 && tipCount < 5) {
                    i = 815;
                    tipCount++;
                }
                break;
        }
        // The stored count is capped at 20 and written back on every call.
        if(tipCount > 20) {
            tipCount = 20;
        }
        UserStore.saveDsrTipTimes(tipCount);
        return i;
    }

    /**
     * Entry stored for a step of the current mode.
     */
    public Object getSessionItem(int i) {
        return session.get(mode, i);
    }

    /**
     * Stores an entry under an explicit mode and step.
     */
    public void putItem(int i, int j, Object obj) {
        session.put(i, j, obj);
    }

    /**
     * Stores an entry under the current mode.
     */
    public void putItemAt(int i, Object obj) {
        session.put(mode, i, obj);
    }

    /**
     * Loading text per step; step 12 shows one only in modes 42 and 43.
     */
    private void showProgress() {
        switch (step) {
            case 16:
                showProgress("Getting POI...");
                break;

            case 14:
                showProgress("Getting City & State...");
                break;

            case 12:
                if(mode == 42) {
                    showProgress("Getting address...");
                } else if(mode == 43) {
                    showProgress("Getting street...");
                }
                break;

            case 13:
                showProgress("Getting street...");
                break;

            case 15:
                showProgress("Getting Airport...");
                break;
        }
    }

    /**
     * Step 16 and unknown steps leave the text empty, so no message is shown.
     */
    private void showNotFoundMessage() {
        String s = "";
        switch (step) {
            case 14:
                s = "City/state not found.";
                break;

            case 12:
                if(mode == 42) {
                    s = "Address not found.";
                } else {
                    s = "Street not found.";
                }
                break;

            case 13:
                s = "Street not found.";
                break;

            case 15:
                s = "Airport not found.";
                break;
        }
        if(s.trim().length() > 0) {
            showMessage(s, 2);
        }
    }

    /**
     * Returns the title and spoken prompt for the current step. The step 12 title fills ${0} with
     * the city stored at step 14 of the same mode, and step 16 reads mode 41's step 14 location.
     * Missing data leaves the title empty or generic.
     */
    private String[] screenTexts() {
        String s = "";
        String s1 = "";
        switch (step) {
            case 13:
                s = "2nd Street";
                s1 = "Say the name of the second street.";
                break;

            case 12:
                if(mode == 42) {
                    Object obj = null;
                    obj = session.get(42, 14);
                    if(obj instanceof Location) {
                        Location place = (Location)obj;
                        String args[] = {
                            place.city
                        };
                        s = AppInfo.fillPlaceholders("Street in ${0}", args);
                    }
                    s1 = "Say the street including both the number and name.";
                } else if(mode == 43) {
                    Object obj1 = null;
                    obj1 = session.get(43, 14);
                    if(obj1 instanceof Location) {
                        Location place = (Location)obj1;
                        String args[] = {
                            place.city
                        };
                        s = AppInfo.fillPlaceholders("Street in ${0}", args);
                    }
                    s1 = "Say the name of the first street.";
                }
                break;

            case 16:
                Object obj2 = null;
                obj2 = session.get(41, 14);
                if(obj2 instanceof Location) {
                    Location place = (Location)obj2;
                    // typeCode 6 titles the search as near the user. A location without a city
                    // falls back to plain Search, and otherwise the city is named.
                    if(place.typeCode == 6) {
                        s = "Search Near You";
                    } else if(place.city == null || "".equals(place.city)) {
                        s = "Search";
                    } else {
                        s = (new StringBuffer()).append("Search Near ").append(place.city).toString();
                    }
                } else {
                    s = "Search";
                }
                s1 = "Say the name or category of the business you are searching for.";
                break;

            case 14:
                s = "City & State";
                s1 = "Say the city and state.";
                break;

            case 15:
                s = "Airport";
                s1 = "Say the airport name or city it serves.";
                break;

            case 11:
                s = "Search";
                s1 = "Where would you like to search?";
                break;
        }
        return (new String[] {
            s, s1
        });
    }

    /**
     * With flag true the current step is saved first, so pop can return to it.
     */
    public void setStep(int i, boolean flag) {
        if(flag) {
            stepHistory.push(new Integer(step));
        }
        step = i;
    }

    /**
     * Pops the current screen. Leaving the typed form or the spoken prompt also restores the
     * previous step from stepHistory, and popScreen gets false only for the spoken prompt.
     */
    public void pop() {
        boolean flag = true;
        Displayable displayable;
        if((displayable = DisplayManager.current()) instanceof GameScreen) {
            GameScreen form = (GameScreen)displayable;
            int i = 0;
            if((i = form.selectedIndex) == -90 || i == -50) {
                if(stepHistory.size() > 0) {
                    step = ((Integer)stepHistory.pop()).intValue();
                }
            }
            if(i == -50) {
                flag = false;
            }
        }
        super.popScreen(flag);
    }

    /**
     * Ignored while the recorder is capturing or a recording is pending. Shows the recording
     * screen, starts the animation, stops playback, plays the default tone and waits 650 ms. It
     * then captures for up to 5000 ms with this as listener.
     */
    private void startRecording() {
        if(recorder.isCapturing() || !canRecord) {
            return;
        }
        recording = true;
        canRecord = false;
        pushScreen(-60);
        flushDisplay();
        if(recordingAnimation != null) {
            recordingAnimation.start();
        }
        AppContext.audioPlayer.stop();

        AppInfo.getInstance().playDefaultTone();

        Geometry.pause(650L);
        recorder.startCapture(5000L, this);
    }

    static {
        // Read once when the class loads.
        sessionToken = AppInfo.getInstance().getAudioType();
    }
}
