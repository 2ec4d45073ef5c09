import javax.microedition.lcdui.Graphics;

public final class Command extends BaseScreen {
    /** Set by onShow(); a kind 4 block consumes it to raise event 24. */
    private boolean shown;
    
    /** Set once a kind 3 block has fired; the block deactivates when its
     *  animation reaches the last frame. */
    private boolean releasePending = false;

    /**
     * Ids of the elements a switch (kind 5) toggles, pushed onto the game
     * screen's level data stack when it fires.
     */
    private short[] toggledIds;
    /** Cell index where a spawner (kind 7) brings its block. */
    private int targetCell;
    /** Cell index a teleport (kind 6) sends the block to. */
    private int teleportCell;
    /** Layer of the target cell (kind 7). */
    private byte targetLayer;
    /** Layer of the cell a teleport (kind 6) sends the block to. */
    private byte teleportLayer;
    /** Latch so a kind 5 or kind 7 command only fires once while the player stays on it. */
    private boolean queued;
    /** Latch so a kind 6 command only fires once while the player stays on it. */
    private boolean teleportQueued;
    /** Mode of a kind 5 or kind 7 command; selects its tile and how it fires. */
    private int mode;

    /** The piece on the command; kinds 1, 3, 5, 6 and 7 react to it. */
    BaseScreen target;

    /**
     * Spawn a command of kind 0 to 3; kind 2 picks a random tile.
     */
    public static Command spawn(AnimationData anims, int kind, int layer) {
        Command block = new Command(kind, layer, anims, true);
        if (kind == 3) {
            block.painter.setSequence(19);
        } else if (kind == 1) {
            block.painter.setSequence(17);
        } else if (kind == 0) {
            block.painter.setSequence(18);
        } else if (kind == 2) {
            // randomInt takes max first, so this picks an index from 0 to length - 1 inclusive.
            int r = Utilities.randomInt(GameConfig.floorSequences.length - 1,  0);
            block.painter.setSequence(GameConfig.floorSequences[r]);
        }
        return block;
    }

    /**
     * Spawn a switch (kind 5) with the ids of the elements it toggles.
     */
    public static Command spawnSwitch(AnimationData anims, int layer, int mode, short[] toggledIds, boolean active) {
        Command cmd = new Command(5, layer, anims, active);
        cmd.mode = mode;
        cmd.toggledIds = toggledIds;
        if (cmd.mode == 0) {
            cmd.painter.setSequence(11);
        } else if (cmd.mode == 1) {
            cmd.painter.setSequence(12);
        }
        return cmd;
    }

    /**
     * Spawn a block spawner (kind 7) with its target cell and layer.
     * See the {@link #process()} dispatch for details.
     */
    public static Command spawnSpawner(AnimationData anims, int layer, int mode, int targetCell, byte targetLayer, boolean active) {
        Command cmd = new Command(7, layer, anims, active);
        cmd.mode = mode;
        cmd.targetCell = targetCell;
        cmd.targetLayer = targetLayer;
        if (mode == 1) {
            cmd.painter.setSequence(9);
        } else {
            cmd.painter.setSequence(10);
        }
        return cmd;
    }

    /**
     * Spawn a bridge (kind 4).
     */
    public static Command spawnBridge(AnimationData anims, int layer, boolean active) {
        Command block = new Command(4, layer, anims, active);
        // The bridge starts on the last frame of sequence 13, which is the frame process() waits
        // for before raising event 24.
        block.painter.loopTarget = -1;
        block.painter.setSequence(13);
        block.painter.setFrame(block.painter.frameCount - 1);
        return block;
    }

    /**
     * Spawn a teleport (kind 6) with its target cell and layer.
     */
    public static Command spawnTeleport(AnimationData anims, int layer, int teleportCell, byte teleportLayer, boolean active) {
        Command cmd = new Command(6, layer, anims, active);
        cmd.teleportCell = teleportCell;
        cmd.teleportLayer = teleportLayer;
        cmd.painter.setSequence(8);
        return cmd;
    }

    private Command(int kind, int layer, AnimationData anims, boolean active) {
        super(kind, layer, anims, active);
    }

    public final void onEvent(int id) {
        super.onEvent(id);
        switch (kind) {
            case 3:
            case 4:
            case 6: {
                if (!active) {
                    return;
                }
                this.painter.advanceFrame();
                // Kinds 3, 4 and 6 do not animate while inactive. A pending kind 3 release is
                // completed here as well as in process(), whichever sees the last frame first.
                if (releasePending && this.painter.frame == this.painter.frameCount - 1) {
                    this.active = false;
                    this.releasePending = false;
                    this.painter.setSequence(19);
                    this.target = null;
                }
                return;
            }
        }
        this.painter.advanceFrame();
    }

    /**
     * Render the command piece.
     */
    public final void draw(Graphics graphics) {
        // Inactive kinds 3 and 4 are not drawn at all.
        switch (kind) {
            case 3: {
                if (!active) {
                    return;
                }
                break;
            }
            case 4: {
                if (!active) {
                    return;
                }
                break;
            }
        }
        this.painter.drawParts(graphics);
    }

    /** Marks the block as shown; a kind 4 block toggles its active state and
     *  restarts its animation when it becomes active. */
    public final void onShow() {
        this.shown = true;
        switch (kind) {
            case 4: {
                // Each onShow() toggles a bridge, and turning it on sets sequence 13 again.
                if (active) {
                    active = false;
                    return;
                }
                active = true;
                this.painter.setSequence(13);
                this.painter.loopTarget = -1;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Per-frame behaviour for a {@code Command} block.  Kind-specific
     * logic is described inline below.
     */
    public final void process() {
        switch (this.kind) {
            case 0: {
                return;
            }
            // Event 24 is raised once per onShow(). It fires at once when the bridge has just
            // turned inactive, or when its animation reaches the last frame after it turned
            // active.
            case 4: {
                if (!this.active) {
                    if (this.shown) {
                        this.shown = false;
                        Engine.getInstance().getGameScreen().handleEvent(24, 0);
                        return;
                    }
                    break;
                }
                if (this.painter.frame == this.painter.frameCount - 1 && this.shown) {
                    this.shown = false;
                    Engine.getInstance().getGameScreen().handleEvent(24, 0);
                }
                return;
            }
            case 3: {
                if (!this.active) {
                    break;
                }
                if (this.releasePending) {
                    if (this.painter.frame == this.painter.frameCount - 1) {
                        this.active = false;
                        this.releasePending = false;
                        this.painter.setSequence(19);
                        this.target = null;
                    }
                    return;
                }
                // A standing block on an active kind 3 command is made to fall, the game screen is
                // flagged for refresh, and sequence 20 plays. The command deactivates once that
                // sequence reaches its last frame.
                if (this.target != null && this.target.isBlock() && ((PlayScreen)this.target).isStanding()) {
                    Engine.getInstance().getGameScreen().needsRefresh = true;
                    ((PlayScreen)this.target).fall(false, false);
                    this.painter.setSequence(20);
                    this.releasePending = true;
                }
            }
            // Case 3 falls through to here after its checks; case 2 has no per-frame behaviour.
            case 2: {
                return;
            }
            case 1: {
                if (this.target == null || !this.target.isBlock()) {
                    return;
                }
                PlayScreen player = (PlayScreen)this.target;
                // Only the master piece standing on a kind 1 command raises event 6.
                if (player.isMaster() && player.isStanding()) {
                    Engine.getInstance().getGameScreen().handleEvent(6, 0);
                    return;
                }
                break;
            }
            case 6: {
                if (this.target != null && this.target.isBlock()) {
                    PlayScreen player = (PlayScreen)this.target;
                    if (player.isStanding()) {
                        if (!this.teleportQueued) {
                            GameScreen screen = Engine.getInstance().getGameScreen();
                            // The destination actor and the player are stored at the same index of
                            // targets and pieceSlots, so the pair shares one slot before
                            // pieceCount moves past it.
                            Command spawned = screen.findActorAt(screen.getColumn(this.teleportCell, this.teleportLayer), screen.getRow(this.teleportCell, this.teleportLayer), this.teleportLayer);
                            screen.targets[screen.pieceCount] = spawned;
                            screen.pieceSlots[screen.pieceCount] = player;
                            screen.pieceCount++;
                            screen.swapPending = true;
                            this.teleportQueued = true;
                        }
                        return;
                    }
                }
                // Leaving the cell or not standing clears the latch, so the next arrival teleports
                // again.
                this.teleportQueued = false;
                return;
            }
            case 7: {
                if (this.target != null && this.target.isBlock()) {
                    PlayScreen player = (PlayScreen)this.target;
                    // Modes 0 and 1 only fire while the player is standing, and for them a player
                    // who is not standing clears the latch. Any other mode skips this check and
                    // only sets the latch below.
                    if (!(this.mode != 1 && this.mode != 0 || player.isStanding())) {
                        this.queued = false;
                        return;
                    }
                } else {
                    this.queued = false;
                    return;
                }

                if (!this.queued) {
                    int column;
                    int row;
                    // A spawner only starts piece 1 (mode 0) or piece 2 (mode 1) when that piece
                    // is not already active.
                    if (this.mode == 0) {
                        GameScreen screen = Engine.getInstance().getGameScreen();
                        if (!screen.pieces[1].active) {
                            // The row width comes from layerSizes of piece 1's current variant
                            // rather than from targetLayer. With a width of 5, cell 13 gives
                            // column 3, row 2.
                            column = this.targetCell % screen.layerSizes[screen.pieces[1].variant][0];
                            row = this.targetCell / screen.layerSizes[screen.pieces[1].variant][0];
                            screen.pieces[1].row = 1;
                            screen.pieces[1].start(column, row, this.targetLayer);
                            screen.pieces[1].active = true;
                            screen.handleEvent(12, 0);
                        }
                    } else if (this.mode == 1) {
                        GameScreen screen = Engine.getInstance().getGameScreen();
                        if (!screen.pieces[2].active) {
                            column = screen.getColumn(this.targetCell, this.targetLayer);
                            row = screen.getRow(this.targetCell, this.targetLayer);
                            screen.pieces[2].row = 1;
                            screen.pieces[2].start(column, row, this.targetLayer);
                            screen.pieces[2].active = true;
                            screen.selectedIndex = 2;
                            screen.handleEvent(11, 0);
                        }
                    }

                    // The latch is set even when the piece was already active and nothing started,
                    // so the spawner does not retry until the player leaves.
                    this.queued = true;
                    return;
                }

                return;
            }
            case 5: {
                if (this.target != null && this.target.isBlock()) {
                    PlayScreen player = (PlayScreen)this.target;
                    // Mode 0 only fires while the player faces down; other modes fire at once.
                    if (this.mode != 0 || player.isStanding()) {
                        if (!this.queued) {
                            GameScreen screen = Engine.getInstance().getGameScreen();
                            // Pushes the ids onto the level data stack; levelDepth is the next
                            // free slot and grows by one per firing.
                            screen.levelData[screen.levelDepth++] = this.toggledIds;
                            this.queued = true;
                        }
                        return;
                    }
                }
                this.queued = false;
                return;
            }
        }
    }
    public final void restoreActive() {
        super.restoreActive();
    }

    public final boolean isStart() { return this.kind == 0; }
    public final boolean isReady() { return this.shown; }
}
