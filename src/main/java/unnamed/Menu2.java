package unnamed;

/**
 * Screen that draws a Menu over the parent screen in previous2 and turns the selected item's tag
 * into the next screen to show.
 */
public final class Menu2 extends Screen2
{

	// <editor-fold defaultstate="collapsed" desc="Static variables">
	public static int cursorFrames[]={ 80, 81, 82, 87, 88, 89, 94, 95, 96 };
	public static int cursorAltFrames[]={ 83, 84, 85, 90, 91, 92, 97, 98, 99 };
	public static int cursorStepFrames[]={ 91, 95, 99, 92, 96, 100, 93, 97, 101 };
	public static int cursorStaticFrames[]={ 90, 94, 98, 90, 94, 98, 90, 94, 98 };
// </editor-fold>
	
	public Menu builder=null;
	public Screen2 previous2=null;
	/**
	 * Static, so one flag is shared by every Menu2. Any later Menu2 construction clears it.
	 */
	public static boolean exitPending=false;
	
	public Menu2()
	{
		// Because of this reset, createExitMenu sets the flag only after calling new Menu2().
		exitPending=false;
	}
	
	public final void dispose()
	{
		
	}
	
	public final void update() { }
	
	public final void keyPressed(int key)
	{
		// musicOption, sfxOption and hintsOption each hold 0 or 1 and index the label tables.
		Settings options=GameLogic.instance.settings;
		Screen2 child=null;

		// If we have a menu...
		if (builder!=null)
		{
			// If an action key was used...
			if (isActionKey(key))
			{
				// Check if this is the exit confirmation dialog...
				if (exitPending)
				{
					// Yes, reset back to false
					exitPending=false;

					// If there is a campaign board...
					if (GameLogic.instance.board!=null)

						// Save the current state of the game
						GameLogic.instance.board.saveState();

					// Clear the board
					GameLogic.instance.board=null;
					// The board was saved and dropped just above. The stored level screen
					// is dropped as well before the main scene is shown.
					GameLogic.instance.levelScreen=null;
					GameLogic.instance.setScreen(Scene.getMainScene());
				}
				else
				{
					// Check what menu item was activated and change screen accordingly
					switch (builder.getSelectedTag())
					{
						// Both tags return to the parent screen unchanged.
						case 16:
						case 141:
							child=previous2;
							break;

						case 17:
							child=createOptionsMenu(previous2, this);	// Options menu
							break;

						case 18:
							child=createOkCancelMenu(previous2, this);
							break;

						case 19:
							child=createExitMenu(previous2, this);	// Quit game dialog
							break;

						case 33:
							// 1-x flips 0 and 1. Music is muted at 0. The setting is
							// not saved here.
							options.musicOption=1-options.musicOption;
							builder.getSelected().setTextId(Scene.soundLabels[options.musicOption]);
							SoundManager.setMusicMuted(options.musicOption==0);
							break;

						case 34:
							options.sfxOption=1-options.sfxOption;
							builder.getSelected().setTextId(Scene.soundLabels[options.sfxOption]);
							SoundManager.setSfxMuted(options.sfxOption==0);
							break;

						case 35:
							// (x+1)%2 also flips 0 and 1. Only this toggle is saved at once.
							options.hintsOption=(options.hintsOption+1)%2;
							builder.getSelected().setTextId(Scene.hintLabels[options.hintsOption]);
							options.save();
							break;
							
						case 55:
							child=this.next;
							break;

						case 122:
							// Only the fire key confirms here. Other action keys fall through and
							// leave child unchanged.
							if (isFireKey(key))
							{
								GameLogic.setSplashFrames(0);
								if (GameLogic.instance.quickGame) child=Scene.getMainScene();
								else
								{
									// The bonus flags are read from the level screen before
									// loadState replaces the board's state.
									boolean m3=false, m4=false, m5=false;
									SpriteRenderer.clearCache();

									// Create a new game board.
									try
									{
										// Get the level screen as an OptionListener
										OptionListener opt=(OptionListener)GameLogic.instance.levelScreen;
										boolean a=opt.prizeSixMissed;
										// Both conditions must hold: elapsed time under 300000 and
										// mode 3.
										m3=(opt.elapsedTime<300000 && opt.mode==3);
										m4=false;
										m5=opt.prizeSevenEarned;

										// Create a new GameBoard to continue the game
										child = new GameBoard(false, options.timer, false);

										// Load previous game state
										GameLogic.instance.board.loadState();

										GameLogic.instance.board.onPieceTapped();
										GameLogic.instance.board.isSamePosition();
										GameLogic.instance.board.pendingNotice8=!a;
										GameLogic.instance.board.pendingNotice9=m3;
										GameLogic.instance.board.pendingNotice7=m5;
										// Budget is 120000 plus 10000 per timer step. With timer 2
										// and timeLeft 70000: 140000-70000=70000, which is at
										// least 60000, so m4 is true.
										m4=GameLogic.instance.board.hasLiveCell() || (120000+((options.timer)*10000))-GameLogic.instance.board.timeLeft>=60000;
										GameLogic.instance.board.pendingNotice4=!m4;

										// Save new game state
										GameLogic.instance.board.saveState();
									}
									catch (Throwable t)
									{

									}

								}
							}
							break;

						case 133:
							if (isFireKey(key))
							{
								GameLogic.setSplashFrames(0);
								if (GameLogic.instance.quickGame) child=Scene.getMainScene();
								else
								{
									SpriteRenderer.clearCache();

									// Create a new game board.
									child=new GameBoard(false, options.timer, false);

									// Load previous game state
									GameLogic.instance.board.loadState();
									// If replacePiece returns false, the fail dialog replaces the
									// new board, with the board as its parent. The state
									// is saved either way.
									if (!GameLogic.instance.board.replacePiece()) child=createFailMenu(GameLogic.instance.board);

									// Save new game state
									GameLogic.instance.board.saveState();
								}
							}
							break;

						case 140:
							// The countdown starts before returning to the parent screen.
							GameLogic.instance.board.startCountdown();
							child=previous2;
							break;

						case 150:
							if (isFireKey(key))
							{
								GameLogic.setSplashFrames(0);
								GameLogic.instance.board=null;
								// Java evaluates arguments left to right, so both arguments see
								// the same level. With timer 3, isValidSize(4) is called, then
								// timer becomes 4 and 4 is passed.
								child=new GameBoard(GameBoard.isValidSize(options.timer+1), ++options.timer, false);
								options.save();

								// Save new game state
								GameLogic.instance.board.saveState();
							}
							break;

						case 118:
						case 132:
						case 151:
						case 152:
							if (isFireKey(key)) child=previous2;
							break;

						case 157:
						case 165:
						case 168:
							if (isFireKey(key))
							{
								// Deletes stored resource 106, drops the board and resets
								// the level to 0. The level is saved before returning to the main
								// scene.
								ResourceManager.deleteResource(106, null);
								GameLogic.instance.board=null;
								options.timer=0;
								options.save();
								child=Scene.getMainScene();
							}
							break;

					}
				}
			}
			else if (key==64)
			{
				// Backing out needs a target in next. Backing out also cancels a pending exit
				// confirmation.
				if (this.next!=null)
				{
					exitPending=false;
					child=this.next;
				}
			}
			else
			{
				// onKey returns the tag of the page to move to. The five dialog pages form a ring,
				// 56, 58, 60, 62, 64, and back to 56. Each page is rebuilt with the same parent
				// and next, so paging keeps the return target.
				switch (builder.onKey(key))
				{
					case 56:
						child=createOkCancelMenu(previous2, this.next);
						break;
					case 58:
						child=createConfirmMenu(previous2, this.next);
						break;
					case 60:
						child=createTwoChoiceMenu(previous2, this.next);
						break;
					case 62:
						child=createThreeChoiceMenu(previous2, this.next);
						break;
					case 64:
						child=createFourChoiceMenu(previous2, this.next);
						break;
				}
			}

			// If we have a child menu...
			if (child!=null)

				// Switch to it
				GameLogic.instance.setScreen(child);
		}
	}

	/**
	 * The parent is painted first so the menu is drawn over it.
	 */
	public final void paint(SpriteRenderer renderer)
	{
		// If we have a parent screen to show...
		if (previous2!=null)

			// Then paint it first
			previous2.paint(renderer);

		// If we have a menu..
		if (builder!=null)

			// Show it
			builder.paint(renderer);
	}

	/**
	 * An existing main menu is reused without adding buttons. Both paths reselect the play
	 * tag, add soft keys and set the parent.
	 */
	public static Menu2 createMainMenu(Screen2 parent)
	{
		Menu2 child;

		// If there is no main menu...
		if ((child=GameLogic.instance.mainMenu)==null)
		{
			// Create the main menu
			child=new Menu2();
			child.builder=new Menu(15, 6, true);

			// Add scrolling and buttons
			child.builder.scrollCursor(15);
			child.builder.addIconButton(16, 0, 20);
			child.builder.addIconButton(17, 0, 20);
			child.builder.addIconButton(18, 0, 20);
			child.builder.addIconButton(19, 0, 20);
		}

		// Select play button
		child.builder.selectByTag(16);
		child.builder.addSoftKeys(181, -1);
		child.previous2=parent;
		return child;
	}

	private static Menu2 createOptionsMenu(Screen2 parent, Screen2 child)
	{
		Settings options=GameLogic.instance.settings;
		Menu2 menu;

		// Create the options menu
		menu=new Menu2();
		// Three toggle rows, each labelled from its current setting so the label matches the
		// value.
		menu.builder=new Menu(32, 6, true);
		menu.builder.scrollCursor(15);

		// Add toggle buttons
		menu.builder.addIconButton(33, Scene.soundLabels[options.musicOption], 17);
		menu.builder.addIconButton(34, Scene.soundLabels[options.sfxOption], 17);
		menu.builder.addIconButton(35, Scene.hintLabels[options.hintsOption], 17);
		menu.builder.fitWidth();
		menu.builder.addSoftKeys(181, 183);
		menu.previous2=parent;
		menu.next=child;
		return menu;
	}

	private static Menu2 createOkCancelMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu;

		// Create a menu based on the dialog from Scene
		menu=new Menu2();
		// Arguments are this page's tag, its text, then the previous and next tags in the
		// five-page ring.
		menu.builder=Scene.buildMenuCode(56, 57, 64, 58, true);
		menu.next=child;
		menu.previous2=parent;
		return menu;
	}

	private static Menu2 createConfirmMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu;

		// Create a menu based on the dialog from Scene
		menu=new Menu2();
		menu.builder=Scene.buildMenuCode(58, 59, 56, 60, true);
		menu.next=child;
		menu.previous2=parent;
		return menu;
	}

	private static Menu2 createTwoChoiceMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu;

		// Create a menu based on the dialog from Scene
		menu=new Menu2();
		menu.builder=Scene.buildMenuCode(60, 61, 58, 62, true);
		menu.next=child;
		menu.previous2=parent;
		return menu;
	}

	private static Menu2 createThreeChoiceMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu;

		// Create a menu based on the dialog from Scene
		menu=new Menu2();
		menu.builder=Scene.buildMenuCode(62, 63, 60, 64, true);
		menu.next=child;
		menu.previous2=parent;
		return menu;
	}

	private static Menu2 createFourChoiceMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu;

		// Create a menu based on the dialog from Scene
		menu=new Menu2();
		menu.builder=Scene.buildMenuCode(64, 65, 62, 56, true);
		menu.next=child;
		menu.previous2=parent;
		return menu;
	}

	private static Menu2 createExitMenu(Screen2 parent, Screen2 child)
	{
		Menu2 menu=new Menu2();
		// Must follow the constructor, which clears this flag.
		exitPending=true;

		// Create a dialog to show the exit message
		menu.builder=new Menu(40, 4, false);
		menu.builder.addField(Strings.getString(43), 3, -1, 17);
		menu.builder.addSoftKeys(45, 48);
		menu.previous2=parent;
		menu.next=child;
		return menu;
	}

	/**
	 * Show restart game dialog
	 */
	public static Menu2 createRestartMenu(Screen2 parent)
	{
		Menu2 menu=new Menu2();

		// Create dialog menu to show the restart game message
		menu.builder=new Menu(117, 3, false);
		menu.builder.addSprite(417, 17, 5);
		menu.builder.addField(Strings.getString(119), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(118, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	public static Menu2 createResultMenu(Screen2 parent)
	{
		// Bonus flags come from the stored level screen. The cast fails unless that screen is an
		// OptionListener.
		SoundManager.playSound(9, false);
		
		Settings options=GameLogic.instance.settings;
		Menu2 menu;
		OptionListener result;
		int menuSize, bonusRows;
		boolean a, m3, m5;

		// Read the results from the level screen
		result=(OptionListener)GameLogic.instance.levelScreen;
		a=result.prizeSixMissed;
		m3=(result.elapsedTime<300000 && result.mode==3);
		m5=result.prizeSevenEarned;
		
		// Size the menu with two rows for each prize shown
		bonusRows=(a ? 0 : 2)+(m3 ? 2 : 0)+(m5 ? 2 : 0);
		// One extra row holds the progress line, which is shown only when no game is running. With
		// 4 bonus rows and not running: 5+4+1=10.
		menuSize=5+bonusRows+(GameLogic.instance.quickGame ? 0 : 1);
		menu=new Menu2();
		menu.builder=new Menu(120, menuSize, false);
		menu.builder.addField(Strings.getString(121), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1)/2);

		// Add result text for score
		menu.builder.addField(Screen2.replaceAllInt(Strings.getString(147), "%d", OptionListener.resultScore), 3, -1, 17);
		
		// If a new game is not running...
		if(!GameLogic.instance.quickGame)
		{
			// Add result text for progress and add score to highscores.
			options.insertScore();
			menu.builder.addField(Screen2.replaceAllInt(Strings.getString(148), "%d", options.progress), 3, -1, 17);
		}
		
		if (!a)
		{
			menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1)/2);
			// The row order is prize 6, then 8, then 7. Each uses its prize's slot in the parallel
			// tables.
			menu.builder.addLocalizedText(cursorFrames[6], 3, 17);
			menu.builder.addSprite(cursorStepFrames[6], 17, 1);
			OptionListener.playCue(6);
		}
		if (m3)
		{
			menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1)/2);
			menu.builder.addLocalizedText(cursorFrames[8], 3, 17);
			menu.builder.addSprite(cursorStepFrames[8], 17, 1);
			OptionListener.playCue(8);
		}
		if (m5)
		{
			menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1)/2);
			menu.builder.addLocalizedText(cursorFrames[7], 3, 17);
			menu.builder.addSprite(cursorStepFrames[7], 17, 1);
		}
		menu.builder.addIconButton(122, 0, leftSoftKeyAnchor()|0x20);
		if (bonusRows>0)
		{
			// The scroll range spans the bonus rows plus the button. With menuSize 10 and 4 bonus
			// rows, this gives rows 5 to 9.
			menu.builder.setScrollRange(menuSize-1-bonusRows, menuSize-1, 70);

			// Scroll down to next statistic bonus
			menu.builder.addScroll(-13);
		}
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show next level dialog
	 */
	public static Menu2 createNextLevelMenu(Screen2 parent)
	{
		Settings options=GameLogic.instance.settings;
		Menu2 menu;

		// Create dialog menu to show the next level message
		menu=new Menu2();
		menu.builder=new Menu(143, 2, false);
		// timer+1 is the level number that case 150 will start.
		menu.builder.addField(Screen2.replaceAllInt(Strings.getString(146), "%d", options.timer+1), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(150, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show continue dialog
	 */
	public static Menu2 createContinueMenu(Screen2 parent)
	{
		Menu2 menu;

		// Create dialog to show continue dialog
		menu=new Menu2();
		menu.builder=new Menu(145, 2, false);
		menu.builder.addField(Strings.getString(144), 1, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(151, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show quit dialog
	 */
	public static Menu2 createQuitMenu(Screen2 parent)
	{
		Menu2 menu;

		// Create dialog to show quit message
		menu=new Menu2();
		menu.builder=new Menu(188, 2, false);
		menu.builder.addField(Strings.getString(189), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(151, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show settings dialog
	 */
	public static Menu2 createSettingsMenu(Screen2 parent)
	{
		SoundManager.playSound(8, false);
		
		Settings options;
		Menu2 menu;
		
		// If a new game is not running...
		if(!GameLogic.instance.quickGame)
		{
			// Add score to highscores.
			(options=GameLogic.instance.settings).insertScore();
		}

		// Create the message dialog
		menu=new Menu2();
		menu.builder=new Menu(135, 2, false);
		menu.builder.addField(Strings.getString(134), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(133, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show fail dialog
	 */
	private static Menu2 createFailMenu(Screen2 parent)
	{
		SoundManager.playSound(8, false);

		Menu2 menu;

		// Create the message dialog
		menu=new Menu2();
		menu.builder=new Menu(155, 2, false);
		menu.builder.addField(Strings.getString(156), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(157, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show the help dialog
	 */
	public static Menu2 createHelpMenu(Screen2 parent)
	{
		SoundManager.playSound(8, false);

		Menu2 menu;

		// Creat the message to display
		menu=new Menu2();
		menu.builder=new Menu(163, 2, false);
		menu.builder.addField(Strings.getString(164), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(165, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}
	
	/**
	 * Show the credits dialog
	 */
	public static Menu2 createCreditsMenu(Screen2 parent)
	{
		SoundManager.playSound(8, false);

		Menu2 menu;

		// Creat the message to display
		menu=new Menu2();
		menu.builder=new Menu(166, 2, false);
		menu.builder.addField(Strings.getString(167), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(168, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	/**
	 * Show the level select dialog
	 */
	public static Menu2 createLevelSelectMenu(Screen2 parent, int level)
	{
		Menu2 menu;

		// Create the message to display
		menu=new Menu2();
		menu.builder=new Menu(112, 5, true);
		// The level is shown counting from 1.
		menu.builder.addField(Screen2.replaceAllInt(Strings.getString(139), "%i", level+1), 3, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(3));
		menu.builder.addIconButton(140, 0, 20);
		menu.builder.addIconButton(141, 0, 20);
		menu.previous2=parent;
		menu.builder.addSoftKeys(181, -1);
		return menu;
	}

	/**
	 * Show the counter for the next prize
	 */
	public static Menu2 createCounterMenu(Screen2 parent, int prize)
	{
		Menu2 menu;
		Settings options;

		// Increase the counter for the prize
		menu=new Menu2();
		menu.builder=new Menu(169, 5, false);
		options=GameLogic.instance.settings;
		// The count goes up before it is drawn. The step frame is used unless the count is still 0
		// after the increment.
		options.counts[prize]++;

		// Create dialog to display the counter info
		menu.builder.addField(Strings.getString(170), 1, -1, 17);
		menu.builder.addLocalizedText(cursorFrames[prize], 3, 17);
		menu.builder.addSprite((options.counts[prize]!=0 ? cursorStepFrames[prize] : cursorStaticFrames[prize]), 17, 1);
		menu.builder.addField(Strings.getString(cursorAltFrames[prize]), 1, -1, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(132, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}

	public static Menu2 createTextMenu(Screen2 parent, int size, int text)
	{
		Menu2 menu;

		// Create dialog to display the text
		menu=new Menu2();
		menu.builder=new Menu(size, 3, false);
		menu.builder.addField(Strings.getString(text), 1, 6, 17);
		menu.builder.scrollCursor(SpriteRenderer.getFontHeight(1));
		menu.builder.addIconButton(132, 0, Screen2.leftSoftKeyAnchor()|0x20);
		menu.previous2=parent;
		return menu;
	}
	
}
