/*
 * Runs every menu-side screen of the game as a state machine. Each screen is an integer state, and
 * keys, taps, frame ticks and game results become integer events that handleStateEvent routes by
 * state. The widgets for each screen sit in a grid of groups and slots, filled by buildScreens and
 * the build helpers. setActiveGroup picks the group that is painted, stepped through and
 * registered as touch areas by saveScreenState. handleInput turns input into events each frame and
 * sends a tick last, and paintScreen draws the current state. Apart from the public entry points
 * that set the state directly, state changes are requested through scheduleState and carried out
 * by dispatchEvent, which sends a leave event to the old state and an enter event to the new one.
 */
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenController {
    /**
     * Widget grid indexed by group and then slot: 19 groups of 27 slots, with null slots skipped
     * when painting and when registering touch areas. The build code uses slot 0 for the title
     * image, 1 for the header icon, 2 and 3 for the left and right footer texts, 4 to 7 for arrow
     * frames, 8 to 17 for menu items, 18 for text lines, 21 for a text panel and 22 upwards for
     * extra items.
     */
    private ViewItem[][] widgets;
    /**
     * Start and end positions per slot for the slide animation; the animation methods read only
     * group 0 of these grids.
     */
    private int[][] baseX;
    private int[][] baseY;
    private int[][] targetX;
    private int[][] targetY;
    /**
     * Elapsed time of the running slide, counted up by animateWidgets until it reaches 800.
     */
    private int transitionProgress;
    /**
     * 0 slides from the base positions to the target positions, and 1 slides back from target to
     * base.
     */
    private int transitionDirection;
    /**
     * Maps a menu item's extent (its action id) to the string id of its label. addLocalizedItem
     * indexes this array, so any extent passed there must be below 16.
     */
    private static final int[] stringIds;
    /**
     * Level shown in the level picker state 1, kept between 1 and the smaller of the level count
     * plus one and 60.
     */
    private int pickerValue;
    /**
     * Scrolling text panels created by buildScreens; the states that scroll or refresh them rely
     * on buildScreens having run first.
     */
    private TextScreen helpPanel;
    private TextScreen aboutPanel;
    private TextScreen totalsPanel;
    private TextScreen recordsPanel;
    /**
     * Index of the highlighted menu item, counted from slot 8 of the active group.
     */
    private int selectedIndex;
    /**
     * Number of consecutive filled menu slots from slot 8 in the active group, counted by
     * setActiveGroup and used for wrap-around.
     */
    private int itemCount;
    /**
     * Item to highlight when the main menu is entered again. It is set on confirm and reset to 0
     * when the game is continued.
     */
    private int pendingIndex;
    /**
     * Name entry buffer of five characters, where '_' marks an empty position; nameCursor is the
     * position being edited, from 0 to 4.
     */
    private char[] nameChars;
    private int nameCursor;
    /**
     * Set by scheduleState and consumed by the loop in dispatchEvent, with nextState holding the
     * state to switch to.
     */
    private boolean transitionPending;
    private int nextState;
    /**
     * Current screen state. -1 shows no menu screen and reacts only to the result events 16 to 19.
     */
    private int state;
    /**
     * Group of widgets that is painted, stepped through and registered for touch in the current
     * state.
     */
    private int activeGroup;
    /**
     * Index into GameConfig.splashImages of the splash image on screen.
     */
    private int roundIndex;
    /**
     * Loading bar geometry and colour used by paintScreen in state 17: barHeight pixels tall,
     * drawn at y = barY.
     */
    private int barHeight;
    private int barY;
    private int barColor;
    /**
     * Number of entries read from the description file, the entry on screen, and the entry whose
     * lines contained the word Operator (-1 when none did).
     */
    private int entryCount;
    private int entryIndex;
    private int operatorIndex;
    /**
     * Handle returned by Engine.layoutText for the URL screen text; buildScreens sets it to -1,
     * and it is freed before each new layout.
     */
    private int urlText;
    /**
     * Parallel arrays of up to 10 entries filled by parseDescriptionLine, all indexed by entry
     * number.
     */
    private String[] appTexts;
    private String[] appUrls;
    private String[] appImages;
    private Image previewImage;
    /**
     * Handle of the laid-out text that scrolls in state 23.
     */
    private int outroText;
    /**
     * Normal and highlight fonts; selectItem switches menu items between them.
     */
    private TextRenderer font;
    private TextRenderer selectedFont;
    private int screenWidth;
    private int screenHeight;
    /**
     * Number of directions matched so far in each of the three key sequences checked by
     * handleInput.
     */
    private int comboTwoProgress;
    private int comboOneProgress;
    private int comboThreeProgress;
    /**
     * Key repeat countdown in the same units as the elapsed time: 750 after a first press, then
     * 150 between repeats while a key is held.
     */
    private int holdTimer;
    /**
     * Time left before the splash moves on to the next image.
     */
    private int delayTimer;
    /**
     * Scroll speeds and position for state 23, in the fixed-point form of Utilities.toFixed. A
     * negative speed moves the text upwards, and scrollEdge is the integer y used for drawing.
     */
    private int scrollSpeed;
    private int fastScrollSpeed;
    private int scrollPosition;
    private int scrollEdge;
    /**
     * Becomes true when the scrolling text reaches mid-screen. It stops the scrolling and makes
     * confirm return to the main menu.
     */
    private boolean scrollDone;
    /**
     * Set by showResult so that name entry can go on to the scrolling text state 23 instead of the
     * level picker after saving.
     */
    private boolean afterLastLevel;
    
    /**
     * Allocates the widget and position grids, caches the screen size and both fonts, and starts
     * in state -1. The enter event sent to -1 matches no case, so no screen is shown until
     * openIntro, openCredits or a result arrives.
     */
    public ScreenController() {
        this.widgets = new ViewItem[19][27];
        this.baseX = new int[19][27];
        this.baseY = new int[19][27];
        this.targetX = new int[19][27];
        this.targetY = new int[19][27];
        this.nameChars = new char[5];
        this.transitionPending = false;
        this.barHeight = 5;
        this.barY = 166;
        this.barColor = 16711680;
        this.screenWidth = Engine.getInstance().getWidth();
        this.screenHeight = Engine.getInstance().getHeight();
        this.font = ResourceLoader.instance.getFont(49);
        this.selectedFont = ResourceLoader.instance.getFont(50);
        this.state = -1;
        this.dispatchEvent(0, 0);
    }
    
    /**
     * Jumps straight to the language choice state 18 and sends it an enter event. No leave event
     * reaches the previous state, because the state field is overwritten before dispatchEvent
     * runs.
     */
    public final void openIntro() {
        this.state = 18;
        this.dispatchEvent(0, 1);
    }
    
    /**
     * Enters state 20, which reacts only to event 14 from onLanguageLoaded and then moves on to
     * the splash state 15.
     */
    public final void openCredits() {
        this.state = 20;
        this.dispatchEvent(0, 1);
    }
    
    static {
        // Label string ids per extent. Extent 10 holds -1 and is never passed to addLocalizedItem
        // here; its item is built by addMenuItem with the volume text.
        stringIds = new int[16];
        ScreenController.stringIds[0] = 0;
        ScreenController.stringIds[1] = 2;
        ScreenController.stringIds[2] = 5;
        ScreenController.stringIds[3] = 4;
        ScreenController.stringIds[4] = 3;
        ScreenController.stringIds[5] = 7;
        ScreenController.stringIds[6] = 1;
        ScreenController.stringIds[7] = 38;
        ScreenController.stringIds[8] = 15;
        ScreenController.stringIds[9] = 33;
        ScreenController.stringIds[10] = -1;
        ScreenController.stringIds[11] = 16;
        ScreenController.stringIds[12] = 17;
        ScreenController.stringIds[13] = 41;
        ScreenController.stringIds[14] = 45;
        ScreenController.stringIds[15] = 47;
    }
    
    /**
     * Only records the wanted state, and the switch happens in dispatchEvent after the current
     * handler returns. If a handler schedules twice, the last state wins.
     */
    private void scheduleState(final int newState) {
        this.transitionPending = true;
        this.nextState = newState;
    }
    
    /**
     * Sends the event to the current state, then carries out any scheduled switch: a leave event 1
     * to the old state, the state update, and an enter event 0 to the new state. An enter handler
     * may schedule again, so the loop runs until no switch is pending. The arg is passed unchanged
     * to the leave and enter events.
     */
    private void dispatchEvent(final int event, final int arg) {
        this.handleStateEvent(this.state, event, arg);
        int guard = 0;
        while (this.transitionPending) {
            // leave the current screen, then enter the scheduled one
            this.handleStateEvent(this.state, 1, arg);
            this.state = this.nextState;
            this.transitionPending = false;
            this.handleStateEvent(this.state, 0, arg);
            if (guard <= 20) {
                ++guard;
            }
        }
    }
    
    // event 0 enters a screen, 1 leaves it and 2 is the frame tick
    private void handleStateEvent(final int screen, final int event, final int arg) {
        // Other events used here: 5 and 6 step the selection back and forward, 7 and 8 step
        // sideways, 9 backs out, 10 confirms, 12 is a tap on a menu slot with the slot number as
        // arg, 14 means a language was loaded, and 16 to 19 are game results.
        switch (screen) {
            // With no screen shown, the four result events from showResult choose the screen that
            // follows a level: 0, 1, 12 or 23.
            case -1: {
                switch (event) {
                    case 16: {
                        this.scheduleState(0);
                        break;
                    }
                    case 17: {
                        this.scheduleState(1);
                        break;
                    }
                    case 18: {
                        this.scheduleState(12);
                        break;
                    }
                    case 19: {
                        this.scheduleState(23);
                        break;
                    }
                    default: {}
                }
                break;
            }
            case 0: {
                switch (event) {
                    // A tap on the item that is already highlighted confirms it through a nested
                    // dispatch, while a tap on another item only highlights it.
                    case 12: {
                        if (this.selectedIndex == arg) {
                            this.dispatchEvent(10, 1);
                            break;
                        }
                        this.selectItem(arg);
                        break;
                    }
                    case 5: {
                        this.showPrevious();
                        break;
                    }
                    case 6: {
                        this.showNext();
                        break;
                    }
                    // The highlighted item's extent selects the action. The extent was stored when
                    // the item was added, so the action stays tied to the item whatever slot it
                    // ends up in.
                    case 10: {
                        // Remembered so that entering state 0 again highlights the same item.
                        this.pendingIndex = this.selectedIndex;
                        switch (this.widgets[this.activeGroup][8 + this.selectedIndex].getExtent()) {
                            case 3: {
                                this.scheduleState(9);
                                break;
                            }
                            case 5: {
                                this.scheduleState(2);
                                break;
                            }
                            case 0: {
                                this.scheduleState(1);
                                break;
                            }
                            case 4: {
                                this.scheduleState(6);
                                break;
                            }
                            case 2: {
                                this.scheduleState(8);
                                break;
                            }
                            case 13: {
                                this.scheduleState(13);
                                break;
                            }
                            case 1: {
                                // Continuing the game goes back to state -1 and resets the
                                // remembered item to the first slot.
                                this.pendingIndex = 0;
                                Engine.getInstance().continueGame();
                                this.scheduleState(-1);
                                break;
                            }
                        }
                        break;
                    }
                    case 0: {
                        // The highlight is restored from pendingIndex, which is 0 on the first
                        // entry.
                        this.setActiveGroup(0);
                        this.selectItem(this.pendingIndex);
                        this.saveScreenState();
                        Engine.getInstance().playMusic(136);
                        break;
                    }
                    case 9: {
                        // Back from the main menu goes to state 3, whose confirm calls
                        // Engine.showOutro and whose back returns here.
                        this.scheduleState(3);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (event) {
                    // Confirm switches to the totals state 7, and confirm there switches back, so
                    // confirm toggles between the records and totals panels.
                    case 10: {
                        this.scheduleState(7);
                        break;
                    }
                    case 6: {
                        this.recordsPanel.scrollDown();
                        break;
                    }
                    case 5: {
                        this.recordsPanel.scrollUp();
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(6);
                        this.saveScreenState();
                        break;
                    }
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (event) {
                    case 10: {
                        Engine.getInstance().showOutro();
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(8);
                        // Group 8 is shared with states 4 and 5, so its text widget is rewrapped
                        // on each entry to the screen width minus 20 using message 24.
                        this.widgets[8][18].setLines(Utilities.wrapText(textOf(24), this.screenWidth - 20, this.font));
                        this.saveScreenState();
                        break;
                    }
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (event) {
                    // Sideways events cycle through the entries with wrap-around. Confirm then
                    // asks first (state 22), opens the URL at once, or shows it as text (state
                    // 21), depending on the two Game flags.
                    case 8: {
                        this.nextPreview();
                        break;
                    }
                    case 7: {
                        this.previousPreview();
                        break;
                    }
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                    case 10: {
                        if (Game.getInstance().getMoreGamesDynamic()) {
                            if (Game.getInstance().getCloseAppAfterBrowser()) {
                                this.scheduleState(22);
                                break;
                            }
                            Engine.openUrl(this.appUrls[this.entryIndex]);
                            break;
                        }
                        this.scheduleState(21);
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(9);
                        this.saveScreenState();
                        // The preview image is drawn directly in paintScreen rather than as a
                        // widget.
                        this.loadPreview(this.entryIndex);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (event) {
                    case 10: {
                        // Confirm and back both lead from totals to the records panel, not to the
                        // menu.
                        this.scheduleState(6);
                        break;
                    }
                    case 6: {
                        this.totalsPanel.scrollDown();
                        break;
                    }
                    case 5: {
                        this.totalsPanel.scrollUp();
                        break;
                    }
                    case 0: {
                        // The totals text is re-read on each entry so that it reflects results
                        // gathered since the panel was built.
                        this.refreshTotalsPanel();
                        this.setActiveGroup(7);
                        this.saveScreenState();
                        break;
                    }
                    case 9: {
                        this.scheduleState(6);
                        break;
                    }
                }
                break;
            }
            case 9: {
                switch (event) {
                    // Confirm and back both return to the main menu, and 5 and 6 scroll the about
                    // panel.
                    case 9:
                    case 10: {
                        this.scheduleState(0);
                        break;
                    }
                    case 6: {
                        this.aboutPanel.scrollDown();
                        break;
                    }
                    case 5: {
                        this.aboutPanel.scrollUp();
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(3);
                        this.saveScreenState();
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (event) {
                    // Confirm and back both return to the main menu, and 5 and 6 scroll the help
                    // panel.
                    case 10:
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                    case 6: {
                        this.helpPanel.scrollDown();
                        break;
                    }
                    case 5: {
                        this.helpPanel.scrollUp();
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(2);
                        this.saveScreenState();
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (event) {
                    case 10: {
                        // The switch to -1 only happens after this handler returns, so selectLevel
                        // runs while the state is still 1.
                        this.scheduleState(-1);
                        Engine.getInstance().selectLevel(this.pickerValue);
                        break;
                    }
                    case 6: {
                        // Stepping down from 1 wraps to the highest level that can be picked. With
                        // 4 levels counted the top is 5, so 1 goes to 5; with 70 counted the top
                        // is capped at 60.
                        if (this.pickerValue == 1) {
                            this.pickerValue = Engine.getInstance().getLevelCount() + 1;
                            if (this.pickerValue > 60) {
                                this.pickerValue = 60;
                            }
                        }
                        else {
                            --this.pickerValue;
                        }
                        this.showPickerValue(this.pickerValue);
                        break;
                    }
                    case 5: {
                        // Stepping up from the top wraps to 1. With 4 levels counted, 5 goes to 1,
                        // and 60 wraps whatever the count.
                        if (this.pickerValue == 60 || this.pickerValue == Engine.getInstance().getLevelCount() + 1) {
                            this.pickerValue = 1;
                        }
                        else {
                            ++this.pickerValue;
                        }
                        this.showPickerValue(this.pickerValue);
                        break;
                    }
                    case 0: {
                        Engine.getInstance().playMusic(136);
                        this.setActiveGroup(1);
                        this.saveScreenState();
                        try {
                            // Saved progress is reloaded before the level count is read. A failing
                            // read is ignored and the count as it stands is used, so the picker
                            // opens on the newest level that can be picked.
                            Engine.getInstance().readSave();
                        }
                        catch (Exception ex) {}
                        this.pickerValue = Engine.getInstance().getLevelCount() + 1;
                        if (this.pickerValue > 60) {
                            this.pickerValue = 60;
                        }
                        this.showPickerValue(this.pickerValue);
                        break;
                    }
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                }
                break;
            }
            case 15: {
                // Each splash image stays 1500 time units: the tick subtracts the elapsed time,
                // and when the timer runs out the next image is shown.
                if (event == 0) {
                    this.delayTimer = 1500;
                    this.setActiveGroup(10);
                    this.roundIndex = 0;
                    this.buildSplash();
                    break;
                }
                if (event == 1) {
                    // Leaving the splash releases the intro resources for the current language.
                    ResourceLoader.getInstance().release(GameConfig.introResources, Engine.getInstance().getLanguage());
                    break;
                }
                if (event == 2) {
                    this.delayTimer -= arg;
                    if (this.delayTimer <= 0) {
                        ++this.roundIndex;
                        if (this.roundIndex < GameConfig.splashCount) {
                            this.delayTimer = 1500;
                            this.widgets[this.activeGroup][0].setTileId(GameConfig.splashImages[this.roundIndex]);
                            // The last image also shows the header icon and is repositioned to
                            // (screenWidth / 2, screenHeight) with alignBottomLeft. After its
                            // timer runs out, the sound question state 16 follows.
                            if (this.roundIndex == GameConfig.splashCount - 1) {
                                this.widgets[this.activeGroup][1].setVisible(true);
                                this.widgets[this.activeGroup][0].setPosition(this.screenWidth / 2, this.screenHeight);
                                this.widgets[this.activeGroup][0].alignBottomLeft();
                                break;
                            }
                            break;
                        }
                        else {
                            this.scheduleState(16);
                            break;
                        }
                    }
                    break;
                }
                if (event == 10) {
                    // Confirm zeroes the timer, so the next tick moves on at once and skips the
                    // rest of the wait.
                    this.delayTimer = 0;
                    break;
                }
                break;
            }
            case 19: {
                switch (event) {
                    // Confirm only asks the engine for the language. When event 14 arrives, every
                    // screen is rebuilt so that labels use the new strings, and the options state
                    // 2 follows.
                    case 14: {
                        this.rebuildScreens();
                        this.scheduleState(2);
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(14);
                        this.saveScreenState();
                        // Highlights the current language's item; this works because
                        // buildLanguageMenu adds one item per language in index order.
                        this.selectItem(Engine.getInstance().getLanguage());
                        // The flag tile in slot 22 follows the highlighted language after every
                        // change of selection.
                        this.widgets[14][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 6: {
                        this.showNext();
                        this.widgets[14][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 5: {
                        this.showPrevious();
                        this.widgets[14][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 12: {
                        if (this.selectedIndex == arg) {
                            this.dispatchEvent(10, 1);
                        }
                        else {
                            this.selectItem(arg);
                        }
                        this.widgets[14][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 10: {
                        Engine.getInstance().setLanguage(this.selectedIndex);
                        break;
                    }
                    case 9: {
                        this.scheduleState(2);
                        break;
                    }
                }
                break;
            }
            case 16: {
                switch (event) {
                    // Confirm turns sound on and back turns it off; either way the loading state
                    // 17 follows.
                    case 10: {
                        Engine.getInstance().setSoundOn(true);
                        this.scheduleState(17);
                        break;
                    }
                    case 2: {
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(11);
                        this.buildSoundQuestion();
                        this.saveScreenState();
                        break;
                    }
                    case 9: {
                        Engine.getInstance().setSoundOn(false);
                        this.scheduleState(17);
                        break;
                    }
                }
                break;
            }
            case 17: {
                switch (event) {
                    case 2: {
                        // Each tick moves the resource loader one step until it reports done. Then
                        // setPlayerName builds every screen and the main menu follows.
                        if (!ResourceLoader.getInstance().isDone()) {
                            ResourceLoader.getInstance().step();
                            break;
                        }
                        this.setPlayerName();
                        this.scheduleState(0);
                        break;
                    }
                    case 0: {
                        // Enter shows the loading group and starts loading the menu resources. The
                        // engine phase is 1 while loading and is set to 2 on leave.
                        this.setActiveGroup(12);
                        this.buildLoadingScreen();
                        Engine.getInstance().setPhase(1);
                        ResourceLoader.getInstance().start(GameConfig.menuResources, Engine.getInstance().getLanguage());
                        break;
                    }
                    case 1: {
                        Engine.getInstance().setPhase(2);
                        break;
                    }
                }
                break;
            }
            case 21: {
                switch (event) {
                    case 9: {
                        this.scheduleState(13);
                        break;
                    }
                    case 0: {
                        // Frees the previous layout first and then lays out the label string with
                        // the URL of the current entry, wrapped to the screen width minus 10.
                        Engine.getInstance().freeTextBlock(this.urlText);
                        this.setActiveGroup(17);
                        this.saveScreenState();
                        final String text = Engine.getString(46) + ":\n\n" + this.appUrls[this.entryIndex];
                        this.urlText = Engine.getInstance().layoutText(text, this.font, this.screenWidth - 10, "\n");
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (event) {
                    case 0: {
                        // Enter hides the empty-name warning in slot 18.
                        Engine.getInstance().playMusic(136);
                        this.setActiveGroup(5);
                        this.widgets[5][18].setVisible(false);
                        this.saveScreenState();
                        break;
                    }
                    case 10: {
                        // Builds the name from the buffer and cuts it at the first '_', so 'AB___'
                        // gives 'AB'. An empty result shows the warning and stays here; otherwise
                        // the name is saved and the records text refreshed.
                        String name = "";
                        for (int i = 0; i < this.nameChars.length; ++i) {
                            name = name + this.nameChars[i];
                        }
                        if (name.indexOf('_') != -1) {
                            name = name.substring(0, name.indexOf('_'));
                        }
                        if (name.equals("")) {
                            this.widgets[5][18].setVisible(true);
                            break;
                        }
                        Engine.getInstance().saveName(name);
                        this.refreshRecordsPanel();
                        // After the last level the scrolling text state comes next; otherwise the
                        // level picker does.
                        if (this.afterLastLevel) {
                            this.scheduleState(23);
                            break;
                        }
                        this.scheduleState(1);
                        break;
                    }
                    case 9: {
                        // Back clears the buffer instead of leaving the screen, and the touch
                        // areas are registered again because the cursor frames moved.
                        this.resetNameInput();
                        this.saveScreenState();
                        break;
                    }
                    case 8: {
                        // The cursor moves right only past a filled character and stops at
                        // position 4, so no gap can open before the last typed letter. The frames
                        // follow at 15 pixels per position, so position 2 sits 30 pixels right of
                        // the first character.
                        if (this.nameChars[this.nameCursor] != '_') {
                            ++this.nameCursor;
                            if (this.nameCursor > this.nameChars.length - 1) {
                                this.nameCursor = this.nameChars.length - 1;
                            }
                        }
                        final int cursorX = this.widgets[5][22].getX() + this.nameCursor * 15;
                        this.widgets[5][4].setX(cursorX);
                        this.widgets[5][5].setX(cursorX);
                        this.saveScreenState();
                        break;
                    }
                    case 7: {
                        // Moving left stops at position 0, and the cursor frames follow the same
                        // 15-pixel spacing.
                        --this.nameCursor;
                        if (this.nameCursor < 0) {
                            this.nameCursor = 0;
                        }
                        final int cursorX = this.widgets[5][22].getX() + this.nameCursor * 15;
                        this.widgets[5][4].setX(cursorX);
                        this.widgets[5][5].setX(cursorX);
                        this.saveScreenState();
                        break;
                    }
                    case 6: {
                        this.widgets[5][18].setVisible(false);
                        // Steps the character down: '_' becomes 'Z', and a step below 'A' turns it
                        // back into '_'. A blank may not stand before a filled position, so it
                        // then becomes 'Z'. Example: with 'AB___' and the cursor on 'A', the step
                        // gives '_', and because 'B' follows it turns into 'Z'.
                        if (this.nameChars[this.nameCursor] == '_') {
                            this.nameChars[this.nameCursor] = 'Z';
                        }
                        else {
                            --this.nameChars[this.nameCursor];
                            if (this.nameChars[this.nameCursor] < 'A') {
                                this.nameChars[this.nameCursor] = '_';
                            }
                        }
                        if (this.nameCursor + 1 < 5 && this.nameChars[this.nameCursor + 1] != '_' && this.nameChars[this.nameCursor] == '_') {
                            this.nameChars[this.nameCursor] = 'Z';
                        }
                        this.widgets[5][22 + this.nameCursor].setTextValue(this.nameChars[this.nameCursor] + "");
                        break;
                    }
                    case 5: {
                        this.widgets[5][18].setVisible(false);
                        // Steps the character up: '_' becomes 'A', and a step past 'Z' gives '_'.
                        // The same blank check turns it into 'A' when a filled character follows.
                        if (this.nameChars[this.nameCursor] == '_') {
                            this.nameChars[this.nameCursor] = 'A';
                        }
                        else {
                            ++this.nameChars[this.nameCursor];
                            if (this.nameChars[this.nameCursor] > 'Z') {
                                this.nameChars[this.nameCursor] = '_';
                            }
                        }
                        if (this.nameCursor + 1 < 5 && this.nameChars[this.nameCursor + 1] != '_' && this.nameChars[this.nameCursor] == '_') {
                            this.nameChars[this.nameCursor] = 'A';
                        }
                        this.widgets[5][22 + this.nameCursor].setTextValue(this.nameChars[this.nameCursor] + "");
                        break;
                    }
                }
                break;
            }
            case 23: {
                if (event == 10) {
                    // While the text is still moving, confirm switches to the tenfold speed; once
                    // it has stopped, confirm returns to the main menu.
                    if (this.scrollDone) {
                        this.scheduleState(0);
                    }
                    else {
                        this.scrollSpeed = this.fastScrollSpeed;
                    }
                }
                else if (event == 0) {
                    this.setActiveGroup(16);
                    this.saveScreenState();
                    final String text = Engine.getString(21);
                    final TextRenderer font = this.font;
                    // The text block comes from string 21. scrollEdge starts at screenHeight plus
                    // half the block height, below the visible area, and the speed is one font
                    // height in fixed point per step unit.
                    this.outroText = Engine.getInstance().layoutText(text, font, this.screenWidth - 20, "\n");
                    this.scrollSpeed = -Utilities.toFixed(font.getHeight());
                    this.fastScrollSpeed = this.scrollSpeed * 10;
                    this.scrollPosition = Utilities.toFixed(this.screenHeight + Engine.getInstance().getTextBlockHeight(this.outroText) / 2);
                    this.scrollEdge = Utilities.toInt(this.scrollPosition);
                    this.scrollDone = false;
                    // The footer widget in slot 2 stays hidden until the scrolling ends.
                    this.widgets[16][2].setVisible(false);
                }
                else if (event == 2 && !this.scrollDone) {
                    // scroll the text upwards until its middle reaches the screen centre
                    final int step = (int)Utilities.fixedDivide(Utilities.toFixed(arg), 1000000000L);
                    // The position moves by step times speed. With a negative speed the value
                    // shrinks, and scrollEdge is its integer part used for drawing.
                    this.scrollPosition += (int)Utilities.fixedMultiply(step, this.scrollSpeed);
                    this.scrollEdge = Utilities.toInt(this.scrollPosition);
                    if (this.scrollEdge <= this.screenHeight / 2) {
                        this.scrollDone = true;
                        this.widgets[16][2].setVisible(true);
                    }
                }
                break;
            }
            case 2: {
                switch (event) {
                    case 12: {
                        if (this.selectedIndex == arg) {
                            this.dispatchEvent(10, 1);
                            break;
                        }
                        this.selectItem(arg);
                        break;
                    }
                    case 5: {
                        this.showPrevious();
                        break;
                    }
                    case 6: {
                        this.showNext();
                        break;
                    }
                    case 9: {
                        this.scheduleState(0);
                        break;
                    }
                    case 10: {
                        // Actions by extent: 12 and 11 go to the confirmation states 4 and 5, 14
                        // goes to the language state 19, 10 cycles the volume, and 9 cycles the
                        // sound option and relabels slot 8.
                        switch (this.widgets[this.activeGroup][8 + this.selectedIndex].getExtent()) {
                            case 12: {
                                this.scheduleState(4);
                                break;
                            }
                            case 15: {
                                this.widgets[4][10].setTextValue(Engine.getString(47));
                                break;
                            }
                            case 10: {
                                Engine.nextVolume();
                                break;
                            }
                            case 11: {
                                this.scheduleState(5);
                                break;
                            }
                            case 14: {
                                this.scheduleState(19);
                                break;
                            }
                            case 9: {
                                Engine.getInstance().nextSoundOption();
                                this.widgets[4][8].setTextValue(getStatusText());
                                break;
                            }
                        }
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(4);
                        this.selectItem(0);
                        this.saveScreenState();
                        this.widgets[4][8].setTextValue(getStatusText());
                        this.widgets[4][9].setTextValue(SoundManager.getInstance().getVolume() + "%");
                        break;
                    }
                    case 2: {
                        // Every tick rewrites the volume label in slot 9, so a change made by
                        // Engine.nextVolume shows on the next frame.
                        this.widgets[4][9].setTextValue(SoundManager.getInstance().getVolume() + "%");
                        break;
                    }
                }
                break;
            }
            case 18: {
                // Start-up language choice. As in state 19, confirm only asks the engine for the
                // language, and event 14 moves on, here to the splash state 15.
                switch (event) {
                    case 2: {
                        break;
                    }
                    case 10: {
                        Engine.getInstance().setLanguage(this.selectedIndex);
                        break;
                    }
                    case 14: {
                        this.scheduleState(15);
                        break;
                    }
                    case 0: {
                        // Enter builds its own list in group 13 with buildLanguageList, separate
                        // from group 14 built by buildScreens.
                        this.buildLanguageList();
                        this.setActiveGroup(13);
                        this.selectItem(0);
                        this.saveScreenState();
                        break;
                    }
                    case 6: {
                        this.showNext();
                        this.widgets[13][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 5: {
                        this.showPrevious();
                        this.widgets[13][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                    case 12: {
                        if (this.selectedIndex == arg) {
                            this.dispatchEvent(10, 1);
                        }
                        else {
                            this.selectItem(arg);
                        }
                        this.widgets[13][22].setTileId(GameConfig.flagImageIds[this.selectedIndex]);
                        break;
                    }
                }
                break;
            }
            case 20: {
                if (event == 14) {
                    this.scheduleState(15);
                    break;
                }
                break;
            }
            case 4: {
                switch (event) {
                    // Confirm resets the records and refreshes their panel, then falls through to
                    // the back case, so both keys return to the options state.
                    case 10: {
                        Engine.getInstance().resetRecords();
                        this.refreshRecordsPanel();
                    }
                    case 9: {
                        this.scheduleState(2);
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(8);
                        this.widgets[8][18].setLines(Utilities.wrapText(textOf(25), this.screenWidth - 20, this.font));
                        this.saveScreenState();
                        break;
                    }
                }
                break;
            }
            case 5: {
                switch (event) {
                    // Confirm resets the game, the name buffer and both panels, then falls through
                    // so that both keys return to the options state.
                    case 10: {
                        Engine.getInstance().resetGame();
                        this.resetNameInput();
                        this.refreshRecordsPanel();
                        this.refreshTotalsPanel();
                    }
                    case 9: {
                        this.scheduleState(2);
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(8);
                        this.widgets[8][18].setLines(Utilities.wrapText(textOf(26), this.screenWidth - 20, this.font));
                        this.saveScreenState();
                        break;
                    }
                }
                break;
            }
            case 22: {
                switch (event) {
                    case 10: {
                        // Opens the current entry's URL and then calls Engine.showOutro.
                        Engine.openUrl(this.appUrls[this.entryIndex]);
                        Engine.getInstance().showOutro();
                        break;
                    }
                    case 9: {
                        this.scheduleState(13);
                        break;
                    }
                    case 0: {
                        this.setActiveGroup(18);
                        this.saveScreenState();
                        break;
                    }
                }
                break;
            }
            case 24: {
                switch (event) {
                    case 2: {
                        // Slides group 0 from base to target. Once 800 units have passed, the end
                        // positions are set exactly, because animateWidgets stops moving widgets
                        // on the frame that crosses 800, and then the menu follows.
                        this.animateWidgets(0, arg);
                        if (this.isTransitionDone()) {
                            this.applyEndPositions(0);
                            this.scheduleState(0);
                            break;
                        }
                        break;
                    }
                    case 0: {
                        this.transitionDirection = 0;
                        this.setActiveGroup(0);
                        this.resetWidgetPositions(0);
                        break;
                    }
                }
                break;
            }
            case 25: {
                switch (event) {
                    case 2: {
                        // Slides group 0 in the reverse direction, then chains into state 24,
                        // which slides it forward again.
                        this.animateWidgets(0, arg);
                        if (this.isTransitionDone()) {
                            this.applyEndPositions(0);
                            this.scheduleState(24);
                            break;
                        }
                        break;
                    }
                    case 0: {
                        this.transitionDirection = 1;
                        this.resetWidgetPositions(0);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    private void resetWidgetPositions(final int group) {
        // Restarts the slide: progress goes to 0, and slots 1 to 26 of group 0 are placed at the
        // start of the current direction, while slot 0 stays where it is.
        this.transitionProgress = 0;
        for (int i = 1; i < 27; ++i) {
            final ViewItem viewItem;
            if ((viewItem = this.widgets[0][i]) != null) {
                switch (this.transitionDirection) {
                    case 0: {
                        viewItem.setX(this.baseX[0][i]);
                        viewItem.setY(this.baseY[0][i]);
                        break;
                    }
                    case 1: {
                        viewItem.setX(this.targetX[0][i]);
                        viewItem.setY(this.targetY[0][i]);
                        break;
                    }
                }
            }
        }
    }
    
    private void applyEndPositions(final int group) {
        // Puts every animated widget exactly at the end of the current direction; it is used once
        // progress reaches 800.
        for (int i = 1; i < 27; ++i) {
            final ViewItem viewItem;
            if ((viewItem = this.widgets[0][i]) != null) {
                switch (this.transitionDirection) {
                    case 0: {
                        viewItem.setX(this.targetX[0][i]);
                        viewItem.setY(this.targetY[0][i]);
                        break;
                    }
                    case 1: {
                        viewItem.setX(this.baseX[0][i]);
                        viewItem.setY(this.baseY[0][i]);
                        break;
                    }
                }
            }
        }
    }
    
    // moves the main menu widgets linearly between their two positions over 800 time units
    private void animateWidgets(final int group, final int elapsed) {
        // Position is start plus delta scaled by progress / 800 in integer maths. Example: with
        // base x 0, target x 100 and progress 400, x is 50 in either direction. Once progress
        // reaches 800, nothing is moved here.
        this.transitionProgress += elapsed;
        if (!this.isTransitionDone()) {
            for (int i = 1; i < 27; ++i) {
                final ViewItem viewItem;
                if ((viewItem = this.widgets[0][i]) != null) {
                    int startX = this.baseX[0][i];
                    int deltaX = this.targetX[0][i] - startX;
                    if (this.transitionDirection == 1) {
                        startX = this.targetX[0][i];
                        deltaX = this.baseX[0][i] - startX;
                    }
                    viewItem.setX(startX + deltaX * this.transitionProgress / 800);
                    int startY = this.baseY[0][i];
                    int deltaY = this.targetY[0][i] - startY;
                    if (this.transitionDirection == 1) {
                        startY = this.targetY[0][i];
                        deltaY = this.baseY[0][i] - startY;
                    }
                    viewItem.setY(startY + deltaY * this.transitionProgress / 800);
                }
            }
        }
    }
    
    private boolean isTransitionDone() {
        if (this.transitionProgress >= 800) {
            return true;
        }
        return false;
    }
    
    private void refreshTotalsPanel() {
        // Re-reads the totals text from the engine into the panel created by buildScreens.
        this.totalsPanel.setText(Engine.getInstance().getTotalsText());
    }
    
    private void refreshRecordsPanel() {
        this.recordsPanel.setText(Engine.getInstance().getRecordsText());
    }
    
    public final void setPlayerName() {
        // Builds every screen first, then copies each character of the engine's player name into
        // the buffer, pads the remaining positions with '_', and updates slots 22 to 26 of group
        // 5.
        this.buildScreens();
        for (int i = 0; i < Engine.getInstance().getPlayerName().length(); ++i) {
            this.nameChars[i] = Engine.getInstance().getPlayerName().charAt(i);
        }
        for (int j = Engine.getInstance().getPlayerName().length(); j < this.nameChars.length; ++j) {
            this.nameChars[j] = '_';
        }
        this.refreshNameDisplay();
    }
    
    private void nextPreview() {
        // Wraps past the last entry to 0: with 3 entries, index 2 goes to 0.
        if (++this.entryIndex > this.entryCount - 1) {
            this.entryIndex = 0;
        }
        this.loadPreview(this.entryIndex);
    }
    
    private void previousPreview() {
        // Wraps below 0 to the last entry, entryCount - 1.
        if (--this.entryIndex < 0) {
            this.entryIndex = this.entryCount - 1;
        }
        this.loadPreview(this.entryIndex);
    }
    
    private void loadPreview(final int index) {
        // Loads the image from /gmg/ and rewraps the entry text to the screen width minus 10,
        // using the text widget's own font. A failing load is ignored and leaves the earlier image
        // and text in place.
        final String path = "/gmg/" + this.appImages[this.entryIndex];
        try {
            this.previewImage = Image.createImage(path);
            this.widgets[9][18].setLines(Utilities.wrapText(this.appTexts[index], this.screenWidth - 10, this.widgets[9][18].font));
        }
        catch (Exception ex) {}
    }
    
    private void showPickerValue(final int value) {
        // Writes the picker number into slot 23 of group 1.
        this.widgets[1][23].setTextValue(value + "");
    }
    
    private void selectItem(final int selectedIndex) {
        // Resets each item from slot 8 to the normal font, stopping at the first empty slot, then
        // highlights slot 8 + index; the index has to point to a filled slot.
        for (int i = 8; i < 17 && this.widgets[this.activeGroup][i] != null; ++i) {
            this.widgets[this.activeGroup][i].setFont(this.font);
        }
        this.selectedIndex = selectedIndex;
        this.widgets[this.activeGroup][8 + this.selectedIndex].setFont(this.selectedFont);
    }
    
    private void showNext() {
        int selectedIndex;
        // Wraps past the last item to 0: with itemCount 3, index 2 goes to 0.
        if ((selectedIndex = this.selectedIndex + 1) > this.itemCount - 1) {
            selectedIndex = 0;
        }
        this.selectItem(selectedIndex);
    }
    
    private void showPrevious() {
        int selectedIndex;
        // Wraps below 0 to the last item, itemCount - 1.
        if ((selectedIndex = this.selectedIndex - 1) < 0) {
            selectedIndex = this.itemCount - 1;
        }
        this.selectItem(selectedIndex);
    }
    
    private void resetNameInput() {
        // Clears the buffer, moves the cursor and its two frames back to the first position, and
        // updates the displayed characters.
        for (int i = 0; i < this.nameChars.length; ++i) {
            this.nameChars[i] = '_';
        }
        this.nameCursor = 0;
        final int cursorX = this.widgets[5][22].x + this.nameCursor * 15;
        this.widgets[5][4].setX(cursorX);
        this.widgets[5][5].setX(cursorX);
        this.refreshNameDisplay();
    }
    
    private void refreshNameDisplay() {
        // Shows buffer characters for as many positions as the engine's player name has
        // characters, and '_' for the rest.
        for (int i = 0; i < Engine.getInstance().getPlayerName().length(); ++i) {
            this.widgets[5][i + 22].setTextValue(this.nameChars[i] + "");
        }
        for (int j = Engine.getInstance().getPlayerName().length(); j < this.nameChars.length; ++j) {
            this.widgets[5][j + 22].setTextValue("_");
        }
    }
    
    public final void handleInput(final int elapsed) {
        // Called once per frame with the elapsed time. The repeat timer counts down every frame,
        // even when no key is held.
        this.holdTimer -= elapsed;
        final Engine engine;
        // A first press fires at once and arms the 750 delay, so the held check below sees a
        // positive timer and the same frame does not fire twice. While held, a repeat fires each
        // time the timer runs out and rearms at 150, so a one-second hold fires at about 0, 750
        // and 900.
        if ((engine = Engine.getInstance()).isPressed(264)) {
            this.dispatchEvent(5, 1);
            this.holdTimer = 750;
        }
        else if (engine.isPressed(16400)) {
            this.dispatchEvent(6, 1);
            this.holdTimer = 750;
        }
        if (engine.isHeld(264)) {
            if (this.holdTimer <= 0) {
                this.dispatchEvent(5, 1);
                this.holdTimer = 150;
            }
        }
        else if (engine.isHeld(16400) && this.holdTimer <= 0) {
            this.dispatchEvent(6, 1);
            this.holdTimer = 150;
        }
        // Sideways presses send 7 and 8 without repeat.
        if (engine.isPressed(1056)) {
            this.dispatchEvent(7, 1);
        }
        else if (engine.isPressed(4160)) {
            this.dispatchEvent(8, 1);
        }
        // Confirm and back; a second set of keys below also confirms.
        if (engine.isPressed(1)) {
            this.dispatchEvent(10, 1);
        }
        else if (engine.isPressed(2)) {
            this.dispatchEvent(9, 1);
        }
        if (engine.isPressed(2052)) {
            this.dispatchEvent(10, 1);
        }
        // Touch areas are numbered by widget slot, as registered in saveScreenState. Slot 2 (left
        // footer) confirms, slot 3 (right footer) backs out, 4 and 5 step like events 5 and 6 with
        // the same first delay, and 6 and 7 send 7 and 8.
        if (Engine.getInstance().isTapped()) {
            if (Engine.getInstance().isKeyTapped(2)) {
                this.dispatchEvent(10, 1);
            }
            else if (Engine.getInstance().isKeyTapped(3)) {
                this.dispatchEvent(9, 1);
            }
            else if (Engine.getInstance().isKeyTapped(4)) {
                this.dispatchEvent(5, 1);
                this.holdTimer = 750;
            }
            else if (Engine.getInstance().isKeyTapped(5)) {
                this.dispatchEvent(6, 1);
                this.holdTimer = 750;
            }
            else if (Engine.getInstance().isKeyTapped(6)) {
                this.dispatchEvent(7, 1);
            }
            else if (Engine.getInstance().isKeyTapped(7)) {
                this.dispatchEvent(8, 1);
            }
            else {
                // Menu slots 8 to 17 become event 12 with the slot counted from 8, so a tap on
                // slot 10 sends arg 2.
                int slot = 0;
                for (int i = 8; i <= 17; ++i) {
                    if (Engine.getInstance().isKeyTapped(i)) {
                        this.dispatchEvent(12, slot);
                        break;
                    }
                    ++slot;
                }
            }
        }
        // Repeats for the two stepping touch areas, firing only once the timer set by a fresh tap
        // has run down, then rearming at 150.
        if (Engine.getInstance().isTapped()) {
            if (Engine.getInstance().isKeyTapped(4)) {
                if (this.holdTimer <= 0) {
                    this.dispatchEvent(5, 1);
                    this.holdTimer = 150;
                }
            }
            else if (Engine.getInstance().isKeyTapped(5) && this.holdTimer <= 0) {
                this.dispatchEvent(6, 1);
                this.holdTimer = 150;
            }
        }
        // Collects one direction code for this frame (8, 16, 32 or 64) from key presses; an engine
        // direction, when present, overrides it.
        int direction = 0;
        if (Engine.getInstance().isPressed(264)) {
            direction = 8;
        }
        else if (Engine.getInstance().isPressed(16400)) {
            direction = 16;
        }
        else if (Engine.getInstance().isPressed(1056)) {
            direction = 32;
        }
        else if (Engine.getInstance().isPressed(4160)) {
            direction = 64;
        }
        if (Engine.getInstance().hasDirection()) {
            if (Engine.getInstance().getDirection() == 0) {
                direction = 8;
            }
            else if (Engine.getInstance().getDirection() == 1) {
                direction = 16;
            }
            else if (Engine.getInstance().getDirection() == 2) {
                direction = 32;
            }
            else if (Engine.getInstance().getDirection() == 3) {
                direction = 64;
            }
        }
        // follow the three key sequences; a completed sequence fires its action
        if (direction != 0) {
            // Each sequence advances when the code equals its next expected element, read at an
            // index clamped to the array end, and restarts at 0 on any other code. On reaching the
            // full length its engine action runs and progress starts again, so a sequence of 4
            // codes fires after four matching codes in a row.
            if (direction == GameConfig.unlockAllSequence[Utilities.clamp(this.comboOneProgress, 0, GameConfig.unlockAllSequence.length - 1)]) {
                ++this.comboOneProgress;
            }
            else {
                this.comboOneProgress = 0;
            }
            if (this.comboOneProgress == GameConfig.unlockAllSequence.length) {
                Engine.getInstance().unlockAllLevels();
                this.comboOneProgress = 0;
            }
            if (direction == GameConfig.unlockNextSequence[Utilities.clamp(this.comboTwoProgress, 0, GameConfig.unlockNextSequence.length - 1)]) {
                ++this.comboTwoProgress;
            }
            else {
                this.comboTwoProgress = 0;
            }
            if (this.comboTwoProgress == GameConfig.unlockNextSequence.length) {
                Engine.getInstance().unlockNextLevel();
                this.comboTwoProgress = 0;
            }
            if (direction == GameConfig.lockAllSequence[Utilities.clamp(this.comboThreeProgress, 0, GameConfig.lockAllSequence.length - 1)]) {
                ++this.comboThreeProgress;
            }
            else {
                this.comboThreeProgress = 0;
            }
            if (this.comboThreeProgress == GameConfig.lockAllSequence.length) {
                Engine.getInstance().lockLevels();
                this.comboThreeProgress = 0;
            }
        }
        // The tick goes out last, after any state change made by this frame's input events.
        this.dispatchEvent(2, elapsed);
    }
    
    public final void paintScreen(final Graphics graphics) {
        // Most states paint their active group. The cases listed add a background fill, paint a
        // fixed group, or draw content that is not a widget.
        switch (this.state) {
            case 9: {
                // Paints only the title, header, right footer and slot 22 text widgets, plus the
                // about panel itself.
                this.widgets[3][0].paint(graphics);
                this.widgets[3][1].paint(graphics);
                this.widgets[3][3].paint(graphics);
                this.aboutPanel.paint(graphics);
                this.widgets[3][22].paint(graphics);
                break;
            }
            case 13: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.paintGroup(graphics, 9);
                // The operator entry's image is drawn with its bottom-right corner 5 pixels in
                // from the screen edge and 5 above the top of the right footer's bounds (anchor 40
                // is BOTTOM | RIGHT in MIDP). Other entries are centred (anchor 3 is HCENTER |
                // VCENTER).
                if (this.entryIndex == this.operatorIndex) {
                    final int imageX = this.screenWidth - 5;
                    final int imageY = this.widgets[this.activeGroup][3].getBounds()[1] - 5;
                    graphics.drawImage(this.previewImage, imageX, imageY, 40);
                    break;
                }
                graphics.drawImage(this.previewImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                break;
            }
            case 15: {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.paintGroup(graphics, 10);
                break;
            }
            case 16: {
                this.paintGroup(graphics, this.activeGroup);
                break;
            }
            case 17: {
                this.paintGroup(graphics, 12);
                // loading progress bar
                final int progress = ResourceLoader.instance.getProgress();
                graphics.setColor(this.barColor);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                // Bar width scales with percent progress: on a 240-pixel-wide screen, 50 gives
                // 120.
                graphics.fillRect(0, this.barY, this.screenWidth * progress / 100, this.barHeight);
                break;
            }
            case 18: {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.paintGroup(graphics, 13);
                break;
            }
            case 21: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.paintGroup(graphics, 17);
                // The URL text block is drawn 5 pixels from the left edge at mid-height.
                Engine.getInstance().drawTextBlock(graphics, this.urlText, 5, this.screenHeight / 2, 6);
                break;
            }
            case 22: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.paintGroup(graphics, 18);
                break;
            }
            case 23: {
                this.paintGroup(graphics, this.activeGroup);
                // The text is drawn at the horizontal centre and at the scrolled y.
                Engine.getInstance().drawTextBlock(graphics, this.outroText, this.screenWidth / 2, this.scrollEdge, 3);
                break;
            }
            default: {
                this.paintGroup(graphics, this.activeGroup);
            }
        }
    }
    
    private void paintGroup(final Graphics graphics, final int group) {
        // Paints the filled slots in slot order, so later slots draw over earlier ones.
        for (int i = 0; i < this.widgets[group].length; ++i) {
            if (this.widgets[group][i] != null) {
                this.widgets[group][i].paint(graphics);
            }
        }
    }
    
    public final void showResult(final boolean leftLevel, final boolean newRecord, final boolean lastLevel) {
        // Checks three flags in order: leaving the level leads to the main menu, a new record to
        // name entry, the last level to the scrolling text, and otherwise the level picker
        // follows. These events are handled only in state -1. lastLevel is stored first so that
        // name entry can still reach state 23 later.
        this.afterLastLevel = lastLevel;
        if (leftLevel) {
            this.dispatchEvent(16, 1);
        }
        else if (newRecord) {
            this.dispatchEvent(18, 1);
        }
        else if (lastLevel) {
            this.dispatchEvent(19, 1);
        }
        else {
            this.dispatchEvent(17, 1);
        }
    }
    
    private static String textOf(final int id) {
        return Engine.getString(id);
    }
    
    private static String getStatusText() {
        // Picks one of three labels from the engine's music settings, checked in order.
        if (Engine.getInstance().isAllMusicOn()) {
            return Engine.getString(35);
        }
        if (Engine.getInstance().isMenuMusicOnly()) {
            return Engine.getString(33);
        }
        return Engine.getString(34);
    }
    
    public final void onLanguageLoaded() {
        // Event 14 is acted on only by states 18, 19 and 20.
        this.dispatchEvent(14, 1);
    }
    
    // hands the bounds of the active group's widgets to the engine
    private void saveScreenState() {
        // Touch keys are cleared and re-registered by slot number, so handleInput can map taps
        // back to slots; this has to run again whenever the active group changes or its widgets
        // move. In the four panel states, keys 4 and 5 are then replaced by the panel's own scroll
        // button areas.
        Engine.getInstance().clearTouchKeys();
        for (int i = 0; i < 27; ++i) {
            if (this.widgets[this.activeGroup][i] != null) {
                Engine.getInstance().setTouchKey(i, this.widgets[this.activeGroup][i].getBounds());
            }
        }
        switch (this.state) {
            case 6: {
                Engine.getInstance().setTouchKey(4, this.recordsPanel.getUpButtonBounds());
                Engine.getInstance().setTouchKey(5, this.recordsPanel.getDownButtonBounds());
                break;
            }
            case 7: {
                Engine.getInstance().setTouchKey(4, this.totalsPanel.getUpButtonBounds());
                Engine.getInstance().setTouchKey(5, this.totalsPanel.getDownButtonBounds());
                break;
            }
            case 8: {
                Engine.getInstance().setTouchKey(4, this.helpPanel.getUpButtonBounds());
                Engine.getInstance().setTouchKey(5, this.helpPanel.getDownButtonBounds());
                break;
            }
            case 9: {
                Engine.getInstance().setTouchKey(4, this.aboutPanel.getUpButtonBounds());
                Engine.getInstance().setTouchKey(5, this.aboutPanel.getDownButtonBounds());
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void buildScreens() {
        // Creates the widgets for the main menu, level picker, options, language, name entry, the
        // three panels, the message group and the scrolling text group; groups 10 to 13 are built
        // by their own enter handlers instead. Items fill slots from 8 in the order they are
        // added, so layoutItems runs after the last one.
        this.setHeader(0);
        this.setFooterButtons(0, 138, 11, 39);
        this.addLocalizedItem(0, 0);
        this.addLocalizedItem(0, 1);
        this.addLocalizedItem(0, 2);
        this.addLocalizedItem(0, 3);
        this.addLocalizedItem(0, 4);
        this.addLocalizedItem(0, 5);
        // The item with extent 13 (the preview screen) exists only when the Game flag is set.
        if (Game.instance.moreGamesEnabled) {
            this.addLocalizedItem(0, 13);
        }
        this.layoutItems(0, 30);
        this.setHeader(1);
        this.setFooterButtons(1, 138, 11, 8);
        // Level picker: a label just left of centre, the number widget 5 pixels right of the
        // label's bounds, and two frames 30 pixels above and below.
        final String label = Engine.getString(15);
        final AnimationData frameSet = ResourceLoader.instance.getFrameSet(33);
        final int centerY = this.screenHeight / 2;
        this.widgets[1][22] = ViewItem.createText(label, this.font, this.screenWidth / 2 - 5, centerY, 3);
        final int[] bounds = this.widgets[1][22].getBounds();
        this.widgets[1][23] = ViewItem.createText("0", this.font, bounds[0] + bounds[2] + 5, centerY, 6);
        this.widgets[1][4] = ViewItem.createFrame(frameSet, 2, this.screenWidth / 2, centerY - 30);
        this.widgets[1][5] = ViewItem.createFrame(frameSet, 3, this.screenWidth / 2, centerY + 30);
        this.setHeader(4);
        this.setFooterButtons(4, 138, 11, 8);
        this.addMenuItem(4, 9, getStatusText());
        this.addMenuItem(4, 10, SoundManager.instance.volume + "%");
        this.addLocalizedItem(4, 11);
        this.addLocalizedItem(4, 12);
        this.addLocalizedItem(4, 14);
        this.layoutItems(4, 30);
        this.buildLanguageMenu();
        this.buildNameEntry();
        this.buildHelpPanel();
        this.setHeader(3);
        this.setFooterButtons(3, 138, -1, 8);
        // About panel, with a small text in slot 22 placed 10 pixels inside the panel's right
        // marker and bottom frame.
        this.aboutPanel = new TextScreen();
        this.aboutPanel.setHintText(Engine.getString(4));
        this.aboutPanel.setText(Engine.getString(40));
        final TextRenderer versionFont = ResourceLoader.instance.getFont(51);
        final int height = versionFont.height;
        this.widgets[3][22] = ViewItem.createText("1.0.16", versionFont, this.aboutPanel.rightMarker.getRight() + this.aboutPanel.originX - 10, this.aboutPanel.rightFrame.getBottom() + this.aboutPanel.originY - 10 + (versionFont.height - height), 40);
        this.widgets[3][21] = ViewItem.createTextScreen(this.aboutPanel);
        this.setHeader(6);
        this.setFooterButtons(6, 138, 29, 8);
        (this.recordsPanel = new TextScreen()).setLayout(GameConfig.recordColumns, GameConfig.recordColumnCount);
        this.recordsPanel.setHintText(Engine.getString(3));
        this.recordsPanel.setText(Engine.getInstance().getRecordsText());
        this.widgets[6][21] = ViewItem.createTextScreen(this.recordsPanel);
        this.setHeader(7);
        this.setFooterButtons(7, 138, -1, 8);
        this.totalsPanel = new TextScreen();
        this.totalsPanel.setHintText(Engine.getString(30));
        this.totalsPanel.setText(Engine.getInstance().getTotalsText());
        this.widgets[7][21] = ViewItem.createTextScreen(this.totalsPanel);
        this.setHeader(8);
        this.setFooterButtons(8, 138, 9, 10);
        // Message group shared by states 3, 4 and 5; each of them replaces the text lines on
        // entry.
        this.widgets[8][18] = ViewItem.createTextLines(new String[] { "" }, this.font, this.screenWidth / 2, this.screenHeight / 2, 17);
        // Group 15 gets only a left footer, and group 16 gets a title tile and a left footer for
        // the scrolling text state.
        this.setFooterButtons(15, 138, 11, -1);
        this.setTitleImage(16, 48);
        this.setFooterButtons(16, 138, 11, -1);
        // Groups 9, 17 and 18 exist only when the flag is set. loadDescriptions runs after the
        // arrow frames in slots 6 and 7 are created, because it may hide them.
        if (Game.instance.moreGamesEnabled) {
            final String[] previewLines = { "" };
            final AnimationData frameSet2 = ResourceLoader.instance.getFrameSet(33);
            this.setFooterButtons(9, 138, 44, 8);
            this.widgets[9][6] = ViewItem.createFrame(frameSet2, 0, 25, this.screenHeight / 2);
            this.widgets[9][7] = ViewItem.createFrame(frameSet2, 1, this.screenWidth - 25, this.screenHeight / 2);
            this.widgets[9][18] = ViewItem.createTextLines(previewLines, this.font, this.screenWidth / 2, 10, 17);
            this.loadDescriptions();
            this.urlText = -1;
            final String[] urlLines = { "" };
            this.setFooterButtons(17, 138, -1, 8);
            this.widgets[17][18] = ViewItem.createTextLines(urlLines, this.font, this.screenWidth / 2, 10, 17);
            final String[] wrapText = Utilities.wrapText(Engine.getString(42), this.screenWidth - 20, this.font);
            this.setFooterButtons(18, 138, 9, 10);
            this.widgets[18][18] = ViewItem.createTextLines(wrapText, this.font, this.screenWidth / 2, this.screenHeight / 2, 3);
        }
    }
    
    private void rebuildScreens() {
        // Clears every slot of every group, including the groups built by enter handlers, before
        // building again with the current strings.
        for (int i = 0; i < this.widgets.length; ++i) {
            for (int j = 0; j < this.widgets[i].length; ++j) {
                this.widgets[i][j] = null;
            }
        }
        this.buildScreens();
    }
    
    private void buildLanguageMenu() {
        // Adds one item per language, with the extent set to the language index; hides the header
        // icon and places the flag tile 20 pixels above the first item.
        final int[] levelIds = Engine.getLanguageIds();
        for (int i = 0; i < levelIds.length; ++i) {
            this.addMenuItem(14, i, Engine.getLabel(GameConfig.languageNameIds[i]));
        }
        this.layoutItems(14, 35);
        this.setFooterButtons(14, 138, 11, 8);
        this.setHeader(14);
        this.widgets[14][1].visible = false;
        final int top = this.widgets[14][8].getBounds()[1] - 20;
        this.widgets[14][22] = ViewItem.createTile(GameConfig.flagImageIds[Engine.getInstance().getLanguage()], this.screenWidth / 2, top, 33);
    }
    
    private void buildLoadingScreen() {
        // Loading group 12: a text line at y 138, the title tile and the header icon.
        final ViewItem text = ViewItem.createText(Engine.getString(13), this.font, this.screenWidth / 2, 138, 3);
        this.setTitleImage(12, 47);
        this.setHeaderIcon(12);
        this.widgets[12][18] = text;
    }
    
    private void buildSoundQuestion() {
        // Sound question group 11, with confirm and back footers on either side.
        final ViewItem text = ViewItem.createText(Engine.getString(14), this.font, this.screenWidth / 2, 138, 3);
        this.widgets[11][18] = text;
        this.setFooterButtons(11, 138, 9, 10);
        this.setTitleImage(11, 47);
        this.setHeaderIcon(11);
    }
    
    private void buildNameEntry() {
        // Five character slots, 22 to 26, spaced 15 pixels apart and centred, so on a 240-pixel
        // screen left is 82 and the characters sit at x 82 to 142. Frames 4 and 5 sit above and
        // below the first character, 6 and 7 to the sides, and the warning text in slot 18 starts
        // hidden.
        this.setHeader(5);
        this.setFooterButtons(5, 138, 11, 12);
        final AnimationData frameSet = ResourceLoader.instance.getFrameSet(33);
        final String[] wrapText = Utilities.wrapText(Engine.getString(37), this.screenWidth - 20, this.selectedFont);
        final int left = (this.screenWidth - 75) / 2;
        final int centerY = this.screenHeight / 2;
        for (int i = 0; i < 5; ++i) {
            this.widgets[5][i + 22] = ViewItem.createText("_", this.font, left + i * 15, centerY, 3);
        }
        this.widgets[5][4] = ViewItem.createFrame(frameSet, 2, left, centerY - 30);
        this.widgets[5][5] = ViewItem.createFrame(frameSet, 3, left, centerY + 30);
        this.widgets[5][6] = ViewItem.createFrame(frameSet, 0, left - 30, centerY);
        this.widgets[5][7] = ViewItem.createFrame(frameSet, 1, left + 60 + 30, centerY);
        this.widgets[5][18] = ViewItem.createTextLines(wrapText, this.selectedFont, this.screenWidth / 2, 138, 17);
        this.widgets[5][18].visible = false;
    }
    
    private void buildHelpPanel() {
        // Help panel text joins strings 19 and 18, followed by the help images in GameConfig
        // order.
        this.setHeader(2);
        this.setFooterButtons(2, 138, -1, 8);
        this.helpPanel = new TextScreen();
        this.helpPanel.setText(Engine.getString(19) + Engine.getString(18));
        this.helpPanel.setHintText(Engine.getString(5));
        for (int i = 0; i < GameConfig.helpImages.length; ++i) {
            this.helpPanel.addImage(GameConfig.helpImages[i]);
        }
        this.widgets[2][21] = ViewItem.createTextScreen(this.helpPanel);
    }
    
    private void loadDescriptions() {
        // Reads the entry file for the current locale from /gmg/ as UTF-8, into arrays of 10
        // entries. Any exception, such as a missing file or a line without '=', ends reading at
        // once: the entries stored so far stay, and the arrow hiding and first preview are
        // skipped.
        this.operatorIndex = -1;
        this.entryCount = 0;
        this.previewImage = null;
        this.appUrls = new String[10];
        this.appTexts = new String[10];
        this.appImages = new String[10];
        final String localeCode = Engine.getLocaleCode();
        try {
            final String path = "/gmg/GMG_App_description_" + localeCode + ".txt";
            final InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream(path), "UTF-8");
            String line = null;
            // each entry is three key=value lines
            try {
                // An empty line is skipped; any other line starts an entry.
                while ((line = Utilities.readLine(reader)) != null) {
                    if (line.length() > 0) {
                        this.parseDescriptionLine(line);
                        // The next two lines belong to the same entry; a null line at end of file
                        // throws, and the exception is caught below.
                        for (int i = 1; i < 3; ++i) {
                            this.parseDescriptionLine(Utilities.readLine(reader));
                        }
                        ++this.entryCount;
                    }
                }
            } finally {
                reader.close();
            }
            // With fewer than two entries the side arrows are hidden, since there is nothing to
            // cycle to.
            if (this.entryCount < 2) {
                this.widgets[9][6].visible = false;
                this.widgets[9][7].visible = false;
            }
            this.entryIndex = 0;
            this.loadPreview(this.entryIndex);
        }
        catch (Exception ex) {}
    }
    
    private void parseDescriptionLine(final String line) {
        // Splits at the first '=' and stores the value by key into the current entry, with App and
        // Operator keys filling the same arrays; 'AppUrl=x' sets appUrls[entryCount] to 'x'. Any
        // line that contains 'Operator' anywhere, in key or value, marks the current entry as the
        // operator entry.
        final int index = line.indexOf('=');
        final String key = line.substring(0, index);
        final String value = line.substring(index + 1);
        if (key.equals("AppImage") || key.equals("OperatorImage")) {
            this.appImages[this.entryCount] = value;
        }
        else if (key.equals("AppText") || key.equals("OperatorText")) {
            this.appTexts[this.entryCount] = value;
        }
        else if (key.equals("AppUrl") || key.equals("OperatorUrl")) {
            this.appUrls[this.entryCount] = value;
        }
        if (line.indexOf("Operator") >= 0) {
            this.operatorIndex = this.entryCount;
        }
    }
    
    private void buildSplash() {
        // Splash group 10: the current splash tile at the screen centre and a hidden header icon,
        // which the last image shows.
        this.widgets[10][0] = ViewItem.createTile(GameConfig.splashImages[this.roundIndex], this.screenWidth / 2, this.screenHeight / 2, 3);
        this.setHeaderIcon(10);
        this.widgets[10][1].visible = false;
    }
    
    private void setTitleImage(final int group, final int tileId) {
        // Title tile at the bottom centre of the screen in slot 0.
        this.widgets[group][0] = ViewItem.createTile(tileId, this.screenWidth / 2, this.screenHeight, 33);
    }
    
    private void setHeaderIcon(final int group) {
        // Header tile near the top centre in slot 1.
        this.widgets[group][1] = ViewItem.createTile(18, this.screenWidth / 2, 7, 17);
    }
    
    private void setHeader(final int group) {
        this.setTitleImage(group, 47);
        this.setHeaderIcon(group);
    }
    
    private void setFooterButtons(final int group, final int textSet, final int leftId, final int rightId) {
        // An id of -1 leaves that footer slot empty. The left text goes to slot 2 near the
        // bottom-left corner and the right text to slot 3 near the bottom-right, each 5 pixels in.
        if (leftId != -1) {
            this.widgets[group][2] = ViewItem.createText(Engine.getString(textSet, leftId), this.font, 5, this.screenHeight - 5, 36);
        }
        if (rightId != -1) {
            this.widgets[group][3] = ViewItem.createText(Engine.getString(textSet, rightId), this.font, this.screenWidth - 5, this.screenHeight - 5, 40);
        }
    }
    
    private void addMenuItem(final int group, final int extent, final String text) {
        // Puts the item into the first empty slot from 8 to 17, at y 0 until layoutItems moves it;
        // when all ten slots are filled the item is dropped.
        for (int i = 8; i <= 17; ++i) {
            if (this.widgets[group][i] == null) {
                this.widgets[group][i] = ViewItem.createText(text, this.font, this.screenWidth / 2, 0, 17);
                this.widgets[group][i].extent = extent;
                break;
            }
        }
    }
    
    private void addLocalizedItem(final int group, final int extent) {
        // Same placement as addMenuItem, with the label looked up through stringIds by extent.
        final String text = Engine.getString(ScreenController.stringIds[extent]);
        for (int i = 8; i <= 17; ++i) {
            if (this.widgets[group][i] == null) {
                this.widgets[group][i] = ViewItem.createText(text, this.font, this.screenWidth / 2, 0, 17);
                this.widgets[group][i].extent = extent;
                break;
            }
        }
    }
    
    // centres the menu items of a group vertically, counting the empty slot after them too, shifted down by offset
    private void layoutItems(final int group, final int offset) {
        // Example: 3 items, font height 20, screen height 320 and offset 30 give a count of 4 and
        // a block 4*20 + 4*3 = 92 high, so the items land at 144, 168 and 192. With all ten slots
        // filled, count stays 10.
        int count = 0;
        for (int i = 8; i <= 17; ++i) {
            ++count;
            if (this.widgets[group][i] == null) {
                break;
            }
        }
        final int height = this.font.height;
        int itemY = (this.screenHeight - (count * height + 4 * (count - 1))) / 2 + offset;
        for (int j = 8; j <= 17 && this.widgets[group][j] != null; ++j) {
            this.widgets[group][j].setY(itemY);
            itemY += height + 4;
        }
    }
    
    private void setActiveGroup(final int activeGroup) {
        // Also recounts the contiguous items from slot 8, which showNext and showPrevious use to
        // wrap, so it has to precede selectItem and saveScreenState in enter handlers.
        this.activeGroup = activeGroup;
        this.itemCount = 0;
        for (int i = 8; i <= 17 && this.widgets[activeGroup][i] != null; ++i) {
            ++this.itemCount;
        }
    }
    
    private void buildLanguageList() {
        // Like buildLanguageMenu, but for group 13 with only a left footer text from set 139; it
        // runs on each entry to state 18.
        final int[] levelIds = Engine.getLanguageIds();
        for (int i = 0; i < levelIds.length; ++i) {
            this.addMenuItem(13, i, Engine.getLabel(GameConfig.languageNameIds[i]));
        }
        this.layoutItems(13, 30);
        this.setFooterButtons(13, 139, 0, -1);
        final int top = this.widgets[13][8].getBounds()[1] - 20;
        this.widgets[13][22] = ViewItem.createTile(GameConfig.flagImageIds[Engine.getInstance().getLanguage()], this.screenWidth / 2, top, 33);
    }
}
