/*
 * Runs a turn-based grid puzzle view. processState is a state machine that reacts to numbered
 * events, and handleInput turns key and touch input into those events once per frame. After that,
 * handleInput culls, depth-sorts and reorders the shared actors array that paint then draws. A
 * state asks for a change through queueState; handleEvent then sends EVT_MOVED to the old state,
 * switches, and sends EVT_INIT to the new one, repeating while new transitions are queued. The
 * onPiece callbacks raise flags that the next updateActors and handleInput consume, and createHud
 * must run (via EVT_CONFIRM_DOWN in STATE_INIT) before any painting or input.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {

    /**
     * State codes are sparse. processState has a case only for these values, so any other value in
     * state ignores every event.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_MOVE = 2;
    private static final int STATE_DEAD = 4;
    private static final int STATE_WALK = 6;
    private static final int STATE_RESET = 7;
    private static final int STATE_SELECT = 8;
    private static final int STATE_MOVE_UP = 9;
    private static final int STATE_MOVE_DOWN = 10;
    private static final int STATE_ATTACK = 11;
    private static final int STATE_SWAP = 12;
    private static final int STATE_ANIMATE = 13;
    private static final int STATE_SPAWN = 14;
    private static final int STATE_LINK = 15;

    /**
     * EVT_MOVED doubles as the exit event that handleEvent sends to a state before leaving it.
     * processState also matches 3 (EVT_MOVED + 2), 11 and 18 (EVT_KEY_DOWN + 3), which are written
     * as expressions or literals.
     */
    private static final int EVT_INIT = 0;
    private static final int EVT_MOVED = 1;
    private static final int EVT_UPDATE = 2;
    private static final int EVT_WALK_DONE = 6;
    private static final int EVT_CONFIRM_DOWN = 8;
    private static final int EVT_NOOP = 9;
    private static final int EVT_DEAD = 12;
    private static final int EVT_ATTACK = 13;
    private static final int EVT_KEY_UP = 14;
    private static final int EVT_KEY_DOWN = 15;
    private static final int EVT_KEY_LEFT = 16;
    private static final int EVT_KEY_RIGHT = 17;
    private static final int EVT_SELECT = 19;
    private static final int EVT_BACK = 21;
    private static final int EVT_SWAP = 22;
    private static final int EVT_RESET = 23;
    private static final int EVT_LINK_DONE = 24;
    private static final int EVT_CONFIRM = 25;

    /**
     * addActor does no bounds check, so a 301st actor throws ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_ACTORS = 300;

    /**
     * Paired by index with pieceSlots: STATE_SPAWN moves pieceSlots[i] onto the cell and layer of
     * targets[i], and advanceTurn casts targets[0] to Command.
     */
    BaseScreen[] targets = new BaseScreen[4];

    PlayScreen[] pieceSlots = new PlayScreen[4];

    /**
     * Created by createHud. Piece 0 starts active and pieces 1 and 2 start inactive; selectedIndex
     * picks one, and this class only ever sets it to 0 or 2.
     */
    PlayScreen[] pieces = new PlayScreen[3];

    /**
     * One list of element ids per pending level. levelDepth says how many lists are in use, and
     * STATE_ANIMATE, STATE_WALK and STATE_LINK walk levelData[levelDepth - 1] from its last id
     * down to its first.
     */
    short[][] levelData = new short[4][];

    /**
     * layerSizes[layer][0] is the column count used by the projection and by getColumn/getRow;
     * layerSizes[layer][1] bounds the downward trap scan in placeTraps.
     */
    int[][] layerSizes;

    /**
     * Reordered in place every frame by handleInput, so an actor's index is not stable between
     * frames; only the first actorCount entries are filled.
     */
    private final BaseScreen[] actors = new BaseScreen[MAX_ACTORS];

    /**
     * Scratch buffer for the run of row-1 actors gathered in handleInput; it holds MAX_ACTORS / 4
     * = 75 entries, so a longer run would overflow it.
     */
    private final BaseScreen[] visibleActors = new BaseScreen[MAX_ACTORS / 4];

    private final int screenWidth;
    private final int screenHeight;

    private ViewItem commandBar;
    ViewItem leftSoftKey;
    ViewItem rightSoftKey;
    ViewItem centerSoftKey;
    private ViewItem cursor;
    ViewItem countIcon;
    ViewItem scoreLabel;
    private ViewItem levelLabel;
    private TextRenderer labelFont;

    /**
     * Reset to 0 on entering STATE_SELECT and handed to Engine.submitScore in STATE_DEAD once the
     * selected piece is in the goal.
     */
    int score = 0;

    /**
     * Set by advanceTurn for the single-piece teleport that STATE_MOVE plays; STATE_MOVE's exit
     * copies activeTarget's cell and layer onto activePiece.
     */
    private PlayScreen activePiece;
    Command activeTarget;
    /**
     * Actor the camera visits in STATE_LINK; clearSelection resets it to null.
     */
    private BaseScreen pendingActor;

    private int actorCount = 0;
    private int visibleCount = 0;
    /**
     * STATE_SPAWN finishes when currentPieceIndex reaches this count, and advanceTurn uses a value
     * above 1 to choose the spawn sequence. Leaving STATE_MOVE or STATE_SPAWN resets it to 0.
     */
    int pieceCount = 0;
    int levelDepth;
    /**
     * Number of ids in levelData[levelDepth - 1] not yet visited; STATE_ANIMATE loads it and
     * EVT_LINK_DONE counts it down.
     */
    private int remainingSteps;
    private int currentPieceIndex = 0;

    short selectedIndex;

    int state = STATE_INIT;
    /**
     * A queued target state, applied by handleEvent only while transitionPending is true.
     */
    private int nextState;
    private boolean transitionPending;

    /**
     * Read by advanceTurn on a STATE_PLAY update; advanceTurn starts a spawn or teleport and then
     * flips the flag back to false.
     */
    boolean swapPending;
    /**
     * Marks the second phase of the two-step camera handoff in STATE_MOVE_DOWN and STATE_ATTACK;
     * entering either state clears it.
     */
    private boolean moveConfirmed;
    /**
     * Makes the next handleInput recompute every actor's depth key before sorting.
     */
    boolean needsRefresh;
    /**
     * Makes the next updateActors call process() on every tile once.
     */
    private boolean pendingUpdate;
    /**
     * Makes the next updateActors check that each active piece still has an active tile under both
     * of its end cells.
     */
    private boolean needsLinkCheck;

    /**
     * Reads the screen size, sets PlayScreen's static step values as fixed-point ratios, and sizes
     * the camera to the screen. It then enters STATE_INIT, which waits for EVT_CONFIRM_DOWN to
     * build everything else.
     */
    public GameScreen() {
        screenWidth = Engine.getInstance().getWidth();
        screenHeight = Engine.getInstance().getHeight();

        // Each numerator is one of the projection multipliers used by getScreenX and getScreenY
        // (7, 9, 18, 3), divided by the same 6 that is stored in maxSteps.
        PlayScreen.stepX = (int) Utilities.fixedDivide(7L, 6L);
        PlayScreen.stepY = (int) Utilities.fixedDivide(9L, 6L);
        PlayScreen.diagStepX = (int) Utilities.fixedDivide(18L, 6L);
        PlayScreen.diagStepY = (int) Utilities.fixedDivide(3L, 6L);
        PlayScreen.maxSteps = 6;

        Camera camera = Camera.getInstance();
        camera.x = Utilities.toFixed(0);
        camera.y = Utilities.toFixed(0);
        camera.width = Utilities.toFixed(screenWidth);
        camera.height = Utilities.toFixed(screenHeight);

        state = STATE_INIT;
        // STATE_INIT has no case for EVT_INIT, so this call changes nothing.
        handleEvent(EVT_INIT, 0);
    }

    /**
     * Appends the actor and sets its row, which adds row * 300 to the depth key and decides which
     * actors take part in the row-1 overlap pass in handleInput.
     */
    public final void addActor(BaseScreen actor) {
        actors[actorCount++] = actor;
        if (actor.isTile()) { actor.row = 0; }
        else { actor.row = 1; }
    }

    // In-place quicksort by depth key; equal keys are ordered by key plus offset.
    private void sortByDepth(BaseScreen[] arr, int lo, int hi) {
        // Expects lo <= hi. The left partition is sorted by recursion, and the right one by moving
        // lo to i and repeating the outer loop.
        while (true) {
            int i = lo;
            int j = hi;
            BaseScreen pivot = arr[(lo + hi) / 2];
            while (true) {
                int ci, pd;
                boolean cmp;
                // On equal depth the comparison becomes depth + offsetY, which in effect compares
                // offsetY alone. For example, two actors at depth 600 with offsetY 2 and 5 compare
                // as 602 < 605, so the first sorts earlier.
                if (arr[i].depth == pivot.depth) {
                    ci = arr[i].depth + arr[i].offsetY;
                    pd = pivot.depth + pivot.offsetY;
                    cmp = ci < pd;
                } else {
                    cmp = arr[i].depth < pivot.depth;
                }
                // Moves i past entries that belong before the pivot, then the inner loop moves j
                // back past entries that belong after it.
                if (cmp) { i++; continue; }
                while (true) {
                    if (arr[j].depth == pivot.depth) {
                        ci = arr[j].depth + arr[j].offsetY;
                        pd = pivot.depth + pivot.offsetY;
                        cmp = ci > pd;
                    } else {
                        cmp = arr[j].depth > pivot.depth;
                    }
                    if (!cmp) { break; }
                    j--;
                }
                // Swaps the two out-of-place entries and steps both indices, so the scan always
                // makes progress even when both equal the pivot.
                if (i <= j) {
                    BaseScreen tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                    i++; j--;
                }
                // When the indices cross, the range is split into lo..j and i..hi.
                if (i > j) {
                    if (lo < j) { sortByDepth(arr, lo, j); }
                    if (i < hi) {
                        lo = i;
                        break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Dispatches one event and then runs every queued transition in turn: EVT_MOVED to the old
     * state, the switch, then EVT_INIT to the new state. A transition queued during EVT_INIT is
     * handled in the same call.
     */
    final void handleEvent(int event, int delta) {
        processState(state, event, delta);
        while (transitionPending) {
            processState(state, EVT_MOVED, delta);
            state = nextState;
            transitionPending = false;
            processState(state, EVT_INIT, delta);
        }
    }

    /**
     * The state is passed in as a parameter, but the case bodies work on fields, so an event can
     * queue at most one next state for handleEvent to apply. Because nothing follows the outer
     * switch, return and break end the call the same way.
     */
    private void processState(int state, int event, int delta) {
        switch (state) {
        case STATE_INIT: // 0
            switch (event) {
            // Builds the HUD, pieces and trap markers, then lets STATE_ATTACK pan the camera
            // before play starts.
            case EVT_CONFIRM_DOWN: // 8
                createHud();
                queueState(STATE_ATTACK);
                break;
            }
            break;

        case STATE_PLAY: // 1
            switch (event) {
            // Restores default camera easing after the custom speeds set by the states that lead
            // into play.
            case EVT_INIT: // 0
                Camera.getInstance().resetEaseX();
                Camera.getInstance().resetEaseY();
                break;
            // Main play tick. advanceTurn may call handleEvent re-entrantly, so by the time it
            // returns the state may already have moved to STATE_SPAWN or STATE_MOVE.
            case EVT_UPDATE: // 2
                Camera.getInstance().updateCamera(delta);
                updateActors(delta);
                refreshCounter();
                advanceTurn();
                // Pending level lists go to STATE_ANIMATE, which hands them to STATE_WALK one list
                // at a time.
                if (levelDepth > 0) { queueState(STATE_ANIMATE); return; }
                break;
            // Event 3 comes from advanceTurn when only one piece needs moving.
            case EVT_MOVED + 2: // 3
                queueState(STATE_MOVE);
                return;
            case EVT_WALK_DONE: // 6
                queueState(STATE_DEAD);
                return;
            // Sent by onCancel: piece 0 drops to row 0 and the board returns to STATE_RESET.
            case EVT_NOOP: // 9
                firstPiece().setRow(0);
                queueState(STATE_RESET);
                return;
            case 11:
                queueState(STATE_MOVE_UP);
                return;
            case EVT_DEAD: // 12
                queueState(STATE_MOVE_DOWN);
                return;
            case EVT_ATTACK: // 13
                queueState(STATE_WALK);
                return;
            // Each arrow event checks only the selected piece's path. While secondPiece is active
            // it makes the same roll whichever piece is selected, and its own path is not checked.
            case EVT_KEY_UP: // 14
                if (canMoveUp()) {
                    getSelectedPiece().rollUp();
                    if (secondPiece().isActive()) {
                        secondPiece().rollUp();
                    }
                }
                break;
            case EVT_KEY_DOWN: // 15
                if (canMoveDown()) {
                    getSelectedPiece().rollDown();
                    if (secondPiece().isActive()) {
                        secondPiece().rollDown();
                    }
                }
                break;
            case EVT_KEY_LEFT: // 16
                if (canMoveLeft()) {
                    getSelectedPiece().rollLeft();
                    if (secondPiece().isActive()) {
                        secondPiece().rollLeft();
                    }
                }
                break;
            case EVT_KEY_RIGHT: // 17
                if (canMoveRight()) {
                    getSelectedPiece().rollRight();
                    if (secondPiece().isActive()) {
                        secondPiece().rollRight();
                    }
                }
                break;
            // Event 18 opens the pause menu; handleInput sends it for key code 2 and for touch key
            // 3.
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            // Toggles between piece 0 and piece 2, and only while the selected piece is not
            // moving. For example, with selectedIndex 0 and pieces[2] active and not falling,
            // selectedIndex becomes 2 and STATE_SWAP pans to it; from 2 it always returns to 0.
            case EVT_SELECT: // 19
            case EVT_BACK: // 21
                if (!getSelectedPiece().isMoving()) {
                    if (selectedIndex == 2) {
                        selectedIndex = 0;
                        queueState(STATE_SWAP);
                        return;
                    }
                    if (selectedIndex == 0 && isThirdPieceReady()) {
                        selectedIndex = 2;
                        queueState(STATE_SWAP);
                        return;
                    }
                }
                break;
            case EVT_SWAP: // 22
                queueState(STATE_ANIMATE);
                return;
            // Sent by advanceTurn when more than one piece slot is waiting.
            case EVT_RESET: // 23
                queueState(STATE_SPAWN);
                return;
            }
            break;

        case STATE_MOVE: // 2
            switch (event) {
            // The camera frames the destination while activePiece teleports out.
            case EVT_INIT: // 0
                Camera.getInstance().setTarget(activeTarget);
                activePiece.startTeleport();
                break;
            // Runs on exit, before STATE_PLAY's EVT_INIT. The piece lands on the target's cell and
            // layer and becomes active, and pieceCount is cleared for the next turn.
            case EVT_MOVED: // 1
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                Camera.getInstance().setTarget(getSelectedPiece());
                activePiece.setX(activeTarget.getX());
                activePiece.setY(activeTarget.getY());
                activePiece.setVariant(activeTarget.getVariant());
                activePiece.activate();
                pieceCount = 0;
                break;
            case EVT_UPDATE: // 2
                updateActors(delta);
                // Scrolling waits until the teleporting piece has vanished, so the camera stays on
                // the start until then.
                if (activePiece.hasVanished()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                refreshCounter();
                if (Camera.getInstance().isSettled()) { queueState(STATE_PLAY); return; }
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            }
            break;

        // No transition out of this state is queued in its own handler.
        case STATE_DEAD: // 4
            switch (event) {
            case EVT_INIT: // 0
                hideCursor();
                getSelectedPiece().enterGoal();
                break;
            case EVT_UPDATE: // 2
                updateActors(delta);
                // Once the piece reports it is in the goal, the score is submitted and all three
                // soft keys are hidden.
                if (getSelectedPiece().isInGoal()) {
                    Engine.getInstance().submitScore(score);
                    centerSoftKey.setVisible(false);
                    rightSoftKey.setVisible(false);
                    leftSoftKey.setVisible(false);
                }
                break;
            }
            break;

        // Walks one level list per cycle. For example, with levelDepth 2 and levelData[1] of
        // length 3, STATE_ANIMATE sets remainingSteps 3 and STATE_LINK visits ids [1][2], [1][1]
        // and [1][0], each EVT_LINK_DONE counting down. At 0 this state lowers levelDepth to 1,
        // and STATE_ANIMATE loads levelData[0].
        case STATE_WALK: // 6
            switch (event) {
            case EVT_INIT: // 0
                if (remainingSteps > 0) { queueState(STATE_LINK); return; }
                levelDepth--;
                queueState(STATE_ANIMATE);
                return;
            case EVT_NOOP: // 9
                // clearSelection shows every id still pending before the board resets, so no list
                // is left half-applied.
                clearSelection();
                firstPiece().setRow(0);
                queueState(STATE_RESET);
                return;
            }
            break;

        case STATE_RESET: // 7
            switch (event) {
            case EVT_INIT: // 0
                // Selects piece 0 so the camera and the later STATE_SELECT work on the same piece.
                selectedIndex = 0;
                Camera.getInstance().setTarget(firstPiece());
                break;
            case EVT_UPDATE: // 2
                Camera.getInstance().updateCamera(delta);
                updateActors(delta);
                refreshCounter();
                break;
            // EVT_CONFIRM comes from onBack.
            case EVT_CONFIRM: // 25
                queueState(STATE_SELECT);
                return;
            }
            break;

        case STATE_SELECT: // 8
            switch (event) {
            case EVT_INIT: // 0
                // Restores every actor, then puts piece 0 back on the start tile found by the
                // getCursor lookups. The score and side soft keys are also reset.
                for (int i = 0; i < actorCount; i++) {
                    actors[i].restoreActive();
                }
                firstPiece().setRow(1);
                firstPiece().setPosition(getCursorX(), getCursorY());
                firstPiece().setVariant(getCursorLayer());
                selectedIndex = 0;
                Camera.getInstance().setTarget(getSelectedPiece());
                score = 0;
                scoreLabel.setTextValue(score + "");
                rightSoftKey.setVisible(false);
                leftSoftKey.setVisible(false);
                needsRefresh = true;
                // Occupancy must be rebuilt before beams are traced, because updateLinks stops a
                // beam at any tile whose target is set to something other than a beam.
                refreshTargets();
                refreshPieces();
                break;
            case EVT_UPDATE: // 2
                updateActors(delta);
                updateScroll();
                Camera.getInstance().updateCamera(delta);
                refreshCounter();
                // Piece 0 reappears only after the camera has reached it.
                if (Camera.getInstance().isSettled()) {
                    firstPiece().appear();
                    queueState(STATE_PLAY);
                }
                break;
            }
            break;

        case STATE_MOVE_UP: // 9
            switch (event) {
            // The camera first frames the third piece; its exit handler swings back to the
            // selected piece at the configured speeds.
            case EVT_INIT: // 0
                Camera.getInstance().setTarget(thirdPiece());
                break;
            case EVT_MOVED: // 1
                Camera.getInstance().setTarget(getSelectedPiece());
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                break;
            case EVT_UPDATE: // 2
                if (!getSelectedPiece().isAppearing()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                // When the camera settles, the third piece appears and play resumes.
                if (Camera.getInstance().isSettled()) {
                    thirdPiece().appear();
                    queueState(STATE_PLAY);
                }
                updateActors(delta);
                refreshCounter();
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            }
            break;

        case STATE_MOVE_DOWN: // 10
            switch (event) {
            // Two phases: settle on the second piece and make it appear, then retarget to the
            // selected piece and wait for a second settle. Both checks run in the same update, so
            // if isSettled still reports true right after the retarget, STATE_PLAY is queued in
            // that tick.
            case EVT_INIT: // 0
                moveConfirmed = false;
                Camera.getInstance().setTarget(secondPiece());
                break;
            case EVT_MOVED: // 1
                Camera.getInstance().setTarget(getSelectedPiece());
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                break;
            case EVT_UPDATE: // 2
                if (!secondPiece().isAppearing()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                if (Camera.getInstance().isSettled() && !moveConfirmed) {
                    secondPiece().appear();
                    Camera.getInstance().setTarget(getSelectedPiece());
                    moveConfirmed = true;
                }
                if (Camera.getInstance().isSettled() && moveConfirmed) {
                    queueState(STATE_PLAY);
                }
                updateActors(delta);
                refreshCounter();
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            }
            break;

        case STATE_ATTACK: // 11
            switch (event) {
            case EVT_INIT: // 0
                // Entered right after createHud. The camera starts on the last tile of kind 1
                // found by findSelectedActor (null if there is none), then moves to the selected
                // piece.
                moveConfirmed = false;
                Camera.getInstance().setTarget(findSelectedActor());
                break;
            case EVT_MOVED: // 1
                Camera.getInstance().setTarget(getSelectedPiece());
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                break;
            case EVT_UPDATE: // 2
                if (!firstPiece().isAppearing()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                if (Camera.getInstance().isSettled() && !moveConfirmed) {
                    Camera.getInstance().setTarget(getSelectedPiece());
                    moveConfirmed = true;
                }
                if (Camera.getInstance().isSettled() && moveConfirmed) {
                    queueState(STATE_PLAY);
                }
                updateActors(delta);
                refreshCounter();
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            }
            break;

        case STATE_SWAP: // 12
            switch (event) {
            case EVT_INIT: // 0
                // Pans to the newly selected piece; the cursor stays hidden while the camera
                // moves.
                Camera.getInstance().setTarget(getSelectedPiece());
                hideCursor();
                break;
            // On exit, the cursor and soft keys are shown only when the third piece is active: the
            // right key while piece 0 is selected, the left key while piece 2 is selected.
            case EVT_MOVED: // 1
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                if (thirdPiece().isActive()) {
                    updateCursor();
                    rightSoftKey.setVisible(selectedIndex == 0);
                    leftSoftKey.setVisible(selectedIndex == 2);
                } else {
                    rightSoftKey.setVisible(false);
                    leftSoftKey.setVisible(false);
                }
                break;
            case EVT_UPDATE: // 2
                if (!firstPiece().isAppearing()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                if (Camera.getInstance().isSettled()) { queueState(STATE_PLAY); }
                updateActors(delta);
                refreshCounter();
                break;
            // Unlike the other events here, this one resets the selection and snaps the camera
            // instantly instead of easing it.
            case EVT_WALK_DONE: // 6
                selectedIndex = 0;
                Camera.getInstance().snapTo(firstPiece());
                queueState(STATE_DEAD);
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                break;
            }
            break;

        case STATE_ANIMATE: // 13
            switch (event) {
            case EVT_INIT: // 0
                // A pending level list loads its length into remainingSteps and moves on to
                // STATE_WALK.
                if (levelDepth > 0) {
                    remainingSteps = levelData[levelDepth - 1].length;
                    queueState(STATE_WALK);
                    return;
                }
                // A ghost that is falling or inactive cannot be followed, so selection falls back
                // to piece 0 and no state is queued.
                if (getSelectedPiece().isGhost()
                        && (getSelectedPiece().isFalling() || !getSelectedPiece().isActive())) {
                    selectedIndex = 0;
                    Camera.getInstance().setTarget(firstPiece());
                    return;
                }
                Camera.getInstance().setTarget(getSelectedPiece());
                break;
            case EVT_MOVED: // 1
                Camera.getInstance().resetEase();
                break;
            case EVT_UPDATE: // 2
                // Update work runs only once no levels are pending; otherwise this state just
                // waits for the events that lead out of it.
                if (levelDepth == 0) {
                    Camera.getInstance().updateCamera(delta);
                    updateActors(delta);
                    refreshCounter();
                    updateScroll();
                    if (Camera.getInstance().isSettled()) { queueState(STATE_PLAY); return; }
                }
                break;
            case EVT_NOOP: // 9
                clearSelection();
                firstPiece().setRow(0);
                queueState(STATE_RESET);
                break;
            }
            break;

        case STATE_SPAWN: // 14
            switch (event) {
            case EVT_INIT: // 0
                // Slots are handled one at a time, and currentPieceIndex says which slot and
                // target pair is current.
                pieceSlots[currentPieceIndex].startTeleport();
                Camera.getInstance().setTarget(targets[currentPieceIndex]);
                break;
            // Exit clears both counters so the next spawn starts at slot 0.
            case EVT_MOVED: // 1
                Camera.getInstance().setEaseX(GameConfig.cameraSpeedX);
                Camera.getInstance().setEaseY(GameConfig.cameraSpeedY);
                pieceCount = 0;
                currentPieceIndex = 0;
                break;
            case EVT_UPDATE: // 2
                updateActors(delta);
                refreshCounter();
                if (!pieceSlots[currentPieceIndex].isInTransit()) {
                    updateScroll();
                    Camera.getInstance().updateCamera(delta);
                }
                // On a settled camera, a slot that is not teleporting starts its teleport. On a
                // later settled update while it is teleporting, the slot is moved onto its
                // target's cell and layer and activated, and the camera moves to the next slot.
                if (Camera.getInstance().isSettled() && !pieceSlots[currentPieceIndex].isTeleporting()) {
                    pieceSlots[currentPieceIndex].startTeleport();
                    Camera.getInstance().setTarget(targets[currentPieceIndex]);
                    return;
                }
                if (Camera.getInstance().isSettled()) {
                    pieceSlots[currentPieceIndex].setX(targets[currentPieceIndex].getX());
                    pieceSlots[currentPieceIndex].setY(targets[currentPieceIndex].getY());
                    pieceSlots[currentPieceIndex].setVariant(targets[currentPieceIndex].getVariant());
                    pieceSlots[currentPieceIndex].activate();
                    currentPieceIndex++;
                    // The retarget reads pieceSlots at the incremented index before the pieceCount
                    // check, so pieceCount must stay below the array length of 4.
                    Camera.getInstance().setTarget(pieceSlots[currentPieceIndex]);
                    if (currentPieceIndex == pieceCount) {
                        Camera.getInstance().setTarget(getSelectedPiece());
                        queueState(STATE_PLAY);
                        return;
                    }
                }
                break;
            case EVT_KEY_DOWN + 3: // 18
                openMenu();
                return;
            }
            break;

        case STATE_LINK: // 15
            switch (event) {
            case EVT_INIT: // 0
                // Ids are visited from the end of the list: remainingSteps 3 reads index 2 first.
                pendingActor = findActorById(levelData[levelDepth - 1][remainingSteps - 1]);
                Camera.getInstance().setTarget(pendingActor);
                break;
            case EVT_UPDATE: // 2
                updateScroll();
                Camera.getInstance().updateCamera(delta);
                updateActors(delta);
                refreshCounter();
                if (Camera.getInstance().isSettled() && !pendingActor.isReady()) {
                    pendingActor.onShow();
                }
                // Set on every update while linking, so tiles run process() every frame of this
                // state.
                pendingUpdate = true;
                break;
            case EVT_NOOP: // 9
                clearSelection();
                firstPiece().setRow(0);
                queueState(STATE_RESET);
                return;
            // One id is done; STATE_WALK either visits the next one or closes the level, and the
            // link check makes pieces fall if their support changed.
            case EVT_LINK_DONE: // 24
                remainingSteps--;
                queueState(STATE_WALK);
                needsLinkCheck = true;
                return;
            }
            break;
        }
    }

    /**
     * Flushes all pending level work at once. For example, with levelDepth 2 and remainingSteps 1,
     * id [1][0] is shown if it is not ready and levelDepth drops to 1, then every id in
     * levelData[0] is shown. With remainingSteps 0 the current list is not popped, so the second
     * loop covers it too.
     */
    private void clearSelection() {
        int i;
        if (remainingSteps > 0) {
            for (i = 0; i < remainingSteps; i++) {
                BaseScreen target = findActorById(levelData[levelDepth - 1][i]);
                if (!target.isReady()) { target.onShow(); }
            }
            remainingSteps = 0;
            if (levelDepth > 0) { levelDepth--; }
        }
        for (i = 0; i < levelDepth; i++) {
            for (int j = 0; j < levelData[i].length; j++) {
                findActorById(levelData[i][j]).onShow();
            }
        }
        levelDepth = 0;
        pendingActor = null;
    }

    /**
     * The third piece can be selected only while it is active and not falling.
     */
    private boolean isThirdPieceReady() {
        return pieces[2].active && !pieces[2].isFalling();
    }

    /**
     * Places the cursor above the selected piece. For example, a standing piece at grid (2,3) on
     * layer 0, with layerSizes[0][0] = 5, screenWidth 240 and the camera at 0, projects to (87,
     * 36), so the cursor goes to (99, -12). Lying poses use smaller offsets.
     */
    private void updateCursor() {
        int offsetX = 12;
        int offsetY = -48;
        if (getSelectedPiece().isLyingAlongX()) {
            offsetX = 18; offsetY = -32;
        } else if (getSelectedPiece().isLyingAlongY()) {
            offsetX = 12; offsetY = -32;
        }
        int x = getScreenX(getSelectedPiece().x, getSelectedPiece().y, getSelectedPiece().variant)
              - Camera.getInstance().getX() + offsetX;
        int y = getScreenY(getSelectedPiece().x, getSelectedPiece().y, getSelectedPiece().variant)
              - Camera.getInstance().getY() + offsetY;
        cursor.setX(x);
        cursor.setY(y);
        cursor.visible = true;
    }

    final void hideCursor() {
        cursor.visible = false;
    }

    /**
     * Makes the ease speed grow with the camera's remaining distance, scaled by cameraSpeedFactor
     * in fixed point. The result is passed to Utilities.clamp with the configured minimum as its
     * lower bound.
     */
    private static void updateScroll() {
        int dx = Math.abs(Camera.getInstance().deltaX);
        int dy = Math.abs(Camera.getInstance().deltaY);
        dx = (int) Utilities.fixedMultiply(dx, GameConfig.cameraSpeedFactor);
        dy = (int) Utilities.fixedMultiply(dy, GameConfig.cameraSpeedFactor);
        Camera.getInstance().easeX = Utilities.clamp(dx, GameConfig.minCameraSpeedX, dx);
        Camera.getInstance().easeY = Utilities.clamp(dy, GameConfig.minCameraSpeedY, dy);
    }

    /**
     * Rebuilds which piece occupies each tile. Block occupants are cleared first; beam and other
     * occupants stay unless a piece lands on the tile. A piece counts only if it is active, not
     * falling and on the tile's layer. Facing 0 covers (x,y) and (x,y+1), facing 1 covers (x,y)
     * and (x+1,y), and facing 2 covers only (x,y). When pieces overlap, the later one in pieces
     * wins.
     */
    final void refreshTargets() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].isTile()) {
                Command target = (Command) actors[i];
                if (target.target != null && target.target.isBlock()) {
                    target.target = null;
                }
                for (int k = 0; k < pieces.length; k++) {
                    boolean blocked = false;
                    PlayScreen piece = pieces[k];
                    if (piece.active && !piece.isFalling() && piece.variant == target.variant) {
                        switch (piece.facing) {
                        case 0:
                            if ((piece.x == target.x && piece.y == target.y)
                             || (piece.x == target.x && piece.y + 1 == target.y)) {
                                blocked = true;
                            }
                            break;
                        case 1:
                            if ((piece.x == target.x && piece.y == target.y)
                             || (piece.x + 1 == target.x && piece.y == target.y)) {
                                blocked = true;
                            }
                            break;
                        case 2:
                            if (piece.x == target.x && piece.y == target.y) {
                                blocked = true;
                            }
                            break;
                        }
                    }
                    if (blocked) { target.target = piece; }
                }
            }
        }
    }

    /**
     * Checks the cells the piece will occupy after rolling toward smaller y: two cells for a
     * standing piece, both cells of a piece lying along X, and the single cell above one lying
     * along Y. A missing tile (null) never blocks.
     */
    private boolean canMoveUp() {
        PlayScreen piece = getSelectedPiece();
        Command blocker1 = null;
        Command blocker2 = null;
        if (piece.isStanding()) {
            blocker1 = findActorAt(piece.x, piece.y - 1, piece.variant);
            blocker2 = findActorAt(piece.x, piece.y - 2, piece.variant);
        } else if (piece.isLyingAlongX()) {
            blocker1 = findActorAt(piece.x, piece.y - 1, piece.variant);
            blocker2 = findActorAt(piece.x + 1, piece.y - 1, piece.variant);
        } else if (piece.isLyingAlongY()) {
            blocker1 = findActorAt(piece.x, piece.y - 1, piece.variant);
            blocker2 = null;
        }
        return !isBlocked(blocker1, piece) && !isBlocked(blocker2, piece);
    }

    /**
     * Mirror of canMoveUp toward larger y. A piece lying along Y already covers y + 1, so it
     * checks y + 2.
     */
    private boolean canMoveDown() {
        PlayScreen piece = getSelectedPiece();
        // This initial value is used only when the piece matches none of the three poses; every
        // branch below overwrites it.
        Command blocker1 = findActorAt(piece.x, piece.y + 1, piece.variant);
        Command blocker2 = null;
        if (piece.isStanding()) {
            blocker1 = findActorAt(piece.x, piece.y + 1, piece.variant);
            blocker2 = findActorAt(piece.x, piece.y + 2, piece.variant);
        } else if (piece.isLyingAlongX()) {
            blocker1 = findActorAt(piece.x, piece.y + 1, piece.variant);
            blocker2 = findActorAt(piece.x + 1, piece.y + 1, piece.variant);
        } else if (piece.isLyingAlongY()) {
            blocker1 = findActorAt(piece.x, piece.y + 2, piece.variant);
            blocker2 = null;
        }
        return !isBlocked(blocker1, piece) && !isBlocked(blocker2, piece);
    }

    /**
     * Rolls toward smaller x. A piece lying along Y checks both cells beside its two-cell length.
     */
    private boolean canMoveLeft() {
        PlayScreen piece = getSelectedPiece();
        Command blocker1 = findActorAt(piece.x - 1, piece.y, piece.variant);
        Command blocker2 = null;
        if (piece.isStanding()) {
            blocker1 = findActorAt(piece.x - 1, piece.y, piece.variant);
            blocker2 = findActorAt(piece.x - 2, piece.y, piece.variant);
        } else if (piece.isLyingAlongX()) {
            blocker1 = findActorAt(piece.x - 1, piece.y, piece.variant);
            blocker2 = null;
        } else if (piece.isLyingAlongY()) {
            blocker1 = findActorAt(piece.x - 1, piece.y, piece.variant);
            blocker2 = findActorAt(piece.x - 1, piece.y + 1, piece.variant);
        }
        return !isBlocked(blocker1, piece) && !isBlocked(blocker2, piece);
    }

    /**
     * A piece lying along X already covers x + 1, so it checks x + 2; a standing piece checks x +
     * 1 and x + 2.
     */
    private boolean canMoveRight() {
        PlayScreen piece = getSelectedPiece();
        Command blocker1 = findActorAt(piece.x + 2, piece.y, piece.variant);
        Command blocker2 = null;
        if (piece.isStanding()) {
            blocker1 = findActorAt(piece.x + 1, piece.y, piece.variant);
            blocker2 = findActorAt(piece.x + 2, piece.y, piece.variant);
        } else if (piece.isLyingAlongX()) {
            blocker1 = findActorAt(piece.x + 2, piece.y, piece.variant);
            blocker2 = null;
        } else if (piece.isLyingAlongY()) {
            blocker1 = findActorAt(piece.x + 1, piece.y, piece.variant);
            blocker2 = findActorAt(piece.x + 1, piece.y + 1, piece.variant);
        }
        return !isBlocked(blocker1, piece) && !isBlocked(blocker2, piece);
    }

    /**
     * A free tile or no tile lets the piece pass. Block and laser occupants always stop it, and a
     * beam stops it only while the beam is active and the moving piece isMaster.
     */
    private static boolean isBlocked(Command check, PlayScreen piece) {
        if (check == null) { return false; }
        BaseScreen target = check.target;
        if (target == null) { return false; }
        if (target.isBlock()) { return true; }
        if (target.isLaser()) { return true; }
        if (target.isBeam() && target.active && piece.isMaster()) { return true; }
        return false;
    }

    /**
     * Linear scan that returns the first actor with the id, or null.
     */
    private BaseScreen findActorById(int id) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].elementId == id) { return actors[i]; }
        }
        return null;
    }

    /**
     * Returns the first tile on that cell and layer. Tiles are cast to Command, so every actor
     * whose isTile() is true must be a Command.
     */
    final Command findActorAt(int x, int y, int layer) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].isTile()
             && actors[i].x == x && actors[i].y == y && actors[i].variant == layer) {
                return (Command) actors[i];
            }
        }
        return null;
    }

    private PlayScreen firstPiece() { return pieces[0]; }
    private PlayScreen secondPiece() { return pieces[1]; }
    private PlayScreen thirdPiece() { return pieces[2]; }

    /**
     * Synchronized with handleInput so drawing never sees the actors array halfway through its
     * reorder. Only the first visibleCount actors are drawn, in sorted order, between the command
     * bar and the HUD layers.
     */
    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        commandBar.paint(g);

        for (int i = 0; i < visibleCount; i++) {
            actors[i].draw(g);
        }

        cursor.paint(g);

        countIcon.paint(g);
        scoreLabel.paint(g);
        levelLabel.paint(g);
        centerSoftKey.paint(g);
        leftSoftKey.paint(g);
        rightSoftKey.paint(g);
    }

    /**
     * One frame: turns input into events, sends EVT_UPDATE, then culls, re-keys, sorts and
     * reorders the actors for paint. Several events can be sent in one frame, and each axis sends
     * at most one key event, with direction keys repeating while held.
     */
    public final synchronized void handleInput(int delta) {
        Engine engine = Engine.getInstance();
        if (engine.isPressed(264) || engine.isHeld(264)) {
            handleEvent(EVT_KEY_UP, 0);
        } else if (engine.isPressed(16400) || engine.isHeld(16400)) {
            handleEvent(EVT_KEY_DOWN, 0);
        }

        if (engine.isPressed(1056) || engine.isHeld(1056)) {
            handleEvent(EVT_KEY_LEFT, 0);
        } else if (engine.isPressed(4160) || engine.isHeld(4160)) {
            handleEvent(EVT_KEY_RIGHT, 0);
        }

        if (engine.isPressed(1)) {
            handleEvent(EVT_SELECT, 0);
        } else if (engine.isPressed(2)) {
            handleEvent(EVT_KEY_DOWN + 3, 0);
        }

        if (engine.isPressed(2052)) {
            handleEvent(EVT_SELECT, 0);
        }

        if (Engine.getInstance().hasDirection()) {
            switch (Engine.getInstance().getDirection()) {
            case 0: handleEvent(EVT_KEY_UP, 0); break;
            case 1: handleEvent(EVT_KEY_DOWN, 0); break;
            case 2: handleEvent(EVT_KEY_LEFT, 0); break;
            case 3: handleEvent(EVT_KEY_RIGHT, 0); break;
            }
        } else if (Engine.getInstance().isTapped()) {
            if (Engine.getInstance().isKeyTapped(3)) {
                handleEvent(EVT_KEY_DOWN + 3, 0);
            } else if (Engine.getInstance().isKeyTapped(2)) {
                handleEvent(EVT_SELECT, 0);
            }
        }

        // Advances the current state after all input events of the frame have been applied.
        handleEvent(EVT_UPDATE, delta);

        visibleCount = 0;
        Camera camera = Camera.getInstance();
        int camX = camera.getX();
        int camY = camera.getY();
        int camRight = Utilities.toInt(camera.width);
        int camBottom = Utilities.toInt(camera.height);
        int halfScreen = screenWidth / 2;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == null) { continue; }
            BaseScreen actor = actors[i];
            int ax = actor.x;
            int ay = actor.y;
            int layer = actor.variant;

            // Same projection as getScreenX and getScreenY. The camera-relative result is stored
            // in the actor's width and height fields, and the visibility test reads it back
            // through getWidth() and getHeight().
            int sx = halfScreen - (layerSizes[layer][0] - ax) * 18 + ay * 7;
            int sy = (layerSizes[layer][0] - ax) * 3 + ay * 9 + layer * 80;

            actor.width = sx - camX;
            actor.height = sy - camY;

            boolean visible;
            // Active blocks are always kept in the drawn set, whatever their position.
            if (actor.isBlock() && actor.active) {
                visible = true;
            } else {
                int w = actor.getWidth();
                int h = actor.getHeight();
                // Keeps actors whose offset lies within a margin of 24 px left and 16 px above the
                // view, up to the camera's extent. For example, an offset of w = -20 is kept and w
                // = -30 is dropped.
                visible = (0 < w + 24 && 0 < h + 16
                         && camRight > w && camBottom > h);
            }

            // Swaps visible actors into the front part. The entry moved back to index i was
            // already tested and found not visible, so nothing is skipped.
            if (visible) {
                BaseScreen tmp = actors[i];
                actors[i] = actors[visibleCount];
                actors[visibleCount] = tmp;
                visibleCount++;
            }
        }

        if (needsRefresh) {
            for (int i = 0; i < actorCount; i++) {
                BaseScreen actor = actors[i];
                BaseScreen src = actors[i];
                // Key = layer * 600 + row * 300, and layer 0 also adds y * columns + (columns - x)
                // - 1. For example, with 5 columns, a row-1 actor at (2,3) gets 300 + 15 + 3 - 1 =
                // 317. Other layers rely on offsetY to break ties.
                int depth = src.variant * 600 + src.row * 300;
                switch (src.variant) {
                case 0:
                    depth += src.y * layerSizes[src.variant][0] + (layerSizes[src.variant][0] - src.x);
                    depth--;
                    break;
                }
                actor.depth = depth;
            }
            needsRefresh = false;
        }

        // Sorts only the visible prefix; the rest of the array keeps the order left by the culling
        // pass.
        sortByDepth(actors, 0, visibleCount - 1);

        BaseScreen[] visArr = actors;
        int visCount = visibleCount;
        int firstRow = 0;
        int topCount = 0;

        // Finds the first row-1 actor in the sorted prefix and copies the contiguous run that
        // starts there, stopping at the next row-0 actor. With no row-1 actor, topCount stays 0.
        for (int i = 0; i < visCount; i++) {
            if (visArr[i].row == 1) { firstRow = i; break; }
        }
        for (int i = firstRow; i < visCount; i++) {
            if (visArr[i].row == 1) {
                visibleActors[topCount++] = visArr[i];
            } else { break; }
        }

        // Compares each pair in the run: a covers b when a is at or left of and at or below b,
        // checked on start cells and, for blocks, on their end cells. When it does and
        // Utilities.isBefore agrees for that order, Utilities.moveBefore reorders the pair within
        // the actors array.
        for (int i = 0; i < topCount; i++) {
            BaseScreen a = visibleActors[i];
            for (int j = 0; j < topCount; j++) {
                BaseScreen b = visibleActors[j];
                if (a == b) { continue; }
                boolean blocks = false;
                if (a.x <= b.x && a.y >= b.y) {
                    blocks = true;
                } else {
                    if (b.isBlock()) {
                        PlayScreen bPiece = (PlayScreen) b;
                        if (a.x <= bPiece.getEndX() && a.y >= bPiece.getEndY()) {
                            blocks = true;
                        }
                    }
                    if (!blocks && a.isBlock()) {
                        PlayScreen aPiece = (PlayScreen) a;
                        if (aPiece.getEndX() <= b.x && aPiece.getEndY() >= b.y) {
                            blocks = true;
                        } else if (b.isBlock()) {
                            PlayScreen bPiece = (PlayScreen) b;
                            if (aPiece.getEndX() <= bPiece.getEndX() && aPiece.getEndY() >= bPiece.getEndY()) {
                                blocks = true;
                            }
                        }
                    }
                }
                if (blocks && Utilities.isBefore(visArr, firstRow, topCount, a, b)) {
                    Utilities.moveBefore(visArr, firstRow, topCount, b, a);
                }
            }
        }
    }

    /**
     * Ticks every actor and the cursor, then consumes the link-check and tile-process flags. The
     * link check runs before tile processing, so pieces fall before tiles react.
     */
    private void updateActors(int delta) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) { actors[i].onEvent(delta); }
        }

        cursor.update();

        // A piece whose start or end cell has no active tile falls, with flags saying which end
        // still has support, and drops to row 0. Occupancy, beams and depth keys are then rebuilt.
        if (needsLinkCheck) {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].active) {
                    BaseScreen a = findActorAt(pieces[i].x, pieces[i].y, pieces[i].variant);
                    BaseScreen b = findActorAt(pieces[i].getEndX(), pieces[i].getEndY(), pieces[i].variant);
                    if (a != null && !a.active) { a = null; }
                    if (b != null && !b.active) { b = null; }
                    if (a == null || b == null) {
                        pieces[i].fall(a != null, b != null);
                        pieces[i].row = 0;
                        refreshTargets();
                        refreshPieces();
                        needsRefresh = true;
                    }
                }
            }
            needsLinkCheck = false;
        }

        // Tiles are processed after all actors have moved in this tick.
        if (pendingUpdate) {
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && actors[i].isTile()) {
                    ((Command) actors[i]).process();
                }
            }
            pendingUpdate = false;
        }
    }

    private void refreshCounter() {
        countIcon.update();
    }

    /**
     * Builds the HUD items, the three pieces and the trap markers, then places piece 0 on the
     * start tile. The order matters: markers need the actors already loaded, beams are traced
     * after markers exist, and initSession reads soft-key bounds, so it runs after those keys are
     * created.
     */
    private void createHud() {
        labelFont = ResourceLoader.instance.getFont(52);

        countIcon = ViewItem.createFrame(ResourceLoader.instance.getFrameSet(41), -1, 0, 0);
        countIcon.setPosition(5 + countIcon.getBounds()[2] / 2,
                              5 + labelFont.height / 2);
        countIcon.frame.loopTarget = -1;
        scoreLabel = ViewItem.createText("0", labelFont, countIcon.getRight() + 5, 5, 20);
        levelLabel = ViewItem.createText("L" + Engine.getInstance().getLevel(), labelFont,
                                         screenWidth - 5, 5, 24);

        AnimationData frames1 = ResourceLoader.instance.getFrameSet(34);
        AnimationData frames2 = ResourceLoader.instance.getFrameSet(35);
        AnimationData frames3 = ResourceLoader.instance.getFrameSet(36);
        pieces[0] = new PlayScreen(18, frames1);
        pieces[1] = new PlayScreen(19, frames2);
        pieces[2] = new PlayScreen(20, frames3);
        addActor(pieces[0]);
        addActor(pieces[1]);
        addActor(pieces[2]);

        placeTraps();
        refreshPieces();

        commandBar = ViewItem.createTile(46, screenWidth / 2, screenHeight, 33);

        leftSoftKey = ViewItem.createTile(17, 5, screenHeight - 5, 36);
        leftSoftKey.visible = false;
        rightSoftKey = ViewItem.createTile(16, 5, screenHeight - 5, 36);
        rightSoftKey.visible = false;
        centerSoftKey = ViewItem.createTile(15, screenWidth - 5,
                                            screenHeight - 5, 40);

        cursor = ViewItem.createFrame(ResourceLoader.instance.getFrameSet(32), 0, 0, 0);
        cursor.visible = false;

        selectedIndex = 0;
        // The getCursor lookups need a start tile among the actors; they return the first one they
        // find.
        pieces[0].start(getCursorX(), getCursorY(), getCursorLayer());
        Camera.getInstance().snapTo(getSelectedPiece());
        needsRefresh = true;

        // Only piece 0 is in play at the start; pieces 1 and 2 stay inactive until a later state
        // activates them.
        pieces[1].active = false;
        pieces[2].active = false;
        pieces[0].appear();

        initSession();
        Engine.getInstance().playMusic(Utilities.randomElement(GameConfig.levelMusic));
    }

    /**
     * Lays markers outward from each laser that is not in mode 4: mode 2 toward smaller x, mode 3
     * toward larger x up to the column count, mode 0 toward smaller y, and any other mode toward
     * larger y. Each line stops at the first tile that already has an occupant. Markers appended
     * during the loop raise actorCount, so they are visited too.
     */
    private void placeTraps() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == null || !actors[i].isLaser()) { continue; }
            SubMenu trap = (SubMenu) actors[i];
            if (trap.mode == 4) { continue; }
            int horizontal = 1;
            int mode = trap.mode;
            int tx = trap.x;
            int ty = trap.y;
            int tl = trap.variant;
            int step;
            if (mode == 2 || mode == 3) {
                // The flag is 0 for modes 2 and 3, which run along x, and 1 for the modes that run
                // along y.
                horizontal = 0;
            }
            if (mode == 2) {
                for (step = tx - 1; step >= 0; step--) {
                    if (!tryPlaceMarker(step, ty, horizontal, trap)) { break; }
                }
            } else if (mode == 3) {
                for (step = tx + 1; step < layerSizes[tl][0]; step++) {
                    if (!tryPlaceMarker(step, ty, horizontal, trap)) { break; }
                }
            } else if (mode == 0) {
                for (step = ty - 1; step >= 0; step--) {
                    if (!tryPlaceMarker(tx, step, horizontal, trap)) { break; }
                }
            } else {
                for (step = ty + 1; step < layerSizes[tl][1]; step++) {
                    if (!tryPlaceMarker(tx, step, horizontal, trap)) { break; }
                }
            }
        }
    }

    /**
     * Returns false on an occupied tile, which ends that trap's line. Cells with no tile still get
     * a marker; a free tile is claimed by the new marker.
     */
    private boolean tryPlaceMarker(int x, int y, int horizontal, SubMenu trap) {
        Command obstacle = findActorAt(x, y, trap.variant);
        if (obstacle != null && obstacle.target != null) { return false; }
        AnimationData frames = ResourceLoader.instance.getFrameSet(37);
        OptionItem marker = new OptionItem(frames, trap.variant, horizontal, trap.active);
        marker.setPosition(x, y);
        // The trap's items array must have room for every marker; beamCount is its fill count.
        trap.items[trap.beamCount++] = marker;
        addActor(marker);
        if (obstacle != null) {
            obstacle.target = marker;
        }
        return true;
    }

    /**
     * Only records the request. handleEvent applies it after processState returns, and if a state
     * calls this twice the last call wins.
     */
    private void queueState(int st) {
        transitionPending = true;
        nextState = st;
    }

    /**
     * EVT_NOOP is handled by STATE_PLAY, STATE_WALK, STATE_ANIMATE and STATE_LINK, each of which
     * resets to STATE_RESET.
     */
    public final void onCancel() {
        handleEvent(EVT_NOOP, 0);
    }

    /**
     * With piece 2 selected, EVT_BACK takes the same path as select in STATE_PLAY and switches
     * back to piece 0. The side keys are hidden either way.
     */
    public final void onConfirm() {
        if (selectedIndex != 0) { handleEvent(EVT_BACK, 0); }
        leftSoftKey.visible = false;
        rightSoftKey.visible = false;
    }

    /**
     * Only STATE_RESET handles EVT_CONFIRM, moving on to STATE_SELECT.
     */
    public final void onBack() {
        handleEvent(EVT_CONFIRM, 0);
    }

    public final void onSelectEnd() {
        updateCursor();
        leftSoftKey.visible = true;
        rightSoftKey.visible = false;
    }

    /**
     * Binds touch key 3 to the center soft key and key 2 to the left one; handleInput maps a tap
     * on 3 to the menu event and a tap on 2 to select.
     */
    final void initSession() {
        Engine.getInstance().clearTouchKeys();
        Engine.getInstance().setTouchKey(3, centerSoftKey.getBounds());
        Engine.getInstance().setTouchKey(2, leftSoftKey.getBounds());
    }

    /**
     * Traces one beam along its markers. For example, with 4 markers where marker 2's tile holds a
     * piece: markers 0 and 1 become active and claim their tiles, marker 2 is set inactive, and
     * the loop from cutoff 3 releases marker 3's beam claim and deactivates it. An inactive
     * element clears every marker from index 0.
     */
    public final void updateLinks(SubMenu element, OptionItem[] target, int count) {
        int cutoff = -1;
        if (element.active) {
            for (int i = 0; i < count; i++) {
                Command obstacle = findActorAt(target[i].x, target[i].y, target[i].variant);
                if (obstacle != null) {
                    if (obstacle.target == null || obstacle.target.isBeam()) {
                        obstacle.target = target[i];
                    } else {
                        cutoff = i + 1;
                        target[i].active = false;
                        break;
                    }
                }
                // Reached also when no tile lies under the marker, so such markers stay active.
                target[i].active = true;
            }
        } else {
            cutoff = 0;
        }
        if (cutoff >= 0) {
            for (int i = cutoff; i < count; i++) {
                Command obstacle = findActorAt(target[i].x, target[i].y, target[i].variant);
                if (obstacle != null) {
                    if (obstacle.target != null && obstacle.target.isBeam()) {
                        obstacle.target = null;
                    }
                }
                target[i].active = false;
            }
        }
    }

    /**
     * Rebuilds occupancy now, but traces beams again only for a ghost piece. Depth keys, link
     * checks and tile processing wait for the next update; onPieceMoved and onPieceDropped do the
     * same.
     */
    public final void onPieceChanged(PlayScreen piece) {
        refreshTargets();
        if (piece.isGhost()) { refreshPieces(); }
        needsRefresh = true;
        needsLinkCheck = true;
        pendingUpdate = true;
    }

    /**
     * Re-traces every laser's beam against the current tile occupants.
     */
    private void refreshPieces() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == null) { continue; }
            if (!actors[i].isLaser()) { continue; }
            SubMenu select = (SubMenu) actors[i];
            updateLinks(select, select.items, select.beamCount);
        }
    }

    public final void onPieceMoved(PlayScreen piece) {
        refreshTargets();
        if (piece.isGhost()) { refreshPieces(); }
        needsRefresh = true;
        needsLinkCheck = true;
        pendingUpdate = true;
    }

    public final void onPieceDropped(PlayScreen piece) {
        refreshTargets();
        if (piece.isGhost()) { refreshPieces(); }
        needsRefresh = true;
        needsLinkCheck = true;
        pendingUpdate = true;
    }

    private PlayScreen getSelectedPiece() { return pieces[selectedIndex]; }

    /**
     * Converts a flat cell index to column and row. For example, with 5 columns, index 13 gives
     * column 3 and row 2.
     */
    public final int getColumn(int index, int layer) { return index % layerSizes[layer][0]; }
    public final int getRow(int index, int layer) { return index / layerSizes[layer][0]; }

    /**
     * Each column step moves 18 px and each row step 7 px horizontally, measured from the screen
     * center minus the layer's full width.
     */
    public final int getScreenX(int gridX, int gridY, int layer) {
        return screenWidth / 2 - (layerSizes[layer][0] - gridX) * 18
             + gridY * 7;
    }

    /**
     * Each column step moves 3 px and each row step 9 px vertically, and each layer adds 80 px.
     * For example, with 5 columns, grid (2,3) on layer 1 gives 9 + 27 + 80 = 116.
     */
    public final int getScreenY(int gridX, int gridY, int layer) {
        return (layerSizes[layer][0] - gridX) * 3
             + gridY * 9 + layer * 80;
    }

    private static void openMenu() {
        Engine.getInstance().showPauseMenu();
    }

    /**
     * Returns the last tile of kind 1 in the array, or null when there is none.
     */
    private BaseScreen findSelectedActor() {
        BaseScreen result = null;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].isTile() && actors[i].kind == 1) {
                result = actors[i];
            }
        }
        return result;
    }

    /**
     * Runs once per set flag. More than one waiting piece starts the STATE_SPAWN sequence;
     * otherwise slot 0 teleports to target 0 through STATE_MOVE. Flipping the flag leaves it
     * false, because this branch runs only while it is true.
     */
    private void advanceTurn() {
        if (swapPending) {
            if (pieceCount > 1) { handleEvent(EVT_RESET, 0); }
            else {
                activePiece = pieceSlots[0];
                activeTarget = (Command) targets[0];
                handleEvent(EVT_MOVED + 2, 0);
            }
            swapPending = !swapPending;
        }
    }

    /**
     * Column of the first start tile; the scan runs over the array's full length rather than
     * actorCount. Returns 0 only when no start tile is met.
     */
    private int getCursorX() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].isTile() && ((Command) actors[i]).isStart()) {
                return actors[i].x;
            }
        }
        return 0;
    }

    /**
     * Row of the same first start tile used by getCursorX.
     */
    private int getCursorY() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].isTile() && ((Command) actors[i]).isStart()) {
                return actors[i].y;
            }
        }
        return 0;
    }

    /**
     * Layer of the same start tile, so the three lookups agree on one tile.
     */
    private int getCursorLayer() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].isTile() && ((Command) actors[i]).isStart()) {
                return actors[i].variant;
            }
        }
        return 0;
    }
}
