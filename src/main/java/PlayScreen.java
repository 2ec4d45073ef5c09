/*
 * A rolling piece run as a state machine: each public action becomes an event code for
 * processState, which handles it in the current state, then performs any scheduled switch as exit
 * event 1 on the old state and entry event 0 on the new one. onEvent feeds tick event 2 with the
 * elapsed value while active. Kind picks which spawn and teleport overlay animates, and the
 * GameScreen from Engine.getInstance() is notified as moves, spawns, teleports and falls end.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends BaseScreen implements Point
{

	/**
	 * 0 to 3 as set by the roll methods, -1 before any roll; it also selects the falling pose.
	 */
	private int direction;

	private int stepCount;

	private int pose;

	/**
	 * Query methods read these numbers: 1 rolling, 2 falling, 4 appearing, 5 in transit, 6 and 7
	 * teleporting; -1 clears active, 8 sets inGoal.
	 */
	private int state;

	private int nextState;

	/**
	 * 0 lying along y, 1 lying along x, 2 standing, -1 while spawning.
	 */
	int facing;

	private int timer;

	private int goalTimer;

	/**
	 * Static, so all pieces share one set of per-tick fixed-point steps and one step limit.
	 */
	static int stepX;

	static int stepY;

	static int diagStepX;

	static int diagStepY;

	static int maxSteps;

	private boolean vanished, inGoal, firstHalfHeld, secondHalfHeld;

	/**
	 * Fixed-point slide offsets built up during a roll; screenX and screenY take their integer
	 * parts.
	 */
	int offsetX, offsetY2;

	private boolean statePending;

	/**
	 * One spawn and one teleport overlay per kind; only the one matching isMaster, isGhost or
	 * isMirror is advanced and drawn.
	 */
	private FixedOffsetSprite masterSpawn;

	private FixedOffsetSprite ghostSpawn;

	private FixedOffsetSprite mirrorSpawn;

	private FixedOffsetSprite masterTeleport;

	private FixedOffsetSprite ghostTeleport;

	private FixedOffsetSprite mirrorTeleport;

	public PlayScreen(int kind, AnimationData type)
	{
		super(kind, 0, type, true);
		direction = -1;
		stepCount = 0;
		painter = new AnchoredSprite(type, this);

		masterSpawn = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(38), 0, 0);
		ghostSpawn = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(39), 0, 0);
		mirrorSpawn = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(40), 0, 0);
		masterTeleport = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(43), 0, 0);
		ghostTeleport = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(44), 0, 0);
		mirrorTeleport = new FixedOffsetSprite(ResourceLoader.instance.getFrameSet(45), 0, 0);

		// Running the entry event of state -1 clears active, so a new piece stays hidden until
		// appear is called.
		state = -1;
		processState(0, -1);
	}

	/**
	 * Spawn and teleport states show only the kind's overlay, offset by getWidth and getHeight,
	 * which include the slide offsets; state -1 draws nothing.
	 */
	public final void draw(Graphics g)
	{
		switch (state)
		{
		case -1:
			break;

		case 4:
			if (isMaster())
			{
				masterSpawn.offsetX = getWidth();
				masterSpawn.offsetY = getHeight();
				masterSpawn.drawParts(g);
				break;
			}

			if (isGhost())
			{
				ghostSpawn.offsetX = getWidth();
				ghostSpawn.offsetY = getHeight();
				ghostSpawn.drawParts(g);
				break;
			}

			if (isMirror())
			{
				mirrorSpawn.offsetX = getWidth();
				mirrorSpawn.offsetY = getHeight();
				mirrorSpawn.drawParts(g);
				break;
			}
			break;

		case 6:
		case 7:
			if (isMaster())
			{
				masterTeleport.offsetX = getWidth();
				masterTeleport.offsetY = getHeight();
				masterTeleport.drawParts(g);
				break;
			}

			if (isGhost())
			{
				ghostTeleport.offsetX = getWidth();
				ghostTeleport.offsetY = getHeight();
				ghostTeleport.drawParts(g);
				break;
			}

			if (isMirror())
			{
				mirrorTeleport.offsetX = getWidth();
				mirrorTeleport.offsetY = getHeight();
				mirrorTeleport.drawParts(g);
				break;
			}
			break;

		default:
			if (active)
				painter.drawParts(g);
			break;

		}
	}

	/**
	 * Resets position, variant, facing and offsets without touching state; changePose(0, 0) does
	 * nothing if pose is already 0.
	 */
	public final void start(int x, int y, int variant)
	{
		setPosition(x, y);
		this.variant = variant;
		facing = 2;
		stepCount = 0;
		screenY = screenX = 0;
		active = false;
		facing = 2;
		changePose(0, 0);
		screenX = screenY = offsetX = offsetY2 = 0;
		offsetY = 1;
	}

	/**
	 * Only schedules the switch; processState performs it after the current handler returns.
	 */
	private void setNextState(int state)
	{
		statePending = true;
		nextState = state;
	}

	private void processState(int event, int value)
	{
		int i = 0;

		// An entry handler may schedule yet another state, which the loop also runs before
		// returning.
		handleTransition(state, event, value);

		// run any scheduled state changes
		while (statePending)
		{
			// exit the current state
			handleTransition(state, 1, value);

			// go to the next state
			state = nextState;

			// enter the new state
			statePending = false;
			handleTransition(state, 0, value);

			if (i <= 20)
				i++;
		}

	}

	private void handleTransition(int state, int event, int value)
	{
		GameScreen game;

		switch (state)
		{

		// ---------------------------------------------------------------------
		case -1:
			switch (event)
			{
			// ---------------------------------------------------------------------

			case 0:
				setActive(false);
				return;

			case 7:
				setNextState(4);
				return;

			}
			return;

		// ---------------------------------------------------------------------
		case 0:
			switch (event)
			{
			// ---------------------------------------------------------------------
			case 0:
				// entered the current state so set the pose
				switch (pose)
				{
				// Picks the idle pose from the rolling pose just left: 3, 4, 13, 14 give 2; 5 to 8
				// give 1; anything else gives 0.
				case 3:
				case 4:
				case 13:
				case 14:
					setPose(2);
					break;

				case 5:
				case 6:
				case 7:
				case 8:
					setPose(1);
					break;

				default:
					setPose(0);
					break;

				}
				return;

			case 3:
				// start moving in the given direction
				stepCount = 0;
				offsetY2 = offsetX = screenY = screenX = 0;

				direction = value;
				setNextState(1);
				return;

			// Events 3, 4, 6 and 8 act only here in idle; every other state ignores them.
			case 4:
				setNextState(6);
				return;

			case 6:
				setNextState(8);
				return;

			case 8:
				setNextState(2);
				return;
			}
			return;

		// ---------------------------------------------------------------------
		case 1:
			switch (event)
			{

			// ---------------------------------------------------------------------
			case 0: // moving animation
				// Entering a roll counts one move before choosing the rolling pose.
				countMove();

				switch (pose)
				{
				// Rolling pose is 3 + 4 × idle pose + direction, so idle pose 1 rolling in
				// direction 2 gives 9.
				case 0:
					if (direction == 0)
					{
						setPose(3);
						return;
					}
					if (direction == 1)
					{
						setPose(4);
						return;
					}
					if (direction == 2)
					{
						setPose(5);
						return;
					}
					if (direction == 3)
					{
						setPose(6);
						return;
					}
					break;

				case 1:
					if (direction == 0)
					{
						setPose(7);
						return;
					}
					if (direction == 1)
					{
						setPose(8);
						return;
					}
					if (direction == 2)
					{
						setPose(9);
						return;
					}
					if (direction == 3)
					{
						setPose(10);
						return;
					}
					break;

				case 2:
					if (direction == 0)
					{
						setPose(11);
						return;
					}
					if (direction == 1)
					{
						setPose(12);
						return;
					}
					if (direction == 2)
					{
						setPose(13);
						return;
					}
					if (direction == 3)
					{
						setPose(14);
					}
					break;
				}

				return;

			// ---------------------------------------------------------------------
			case 1:
				// exiting the moving state
				stepCount = 0;
				// The tile jumps two when the piece spans two tiles along the roll, judged by the
				// old facing, so this must run before facing changes below; standing at y = 5 and
				// rolling in direction 0 ends at y = 3.
				if (direction == 0)
				{
					setY(getY() - 1);
					if (facing == 2)
						setY(getY() - 1);
				}
				else if (direction == 1)
				{
					setY(getY() + 1);
					if (facing == 0)
						setY(getY() + 1);
				}
				else if (direction == 2)
				{
					setX(getX() - 1);
					if (facing == 2)
						setX(getX() - 1);
				}
				else if (direction == 3)
				{
					setX(getX() + 1);
					if (facing == 1)
						setX(getX() + 1);
				}
				screenY = screenX = offsetY2 = offsetX = 0;

				// Standing becomes lying along the roll axis and lying along it becomes standing;
				// rolling across the lying axis keeps facing.
				if (direction == 0)
				{
					if (facing == 2)
						facing = 0;
					else if (facing == 0)
						facing = 2;
				}
				else if (direction == 1)
				{
					if (facing == 2)
						facing = 0;
					else if (facing == 0)
						facing = 2;

				}
				else if (direction == 2)
				{
					if (facing == 1)
						facing = 2;
					else if (facing == 2)
						facing = 1;
				}

				else if (direction == 3)
				{
					if (facing == 2)
						facing = 1;
					else if (facing == 1)
						facing = 2;
				}

				// Reported only once coordinates and facing are final.
				game = Engine.getInstance().getGameScreen();
				game.onPieceChanged(this);

				return;
			// ---------------------------------------------------------------------
			case 2:
				// Each tick adds one step, or two under the same facing conditions that make the
				// tile jump two.
				if (direction == 0)
				{
					offsetX -= stepX;
					offsetY2 -= stepY;
					if (facing == 2)
					{
						offsetX -= stepX;
						offsetY2 -= stepY;
					}

				}
				else if (direction == 1)
				{
					offsetX += stepX;
					offsetY2 += stepY;
					if (facing == 0)
					{
						offsetX += stepX;
						offsetY2 += stepY;
					}

				}
				else if (direction == 2)
				{
					offsetX -= diagStepX;
					offsetY2 += diagStepY;
					if (facing == 2)
					{
						offsetX -= diagStepX;
						offsetY2 += diagStepY;
					}
				}

				else if (direction == 3)
				{
					offsetX += diagStepX;
					offsetY2 -= diagStepY;
					if (facing == 1)
					{
						offsetX += diagStepX;
						offsetY2 -= diagStepY;

					}

				}
				screenX = Utilities.toInt(offsetX);
				screenY = Utilities.toInt(offsetY2);

				// With stepCount starting at 0, the roll ends on tick maxSteps + 1, whose exit
				// snaps the tiles.
				stepCount++;
				if (stepCount > maxSteps)
					setNextState(0);
				return;
			}

			return;

		// ---------------------------------------------------------------------
		case 2:
			switch (event)
			{
			// ---------------------------------------------------------------------
			case 0:
				if (isMaster())
				{
					game = Engine.getInstance().getGameScreen();
					game.onCancel();
				}
				// The fall lasts until 2000 units of tick value have elapsed.
				timer = 2000;
				// A partly held piece picks pose 24 to 27 from its facing and which half is held;
				// a standing one keeps its pose.
				if (firstHalfHeld || secondHalfHeld)
				{
					switch (facing)
					{
					case 0:
						if (firstHalfHeld)
							setPose(25);
						else
							setPose(24);
						return;

					case 1:
						if (firstHalfHeld)
							setPose(27);
						else
							setPose(26);
					}
					return;
				}
				// Otherwise standing uses 15 + direction, lying along the roll axis uses that pose
				// from frame 7, and lying across it uses 19 + direction.
				switch (direction)
				{
				case 0:
					if (facing == 2)
					{
						setPose(15);
						return;
					}
					if (facing == 0)
					{
						changePose(15, 7);
						return;
					} else
					{
						setPose(19);
						return;
					}

				case 1:
					if (facing == 2)
					{
						setPose(16);
						return;
					}
					if (facing == 0)
					{
						changePose(16, 7);
						return;
					} else
					{
						setPose(20);
						return;
					}

				case 2:
					if (facing == 2)
					{
						setPose(17);
						return;
					}
					if (facing == 1)
					{
						changePose(17, 7);
						return;
					} else
					{
						setPose(21);
						return;
					}

				case 3:
					if (facing == 2)
					{
						setPose(18);
						return;
					}
					if (facing == 1)
					{
						changePose(18, 7);
						return;
					} else
					{
						setPose(22);
						return;
					}

				}
				return;

			// Leaving the fall reports onBack for the master kind and onConfirm for the ghost
			// kind; the mirror reports nothing.
			case 1:
				if (isMaster())
				{
					game = Engine.getInstance().getGameScreen();
					game.onBack();
					return;
				}

				if (isGhost())
				{
					game = Engine.getInstance().getGameScreen();
					game.onConfirm();
				}
				break;

			// A partly held piece drops 10 per tick only once its sprite reaches the last frame,
			// otherwise every tick; a negative timer sends it to state -1.
			case 2:
				timer -= value;
				if (firstHalfHeld || secondHalfHeld)
				{
					if (painter.getFrame() > 1)
						setOffsetY(-1);

					if (painter.getFrame() >= painter.getFrameCount() - 1)
						screenY += 10;
				} else
				{
					screenY += 10;
				}
				if (timer < 0)
					setNextState(-1);
				break;
			}
			break;

		case 4:
			switch (event)
			{
			// facing -1 makes isStanding and both lying checks false while spawning; the overlay
			// restarts at sequence 0 with looping stopped.
			case 0:
				facing = -1;
				setPose(0);
				offsetY2 = offsetX = screenY = screenX = 0;
				setActive(true);
				if (isMaster())
				{
					masterSpawn.setSequence(0);
					masterSpawn.stopLooping();
				} else if (isGhost())
				{
					ghostSpawn.setSequence(0);
					ghostSpawn.stopLooping();
				} else if (isMirror())
				{
					mirrorSpawn.setSequence(0);
					mirrorSpawn.stopLooping();
				}
				setOffsetY(1);
				return;

			case 1:
				facing = 2;
				game = Engine.getInstance().getGameScreen();
				game.onPieceMoved(this);
				return;

			case 2:
				if (isMaster())
				{
					masterSpawn.advanceFrame();
				} else if (isGhost())
				{
					ghostSpawn.advanceFrame();
				} else if (isMirror())
				{
					mirrorSpawn.advanceFrame();
				}
				if (isMaster())
				{
					// Advance first, then compare, so spawning ends on the tick the overlay
					// reaches its last frame; only the ghost also reports onSelectEnd.
					if (masterSpawn.getFrame() == masterSpawn.getFrameCount() - 1)
					{
						setNextState(0);
					}
					return;
				}
				if (isGhost())
				{
					if (ghostSpawn.getFrame() == ghostSpawn.getFrameCount() - 1)
					{
						setNextState(0);
						game = Engine.getInstance().getGameScreen();
						game.onSelectEnd();
					}
					return;
				}
				if (isMirror())
				{
					if (mirrorSpawn.getFrame() == mirrorSpawn.getFrameCount() - 1)
					{
						setNextState(0);
					}
					return;
				}
				break;

			}
			break;

		// Waits for activate; ticks are ignored here because leaving state 6 cleared active.
		case 5:
			switch (event)
			{
			case 5:
				setNextState(7);
				return;
			}
			break;

		case 6:
			switch (event)
			{
			case 0:
				// All three teleport overlays are reset, though only the kind's own is drawn.
				masterTeleport.setSequence(1);
				masterTeleport.stopLooping();
				ghostTeleport.setSequence(1);
				ghostTeleport.stopLooping();
				mirrorTeleport.setSequence(1);
				mirrorTeleport.stopLooping();
				return;

			case 1:
				// hasVanished stays true until the next startTeleport.
				vanished = true;
				setActive(false);
				return;

			case 2:
				if (isMaster())
				{
					// Unlike spawning, the frame is checked before advancing, so the last frame
					// stays up one extra tick.
					if (masterTeleport.getFrame() == masterTeleport.getFrameCount() - 1)
					{
						setNextState(5);
						return;
					} else
					{
						masterTeleport.advanceFrame();
						return;
					}
				}
				if (isGhost())
				{
					if (ghostTeleport.getFrame() == ghostTeleport.getFrameCount() - 1)
					{
						setNextState(5);
						return;
					} else
					{
						ghostTeleport.advanceFrame();
						return;
					}
				}
				if (isMirror())
				{
					if (mirrorTeleport.getFrame() == mirrorTeleport.getFrameCount() - 1)
					{
						setNextState(5);
						return;
					} else
					{
						mirrorTeleport.advanceFrame();
						return;
					}
				}
				break;

			}
			break;

		case 7:
			switch (event)
			{
			case 0:
				masterTeleport.setSequence(0);
				masterTeleport.stopLooping();
				ghostTeleport.setSequence(0);
				ghostTeleport.stopLooping();
				mirrorTeleport.setSequence(0);
				mirrorTeleport.stopLooping();
				return;

			case 1:
				game = Engine.getInstance().getGameScreen();
				game.onPieceDropped(this);
				return;

			case 2:
				if (isMaster())
				{
					if (masterTeleport.getFrame() == masterTeleport.getFrameCount() - 1)
					{
						setNextState(0);
						return;
					} else
					{
						masterTeleport.advanceFrame();
						return;
					}
				}
				if (isGhost())
				{
					if (ghostTeleport.getFrame() == ghostTeleport.getFrameCount() - 1)
					{
						setNextState(0);
						return;
					} else
					{
						ghostTeleport.advanceFrame();
						return;
					}
				}
				if (isMirror())
				{
					if (mirrorTeleport.getFrame() == mirrorTeleport.getFrameCount() - 1)
					{
						setNextState(0);
						return;
					} else
					{
						mirrorTeleport.advanceFrame();
						return;
					}
				}
				break;

			}
			break;

		// No event here schedules another state; inGoal turns true once the sprite is on its last
		// frame and 1000 units of tick value have elapsed.
		case 8:
			switch (event)
			{
			case 0:
				goalTimer = 1000;
				setPose(23);
				return;

			case 2:
				goalTimer -= value;
				if (painter.getFrame() == painter.getFrameCount() - 1)
				{
					if (goalTimer <= 0)
						inGoal = true;
				}
				return;

			case 1:
			default:
				return;
			}

		}
	}

	/**
	 * The mirror kind 19 never adds to the score.
	 */
	private void countMove()
	{
		if (kind != 19)
		{
			GameScreen game = Engine.getInstance().getGameScreen();
			// increment the score
			game.score++;
			game.scoreLabel.setTextValue("" + game.score);
			game.countIcon.frame.setSequence(0);
			game.hideCursor();
		}
	}

	/**
	 * Synchronized so a tick cannot interleave with another synchronized call on this piece; the
	 * sprite advances before the state sees event 2.
	 */
	public final synchronized void onEvent(int value)
	{
		if (active)
		{
			painter.advanceFrame();
			processState(2, value);
		}
	}

	private void setPose(int pose)
	{
		changePose(pose, 0);
	}

	/**
	 * Does nothing when the pose is unchanged, so the start frame applies only on a real change.
	 */
	private void changePose(int pose, int frame)
	{
		if (this.pose != pose)
		{
			painter.setSequence(pose);
			painter.loopTarget = -1;
			painter.setFrame(frame);
			this.pose = pose;
		}
	}

	public final int getWidth()
	{
		return super.getWidth() + screenX;
	}

	public final int getHeight()
	{
		// Adds 3 plus the vertical slide or fall offset.
		return super.getHeight() + 3 + screenY;
	}

	public final void startTeleport()
	{
		vanished = false;
		processState(4, -1);
	}

	public final boolean hasVanished()
	{
		return vanished;
	}

	public final boolean isInGoal()
	{
		return inGoal;
	}

	/**
	 * active is set first so state 7 receives ticks; the event only acts in state 5.
	 */
	public final void activate()
	{
		active = true;
		processState(5, -1);
	}

	public final void enterGoal()
	{
		inGoal = false;
		processState(6, -1);
	}

	/**
	 * Direction 0 to 3 matches up, down, left, right; ignored unless idle.
	 */
	public final void rollUp()
	{
		processState(3, 0);
	}

	public final void rollDown()
	{
		processState(3, 1);
	}

	public final void rollLeft()
	{
		processState(3, 2);
	}

	public final void rollRight()
	{
		processState(3, 3);
	}

	public final void appear()
	{
		processState(7, -1);
	}

	public final boolean isMoving()
	{
		return state == 1;
	}

	public final boolean isLyingAlongX()
	{
		return facing == 1;
	}

	public final boolean isLyingAlongY()
	{
		return facing == 0;
	}

	public final boolean isStanding()
	{
		return facing == 2;
	}

	/**
	 * The held flags are stored before the event so the fall's entry handler can choose a pose
	 * from them.
	 */
	public final void fall(boolean firstHalfHeld, boolean secondHalfHeld)
	{
		this.firstHalfHeld = firstHalfHeld;
		this.secondHalfHeld = secondHalfHeld;
		processState(8, -1);
	}

	public final boolean isMaster()
	{
		return kind == 18;
	}

	public final boolean isGhost()
	{
		return kind == 20;
	}

	private boolean isMirror()
	{
		return kind == 19;
	}

	public final boolean isAppearing()
	{
		return state == 4;
	}

	/**
	 * The far tile a piece lying along x also covers.
	 */
	public final int getEndX()
	{
		return isLyingAlongX() ? x + 1 : x;
	}

	public final int getEndY()
	{
		return isLyingAlongY() ? y + 1 : y;
	}

	public final boolean isFalling()
	{
		return state == 2;
	}

	/**
	 * The base restores the saved active flag, but re-entering state -1 then clears it again.
	 */
	public final void restoreActive()
	{
		super.restoreActive();
		state = -1;
		processState(0, -1);
	}

	public final boolean isInTransit()
	{
		return state == 5;
	}

	public final boolean isTeleporting()
	{
		return (state == 6 || state == 7);
	}
}
