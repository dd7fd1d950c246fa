/*
 * Builds the front-end menu screens and turns menu choices into screen changes. Static factories
 * each create a Scene, fill its Menu with rows identified by tag and text id, and usually set next
 * to the screen to return to. keyPressed and handleCommand map the selected tag, or the page id
 * returned by Menu.onKey, to a new screen stored in previous and passed to
 * GameLogic.instance.setScreen. update animates a panel, a strip and walker sprites held in
 * GameLogic statics, and paint draws them under the menu. Every constructor call clears
 * exitPromptShown and languageMenuShown, so factories that need a flag set it after constructing.
 */
package unnamed;

public final class Scene extends Screen2 {
   /**
    * Rows of this scene; paint, update, keyPressed and handleCommand all dereference it, so each
    * factory assigns it before returning the scene.
    */
   public Menu menu;
   /**
    * True makes update slide the panel in and then shrink the strip; false first grows the strip
    * back to 174 and then slides the panel out.
    */
   public boolean slideIn;
   /**
    * Set by createExitScene and startGame; update starts the menu track once this is true and the
    * game is not hidden.
    */
   public static boolean musicAllowed = false;
   /**
    * Text ids indexed by Settings.speed in 0..3; createOptions clamps speed to 3 so the index
    * stays inside the four entries.
    */
   public static int[] speedLabels = new int[]{25, 26, 27, 28};
   /**
    * Indexed by Settings.difficulty, which keyPressed keeps within 0..2.
    */
   public static int[] difficultyLabels = new int[]{29, 30, 31};
   /**
    * Indexed by the 0/1 music and effects flags; hintLabels uses the same two ids for the hint
    * flag.
    */
   public static int[] soundLabels = new int[]{52, 53};
   public static int[] hintLabels = new int[]{52, 53};
   /**
    * The four slot tables are indexed by slot 0..8; stage page 1 shows slots 0-2, page 2 slots 3-5
    * and page 3 slots 6-8.
    */
   public static int[] slotTitles = new int[]{80, 81, 82, 87, 88, 89, 94, 95, 96};
   public static int[] slotTexts = new int[]{83, 84, 85, 90, 91, 92, 97, 98, 99};
   public static int[] slotDoneIcons = new int[]{91, 95, 99, 92, 96, 100, 93, 97, 101};
   /**
    * addSlot picks the icon from this table when counts[index] is zero and from slotDoneIcons
    * otherwise.
    */
   public static int[] slotOpenIcons = new int[]{90, 94, 98, 90, 94, 98, 90, 94, 98};
   /**
    * True only while the last built scene is text page 6; update checks it before testing the
    * cheat code.
    */
   public static boolean versionPageShown = false;
   /**
    * While true, the back key on a scene without next stops the game instead of opening help.
    */
   public static boolean exitPromptShown = false;
   /**
    * While true, keyPressed ignores key 64 completely.
    */
   public static boolean languageMenuShown = false;
   /**
    * Time of the last press on a sound or hint row, shared by tags 33, 34 and 35; 0 means no press
    * yet.
    */
   public long lastKeyTime = 0L;
   /**
    * Keeps update from starting the menu track a second time.
    */
   public static boolean musicStarted = false;

   /**
    * The main menu is built only when GameLogic.instance.mainScene is null. inMenu is
    * set on every call, including when the scene is reused.
    */
   public static Scene getMainScene() {
      Scene scene = GameLogic.instance.mainScene;
      GameLogic.inMenu = true;
      if(scene == null) {
         scene = new Scene(true);
         // The six buttons carry tags 7, 9, 10, 12, 13 and 14, which handleCommand maps to
         // options, high score, the first level page, the sound screen, the first text page and
         // help.
         scene.menu = new Menu(65, 68, 130, 130, 8, true);
         scene.menu.addIconButton(7, 0, 20);
         scene.menu.addIconButton(9, 0, 20);
         scene.menu.addIconButton(10, 0, 20);
         scene.menu.addIconButton(12, 0, 20);
         scene.menu.addIconButton(13, 0, 20);
         scene.menu.addIconButton(14, 0, 20);
         scene.menu.addSoftKeys(181, 182);
      }

      return scene;
   }

   private static Scene createOptions(Screen2 previous) {
      Settings slot = GameLogic.instance.settings;
      // speedLabels has four entries, so a stored speed above 3 would index past its end; the
      // clamped value is written back into the settings.
      if(slot.speed > 3) {
         slot.speed = 3;
      }

      Scene scene = new Scene(true);
      scene.menu = new Menu(65, 68, 130, 130, 7, true);
      scene.menu.addLocalizedText(20, 3, 17);
      // Tag 24 starts a quick game that uses the speed and difficulty chosen on this screen.
      scene.menu.addIconButton(24, 0, 33);
      scene.menu.scrollCursor(15);
      // The two flags are false at the lowest and the highest value respectively; for example,
      // speed 0 passes false, true, and keyPressed recomputes them the same way on each change.
      scene.menu.addButton(22, speedLabels[slot.speed], 17, slot.speed != 0, slot.speed != 3);
      scene.menu.addButton(23, difficultyLabels[slot.difficulty], 17, slot.difficulty != 0, slot.difficulty != 2);
      scene.menu.addLocalizedText(180, 1, 17);
      scene.menu.fitWidth();
      scene.menu.addSoftKeysFlagged(181, 183, true, false);
      scene.next = previous;
      return scene;
   }

   /**
    * Rows 33, 34 and 35 flip music, effects and the hint flag in handleCommand, and row 36 opens
    * the info screen.
    */
   private static Scene createMusicToggle(Screen2 previous) {
      // An existing GameLogic.instance.soundScene is reused: only its three values are refreshed. Soft
      // keys are added on either path.
      Scene scene = GameLogic.instance.soundScene;
      Settings slot = GameLogic.instance.settings;
      if(scene != null) {
         scene.menu.getByTag(33).setTextId(soundLabels[slot.musicOption]);
         scene.menu.getByTag(34).setTextId(soundLabels[slot.sfxOption]);
         scene.menu.getByTag(35).setTextId(hintLabels[slot.hintsOption]);
      } else {
         scene = new Scene(true);
         scene.menu = new Menu(65, 68, 130, 130, 7, true);
         scene.menu.addLocalizedText(32, 2, 17);
         scene.menu.scrollCursor(SpriteRenderer.getFontHeight(2));
         scene.menu.addIconButton(33, soundLabels[slot.musicOption], 17);
         scene.menu.addIconButton(34, soundLabels[slot.sfxOption], 17);
         scene.menu.addIconButton(35, hintLabels[slot.hintsOption], 17);
         scene.menu.addIconButton(36, 0, 17);
         scene.menu.fitWidth();
      }

      scene.menu.addSoftKeys(181, 183);
      scene.next = previous;
      return scene;
   }

   /**
    * Same screen as createMusicToggle, reached through tag 195, but with only the music and
    * effects rows and room for 5 items instead of 7.
    */
   private static Scene createSoundToggle(Screen2 previous) {
      Scene scene = GameLogic.instance.soundScene;
      Settings slot = GameLogic.instance.settings;
      if(scene != null) {
         scene.menu.getByTag(33).setTextId(soundLabels[slot.musicOption]);
         scene.menu.getByTag(34).setTextId(soundLabels[slot.sfxOption]);
      } else {
         scene = new Scene(true);
         scene.menu = new Menu(65, 68, 130, 130, 5, true);
         scene.menu.addLocalizedText(32, 2, 17);
         scene.menu.scrollCursor(SpriteRenderer.getFontHeight(2));
         scene.menu.addIconButton(33, soundLabels[slot.musicOption], 17);
         scene.menu.addIconButton(34, soundLabels[slot.sfxOption], 17);
         scene.menu.fitWidth();
      }

      scene.menu.addSoftKeys(181, 183);
      scene.next = previous;
      return scene;
   }

   /**
    * Builds one page of the text pages. compact uses the small Menu constructor and skips the
    * heading row. prevId and nextId are the ids Menu.onKey returns when paging, and keyPressed
    * maps them back to the page factories.
    */
   public static Menu buildMenuCode(int titleId, int textId, int prevId, int nextId, boolean compact) {
      Menu result = compact?new Menu(54, 3, false):new Menu(65, 63, 170, 150, 4, false);
      if(!compact) {
         result.addLocalizedText(54, 2, 20);
         result.scrollCursor(15);
      }

      result.addLocalizedText(titleId, 2, 17);
      result.scrollCursor(1);
      // Only titles 68 and 69 get "%s" replaced by the application's MIDlet-Version property; all
      // other titles use the text unchanged.
      if(titleId != 69 && titleId != 68) {
         result.addField(Strings.getString(textId), 1, 6, 20);
      } else {
         result.addField(Screen2.replaceAll(Strings.getString(textId), "%s", Screen.getProperty("MIDlet-Version")), 1, 6, 20);
      }

      result.addSoftKeys(-1, 185);
      result.setPages(prevId, nextId);
      return result;
   }

   /**
    * A two-button prompt whose tags 3 and 4 start the game with sound on or off. exitPromptShown
    * is set after the constructor, which clears it.
    */
   private static Scene createExitScene() {
      Scene.musicAllowed = true;
      Scene scene = new Scene(false);
      exitPromptShown = true;
      scene.menu = new Menu(1, 5, true);
      scene.menu.addField(Strings.getString(2), 3, 3, 17);
      scene.menu.addIconButton(3, 0, 17);
      scene.menu.addIconButton(4, 0, 17);
      scene.menu.addSoftKeys(181, 182);
      return scene;
   }

   /**
    * Lists one button per language, tagged from LanguageTable.langIds. handleCommand switches the
    * locale for tags -103 and -102, keeps it for -101, and then shows the prompt from
    * createExitScene. The flag is set after construction so that the back key is ignored here.
    */
   public static Scene createSplash() {
      Scene scene = new Scene(false);
      languageMenuShown = true;
      scene.menu = new Menu(222, 5, true);

      for(int i = 0; i < LanguageTable.langNames.length; ++i) {
         scene.menu.addNamedButton(LanguageTable.langNames[i], LanguageTable.langIds[i], 0, 17);
      }

      scene.menu.addSoftKeys(181, -1);
      return scene;
   }

   /**
    * Pages 1 to 6 form a ring through setPages. Page 1 has previous 69 and next 58, so paging back
    * from page 1 reaches page 6, and page 6's next, 56, returns to page 1. keyPressed passes its
    * own next when paging, so the back key still returns to the screen that opened the first page.
    */
   private static Scene createPage1(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = buildMenuCode(56, 57, 69, 58, false);
      scene.next = previous;
      return scene;
   }

   private static Scene createPage2(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = buildMenuCode(58, 59, 56, 60, false);
      scene.next = previous;
      return scene;
   }

   private static Scene createPage3(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = buildMenuCode(60, 61, 58, 62, false);
      scene.next = previous;
      return scene;
   }

   private static Scene createPage4(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = buildMenuCode(62, 63, 60, 64, false);
      scene.next = previous;
      return scene;
   }

   private static Scene createPage5(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = buildMenuCode(64, 65, 62, 69, false);
      scene.next = previous;
      return scene;
   }

   private static Scene createPage6(Screen2 previous) {
      Scene scene = new Scene(false);
      // Set after the constructor, because the constructor clears it; it enables the cheat check
      // in update only while this page is current.
      versionPageShown = true;
      scene.menu = buildMenuCode(69, 70, 64, 56, false);
      scene.next = previous;
      return scene;
   }

   /**
    * The menu gets one extra row for each non-zero count in the settings. Text 72 has "%i"
    * replaced by timer + 1, so timer 0 shows 1. Tag 74 appears only while resource 106 exists. Tag
    * 75 starts a new game when that resource is absent and otherwise opens the confirmation screen
    * from createCredits.
    */
   private static Scene createHighScore(Screen2 previous) {
      Settings slot = GameLogic.instance.settings;
      int badges = slot.countNonZero();
      Scene scene = new Scene(true);
      scene.menu = new Menu(65, 68, 130, 130, 7 + badges, true);
      scene.menu.addLocalizedText(71, 2, 20);
      scene.menu.scrollCursor(15);
      String text = Screen2.replaceAllInt(Strings.getString(72), "%i", slot.timer + 1);
      scene.menu.addText(text, 3, 20);
      scene.menu.addLocalizedText(73, 3, 20);
      if(badges != 0) {
         scene.menu.addBadges(20, 1);
      }

      if(ResourceManager.exists(106)) {
         scene.menu.addIconButton(74, 0, 40);
      }

      scene.menu.addIconButton(75, 0, 40);
      scene.menu.addSoftKeys(181, 183);
      scene.next = previous;
      return scene;
   }

   /**
    * Adds three rows: title, trailing icon and text field. createLevelMenu reserves exactly three
    * rows for each slot for this reason.
    */
   private void addSlot(int index, Settings slot) {
      menu.addLocalizedText(slotTitles[index], 3, 20);
      menu.addTrailing(slot.counts[index] == 0?slotOpenIcons[index]:slotDoneIcons[index]);
      menu.addField(Strings.getString(slotTexts[index]), 1, -1, 20);
   }

   /**
    * Negative slot indices are skipped. With all three slots shown, hidden is 0, the menu holds 13
    * items and the scroll range is 3..11. With one slot missing, hidden is 3, giving 10 items and
    * range 3..8. The range starts at 3, the number of heading rows added before the slots.
    */
   private static Scene createLevelMenu(Screen2 previous, int titleId, int first, int second, int third, int prevId, int nextId) {
      // three rows are dropped for every slot that is not shown
      int hidden = 3 * ((first >= 0?0:1) + (second >= 0?0:1) + (third >= 0?0:1));
      Settings slot = GameLogic.instance.settings;
      Scene scene = new Scene(false);
      scene.menu = new Menu(45, 63, 189, 175, 13 - hidden, true);
      scene.menu.addLocalizedText(76, 2, 17);
      scene.menu.scrollCursor(5);
      scene.menu.addLocalizedText(78, 3, 17);
      scene.menu.addLocalizedText(titleId, 2, 17);
      scene.menu.scrollCursor(5);
      if(first >= 0) {
         scene.addSlot(first, slot);
      }

      if(second >= 0) {
         scene.addSlot(second, slot);
      }

      if(third >= 0) {
         scene.addSlot(third, slot);
      }

      scene.menu.setScrollRange(3, 11 - hidden, 5 * SpriteRenderer.getFontHeight(3));
      scene.menu.addSoftKeys(-1, 185);
      scene.menu.setPages(prevId, nextId);
      scene.next = previous;
      return scene;
   }

   /**
    * The four level pages form a ring through setPages: 79 to 86 to 93 to 100 and back to 79.
    */
   private Scene createStage1(Screen2 previous) {
      return createLevelMenu(previous, 79, 0, 1, 2, 100, 86);
   }

   private Scene createStage2(Screen2 previous) {
      return createLevelMenu(previous, 86, 3, 4, 5, 79, 93);
   }

   private Scene createStage3(Screen2 previous) {
      return createLevelMenu(previous, 93, 6, 7, 8, 86, 100);
   }

   /**
    * The fourth page has no slots, only the headings and a separator, so it uses the full 13-item
    * size without a scroll range.
    */
   private static Scene createStage4(Screen2 previous) {
      Scene scene = new Scene(false);
      scene.menu = new Menu(45, 63, 189, 175, 13, true);
      scene.menu.addLocalizedText(76, 2, 17);
      scene.menu.scrollCursor(5);
      scene.menu.addLocalizedText(78, 3, 17);
      scene.menu.addLocalizedText(100, 2, 17);
      scene.menu.scrollCursor(5);
      scene.menu.addSeparator(5);
      scene.menu.setPages(93, 79);
      scene.menu.addSoftKeys(-1, 185);
      scene.next = previous;
      return scene;
   }

   /**
    * Confirmation layout: tag 49 deletes resource 106 and resets the settings, then falls through
    * to 50, which goes back. Preselecting 50 means an immediate action key only returns.
    */
   private static Scene createInfo(Screen2 previous) {
      Scene scene = new Scene(true);
      scene.menu = new Menu(65, 68, 130, 130, 6, true);
      scene.menu.addLocalizedText(37, 2, 17);
      scene.menu.scrollCursor(15);
      scene.menu.addField(Strings.getString(38), 1, -1, 17);
      scene.menu.scrollCursor(SpriteRenderer.getFontHeight(1));
      scene.menu.addIconButton(49, 0, 17);
      scene.menu.addIconButton(50, 0, 17);
      scene.menu.selectByTag(50);
      scene.menu.addSoftKeys(181, 183);
      scene.menu.fitWidth();
      scene.next = previous;
      return scene;
   }

   /**
    * Tag 46 starts a new game from level 0 and saves cleared progress. Tag 47, which is
    * preselected, only returns.
    */
   private static Scene createCredits(Screen2 previous) {
      Scene scene = new Scene(true);
      scene.menu = new Menu(65, 68, 130, 130, 6, true);
      scene.menu.addLocalizedText(41, 2, 17);
      scene.menu.scrollCursor(15);
      scene.menu.addField(Strings.getString(44), 1, -1, 17);
      scene.menu.scrollCursor(SpriteRenderer.getFontHeight(1));
      scene.menu.addIconButton(46, 0, 17);
      scene.menu.addIconButton(47, 0, 17);
      scene.menu.selectByTag(47);
      scene.menu.addSoftKeys(181, 183);
      scene.menu.fitWidth();
      scene.next = previous;
      return scene;
   }

   /**
    * Tag 45 stops the game and then falls through to 48, which is preselected and returns to next.
    */
   private static Scene createHelp(Screen2 previous) {
      Scene scene = new Scene(true);
      scene.menu = new Menu(65, 68, 130, 130, 6, true);
      scene.menu.addLocalizedText(39, 2, 17);
      scene.menu.scrollCursor(15);
      scene.menu.addField(Strings.getString(42), 1, -1, 17);
      scene.menu.scrollCursor(SpriteRenderer.getFontHeight(1));
      scene.menu.addIconButton(45, 0, 17);
      scene.menu.addIconButton(48, 0, 17);
      scene.menu.selectByTag(48);
      scene.menu.addSoftKeys(181, 183);
      scene.menu.fitWidth();
      scene.next = previous;
      return scene;
   }

   /**
    * Allows menu music, prefetches sound 0 and frame 693, and returns a builder that plays
    * animation 93/693 on fill colour 0 with music 0 before moving to IntroScreen.
    */
   private static SceneBuilder startGame() {
      Scene.musicAllowed = true;
      SoundManager.prefetch(0);
      SpriteRenderer.preloadFrame(693);
      return new SceneBuilder(new Animation(93, 693), 0).setFillColor(0).setMusicId(0).setNextScreen(new IntroScreen());
   }

   /**
    * Resets the three page flags so that a new scene starts without them. Frames 77 and 79 are
    * drawn by paint, and preloading them here readies them before the first paint.
    */
   private Scene(boolean slideIn) {
      exitPromptShown = false;
      languageMenuShown = false;
      this.menu = null;
      this.slideIn = slideIn;
      this.interval = 70;
      SpriteRenderer.preloadFrame(76);
      SpriteRenderer.preloadFrame(77);
      SpriteRenderer.preloadFrame(138);
      SpriteRenderer.preloadFrame(79);
      SpriteRenderer.preloadFrame(80);
      SpriteRenderer.preloadFrame(321);
      versionPageShown = false;
   }

   public final void hide() {
   }

   /**
    * Draws only the first three walker slots. A frame of -1 marks a free slot, and frames 0..5 map
    * to sprite frames 158..163 on row 197.
    */
   private static void emitSprites(SpriteRenderer renderer) {
      for(int i = 0; i < 3; ++i) {
         if(GameLogic.walkerFrames[i] >= 0) {
            renderer.drawFrame(158 + GameLogic.walkerFrames[i], GameLogic.walkerX[i], 197, 3);
         }
      }

   }

   /**
    * Drawing runs back to front: background, panel at stripTop, the frame at slideX, the tower row
    * and grid, walkers and the header frame, with the menu painted last so it sits on top.
    */
   public final void paint(SpriteRenderer renderer) {
      this.drawBackground(renderer);
      drawPanel(renderer, 234, GameLogic.stripTop, 174);
      renderer.drawFrame(79, GameLogic.slideX, 197, 40);
      drawRow(renderer, 254, 2, 197);
      drawGrid(renderer, 254, 2, 197, 6, GameLogic.towerTiles);
      emitSprites(renderer);
      renderer.drawFrame(77, 160, 3, 17);
      this.menu.paint(renderer);
   }

   /**
    * The order of checks matters. The language-menu guard comes first, then action keys go to
    * handleCommand, then key 64 goes back to next, or stops the game at the prompt, or opens help.
    * Only after that do the other keys adjust options and paging.
    */
   public final void keyPressed(int key) {
      if(languageMenuShown && key == 64) {
         ;
      } else {
         if(isActionKey(key)) {
            this.handleCommand(this.menu.getSelectedTag());
            return;
         }

         if(key == 64) {
            if(this.next != null) {
               GameLogic.instance.setScreen(this.next);
               return;
            }

            if(exitPromptShown) {
               GameLogic.instance.stop();
               return;
            }

            GameLogic.instance.setScreen(createHelp(this));
            return;
         }

         int tag = this.menu.getSelectedTag();
         Settings slot = GameLogic.instance.settings;
         Button item;
         // On the speed row each key press rewrites the label and flags and saves the settings,
         // even when the key changes nothing. The bound checks keep speed in 0..3, so a right
         // press at 3 leaves it at 3.
         if(tag == 22) {
            if(isRightKey(key) && slot.speed < 3) {
               slot.speed = (slot.speed + 1) % 4;
            }

            if(isLeftKey(key) && slot.speed > 0) {
               slot.speed = (slot.speed - 1) % 4;
            }

            item = this.menu.getSelected();
            item.setSecondaryTextId(speedLabels[slot.speed], slot.speed != 0, slot.speed != 3);
            slot.save();
         } else if(tag == 23) {
            if(isRightKey(key) && slot.difficulty < 2) {
               slot.difficulty = (slot.difficulty + 1) % 3;
            }

            if(isLeftKey(key) && slot.difficulty > 0) {
               slot.difficulty = (slot.difficulty - 1) % 3;
            }

            item = this.menu.getSelected();
            item.setSecondaryTextId(difficultyLabels[slot.difficulty], slot.difficulty != 0, slot.difficulty != 2);
            slot.save();
         }

         // Menu.onKey returns a page id when paging. The new page receives this.next rather than
         // this scene, so the chain of pages shares a single return target.
         switch(this.menu.onKey(key)) {
         case 56:
            this.previous = createPage1(this.next);
            break;
         case 58:
            this.previous = createPage2(this.next);
            break;
         case 60:
            this.previous = createPage3(this.next);
            break;
         case 62:
            this.previous = createPage4(this.next);
            break;
         case 64:
            this.previous = createPage5(this.next);
            break;
         case 69:
            this.previous = createPage6(this.next);
            break;
         case 79:
            this.previous = this.createStage1(this.next);
            break;
         case 86:
            this.previous = this.createStage2(this.next);
            break;
         case 93:
            this.previous = this.createStage3(this.next);
            break;
         case 100:
            this.previous = createStage4(this.next);
         }

         if(this.previous != null) {
            GameLogic.instance.setScreen(this.previous);
         }

      }
   }

   /**
    * Each case stores the screen to switch to in previous, and the shared tail shows it. Cases
    * that only change settings leave previous untouched. Cases 45/199 and 49 fall through on
    * purpose to the case below them, which returns to next.
    */
   private void handleCommand(int tag) {
      Settings slot = GameLogic.instance.settings;
      switch(tag) {
      // The two locale cases clear the string cache before switching, so later lookups load text
      // for the new language.
      case -103:
         Strings.clearCache();
         ResourceManager.setLocale(LanguageTable.langCodes[2]);
         this.previous = createExitScene();
         break;
      case -102:
         Strings.clearCache();
         ResourceManager.setLocale(LanguageTable.langCodes[1]);
         this.previous = createExitScene();
         break;
      case -101:
         this.previous = createExitScene();
         break;
      // Choice 3 starts with both sound flags set to 1, which turns effects and music on; choice
      // 4 starts with both off.
      case 3:
         slot.musicOption = 1;
         slot.sfxOption = 1;
         SoundManager.setMusicMuted(false);
         SoundManager.setSfxMuted(false);
         this.previous = startGame();
         break;
      case 4:
         slot.musicOption = 0;
         slot.sfxOption = 0;
         this.previous = startGame();
         break;
      case 6:
         this.previous = getMainScene();
         break;
      case 7:
      case 8:
         this.previous = createOptions(this);
         break;
      case 9:
         this.previous = createHighScore(this);
         break;
      case 10:
         this.previous = this.createStage1(this);
         break;
      case 12:
         this.previous = createMusicToggle(this);
         break;
      case 13:
         this.previous = createPage1(this);
         break;
      case 14:
         this.previous = createHelp(this);
         break;
      case 24:
         // Starting a quick game leaves menu mode, resets and stops menu sound, and hands the
         // chosen speed and difficulty to OptionListener.
         GameLogic.inMenu = false;
         SoundManager.resetState();
         GameLogic.setSplashFrames(0);
         SoundManager.stopTrack(1);
         this.previous = new OptionListener(slot.speed, slot.difficulty);
         GameLogic.instance.quickGame = true;
         break;
      case 33:
         // ignore presses that follow the previous one within 300 ms
         if(lastKeyTime != 0L) {
            long timeDelta = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            if(timeDelta < 300L) {
               return;
            }
         } else {
            lastKeyTime = System.currentTimeMillis();
         }
         // musicOption and sfxOption are 0/1 flags where 0 means the sound is muted, and the same
         // value picks the label from soundLabels.
         slot.musicOption = 1 - slot.musicOption;
         this.menu.getSelected().setTextId(soundLabels[slot.musicOption]);
         SoundManager.setMusicMuted(slot.musicOption == 0);
         break;
      case 34:
         if (lastKeyTime != 0L) {
            long timeDelta = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            if (timeDelta < 300L) {
               return;
            }
         } else {
            lastKeyTime = System.currentTimeMillis();
         }
         slot.sfxOption = 1 - slot.sfxOption;
         this.menu.getSelected().setTextId(soundLabels[slot.sfxOption]);
         SoundManager.setSfxMuted(slot.sfxOption == 0);
         break;
         case 35:
         if (lastKeyTime != 0L) {
            long timeDelta = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            if (timeDelta < 300L) {
               return;
            }
         } else {
            lastKeyTime = System.currentTimeMillis();
         }
            // lives toggles between 0 and 1, picks the hintLabels entry and is saved, unlike the
            // two flags above.
            slot.hintsOption = (slot.hintsOption + 1) % 2;
            this.menu.getSelected().setTextId(hintLabels[slot.hintsOption]);
            slot.save();
            break;
      case 36:
         this.previous = createInfo(this);
         break;
      case 45:
      case 199:
         GameLogic.instance.stop();
      case 48:
         this.previous = this.next;
         break;
      case 46:
         // Starts a fresh board from level 0 and saves the cleared progress and timer, so the new
         // game is stored.
         GameLogic.inMenu = false;
         SoundManager.resetState();
         GameLogic.setSplashFrames(0);
         SoundManager.stopTrack(1);
         this.previous = new GameBoard(false, 0, true);
         GameLogic.instance.quickGame = false;
         GameBoard.levelIndex = 0;
         slot.progress = 0;
         slot.timer = 0;
         slot.save();
         break;
      case 47:
         this.previous = this.next;
         break;
      case 49:
         ResourceManager.deleteResource(106, null);
         slot.reset();
      case 50:
         this.previous = this.next;
         break;
      case 55:
      case 77:
         this.previous = this.next;
         break;
      case 74:
         GameLogic.inMenu = false;
         SoundManager.resetState();
         GameLogic.setSplashFrames(0);
         SoundManager.stopTrack(1);
         // Continues from the saved timer value. loadState runs on GameLogic.instance.board after
         // the new GameBoard is built.
         this.previous = new GameBoard(GameBoard.isValidSize(GameLogic.instance.settings.timer), GameLogic.instance.settings.timer, false);
         GameLogic.instance.board.loadState();
         GameLogic.instance.quickGame = false;
         break;
      case 75:
         // Without resource 106 there is nothing to continue, so tag 75 starts a new game
         // directly; otherwise it asks first through the createCredits screen.
         if(!ResourceManager.exists(106)) {
            GameLogic.inMenu = false;
            SoundManager.resetState();
            SoundManager.stopTrack(1);
            this.previous = new GameBoard(false, 0, true);
            GameBoard.levelIndex = 0;
            GameLogic.instance.quickGame = false;
            slot.progress = 0;
            slot.timer = 0;
            slot.save();
         } else {
            this.previous = createCredits(this);
         }
         break;
      case 193:
         checkDemoLink();
         break;
      // Goes back to next when there is one; otherwise it falls back to a fresh board from
      // createResumeScene.
      case 194:
         SoundManager.stopTrack(1);
         this.previous = this.next;
         if (this.previous == null) {
            this.previous = createResumeScene();
         }
         break;
      case 195:
         this.previous = createSoundToggle(this);
         break;
      case 196:
         this.previous = createPage6(this);
         break;
      case 197:
         this.previous = createHelp(this);
         break;
      case 198:
         checkDemoLink();
      }

      if(this.previous != null) {
         GameLogic.instance.setScreen(this.previous);
      }

   }

   /**
    * Opens the URL in the DemoLink property. The game stops only when openUrl returns true, and
    * any exception is swallowed so the menu stays up.
    */
   private static void checkDemoLink() {
      try {
         String link = Screen.getProperty("DemoLink");
         if(Screen.openUrl(link)) {
            GameLogic.instance.stop();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Resets the level index, progress and timer, stops track 1 and returns a fresh board; unlike
    * tags 46 and 75, it does not call slot.save().
    */
   private static Screen2 createResumeScene() {
      Settings slot = GameLogic.instance.settings;
      SoundManager.stopTrack(1);
      GameBoard.levelIndex = 0;
      GameLogic.instance.quickGame = false;
      slot.progress = 0;
      slot.timer = 0;
      return new GameBoard(false, 0, true);
   }

   public final void update() {
      int tag;
      // tutorialMode is true only while the speed or difficulty row of the options screen is
      // selected.
      LabelItem.tutorialMode = (tag = this.menu.getSelectedTag()) == 22 || tag == 23;
      if(versionPageShown && GameLogic.matchesLongCheat(26705920)) {
         System.out.println("Cheat Available");
         GameLogic.started = true;
      }

      if(this.slideIn) {
         // slide the panel in, then shrink the slot bar
         if(GameLogic.slideX != 242) {
            // The slide-in speed drops by 3 each tick with a floor of 3. An overshoot sets the
            // speed to 242 minus slideX, so from 240 at speed 3 the panel reaches 243, gets speed
            // -1 and lands exactly on 242 on the next tick.
            GameLogic.slideX += GameLogic.slideSpeed;
            GameLogic.slideSpeed -= 3;
            if(GameLogic.slideX >= 242) {
               GameLogic.slideSpeed = 242 - GameLogic.slideX;
            } else if(GameLogic.slideSpeed < 3) {
               GameLogic.slideSpeed = 3;
            }
         } else if(GameLogic.stripTop != 0) {
            // After the panel arrives, the strip shrinks by 20 per tick; from 174 it reaches 0
            // after 9 ticks thanks to the clamp.
            GameLogic.stripTop -= 20;
            if(GameLogic.stripTop < 0) {
               GameLogic.stripTop = 0;
            }
         }

         // When randomInt(20) returns 0, the first free walker slot gets a random starting frame;
         // if no slot is free, nothing spawns.
         if(randomInt(20) == 0) {
            for(int i = 0; i < GameLogic.walkerFrames.length; ++i) {
               if(GameLogic.walkerFrames[i] < 0) {
                  GameLogic.walkerFrames[i] = randomInt(6);
                  break;
               }
            }
         }
      } else if(GameLogic.stripTop < 174) {
         // When sliding out, the strip first grows back to 174; only then does the panel move
         // left.
         GameLogic.stripTop += 20;
         if(GameLogic.stripTop > 174) {
            GameLogic.stripTop = 174;
         }
      } else if(GameLogic.slideX != 0) {
         // The panel accelerates by 3 per tick up to 30. On reaching 0 the speed is set back to
         // 30, the speed the next slide-in starts from.
         GameLogic.slideSpeed += 3;
         GameLogic.slideX -= GameLogic.slideSpeed;
         if(GameLogic.slideSpeed > 30) {
            GameLogic.slideSpeed = 30;
         }

         if(GameLogic.slideX < 0) {
            GameLogic.slideX = 0;
            GameLogic.slideSpeed = 30;
         }
      }

      for(int i = 0; i < GameLogic.walkerFrames.length; ++i) {
         if(GameLogic.walkerFrames[i] >= 0) {
            // Each active walker cycles frames 0..5 and moves 5 pixels per tick. Past x 325 its
            // slot is freed and its x reset to 0 for the next spawn.
            GameLogic.walkerFrames[i] = (GameLogic.walkerFrames[i] + 1) % 6;
            GameLogic.walkerX[i] += 5;
            if(GameLogic.walkerX[i] > 325) {
               GameLogic.walkerFrames[i] = -1;
               GameLogic.walkerX[i] = 0;
            }
         }
      }

      // Music starts once, on the first tick where the track is enabled and the game is shown;
      // musicStarted keeps later ticks from restarting it.
      if(musicAllowed && !GameLogic.hidden && !musicStarted) {
         SoundManager.playMusic(1, true);
         musicStarted = true;
      }

   }
}
