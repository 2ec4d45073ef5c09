/*
 * Runs an in-game menu as a state machine. update turns input into numbered events, and
 * advanceState delivers each one to handleEvent for the current state. A state change requested
 * there is completed by sending leave to the old state and enter to the new one. Each state shows
 * one page of the items grid: slots 2 and 3 hold soft-key labels and slots from 8 up hold a column
 * of selectable entries. render paints the page, and applyItemSettings registers each item's
 * bounds as a touch key. update also matches directional input against three key sequences that
 * unlock or lock levels.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

	// text ids of the main menu entries, indexed by action id
	private static final int textIds[] = { 0, 2, 5, 4, 3, 7, 1, 38, 15, 33, -1, 16, 17, 41, 45, 47 };

	/**
	 * The first index is a page id and the second a slot; most slots stay null. Slots 2 and 3 hold
	 * the left and right soft-key labels, slots from 8 hold the entries in order, and slot 18 of
	 * page 9 holds the wrapped confirmation text.
	 */
	private ViewItem[][] items = new ViewItem[19][26];

	/**
	 * Set by requestState while a handler runs and consumed by the loop in advanceState, so a
	 * handler never switches state while it is still running.
	 */
	private boolean transitionPending = false;

	private int nextState;

	/**
	 * -1 is the closed state, both before the first event and after any handler that requests -1.
	 */
	private int currentState;

	private int currentPage;

	private int pictureId;

	private TextRenderer textRenderer;

	private TextRenderer selectorRenderer;

	private int screenWidth;

	private int screenHeight;
	private TextScreen helpPanel;
	private TextScreen totalsPanel;
	private TextScreen recordsPanel;
	/**
	 * Zero-based position among the entries, so the selected item sits in slot 8 + selectedIndex.
	 */
	private int selectedIndex;
	private int itemCount;
	/**
	 * Entry reselected whenever state 10 is entered; it is updated on each select in that state.
	 */
	private int lastSelected;
	/**
	 * Count of keys matched so far in each of the three unlock or lock sequences.
	 */
	private int secondCodeStep;
	private int firstCodeStep;
	private int thirdCodeStep;
	/**
	 * Milliseconds until a held up or down input repeats: 750 after a fresh press, 150 after each
	 * repeat, counted down by update.
	 */
	private int repeatTimer;
	/**
	 * Checks all-music first, then menu-only, and otherwise returns the remaining label.
	 */
	private static String currentOptionLabel() {
		if (Engine.getInstance().isAllMusicOn())
			return Engine.getString(35);
		else if (Engine.getInstance().isMenuMusicOnly())
			return Engine.getString(33);
		else
			return Engine.getString(34);
	}

	/**
	 * Builds every page once: main menu page 6 with five options, help page 2, records page 7,
	 * totals page 8, confirmation page 9, sound page 16 and picture page 17. It then enters state
	 * -1 and sends event 0, which state -1 ignores.
	 */
	public MenuScreen() {
		screenWidth = Engine.getInstance().getWidth();
		screenHeight = Engine.getInstance().getHeight();
		textRenderer = ResourceLoader.instance.getFont(49);
		selectorRenderer = ResourceLoader.instance.getFont(50);

		setLabels(6, 11, 6);
		addOption(6);
		addOption(7);
		addOption(2);
		addOption(4);
		addOption(5);
		// Has to follow the addOption calls, because it only positions entries that are already
		// present.
		layoutRow(6);

		buildHelpPanel();
		setLabels(7, 29, 8);
		recordsPanel = new TextScreen();
		recordsPanel.setLayout(GameConfig.recordColumns, GameConfig.recordColumnCount);
		recordsPanel.setHintText(Engine.getString(3));
		recordsPanel.addImage(Engine.getInstance().getIconId());
		recordsPanel.setText(Engine.getInstance().getRecordsText());
		setLabels(8, -1, 8);
		totalsPanel = new TextScreen();
		totalsPanel.setHintText(Engine.getString(30));
		totalsPanel.addImage(Engine.getInstance().getImageId());
		totalsPanel.setText(Engine.getInstance().getTotalsText());
		setLabels(9, 9, 10);
		// Single empty line; states 11 and 14 replace it with wrapped text on entry.
		items[9][18] = ViewItem.createTextLines(new String[] { "" }, textRenderer, screenWidth / 2, screenHeight / 2, 17);
		setLabels(16, 11, 8);
		// Sound page entries carry action ids 9 and 10 for the music setting and the volume
		// percentage; both are refreshed when state 21 is entered.
		addLabel(9, currentOptionLabel());
		addLabel(10, SoundManager.instance.volume + "%");
		layoutRow(16);
		setLabels(17, 11, -1);
		// Starting from -1 means the initial advanceState has a valid state to send its event to.
		currentState = -1;
		advanceState(0, 0);
	}

	/**
	 * Only records the target; if one handler requests twice, the later request wins because
	 * nextState is overwritten.
	 */
	private void requestState(int newState) {
		transitionPending = true;
		nextState = newState;
	}

	/**
	 * Sends the event to the current state, then completes requested transitions: the old state
	 * gets leave (1), currentState moves, and the new state gets enter (0) with the same param. An
	 * enter handler may request again, and the loop follows that chain within one call.
	 */
	private void advanceState(int event, int param) {
		handleEvent(currentState, event, param);
		int transitionAttempts = 0;
		while (transitionPending) {
			handleEvent(currentState, 1, param);
			currentState = nextState;
			transitionPending = false;
			handleEvent(currentState, 0, param);
			if (transitionAttempts <= 20) {
				transitionAttempts++;
			}
		}
	}

	// events: 0 enter, 1 leave, 2 tick, 3 show, 5 previous, 6 next, 7 left,
	// 8 right, 9 back, 10 select, 12 pointer on item, 15 open target
	private void handleEvent(int type, int event, int param) {
		// Unlisted state and event pairs are ignored; no state handles leave (1), tick (2), left
		// (7) or right (8).
		switch (type) {
		// Closed: show opens main menu state 10, and open target goes to picture state 25.
		case -1:
			switch (event) {
			case 3:
				requestState(10);
				break;
			case 15:
				requestState(25);
				break;
			}
			break;
		case 10:
			switch (event) {
			// Reselects the entry last chosen with select and re-registers touch keys for page 6.
			case 0:
				setPage(6);
				selectItem(lastSelected);
				applyItemSettings();
				break;
			case 5:
				selectPrevious();
				break;
			case 6:
				selectNext();
				break;
			case 9:
				requestState(11);
				break;
			case 10:
				// Action ids come from the selected item's extent, set by addOption. For example,
				// action 6 calls resume and closes, and action 7 moves to restart confirmation.
				int selAction = getSelectedAction();

				switch (selAction) {
				case 2:
					requestState(22);
					break;

				case 4:
					requestState(23);
					break;

				case 5:
					requestState(21);
					break;

				case 6:
					Engine.getInstance().resume();
					requestState(-1);
					break;
				case 7:
					requestState(14);
				}
				// Stored even when the action requests no state, so re-entering state 10 returns
				// to this entry.
				lastSelected = selectedIndex;
				break;
			// A tap on an unselected entry only selects it; a second tap on the same entry acts as
			// select.
			case 12:
				if (selectedIndex == param) {
					advanceState(10, 1);
				} else {
					selectItem(param);
				}
				break;
			}
			break;
		// Confirmation page 9: back calls stayInLevel and returns to the menu, and select calls
		// leaveLevel and closes.
		case 11:
			switch (event) {
			case 0:
				setPage(9);
				// Wrapped to the screen width less 20 pixels.
				items[9][18].setLines(Utilities.wrapText(Engine.getString(36), screenWidth - 20, textRenderer));
				applyItemSettings();
				break;
			case 9:
				Engine.getInstance().stayInLevel();
				requestState(10);
				break;
			case 10:
				Engine.getInstance().leaveLevel();
				requestState(-1);
				break;
			}
			break;
		case 14:
			switch (event) {
			case 0:
				setPage(9);
				items[9][18].setLines(Utilities.wrapText(Engine.getString(27), screenWidth - 20, textRenderer));
				applyItemSettings();
				break;
			case 9:
				requestState(10);
				break;
			case 10:
				Engine.getInstance().restartLevel();
				requestState(-1);
				break;
			}
			break;
		case 21:
			switch (event) {
			case 0:
				setPage(16);
				selectItem(0);
				applyItemSettings();
				// Read again on each entry so the labels show the current settings.
				items[16][8].setTextValue(currentOptionLabel());
				items[16][9].setTextValue(SoundManager.instance.volume + "%");
				break;
			case 3:
				requestState(10);
				break;
			case 5:
				selectPrevious();
				break;
			case 6:
				selectNext();
				break;
			case 9:
				requestState(10);
				break;
			case 10:
				// Entry 9 cycles the music setting and entry 10 the volume, and each refreshes its
				// shown text right away.
				switch (getSelectedAction()) {
				case 9:
					Engine.getInstance().nextSoundOption();
					items[16][8].setTextValue(currentOptionLabel());
					break;
				case 10:
					Engine.nextVolume();
					items[16][9].setTextValue(SoundManager.instance.volume + "%");
					break;
				}
				break;
			case 12:
				if (selectedIndex == param) {
					advanceState(10, 1);
				} else {
					selectItem(param);
				}
				break;
			}
			break;
		// Help page 2: up and down only scroll the panel, so the touch keys stay as registered.
		case 22:
			switch (event) {
			case 0:
				setPage(2);
				applyItemSettings();
				break;
			case 5:
				helpPanel.scrollUp();
				break;
			case 6:
				helpPanel.scrollDown();
				break;
			case 9:
				requestState(10);
				break;
			}
			break;
		case 23:
			switch (event) {
			case 0:
				setPage(7);
				applyItemSettings();
				break;
			case 5:
				recordsPanel.scrollUp();
				break;
			case 6:
				recordsPanel.scrollDown();
				break;
			case 9:
				requestState(10);
				break;
			// Select moves from records to totals; in totals, both back and select return to
			// records.
			case 10:
				requestState(24);
				break;
			}
			break;
		case 24:
			switch (event) {
			case 0:
				setPage(8);
				applyItemSettings();
				break;
			case 5:
				totalsPanel.scrollUp();
				break;
			case 6:
				totalsPanel.scrollDown();
				break;
			case 9:
			case 10:
				requestState(23);
				break;
			}
			break;
		case 25:
			switch (event) {
			case 0:
				setPage(17);
				break;
			case 10:
				Engine.getInstance().closeGame();
				requestState(-1);
				break;
			}
			break;
		}
	}

	/**
	 * Resets entries from slot 8 up to the first null (at most slot 16) to the normal font, then
	 * gives entry i the selector font. i must name an existing entry.
	 */
	private void selectItem(int i) {

		int j = 8;
		do {
			if (j >= 17 || items[currentPage][j] == null) {
				break;
			}
			items[currentPage][j].setFont(textRenderer);
			j++;
		} while (true);
		selectedIndex = i;
		items[currentPage][8 + selectedIndex].setFont(selectorRenderer);
	}

	/**
	 * Wraps past the last entry to entry 0; for example, with 5 entries, 4 + 1 becomes 0.
	 */
	private void selectNext() {
		int chosen = selectedIndex + 1;
		if (chosen > itemCount - 1) {
			chosen = 0;
		}
		selectItem(chosen);
	}

	/**
	 * Wraps below 0 to the last entry, itemCount - 1.
	 */
	private void selectPrevious() {
		int chosen = selectedIndex - 1;
		if (chosen < 0) {
			chosen = itemCount - 1;
		}
		selectItem(chosen);
	}

	/**
	 * Turns this frame's keys, direction and touches into events in a fixed order, then sends tick
	 * (2) with deltaMs last.
	 */
	public final void update(int deltaMs) {
		repeatTimer -= deltaMs;
		Engine engine = Engine.getInstance();
		// A fresh press steps once and sets a 750 ms delay before held input starts repeating;
		// each repeat then resets the delay to 150 ms.
		if (engine.isPressed(264)) {
			advanceState(5, 1);
			repeatTimer = 750;
		} else if (engine.isPressed(16400)) {
			advanceState(6, 1);
			repeatTimer = 750;
		}
		if (engine.isHeld(264)) {
			if (repeatTimer <= 0) {
				advanceState(5, 1);
				repeatTimer = 150;
			}
		} else if (engine.isHeld(16400) && repeatTimer <= 0) {
			advanceState(6, 1);
			repeatTimer = 150;
		}
		if (engine.isPressed(1056)) {
			advanceState(7, 1);
		} else if (engine.isPressed(4160)) {
			advanceState(8, 1);
		}
		if (engine.isPressed(1)) {
			advanceState(10, 1);
		} else if (engine.isPressed(2)) {
			advanceState(9, 1);
		}
		if (engine.isPressed(2052)) {
			advanceState(10, 1);
		}
		// Touch key ids match the slots registered by applyItemSettings: 2 and 3 are the soft-key
		// labels, 4 and 5 are scroll buttons, and key 8 + i is entry i.
		if (Engine.getInstance().isTapped()) {
			if (Engine.getInstance().isKeyTapped(2)) {
				advanceState(10, 1);
			} else if (Engine.getInstance().isKeyTapped(3)) {
				advanceState(9, 1);
			} else if (Engine.getInstance().isKeyTapped(4)) {
				advanceState(5, 1);
				repeatTimer = 750;
			} else if (Engine.getInstance().isKeyTapped(5)) {
				advanceState(6, 1);
				repeatTimer = 750;
			} else if (Engine.getInstance().isKeyTapped(6)) {
				advanceState(7, 1);
			} else if (Engine.getInstance().isKeyTapped(7)) {
				advanceState(8, 1);
			} else {
				int i = 0;
				for (int j = 8; j <= 17; j++) {
					if (Engine.getInstance().isKeyTapped(j)) {
						advanceState(12, i);
						break;
					}
					i++;
				}
			}
		}
		// While key 4 or 5 keeps reporting a tap, the step repeats each time the shared timer runs
		// out.
		if (Engine.getInstance().isTapped()) {
			if (Engine.getInstance().isKeyTapped(4)) {
				if (repeatTimer <= 0) {
					advanceState(5, 1);
					repeatTimer = 150;
				}
			} else if (Engine.getInstance().isKeyTapped(5) && repeatTimer <= 0) {
				advanceState(6, 1);
				repeatTimer = 150;
			}
		}
		// Reduces this frame's input to one code: 8, 16, 32 or 64 for the inputs that send events
		// 5, 6, 7 and 8. A direction from hasDirection overrides a key press.
		int key = 0;
		if (engine.isPressed(264)) {
			key = 8;
		} else if (engine.isPressed(16400)) {
			key = 16;
		} else if (engine.isPressed(1056)) {
			key = 32;
		} else if (engine.isPressed(4160)) {
			key = 64;
		}
		if (engine.hasDirection()) {
			if (engine.getDirection() == 0) {
				key = 8;
			} else if (engine.getDirection() == 1) {
				key = 16;
			} else if (engine.getDirection() == 2) {
				key = 32;
			} else if (engine.getDirection() == 3) {
				key = 64;
			}
		}
		// Each sequence keeps its own count; a wrong key resets it to 0, and when the count
		// reaches the sequence length the action runs and the count restarts. For a 4-key sequence
		// the count goes 1, 2, 3, 4 and fires at 4, and the clamp keeps the lookup index in range.
		if (key != 0) {
			if (key == GameConfig.unlockAllSequence[Utilities.clamp(firstCodeStep, 0,
					GameConfig.unlockAllSequence.length - 1)]) {
				firstCodeStep++;
			} else {
				firstCodeStep = 0;
			}
			if (firstCodeStep == GameConfig.unlockAllSequence.length) {
				Engine.getInstance().unlockAllLevels();
				firstCodeStep = 0;
			}
			if (key == GameConfig.unlockNextSequence[Utilities.clamp(secondCodeStep, 0,
					GameConfig.unlockNextSequence.length - 1)]) {
				secondCodeStep++;
			} else {
				secondCodeStep = 0;
			}
			if (secondCodeStep == GameConfig.unlockNextSequence.length) {
				Engine.getInstance().unlockNextLevel();
				secondCodeStep = 0;
			}
			if (key == GameConfig.lockAllSequence[Utilities.clamp(thirdCodeStep, 0,
					GameConfig.lockAllSequence.length - 1)]) {
				thirdCodeStep++;
			} else {
				thirdCodeStep = 0;
			}
			if (thirdCodeStep == GameConfig.lockAllSequence.length) {
				Engine.getInstance().lockLevels();
				thirdCodeStep = 0;
			}
		}
		advanceState(2, deltaMs);
	}

	/**
	 * Help, records and totals draw their page items and then their panel on top, and return. The
	 * picture state draws its centred image and then the current page over it.
	 */
	public final void render(Graphics g) {
		switch (this.currentState) {
		case 22:
			renderPage(g, 2);
			helpPanel.paint(g);
			return;
		case 23:
			renderPage(g, 7);
			recordsPanel.paint(g);
			return;
		case 24:
			renderPage(g, 8);
			totalsPanel.paint(g);
			return;
		case 25:
			Engine.drawImage(g, pictureId, screenWidth / 2, screenHeight / 2, 3);
			break;
		}
		renderPage(g, currentPage);
	}

	private void renderPage(Graphics g, int page) {
		for (int i = 0; i < items[page].length; i++) {
			if (items[page][i] != null) {
				items[page][i].paint(g);
			}
		}
	}

	public final void show() {
		advanceState(3, 1);
	}

	public final void showPicture(int imageId) {
		pictureId = imageId;
		advanceState(15, 1);
	}

	/**
	 * Replaces all touch keys: each non-null slot of the current page becomes the key with the
	 * same number, and panel states add scroll buttons as keys 4 and 5. It reads currentPage and
	 * currentState, so it runs after setPage in enter handlers.
	 */
	private void applyItemSettings() {
		Engine.getInstance().clearTouchKeys();
		for (int i = 0; i < items[currentPage].length; i++) {
			if (items[currentPage][i] != null) {
				Engine.getInstance().setTouchKey(i, items[currentPage][i].getBounds());
			}
		}
		switch (currentState) {
		case 22:
			Engine.getInstance().setTouchKey(4, helpPanel.getUpButtonBounds());
			Engine.getInstance().setTouchKey(5, helpPanel.getDownButtonBounds());
			break;
		case 23:
			Engine.getInstance().setTouchKey(4, recordsPanel.getUpButtonBounds());
			Engine.getInstance().setTouchKey(5, recordsPanel.getDownButtonBounds());
			break;
		case 24:
			Engine.getInstance().setTouchKey(4, totalsPanel.getUpButtonBounds());
			Engine.getInstance().setTouchKey(5, totalsPanel.getDownButtonBounds());
			return;
		}
	}

	private void buildHelpPanel() {
		setLabels(2, -1, 8);
		helpPanel = new TextScreen();
		helpPanel.setText(Engine.getString(19) + Engine.getString(18));
		helpPanel.setHintText(Engine.getString(5));
		for (int i = 0; i < GameConfig.helpImages.length; i++) {
			helpPanel.addImage(GameConfig.helpImages[i]);
		}
	}

	/**
	 * Puts label texts in slot 2 at the bottom-left and slot 3 at the bottom-right, using MIDP
	 * anchors BOTTOM|LEFT (36) and BOTTOM|RIGHT (40); -1 leaves the slot empty.
	 */
	private void setLabels(int page, int softButtonCodeLeft, int softButtonCodeRight) {
		if (softButtonCodeLeft != -1) {
			items[page][2] = ViewItem.createText(Engine.getString(138, softButtonCodeLeft), textRenderer, 5, screenHeight - 5, 36);
		}
		if (softButtonCodeRight != -1) {
			items[page][3] = ViewItem.createText(Engine.getString(138, softButtonCodeRight), textRenderer, screenWidth - 5, screenHeight - 5, 40);
		}
	}

	/**
	 * Fills the first free entry slot of page 16 and tags it with actionId in extent; when slots 8
	 * to 17 are full, the label is dropped.
	 */
	private void addLabel(int actionId, String labelText) {
		for (int i = 8; i <= 17; i++) {
			if (items[16][i] == null) {
				// y stays 0 until layoutRow places it; anchor 17 is TOP|HCENTER, centring the text
				// on the screen's middle.
				items[16][i] = ViewItem.createText(labelText, textRenderer, screenWidth / 2, 0, 17);
				items[16][i].extent = actionId;
				break;
			}
		}
	}

	/**
	 * Same as addLabel but for page 6, with the text found through textIds by action id; for
	 * example, action 6 reads textIds[6] = 1.
	 */
	private void addOption(int actionId) {
		String optionTextString = Engine.getString(textIds[actionId]);
		for (int i = 8; i <= 17; i++) {
			if (items[6][i] == null) {
				items[6][i] = ViewItem.createText(optionTextString, textRenderer, screenWidth / 2, 0, 17);
				items[6][i].extent = actionId;
				break;
			}
		}
	}

	/**
	 * Centres the column with 4 pixels between entries; the shift applies to itemCount - 1, giving
	 * n × height + 4 × (n − 1). For example, 5 entries 20 pixels high on a 320-pixel screen total
	 * 116, so the first y is 102 and each later entry is 24 lower.
	 */
	private void layoutRow(int page) {
		int itemCount = 0;
		for (int i = 8; i <= 17; i++) {
			if (items[page][i] == null) {
				break;
			}
			itemCount++;
		}

		int itemHeight = textRenderer.height;
		int totalHeight = itemCount * itemHeight + (itemCount - 1 << 2);
		int startY = (screenHeight - totalHeight) / 2;
		for (int i = 8; i <= 17; i++) {
			if (items[page][i] == null) {
				break;
			}
			items[page][i].setY(startY);
			startY += itemHeight + 4;
		}
	}

	/**
	 * Counts the consecutive entries from slot 8 so selection wraps within them; soft-key labels
	 * are not counted.
	 */
	private void setPage(int page) {
		currentPage = page;
		itemCount = 0;
		for (int i = 8; i <= 17; i++) {
			if (items[page][i] == null) {
				break;
			}
			itemCount++;
		}

	}

	/**
	 * Returns the action id stored in extent by addOption or addLabel.
	 */
	private int getSelectedAction() {
		return items[currentPage][8 + selectedIndex].extent;
	}
}
