/*
 * Builds and runs one timed board on a staggered grid, in which a row holds cells only at columns
 * of the same parity. initBoard lays out a diamond lattice of walls and places pieces as negative
 * cell types, with one FlameEffect at each piece's anchor cell. Each update counts the timer down,
 * eases the camera, steps the five shared Cursor objects and advances the flames; a finished flame
 * burns its piece, raises clearedCount and rank, and saves. keyPressed moves the selection between
 * active flames and opens menus. saveState and loadState keep the whole board in resource 106 and
 * must read and write fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static fields (pieces, levelIndex, bonusTicks) are shared by every board instance, and the
 * constructor also registers the board in GameLogic.instance.board.
 */
public final class GameBoard extends Screen2 {

    /**
     * Raised by onPieceTapped, saved and restored; when update sees exactly 30 it bumps it to 31
     * so that notice shows once.
     */
    public static int levelIndex;

    /**
     * Pixel spacing between columns and rows; a cell's screen position is col * 20 - cameraX, row
     * * 10 - cameraY.
     */
    private static final int CELL_W = 20;
    private static final int CELL_H = 10;

    public Settings config;
    /**
     * Top-left corner of the 320 x 240 view in board pixels, always kept between
     * scrollX..maxScrollX and scrollY..maxScrollY by snapCamera.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Where moveCamera is heading; set by setScrollTarget with the same clamping as the camera.
     */
    public int targetX;
    public int targetY;
    /**
     * Lower clamp bounds for camera and target; initBoard sets both to 0.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Upper clamp bounds derived from the grid size so the view never shows past the last column
     * or row.
     */
    public int maxScrollX;
    public int maxScrollY;
    public TextPopup popup;
    /**
     * The popup is drawn only while this is positive; update lowers it by one per tick.
     */
    public int messageTimer;
    public long baseTime;
    public int gridWidth;
    public int gridHeight;
    /**
     * Indexed [col][row]: 0 is empty, 1..15 are wall cells holding diagonal link bits, -10..-1 are
     * piece anchors, -11 marks the other cells a piece covers and -13 marks burned cells.
     */
    public int[][] cellTypes;
    /**
     * Sprite id cached per cell from spriteFor so painting does not re-map types; 0 means nothing
     * is drawn.
     */
    public int[][] cellSprites;
    /**
     * Holds a FlameEffect only at a piece's anchor cell; null everywhere else and after the flame
     * finishes.
     */
    public FlameEffect[][] cellPieces;
    /**
     * 0 accepts selection keys; 1 is set by startCountdown and makes update wait for the current
     * cursor's animation.
     */
    public int phase;
    /**
     * Set to the visible cursor count before initBoard, which hides the cursors past it and then
     * sets this to 5, so every later loop covers all five cursors.
     */
    public int pieceCount;
    public int currentPiece;
    /**
     * Static and rebuilt by each initBoard; all five start on the type-4 anchor cell.
     */
    public static Cursor[] pieces;
    /**
     * Milliseconds left; paintTimer divides by 60000 and 1000 to show minutes and seconds.
     */
    public int timeLeft;
    /**
     * clearedCount / 3, except that clearing the last -1 anchor forces 5; values above 4 end the
     * board.
     */
    public int rank;
    public int clearedCount;
    public int dropCount;
    /**
     * One-shot requests for counter menus that update shows and clears; pendingNotice5 is never
     * cleared by update and latches the time-out notice.
     */
    public boolean pendingNotice4;
    public boolean pendingNotice5;
    public boolean pendingNotice6;
    public boolean pendingNotice7;
    public boolean pendingNotice8;
    public boolean pendingNotice9;
    /**
     * Raised each time a countdown completes; when it reaches 3, update shows a notice and raises
     * it to 4 so the notice fires once. replacePiece resets it to 0.
     */
    public int lockCount;
    /**
     * lastRow holds the cursor's column and lastCol its row, as written by rememberPosition and
     * compared by isSamePosition; -1 matches no cell.
     */
    public int lastRow;
    public int lastCol;
    /**
     * True until the first flame reacts; that flame then pulls the current cursor onto itself.
     */
    public boolean firstMove;
    /**
     * Each makes the first update open a menu and return; the flag is cleared so it happens once.
     */
    public boolean introPending;
    public boolean outroPending;
    /**
     * Starts at 5 plus Screen2.randomInt(20); update lowers it once per flame cell visited, not
     * once per tick, and at 0 forces a flame to react if none has yet.
     */
    public int idleTimer;
    /**
     * While positive, flames with row above gridHeight / 3 and column above gridWidth / 3 are
     * forced to update; each forced update of any flame lowers it, so it can fall below 0.
     */
    public static int bonusTicks;

    /**
     * config.timer must be set before initBoard, which reads it as the difficulty, and pieceCount
     * must be set first because initBoard hides the cursors past it. centerOnPiece must follow
     * initBoard because the cursors are created there.
     */
    public GameBoard(boolean outro, int level, boolean intro) {
        outroPending = outro;
        config = GameLogic.instance.settings;
        GameLogic.instance.board = this;
        baseTime = GameLogic.startTime;
        popup = new TextPopup(0);
        messageTimer = 0;
        config.timer = level;
        // Visible cursors: level 0 gives 2, level 7 gives 2 + 1 = 3, and level 15 or above gives
        // 5.
        pieceCount = level >= 15 ? 5 : 2 + level / 5;
        initBoard();
        // Level 3 gives 120000 + 30000 = 150000 ms, shown as 2:30.
        timeLeft = 120000 + level * 10000;
        firstMove = true;
        introPending = intro;
        clearedCount = 0;
        rank = 0;
        dropCount = 0;
        lockCount = 0;
        pendingNotice6 = false;
        pendingNotice5 = false;
        pendingNotice8 = false;
        pendingNotice9 = false;
        pendingNotice7 = false;
        pendingNotice4 = false;
        lastRow = -1;
        lastCol = -1;
        // Snaps both camera and target onto cursor 0, so moveCamera has nothing to do until the
        // selection changes.
        centerOnPiece(currentPiece);
        bonusTicks = 0;
    }

    /**
     * True only for 5, 10 and 15.
     */
    public static boolean isValidSize(int size) {
        return size == 5 || size == 10 || size == 15;
    }

    // Maps a cell type to the sprite drawn for it.
    private static int spriteFor(int type) {
        // Types with no case, including 0 for empty cells and -11 for a piece's covered cells,
        // fall to the default and share the sprite of -12.
        switch (type) {
            case -13:
                return 73;
            case -12:
                return 72;
            case -10:
                return 48;
            case -9:
                return 49;
            case -8:
                return 50;
            case -7:
                return 53;
            case -6:
                return 54;
            case -5:
                return 55;
            case -4:
                return 51;
            case -3:
                return 52;
            case -2:
                return 56;
            case -1:
                return 47;
            case 1:
                return 68;
            case 2:
                return 69;
            case 3:
                return 64;
            case 4:
                return 70;
            case 5:
                return 62;
            case 6:
                return 65;
            case 7:
                return 57;
            case 8:
                return 71;
            case 9:
                return 67;
            case 10:
                return 63;
            case 11:
                return 60;
            case 12:
                return 66;
            case 13:
                return 59;
            case 14:
                return 58;
            case 15:
                return 61;
            default:
                return 72;
        }
    }

    /**
     * Off-grid positions are ignored, which lets initBoard's diagonal lines start and end outside
     * the grid.
     */
    private void markBlocked(int col, int row) {
        if (col < 0 || col >= gridWidth || row < 0 || row >= gridHeight) {
            return;
        }
        cellTypes[col][row] = 15;
    }

    /**
     * Tests for exactly 15, the value markBlocked writes, so it only recognises walls before
     * clearEdgeBits trims their bits; off-grid gives false.
     */
    private boolean isMarked(int col, int row) {
        if (col < 0 || col >= gridWidth || row < 0 || row >= gridHeight) {
            return false;
        }
        return cellTypes[col][row] == 15;
    }

    /**
     * Off-grid counts as not empty, so no piece can be placed hanging over the edge.
     */
    private boolean isEmpty(int col, int row) {
        return col >= 0 && col < gridWidth && row >= 0 && row < gridHeight
                && cellTypes[col][row] == 0;
    }

    /**
     * Places piece type 0..4 with its anchor at (col, row) and any covered cells in the rows
     * above; if a required cell is not free nothing is written and false is returned. Only the
     * anchor gets a FlameEffect.
     */
    private boolean tryPlacePiece(int type, int col, int row) {
        switch (type) {
            case 0:
                if (isEmpty(col, row)) {
                    // nextRandom(3) picks one of three variants, -10, -9 or -8; currentPieceKind reads
                    // that whole range back as kind 0.
                    cellTypes[col][row] = -10 + nextRandom(3);
                    cellPieces[col][row] = new FlameEffect(col, row, 0);
                    return true;
                }
                break;

            case 1:
                if (isEmpty(col, row) && isEmpty(col + 1, row - 1)) {
                    // Gives one of -7, -6 or -5, the range update checks before burning the
                    // up-right cell written next.
                    cellTypes[col][row] = -7 + nextRandom(3);
                    // The covered cell lies one column right and one row up, which keeps it on the
                    // staggered grid; update later turns it to -13.
                    cellTypes[col + 1][row - 1] = -11;
                    cellPieces[col][row] = new FlameEffect(col, row, 1);
                    return true;
                }
                break;

            case 2:
                if (isEmpty(col, row) && isEmpty(col - 1, row - 1)) {
                    // nextRandom(2) gives -4 or -3, the two values that currentPieceKind reads as kind
                    // 2.
                    cellTypes[col][row] = -4 + nextRandom(2);
                    cellTypes[col - 1][row - 1] = -11;
                    cellPieces[col][row] = new FlameEffect(col, row, 2);
                    return true;
                }
                break;

            case 3:
                if (isEmpty(col, row)) {
                    cellTypes[col][row] = -2;
                    cellPieces[col][row] = new FlameEffect(col, row, 3);
                    return true;
                }
                break;

            case 4:
                // Needs the anchor and three cells above it empty, plus untrimmed walls two
                // columns to each side on the anchor's row. For example at (10, 22) the cells (8,
                // 22) and (12, 22) are walls and (9, 21), (11, 21) and (10, 20) are empty, so the
                // piece fits.
                if (isEmpty(col, row) && isEmpty(col - 1, row - 1)
                        && isEmpty(col + 1, row - 1) && isEmpty(col, row - 2)
                        && isMarked(col - 2, row) && isMarked(col + 2, row)) {
                    // update counts cells of type -1 to decide whether this piece was the last of
                    // its kind.
                    cellTypes[col][row] = -1;
                    cellTypes[col - 1][row - 1] = -11;
                    cellTypes[col + 1][row - 1] = -11;
                    cellTypes[col][row - 2] = -11;
                    cellTypes[col][row - 3] = -11;
                    cellPieces[col][row] = new FlameEffect(col, row, 4);
                    return true;
                }
                break;
        }
        return false;
    }

    // Clears the diagonal link bits of wall cells that have no wall neighbour in that direction.
    private void clearEdgeBits() {
        // Bit 2 stands for an up-left link, 1 for down-left, 4 for up-right and 8 for down-right;
        // each test clears one bit when that diagonal neighbour is off-grid or not a wall. A wall
        // with no wall neighbours ends at 0, and cells scanned after it then treat it as empty.
        for (int row = 0; row < gridHeight; row++) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                int bits;
                // Empty cells and piece cells (0 or below) keep their value.
                if ((bits = cellTypes[col][row]) <= 0) {
                    continue;
                }
                // The row and column checks come first so the neighbour index is never out of
                // range.
                if (row == 0 || col == 0 || cellTypes[col - 1][row - 1] <= 0) {
                    bits &= 13;
                }
                if (row == gridHeight - 1 || col == 0
                        || cellTypes[col - 1][row + 1] <= 0) {
                    bits &= 14;
                }
                if (row == 0 || col == gridWidth - 1
                        || cellTypes[col + 1][row - 1] <= 0) {
                    bits &= 11;
                }
                if (row == gridHeight - 1 || col == gridWidth - 1
                        || cellTypes[col + 1][row + 1] <= 0) {
                    bits &= 7;
                }
                cellTypes[col][row] = bits;
            }
        }
    }

    /**
     * Must run after clearEdgeBits, because a wall's sprite depends on its final bits.
     */
    private void updateSprites() {
        for (int row = 0; row < gridHeight; row++) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                cellSprites[col][row] = spriteFor(cellTypes[col][row]);
            }
        }
    }

    private void initBoard() {
        int col;
        int row;
        // Each board starts a fresh idle delay and selection phase.
        idleTimer = 5 + Screen2.randomInt(20);
        phase = 0;
        gridWidth = 22;
        gridHeight = 46;
        scrollX = 0;
        scrollY = 0;

        // With the fixed 22 x 46 grid: (21 * 20) - 320 = 100 and (45 * 10) - 240 = 210.
        maxScrollX = (gridWidth - 1) * CELL_W - 320;
        maxScrollY = (gridHeight - 1) * CELL_H - 240;

        cellTypes = new int[gridWidth][];
        cellPieces = new FlameEffect[gridWidth][];
        cellSprites = new int[gridWidth][];

        for (col = 0; col < gridWidth; ++col) {
            cellTypes[col] = new int[gridHeight];
            cellPieces[col] = new FlameEffect[gridHeight];
            cellSprites[col] = new int[gridHeight];
            for (row = 0; row < gridHeight; ++row) {
                cellTypes[col][row] = 0;
                cellPieces[col][row] = null;
                cellSprites[col][row] = 0;
            }
        }

        // Marks each cell whose col - row leaves 2 modulo 8: the start -46 is 2 modulo 8 and lies
        // below the smallest col - row (-45), so lines entering from the left edge partway down
        // are included. An even start keeps col and row of the same parity, so every mark lands on
        // a real cell.
        for (col = -gridHeight / 2 * 2; col < gridWidth; col += 8) {
            for (row = 0; row < gridHeight; ++row) {
                markBlocked(col + row, row);
            }
        }

        // Marks each cell whose col + row leaves 2 modulo 8, up to 66 = 21 + 45, the largest sum
        // on the grid. With the loop above this makes a diamond lattice, e.g. (2, 0) and (3, 1)
        // are walls.
        for (col = 2; col < (gridWidth + gridHeight) / 2 * 2; col += 8) {
            for (row = 0; row < gridHeight; ++row) {
                markBlocked(col - row, row);
            }
        }

        // 22 / 2 - 4 = 7 column pairs and 46 - 16 = 30 rows, used to keep random piece anchors
        // away from the grid edges.
        int spawnWidth = gridWidth / 2 - 4;
        int spawnHeight = gridHeight - 16;
        // Capped at 29 so the PARAM_TABLE lookups below stay within 30 rows.
        int difficulty = config.timer;
        if (difficulty >= 30) {
            difficulty = 29;
        }

        pieces = new Cursor[5];
        // Adding the row's parity to an even offset keeps the anchor on a real cell. The decrement
        // runs before the try, so at most 199 placements are attempted and the position picked on
        // the last pass is left untested.
        int attempts = 200;
        do {
            row = (gridHeight - 14) / 2 + nextRandom(14);
            col = 10 + (row & 1) + 2 * nextRandom(spawnWidth - 6);
        } while (--attempts > 0 && !tryPlacePiece(4, col, row));

        // All cursors start on the type-4 anchor position, whether or not placement succeeded.
        for (int i = 0; i < 5; ++i) {
            pieces[i] = new Cursor(i, col, row);
            if (i >= pieceCount) {
                pieces[i].hide();
            }
        }
        pieceCount = 5;

        // PARAM_TABLE columns 3, 2, 1 and 0 give the counts of piece types 3, 2, 1 and 0 at this
        // difficulty, placed in that order. A piece that finds no free spot within its tries is
        // dropped, so the board may hold fewer than the table says.
        int count = FlameEffect.PARAM_TABLE[difficulty][3];
        for (int i = 0; i < count; ++i) {
            attempts = 200;
            do {
                row = 8 + nextRandom(spawnHeight);
                col = 4 + (row & 1) + 2 * nextRandom(spawnWidth);
            } while (--attempts > 0 && !tryPlacePiece(3, col,
                    row));
        }

        count = FlameEffect.PARAM_TABLE[difficulty][2];
        for (int i = 0; i < count; ++i) {
            attempts = 200;
            do {
                row = 8 + nextRandom(spawnHeight);
                col = 4 + (row & 1) + 2 * nextRandom(spawnWidth);
            } while (--attempts > 0 && !tryPlacePiece(2, col,
                    row));
        }

        count = FlameEffect.PARAM_TABLE[difficulty][1];
        for (int i = 0; i < count; ++i) {
            attempts = 200;
            do {
                row = 8 + nextRandom(spawnHeight);
                col = 4 + (row & 1) + 2 * nextRandom(spawnWidth);
            } while (--attempts > 0 && !tryPlacePiece(1, col,
                    row));
        }

        count = FlameEffect.PARAM_TABLE[difficulty][0];
        for (int i = 0; i < count; ++i) {
            attempts = 200;
            do {
                row = 8 + nextRandom(spawnHeight);
                col = 4 + (row & 1) + 2 * nextRandom(spawnWidth);
            } while (--attempts > 0 && !tryPlacePiece(0, col,
                    row));
        }

        // Runs after placement because type-4 placement needs walls still equal to 15.
        clearEdgeBits();
        updateSprites();
    }

    /**
     * Writes cursors, scalar fields, then every cell column by column as its type, a presence flag
     * and the flame's own data. loadState reads in exactly this order, so any added field must be
     * added at the same place in both. Exceptions are caught and ignored, and the caller gets no
     * signal.
     */
    public final void saveState() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                DataOutputStream out = new DataOutputStream(buffer);
                try {
                    // pieceCount is not stored; both sides loop over the current value, which is 5
                    // after initBoard.
                    for (int i = 0; i < pieceCount; ++i) {
                        pieces[i].save(out);
                    }
                    out.writeInt(cameraX);
                    out.writeInt(cameraY);
                    out.writeInt(targetX);
                    out.writeInt(targetY);
                    out.writeInt(levelIndex);
                    out.writeBoolean(firstMove);
                    out.writeInt(phase);
                    out.writeInt(gridWidth);
                    out.writeInt(gridHeight);
                    out.writeInt(scrollX);
                    out.writeInt(scrollY);
                    out.writeInt(maxScrollX);
                    out.writeInt(maxScrollY);
                    // currentPiece and the three counts below go out as single bytes, so they
                    // round-trip only within -128..127.
                    out.writeByte(currentPiece);
                    out.writeInt(timeLeft);
                    out.writeInt(rank);
                    out.writeByte(clearedCount);
                    out.writeByte(dropCount);
                    out.writeByte(lockCount);
                    out.writeInt(lastRow);
                    out.writeInt(lastCol);
                    for (int col = 0; col < gridWidth; ++col) {
                        for (int row = 0; row < gridHeight; ++row) {
                            out.writeInt(cellTypes[col][row]);
                            if (cellPieces[col][row] != null) {
                                out.writeBoolean(true);
                                cellPieces[col][row].save(out);
                            } else {
                                out.writeBoolean(false);
                            }
                        }
                    }
                    out.flush();
                    // Resource id 106 is the slot loadState checks and reads.
                    ResourceManager.writeResource(106,
                            buffer.toByteArray(), null);
                } finally {
                    out.close();
                }
            } finally {
                buffer.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when resource 106 is missing. An exception after releaseBoard leaves the cell
     * arrays null or partly filled.
     */
    public final void loadState() {
        if (!ResourceManager.exists(106)) {
            return;
        }
        byte[] bytes = ResourceManager.readBytes(106);
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            try {
                DataInputStream in = new DataInputStream(buffer);
                try {
                    for (int i = 0; i < pieceCount; ++i) {
                        pieces[i].load(in);
                    }
                    // Must run before gridWidth and gridHeight are overwritten, because it walks
                    // the old arrays using the old sizes.
                    releaseBoard();
                    cameraX = in.readInt();
                    cameraY = in.readInt();
                    targetX = in.readInt();
                    targetY = in.readInt();
                    levelIndex = in.readInt();
                    firstMove = in.readBoolean();
                    phase = in.readInt();
                    gridWidth = in.readInt();
                    gridHeight = in.readInt();
                    scrollX = in.readInt();
                    scrollY = in.readInt();
                    maxScrollX = in.readInt();
                    maxScrollY = in.readInt();
                    currentPiece = in.readByte();
                    // Runs once currentPiece and the scroll bounds are read and the cursors are
                    // loaded, so the camera target is clamped against the loaded bounds.
                    selectPiece(currentPiece);
                    timeLeft = in.readInt();
                    rank = in.readInt();
                    clearedCount = in.readByte();
                    dropCount = in.readByte();
                    lockCount = in.readByte();
                    lastRow = in.readInt();
                    lastCol = in.readInt();
                    // Sprites are not stored; they are rebuilt from each type through spriteFor.
                    cellTypes = new int[gridWidth][];
                    cellPieces = new FlameEffect[gridWidth][];
                    cellSprites = new int[gridWidth][];
                    for (int col = 0; col < gridWidth; ++col) {
                        cellTypes[col] = new int[gridHeight];
                        cellPieces[col] = new FlameEffect[gridHeight];
                        cellSprites[col] = new int[gridHeight];
                        for (int row = 0; row < gridHeight; ++row) {
                            int value = in.readInt();
                            cellTypes[col][row] = value;
                            cellSprites[col][row] = spriteFor(value);
                            cellPieces[col][row] = null;
                            if (in.readBoolean()) {
                                cellPieces[col][row] = new FlameEffect(in);
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } finally {
                buffer.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops every flame and row array; expects the arrays to exist at the current grid size.
     */
    private void releaseBoard() {
        for (int col = 0; col < gridWidth; ++col) {
            for (int row = 0; row < gridHeight; ++row) {
                cellPieces[col][row] = null;
            }
            cellPieces[col] = null;
            cellTypes[col] = null;
            cellSprites[col] = null;
        }
        cellPieces = null;
        cellTypes = null;
        cellSprites = null;
    }

    public final void openMenu() {
        GameLogic.instance.setScreen(Menu2.createMainMenu(this));
    }

    /**
     * Key 32 opens the main menu in any phase; all other keys are handled only in phase 0, so they
     * are ignored during a countdown.
     */
    public final void keyPressed(int key) {
        if (key == 32) {
            GameLogic.instance.setScreen(Menu2.createMainMenu(this));
            return;
        }

        if (phase == 0) {
            int col = pieces[currentPiece].col;
            int row = pieces[currentPiece].row;
            // With no active flame anywhere one text menu opens; with the cursor on an active
            // flame the level-select menu opens for the current cursor; otherwise a different text
            // menu opens.
            if (isActionKey(key) || key == 64) {
                if (!anyCellAlive()) {
                    GameLogic.instance.setScreen(Menu2.createTextMenu(this,
                            136, 137));
                } else if (isCellAlive(col, row)) {
                    GameLogic.instance.setScreen(Menu2
                            .createLevelSelectMenu(this, currentPiece));
                } else {
                    GameLogic.instance.setScreen(Menu2.createTextMenu(this,
                            136, 138));
                }
            } else if (isRightKey(key)) {
                // Right and left step along columns, down and up along rows.
                selectNearestCell(col, row, 1, 0);
            } else if (isLeftKey(key)) {
                selectNearestCell(col, row, -1, 0);
            } else if (isDownKey(key)) {
                selectNearestCell(col, row, 0, 1);
            } else if (isUpKey(key)) {
                selectNearestCell(col, row, 0, -1);
            }
        }
    }

    public final void keyReleased(int key) {
    }

    /**
     * Draws in two passes so the highlight frames of active flames sit on top of every cell sprite
     * and flame.
     */
    private void paintCells(SpriteRenderer renderer) {
        for (int row = 0; row < gridHeight; ++row) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                int x = col * CELL_W - cameraX;
                int y = row * CELL_H - cameraY;

                if (cellSprites[col][row] != 0) {
                    int frameW = SpriteRenderer
                            .getFrameWidth(cellSprites[col][row]);
                    int frameH = SpriteRenderer
                            .getFrameHeight(cellSprites[col][row]);

                    // A sprite is drawn only while its anchor is within half a frame of the 320 x
                    // 240 view; flames are drawn without this test.
                    if (x > -frameW / 2 && x <= 320 + frameW / 2 && y > -frameH / 2
                            && y <= 240 + frameH / 2) {
                        renderer.drawFrame(cellSprites[col][row], x, y, 3);
                    }
                }

                if (cellPieces[col][row] != null) {
                    cellPieces[col][row].draw(renderer, x, y);
                }
            }
        }

        int anyActive = 0;
        for (int row = 0; row < gridHeight; ++row) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                int x = col * CELL_W - cameraX;
                int y = row * CELL_H - cameraY;
                if (cellPieces[col][row] != null
                        && cellPieces[col][row].isActive()) {
                    anyActive = 1;
                    renderer.drawFrame(112, x, y, 36);
                }
            }
        }

        // Blinking marker on the selected piece while a cell is burning
        if (anyActive != 0 && phase == 0 && (timeLeft >> 3 & 1) == 0) {
            renderer.drawFrame(113,
                    pieces[currentPiece].getTargetX() - cameraX,
                    pieces[currentPiece].getTargetY() - cameraY, 36);
        }
    }

    /**
     * Fills the background, draws cells, cursors and HUD, then the timer, rank text and popup last
     * so they sit on top.
     */
    public final void paint(SpriteRenderer renderer) {
        boolean isCurrentScreen = this == GameLogic.currentScreen;
        renderer.backColor = 5391425;
        renderer.drawMode = 1;
        renderer.drawRect(0, 0, 320, 240);
        paintCells(renderer);
        renderer.setFont(2);
        // HUD icons go right to left from x = 319; each visible cursor moves the next icon left by
        // the frame width minus 4.
        int hudX = 1;

        for (int i = 0; i < pieceCount; ++i) {
            // Each cursor is drawn with the current cursor passed in, so it can draw itself
            // differently when it is the selected one.
            pieces[i].draw(renderer, pieces[currentPiece], cameraX, cameraY);
            if (pieces[i].visible) {
                renderer.drawFrame(118, 320 - hudX, 1, 24);
                hudX += SpriteRenderer.getFrameWidth(118) - 4;
            }
        }

        // The soft-key frames are drawn only when this board is the current screen, and the right
        // one only in phase 0, when keys are accepted.
        if (isCurrentScreen) {
            renderer.drawFrame(83, 0, 240, 36);
            if (phase == 0) {
                renderer.drawFrame(82, 320, 240, 40);
            }
        }

        paintTimer(renderer);
        paintStatus(renderer);

        if (messageTimer > 0) {
            popup.drawPanel(renderer);
        }
    }

    private void paintTimer(SpriteRenderer renderer) {
        String timeStr;
        // 65000 ms gives minutes 1 and seconds 5, which is padded by hand to "05"; 150000 gives 2
        // and 30.
        int minutes = timeLeft / 60000;
        int seconds = timeLeft / 1000 % 60;
        timeStr = replaceAllInt(Strings.getString(142), "%2d", minutes);
        if (seconds > 9) {
            timeStr = replaceAllInt(timeStr, "%02d", seconds);
        } else {
            timeStr = replaceAll(timeStr, "%02d", "0" + Integer.toString(seconds));
        }
        renderer.setFont(2);
        renderer.drawText(timeStr, 160, 240, 33);
    }

    private void paintStatus(SpriteRenderer renderer) {
        String str;
        // Ranks 0 to 3 each have their own string; 4 and above share one.
        switch (rank) {
            case 0:
                str = Strings.getString(158);
                break;
            case 1:
                str = Strings.getString(159);
                break;
            case 2:
                str = Strings.getString(160);
                break;
            case 3:
                str = Strings.getString(161);
                break;
            default:
                str = Strings.getString(162);
                break;
        }

        renderer.setFont(2);
        renderer.drawText(str, 160, 240 - SpriteRenderer.getFontHeight(2),
                33);
    }

    /**
     * Phase 1 blocks the selection keys, and update waits for the cursor's animation to finish.
     */
    public final void startCountdown() {
        phase = 1;
        pieces[currentPiece].startSelection();
    }

    public final void update() {
        // Each of these one-shot menus ends the tick, so nothing else runs on that update.
        if (introPending) {
            GameLogic.instance.setScreen(Menu2.createContinueMenu(this));
            introPending = false;
            return;
        }

        if (outroPending) {
            GameLogic.instance.setScreen(Menu2.createQuitMenu(this));
            outroPending = false;
            return;
        }

        // Zeroing the time makes the decrement below push it negative, so the time-out branch runs
        // this same tick.
        if (GameLogic.started
                && GameLogic.matchesShortCheat(1907)) {
            timeLeft = 0;
        }
        timeLeft -= GameLogic.instance.frameDelta;
        moveCamera();

        for (int i = 0; i < pieceCount; ++i) {
            pieces[i].step();
        }

        // A finished countdown with time left saves and leaves the board: the board and level
        // screen references are cleared and an OptionListener for the chosen cell's kind takes
        // over; returning skips the flame loop.
        if (phase == 1 && pieces[currentPiece].isAnimationDone() && timeLeft > 0) {
            pieces[currentPiece].cancelSelection();
            phase = 0;
            lockCount++;
            saveState();
            // board was set to this board in the constructor, so this reads the kind of the
            // cell under the current piece.
            int tier = GameLogic.instance.board.currentPieceKind();
            GameLogic.instance.board = null;
            GameLogic.instance.levelScreen = null;
            GameLogic.instance.setScreen(new OptionListener(tier, 1));
            return;
        }

        // At most one pending notice is shown per tick, in the order 6, 8, 9, 7, 4; the others
        // wait for later ticks.
        if (pendingNotice6) {
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 5));
            pendingNotice6 = false;
        } else if (pendingNotice8) {
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 6));
            pendingNotice8 = false;
        } else if (pendingNotice9) {
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 8));
            pendingNotice9 = false;
        } else if (pendingNotice7) {
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 7));
            pendingNotice7 = false;
        } else if (pendingNotice4) {
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 4));
            pendingNotice4 = false;
        }

        // timeLeft is reset to 0, so a later update with a positive frameDelta drives it negative
        // again and re-enters this branch. pendingNotice5 limits the rank 0 and rank 4 notices to
        // one showing; after that, and at ranks 1 to 3, the help menu is opened instead.
        if (timeLeft < 0) {
            timeLeft = 0;
            if (rank == 0 && !pendingNotice5) {
                OptionListener.playCue(2);
                GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 2));
                pendingNotice5 = true;
            } else if (rank == 4 && !pendingNotice5) {
                OptionListener.playCue(1);
                GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 1));
                pendingNotice5 = true;
            } else {
                SoundManager.playSound(9, false);
                GameLogic.instance.setScreen(Menu2.createHelpMenu(this));
            }
        }

        // Reached after 15 clears (15 / 3 = 5) or when the last -1 anchor burns.
        if (rank > 4) {
            GameLogic.instance.setScreen(Menu2.createNextLevelMenu(this));
        }

        if (levelIndex == 30) {
            ++levelIndex;
            OptionListener.playCue(0);
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 0));
        }

        // Raising to 4 makes this fire once until replacePiece resets the count.
        if (lockCount == 3) {
            OptionListener.playCue(3);
            GameLogic.instance.setScreen(Menu2.createCounterMenu(this, 3));
            lockCount++;
        }

        if (messageTimer > 0) {
            --messageTimer;
        }
        // Visits only real cells, and only those still holding a flame.
        for (int row = 0; row < gridHeight; ++row) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                FlameEffect flame;
                if ((flame = cellPieces[col][row]) == null) {
                    continue;
                }
                int type = cellTypes[col][row];
                if (idleTimer > 0) {
                    --idleTimer;
                }
                // A flame advances if active, if nextRandom(3000) returns 0, if the idle delay ran
                // out before the first move, or if bonus ticks remain and the cell is past the
                // first third in both row and column. nextRandom is called only when the flame is
                // not active.
                if (flame.isActive()
                        || nextRandom(3000) == 0
                        || (idleTimer == 0 && firstMove)
                        || (bonusTicks > 0 && row > gridHeight / 3
                        && col > gridWidth / 3)) {
                    --bonusTicks;
                    // The first flame to react pulls the current cursor and camera onto itself and
                    // the board is saved.
                    if (firstMove) {
                        firstMove = false;
                        pieces[currentPiece].setCell(
                                cellPieces[col][row].x, cellPieces[col][row].y);
                        selectPiece(currentPiece);
                        saveState();
                    }
                    // A true result means the flame has finished: the piece's covered cells become
                    // -13 according to the anchor's type, and types -10..-8 and -2 have no covered
                    // cells.
                    if (flame.update(baseTime)) {
                        if (type >= -7 && type <= -5) {
                            cellTypes[col + 1][row - 1] = -13;
                            cellSprites[col + 1][row - 1] = spriteFor(-13);
                        } else if (type >= -4 && type < -2) {
                            cellTypes[col - 1][row - 1] = -13;
                            cellSprites[col - 1][row - 1] = spriteFor(-13);
                        } else if (type == -1) {
                            // The anchor's own type stays -1 after it burns (only its sprite
                            // changes), so this count includes this cell and any other -1 cell;
                            // with the single type-4 piece initBoard places, the count is 1 and
                            // the board ends.
                            int count = 0;
                            for (int i = 0; i < gridHeight; ++i) {
                                for (int j = i & 1; j < gridWidth; j += 2) {
                                    if (cellTypes[j][i] == -1) {
                                        ++count;
                                    }
                                }
                            }
                            cellTypes[col - 1][row - 1] = -13;
                            cellTypes[col + 1][row - 1] = -13;
                            cellTypes[col][row - 2] = -13;
                            cellSprites[col - 1][row - 1] = spriteFor(-13);
                            cellSprites[col + 1][row - 1] = spriteFor(-13);
                            cellSprites[col][row - 2] = spriteFor(-13);
                            if (count <= 1) {
                                rank = 5;
                                GameLogic.instance.setScreen(Menu2
                                        .createCreditsMenu(this));
                            }
                        }
                        // Only the sprite changes; the anchor keeps its type, so currentPieceKind
                        // still reports the piece that stood here.
                        cellSprites[col][row] = spriteFor(-13);
                        if (firstMove) {
                            firstMove = false;
                            pieces[currentPiece].setCell(cellPieces[col][row].x,
                                    cellPieces[col][row].y);
                            selectPiece(currentPiece);
                        }
                        // Removing the flame stops further updates of this cell and excludes it
                        // from selection and alive checks.
                        cellPieces[col][row] = null;
                        ++clearedCount;
                        // For example 7 clears give rank 2 and 12 clears give rank 4.
                        rank = clearedCount / 3;
                        saveState();
                    }
                }
            }
        }
    }

    // Moves the camera at most 3 pixels per tick towards its target.
    private void moveCamera() {
        // No movement when already at the target.
        if (targetX == cameraX && targetY == cameraY) {
            return;
        }
        int newX;
        int newY;
        int stepX = abs(targetX - cameraX);
        int stepY = abs(targetY - cameraY);
        // The larger axis moves 3 pixels and the smaller moves in proportion: dx = 30, dy = 10
        // moves x by 3 and y by 3 * 10 / 30 = 1. Integer division can hold the smaller axis still
        // (dy = 5 gives 0); once the larger gap is 3 or less the camera jumps onto the target.
        if (stepX > stepY) {
            if (stepX > 3) {
                newX = cameraX + (targetX > cameraX ? 3 : -3);
                int step = 3 * stepY / stepX;
                newY = cameraY + (targetY > cameraY ? step : -step);
            } else {
                newX = targetX;
                newY = targetY;
            }
        } else if (stepY > 3) {
            newY = cameraY + (targetY > cameraY ? 3 : -3);
            int step = 3 * stepX / stepY;
            newX = cameraX + (targetX > cameraX ? step : -step);
        } else {
            newX = targetX;
            newY = targetY;
        }
        snapCamera(newX, newY);
    }

    /**
     * Example: a cursor at x 50 gives 50 - 160 = -110, which is clamped to scrollX, 0.
     */
    private void setScrollTarget(int x, int y) {
        targetX = min(max(x, scrollX), maxScrollX);
        targetY = min(max(y, scrollY), maxScrollY);
    }

    private void snapCamera(int x, int y) {
        cameraX = min(max(x, scrollX), maxScrollX);
        cameraY = min(max(y, scrollY), maxScrollY);
    }

    /**
     * The index wraps, so -1 selects cursor 4 when pieceCount is 5. The target centres the cursor
     * in the view, and moveCamera eases there over later ticks.
     */
    private void selectPiece(int index) {
        currentPiece = (index + pieceCount) % pieceCount;
        setScrollTarget(
                pieces[currentPiece].getTargetX() - 160,
                pieces[currentPiece].getTargetY() - 120);
    }

    /**
     * Unlike selectPiece, moves the camera at once and sets the target equal so no easing follows.
     */
    private void centerOnPiece(int index) {
        currentPiece = (index + pieceCount) % pieceCount;
        snapCamera(
                pieces[currentPiece].getTargetX() - 160,
                pieces[currentPiece].getTargetY() - 120);
        targetX = cameraX;
        targetY = cameraY;
    }

    /**
     * Same scan as hasLiveCell: true as soon as any flame reports active.
     */
    private boolean anyCellAlive() {
        for (int row = 0; row < gridHeight; ++row) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                FlameEffect flame;
                if ((flame = cellPieces[col][row]) != null) {
                    if (flame.isActive()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * No bounds check, so col and row must lie on the grid, as a cursor position does.
     */
    private boolean isCellAlive(int col, int row) {
        FlameEffect flame;
        if ((flame = cellPieces[col][row]) != null) {
            if (flame.isActive()) {
                return true;
            }
        }
        return false;
    }

    // Searches in direction (dx, dy), widening sideways each step, for the closest active cell.
    private void selectNearestCell(int col, int row, int dx, int dy) {
        // bestDist starts above any offset the grid allows, so the first active flame found always
        // wins.
        int bestX = -1;
        int bestY = -1;
        int bestDist = 1000;
        int step = 0;
        // Walks the axis point outward one step at a time and stops when it leaves the grid.
        while (true) {
            int cx = col + step * dx;
            int cy = row + step * dy;
            if (cx < 0 || cx >= gridWidth || cy < 0 || cy >= gridHeight) {
                break;
            }
            // Checks sideways offsets 0..step on both sides of the axis, which searches a widening
            // cone.
            for (int k = 0; k <= step; ++k) {
                FlameEffect cell = null;
                int dist = 0;
                // With a unit direction, k * dy moves columns for vertical travel and k * dx moves
                // rows for horizontal travel, so dist equals the sideways offset k.
                int ax = cx + k * dy;
                int ay = cy + k * dx;
                int bx = cx - k * dy;
                int by = cy - k * dx;

                if (ax >= 0 && ax < gridWidth && ay >= 0 && ay < gridHeight) {
                    cell = cellPieces[ax][ay];
                    dist = abs(cx - ax) + abs(cy - ay);
                }

                // The second side is looked at only when the first is off-grid or holds no flame.
                if (cell == null && bx >= 0 && bx < gridWidth && by >= 0
                        && by < gridHeight) {
                    cell = cellPieces[bx][by];
                    dist = abs(cx - bx) + abs(cy - by);
                }

                // The start cell itself (step 0, offset 0) is skipped, and the strict comparison
                // keeps the earliest step among equal offsets, so the least sideways flame wins.
                if (cell != null && cell.isActive() && (step != 0 || k != 0)
                        && dist < bestDist) {
                    bestDist = dist;
                    bestX = cell.x;
                    bestY = cell.y;
                }
            }
            ++step;
        }
        // With no hit the cursor stays put, and a text menu opens only when no active flame is
        // left anywhere.
        if (bestX != -1 && bestY != -1) {
            pieces[currentPiece].setCell(bestX, bestY);
            selectPiece(currentPiece);
        } else if (!anyCellAlive()) {
            GameLogic.instance
                    .setScreen(Menu2.createTextMenu(this, 136, 137));
        }
    }

    /**
     * Maps the anchor type under the current cursor: -10..-8 to 0, -7..-5 to 1, -4..-3 to 2, -2 to
     * 3, and any other value, including -1, walls, empty and burned cells, to 4.
     */
    private int currentPieceKind() {
        int type;
        if ((type = cellTypes[pieces[currentPiece].col][pieces[currentPiece].row]) >= -10
                && type < -7) {
            return 0;
        } else if (type >= -7 && type < -4) {
            return 1;
        } else if (type >= -4 && type < -2) {
            return 2;
        } else if (type == -2) {
            return 3;
        }
        return 4;
    }

    /**
     * Zeroes the state and three masks of the flame under the cursor, if there is one, and counts
     * the drop in both dropCount and levelIndex.
     */
    public final void onPieceTapped() {
        int col = pieces[currentPiece].col;
        int row = pieces[currentPiece].row;
        FlameEffect cell;
        if ((cell = cellPieces[col][row]) != null) {
            cell.state = 0;
            cell.litMask = 0;
            cell.midMask = 0;
            cell.farMask = 0;
        }
        ++dropCount;
        ++levelIndex;
    }

    /**
     * Matches only after rememberPosition has run, since both stored values start at -1; a match
     * also queues the notice update shows next.
     */
    public final boolean isSamePosition() {
        int col = pieces[currentPiece].col;
        int row = pieces[currentPiece].row;
        pendingNotice6 = lastRow == col && lastCol == row;
        if (pendingNotice6) {
            OptionListener.playCue(5);
        }
        return pendingNotice6;
    }

    private void rememberPosition() {
        lastRow = pieces[currentPiece].col;
        lastCol = pieces[currentPiece].row;
    }

    /**
     * Hides the current cursor and moves the first cursor still visible onto the same cell;
     * returns false when none is left. saveState runs before the cursor is reset and hidden, so
     * the stored copy holds its previous state.
     */
    public final boolean replacePiece() {
        phase = 0;
        int col = pieces[currentPiece].col;
        int row = pieces[currentPiece].row;
        rememberPosition();
        saveState();
        pieces[currentPiece].resetPosition();
        pieces[currentPiece].hide();
        lockCount = 0;
        // Cursors are scanned from index 0, so the lowest visible index takes over.
        for (int i = 0; i < pieceCount; ++i) {
            if (pieces[i].visible) {
                pieces[i].col = col;
                pieces[i].row = row;
                selectPiece(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Public version of anyCellAlive, for callers outside the board.
     */
    public final boolean hasLiveCell() {
        for (int row = 0; row < gridHeight; ++row) {
            for (int col = row & 1; col < gridWidth; col += 2) {
                FlameEffect flame;
                if ((flame = cellPieces[col][row]) != null) {
                    if (flame.isActive()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
