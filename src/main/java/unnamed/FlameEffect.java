/*
 * Simulates a flickering fire of up to seven flame slots at one position, kept in three bit masks
 * that move lit slots to a mid and then a far stage at random. update drives the state and returns
 * true once the effect has lived past 500 calls. draw paints one frame for each set bit. save and
 * load write and read the same eight ints, so a saved effect can be rebuilt. Size and the random
 * rate are derived from kind and are not stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class FlameEffect {

	public static final int NONE = 0;
	public static final int START = 1;
	
	private static final int SMALL = 0;
	private static final int NORMAL = 1;
	private static final int BIG = 2;
	private static final int HUGE = 3;
	
    public FlameEffect(DataInputStream dis) {
        load(dis);
        computeSize();
    }

    public FlameEffect(int col, int row, int kind) {
        this.kind = kind;
        state = NONE;
        litMask = 0;
        midMask = 0;
        farMask = 0;
        x = col;
        y = row;
        computeSize();
    }

    /**
     * Maps kind to the number of slots: kinds 0, 1, 2 and 3 give 1, 2, 5 and 7 slots, and any
     * other kind gives 5.
     */
    private void computeSize() {
        switch (kind) {
            case SMALL: // '\0'
                size = '\001';
                break;

            case NORMAL: // '\001'
                size = '\002';
                break;

            case BIG: // '\002'
                size = '\005';
                break;

            case HUGE: // '\003'
                size = '\007';
                break;

            case 4: // '\004'
            default:
                size = '\005';
                break;
        }
        // Bigger fires change more often: size 7 gives limit 250 - 168 = 82, while size 1 gives
        // 226.
        limit = 250 - 24 * size;
    }

    public final void draw(SpriteRenderer graphics, int screenX, int screenY) {
        if (state == START) {
            // Each slot is tested in all three masks, so one slot can draw more than one layer.
            // The frame offset cycles with age.
            for (int k = 0; k < size; k++) {
                int bit = 1 << k;
                if ((litMask & bit) != 0)
                    graphics.drawFrame(520 + age % 4, screenX, screenY, 3);
                if ((midMask & bit) != 0)
                    graphics.drawFrame(524 + age % 5, screenX, screenY, 3);
                if ((farMask & bit) != 0)
                    graphics.drawFrame(529 + age % 5, screenX, screenY, 3);
            }
        }
    }

    public final boolean update(long time) {
        // The first update lights one random slot and marks the effect as started.
        if (state == NONE) {
            state = START;
            litMask |= 1 << Screen2.nextRandom(size);
        } else if (Screen2.nextRandom(limit) == 0) {
            // Bits move one stage outward: far takes mid, mid takes lit, and a new random slot
            // lights.
            farMask |= midMask;
            midMask |= litMask;
            litMask |= 1 << Screen2.nextRandom(size);
            // x & (x ^ y) equals x & ~y, so a slot keeps only its newest stage. For example, lit
            // 0b011 with mid 0b001 leaves lit 0b010.
            litMask &= litMask ^ midMask;
            midMask &= midMask ^ farMask;
        }
        // Every call counts, so the method returns true on the 501st call.
        if (++age > 500)
            return true;
        else
            return false;
    }

    /**
     * The field order here must match load exactly. Write errors are swallowed.
     */
    public final void save(DataOutputStream dos) {
        if (dos == null)
            return;
        try {
            dos.writeInt(kind);
            dos.writeInt(x);
            dos.writeInt(y);
            dos.writeInt(state);
            dos.writeInt(litMask);
            dos.writeInt(midMask);
            dos.writeInt(farMask);
            dos.writeInt(age);
        } catch (Exception _ex) {
        }
    }

    /**
     * A read failure leaves the remaining fields at their defaults. The constructor then
     * recomputes size and limit from whatever kind was read.
     */
    private void load(DataInputStream dis) {
        if (dis == null)
            return;
        try {
            kind = dis.readInt();
            x = dis.readInt();
            y = dis.readInt();
            state = dis.readInt();
            litMask = dis.readInt();
            midMask = dis.readInt();
            farMask = dis.readInt();
            age = dis.readInt();
        } catch (Exception _ex) {
        }
    }

    public final boolean isActive() {
        if (state == START)
            return true;
        else
            return false;
    }


    public char size;
    public int kind;
    public int x;
    public int y;
    public int state;
    public int litMask;
    public int midMask;
    public int farMask;
    public int age;
    public int limit;

    public static int PARAM_TABLE[][] = {
            {
                    20, 10, 5, 3
            }, {
            34, 10, 5, 4
    }, {
            32, 11, 5, 5
    }, {
            30, 11, 5, 6
    }, {
            28, 11, 6, 7
    }, {
            26, 12, 6, 8
    }, {
            24, 12, 6, 9
    }, {
            22, 12, 6, 10
    }, {
            20, 13, 7, 11
    }, {
            18, 13, 7, 12
    }, {
            17, 13, 7, 12
    }, {
            16, 14, 7, 14
    }, {
            15, 14, 8, 16
    }, {
            14, 14, 8, 18
    }, {
            13, 15, 8, 20
    }, {
            12, 15, 8, 22
    }, {
            11, 15, 9, 24
    }, {
            10, 16, 9, 26
    }, {
            9, 16, 9, 28
    }, {
            8, 16, 9, 30
    }, {
            7, 17, 10, 32
    }, {
            7, 17, 10, 33
    }, {
            6, 17, 10, 34
    }, {
            6, 18, 10, 35
    }, {
            5, 18, 11, 36
    }, {
            5, 18, 11, 37
    }, {
            4, 19, 11, 38
    }, {
            4, 19, 11, 39
    }, {
            3, 20, 12, 40
    }, {
            3, 20, 12, 41
    }
    };

}
