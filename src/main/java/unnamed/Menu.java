/*
 * A vertical list of widgets held in a fixed-size slot array, with one keyboard-selected Button
 * and optional clipped scrolling. Each add method picks a slot with findFreeSlot, places the
 * widget with anchorX and itemX below the previous slot (or above the next slot for flag 32), and
 * stores it with setItem, which selects the first selectable widget. onKey moves the selection and
 * scrolls, and paint draws every filled slot plus a scroll bar when scrolling is on.
 * setScrollRange must run after the items exist to turn scrolling on. Selectable widgets are cast
 * to Button throughout.
 */
package unnamed;

public final class Menu {
    /**
     * Resets all layout and selection state. A selectedIndex of -1 means nothing is selected yet.
     */
    private void init(int x, int y, int w, int h, int capacity, boolean cyclic) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        scrollOffset = 0;
        this.capacity = capacity;
        items = new Widget[capacity];
        selectedIndex = -1;
        prevPage = 0;
        nextPage = 0;
        backdrop = 0;
        this.cyclic = cyclic;
        scrolling = false;
        scrollDelta = 0;
    }

    public final void addScroll(int delta) {
        scrollDelta += delta;
    }

    public Menu(int x, int y, int w, int h, int capacity, boolean cyclic) {
        init(x, y, w, h, capacity, cyclic);
    }

    public Menu(int backdrop, int capacity, boolean cyclic) {
        // Backdrop id 192 picks a different first sprite and position.
        boolean alt = backdrop == 192;
        // In cyclic mode the content area shrinks by one width of frame 417 on each side.
        if (cyclic) {
            int fw = SpriteRenderer.getFrameWidth(417);
            // capacity + 3 reserves slots 0 to 2 for the three items set below.
            init(0x41 + fw, 0x4b, 0xbe - (fw << 1), 0x89, capacity + 3, cyclic);
        } else {
            init(0x41, 0x4b, 0xbe, 0x89, capacity + 3, cyclic);
        }
        this.backdrop = backdrop;
        Widget w;
        if (alt) {
            w = new AnimatedItem(89, 0xa0, 0x4a, 0x21, 1);
        } else {
            w = new AnimatedItem(81, 0x107, 0x4a, 0xa, 1);
        }
        setItem(w, 0);
        // The backdrop value also serves as the string id of this label.
        setItem(new LabelItem(backdrop, 2, 0x46, 0x4a, 6), 1);
        setItem(new AnimatedItem(82, 0x39, 0x4a, 3, 1), 2);
    }

    public final void setPages(int prev, int next) {
        prevPage = prev;
        nextPage = next;
    }

    private void applyScroll(int delta) {
        if (!scrolling || delta == 0) {
            return;
        }
        if (delta < 0) {
            // When moving up (negative delta), margin is how far the last visible item hangs below
            // the clip bottom, and Screen2.max bounds the delta by it. For example, a clip of
            // 80..180 with the last item ending at 200 gives a margin of -20.
            int margin = (clipTop + clipHeight) - items[lastVisible].getEnd();
            delta = Screen2.max(delta, margin);
        } else {
            // When moving down, margin is the gap between the clip top and the first visible
            // item's start, and Screen2.min bounds the delta by it.
            int margin = clipTop - items[firstVisible].getStart();
            delta = Screen2.min(delta, margin);
        }
        // Only slots firstVisible through lastVisible move; all other slots keep their position.
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (items[i] != null) {
                items[i].y += delta;
            }
        }
    }

    /**
     * Left and right return the stored page values instead of passing the key to items; other
     * keys go to every item.
     */
    public final int onKey(int key) {
        if (Screen2.isUpKey(key)) {
            selectPrev();
            // Up shifts the visible items down by one line of font 1, and down shifts them up.
            // After either key, the key is still passed to every item below.
            applyScroll(SpriteRenderer.getFontHeight(1));
        } else if (Screen2.isDownKey(key)) {
            selectNext();
            applyScroll(-SpriteRenderer.getFontHeight(1));
        } else if (Screen2.isLeftKey(key)) {
            return prevPage;
        } else if (Screen2.isRightKey(key)) {
            return nextPage;
        }
        // Reached for up, down and any key other than left or right; the method then returns 0.
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null) {
                items[i].onKey(key);
            }
        }
        return 0;
    }


    public final void paint(SpriteRenderer g) {
        // The full screen is 320 by 240. It is restored before each unscrolled item and before the
        // scroll bar.
        g.setClip(0, 0, 0x140, 0xf0);
        if (backdrop != 0) {
            Screen2.drawFrame(g, 57, 72, 0xce, 0x8c);
        }
        int scrollX = 0;
        // clipLeft and clipRight collect the smallest start and the largest end of the visible
        // items, which together give the extent of the scrolled content.
        int clipLeft = 100;
        int clipRight = -100;
        boolean first = false;
        for (int i = 0; i < capacity; i++) {
            if (scrolling) {
                if (i >= firstVisible && i <= lastVisible) {
                    g.setClip(0, clipTop, 0x140, clipHeight);
                } else {
                    g.setClip(0, 0, 0x140, 0xf0);
                }
            }
            if (items[i] != null) {
                if (i >= firstVisible && i <= lastVisible && scrolling) {
                    if (items[i].getStart() < clipLeft) {
                        clipLeft = items[i].getStart();
                    }
                    if (items[i].getEnd() > clipRight) {
                        clipRight = items[i].getEnd();
                    }
                    // The first visible item that reaches below clipTop sets scrollX to how far
                    // the content top sits above the clip. It is 0 when that item starts inside
                    // the clip.
                    if (!first && items[i].getEnd() > clipTop) {
                        scrollX = clipTop - clipLeft;
                        if (items[i].getStart() >= clipTop) {
                            scrollX = 0;
                        }
                        first = true;
                    }
                }
                items[i].paint(g);
            }
        }
        if (scrolling) {
            g.setClip(0, 0, 0x140, 0xf0);
            // Passes the clip top and height, scrollX and the content extent clipRight - clipLeft
            // to Screen2.drawBar.
            Screen2.drawBar(g, (x + width) - 3, clipTop, clipHeight, scrollX, clipHeight, (clipRight - clipLeft));
        }
    }

    private void setItem(Widget w, int index) {
        // The first selectable widget added gets the selection. The cast requires selectable
        // widgets to be Buttons.
        if (w.selectable && selectedIndex < 0) {
            selectedIndex = index;
            ((Button) w).setSelected(true);
        }
        items[index] = w;
        // Because this resets on every add, an offset from scrollCursor applies only to the next
        // widget added.
        scrollOffset = 0;
    }

    private int findFreeSlot(int flags) {
        int i;
        // Flag 32 fills slots from the last one backward, so those widgets pack upward from the
        // menu bottom; otherwise slots fill from 0. Returns -1 when every slot is taken.
        if ((flags & 32) == 32) {
            for (i = capacity - 1; i >= 0; i--) {
                if (items[i] == null) {
                    return i;
                }
            }
        } else {
            for (i = 0; i < capacity; i++) {
                if (items[i] == null) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int anchorX(int flags) {
        // Flag 8 anchors at the right edge and flag 1 at the centre. For example, x 65 and width
        // 190 give 255 or 160, and otherwise 65.
        if ((flags & 8) == 8) {
            return x + width;
        } else if ((flags & 1) == 1) {
            return x + width / 2;
        } else {
            return x;
        }
    }

    private int itemX(int slot, int flags) {
        // Returns the new widget's y. With flag 32 it sits just above the next slot's start, or
        // above the menu bottom for the last slot, and moves up by scrollOffset. The neighbouring
        // slot must already hold a widget.
        if ((flags & 32) == 32) {
            int next = slot < capacity - 1 ? items[slot + 1].getStart() : (y + height);
            return next - scrollOffset;
        } else {
            // Otherwise the widget follows the previous slot's end, or the menu top for slot 0.
            // For example, a previous end of 120 and a scrollOffset of 4 give 124.
            int next = slot > 0 ? items[slot - 1].getEnd() : y;
            return scrollOffset + next;
        }
    }

    public final Button addButton(int tag, int frame, int flags, boolean small, boolean icon) {
        int i = findFreeSlot(flags);
        Button b = new Button(tag, frame, anchorX(flags), itemX(i, flags), flags, cyclic, small, icon);
        setItem(b, i);
        return b;
    }

    public final Button addNamedButton(String label, int tag, int height, int flags) {
        int i = findFreeSlot(flags);
        Button b = new Button(label, tag, height, anchorX(flags), itemX(i, flags), flags, cyclic, false, false);
        setItem(b, i);
        return b;
    }

    public final Button addIconButton(int tag, int frame, int flags) {
        int i = findFreeSlot(flags);
        Button b = new Button(tag, frame, anchorX(flags), itemX(i, flags), flags, cyclic, false, false);
        setItem(b, i);
        return b;
    }

    public final void addText(String text, int font, int flags) {
        int i = findFreeSlot(flags);
        LabelItem li = new LabelItem(text, font, anchorX(flags), itemX(i, flags), flags);
        setItem(li, i);
    }

    public final void addLocalizedText(int stringId, int font, int flags) {
        int i = findFreeSlot(flags);
        LabelItem li = new LabelItem(stringId, font, anchorX(flags), itemX(i, flags), flags);
        setItem(li, i);
    }

    /**
     * Soft keys skip itemX: they sit at y 238 and get bit 32 added to their anchor. A negative id
     * leaves that key out.
     */
    public final void addSoftKeys(int leftStringId, int rightStringId) {
        if (leftStringId >= 0) {
            int flags = Screen2.leftSoftKeyAnchor();
            int i = findFreeSlot(flags);
            LabelItem li = new LabelItem(leftStringId, 2, Screen2.lineOffset(flags), 238, flags | 32);
            setItem(li, i);
        }
        if (rightStringId >= 0) {
            int flags = Screen2.rightSoftKeyAnchor();
            int i = findFreeSlot(flags);
            LabelItem li = new LabelItem(rightStringId, 2, Screen2.lineOffset(flags), 238, flags | 32);
            setItem(li, i);
        }
    }

    /**
     * Works like addSoftKeys, but each flag makes its label hide while LabelItem.tutorialMode is
     * on.
     */
    public final void addSoftKeysFlagged(int leftStringId, int rightStringId, boolean leftFixed, boolean rightFixed) {
        if (leftStringId >= 0) {
            int flags = Screen2.leftSoftKeyAnchor();
            int i = findFreeSlot(flags);
            LabelItem li = new LabelItem(leftStringId, 2, Screen2.lineOffset(flags), 238, flags | 32, leftFixed);
            setItem(li, i);
        }
        if (rightStringId >= 0) {
            int flags = Screen2.rightSoftKeyAnchor();
            int i = findFreeSlot(flags);
            LabelItem li = new LabelItem(rightStringId, 2, Screen2.lineOffset(flags), 238, flags | 32, rightFixed);
            setItem(li, i);
        }
    }

    public final void addField(String label, int colors, int charLimit, int flags) {
        int i = findFreeSlot(flags);
        // The horizontal position follows anchorX, except that the left edge is x + 1. The field
        // spans the full menu width.
        TextField tf = new TextField(label, colors,
                (flags & 8) == 8 ? x + width :
                        ((flags & 1) == 1 ? x + width / 2 : (x + 1)),
                itemX(i, flags),
                width, charLimit, flags);
        setItem(tf, i);
    }

    public final void addSeparator(int color) {
        int i = findFreeSlot(0);
        Separator s = new Separator(x, itemX(i, 0), width, color);
        setItem(s, i);
    }

    /**
     * Adds one sprite for each nonzero entry of settings.counts, laid out left to right in a
     * single row. Nothing is added when the settings or the counts are missing.
     */
    public final void addBadges(int flags, int frame) {
        int fx = -1;
        int x_ = anchorX(flags);
        int base = 91;
        Settings settings = GameLogic.instance.settings;
        if (settings == null || settings.counts == null) {
            return;
        }
        for (int k = 0; k < settings.counts.length; k++, base++) {
            // Frame ids run from 91 and skip 94 and 98, so entries 0 to 7 get 91, 92, 93, 95, 96,
            // 97, 99 and 100. An entry with a zero count still uses up its id.
            if (base == 94) {
                base = 95;
            } else if (base == 98) {
                base = 99;
            }
            int n = settings.counts[k];
            if (n == 0) {
                continue;
            }
            int slot = findFreeSlot(flags);
            // Only the first badge's slot sets the row's y, so all badges share that y even though
            // each one takes its own slot.
            if (fx == -1) {
                fx = itemX(slot, flags);
            }

            setItem(new AnimatedItem(base, x_, fx, flags, frame), slot);
            // Each following badge starts one pixel inside the previous frame's width.
            x_ += (SpriteRenderer.getFrameWidth(base) - 1);
        }
    }

    public final void addSprite(int frame, int flags, int frameCount) {
        int i = findFreeSlot(flags);
        setItem(new AnimatedItem(frame, anchorX(flags), itemX(i, flags) + 1, flags, frameCount), i);
    }

    public final void addTrailing(int frame) {
        // Flags 24 combine bits 16 and 8. The sprite's x is the menu's left edge, and its y is
        // scrollOffset plus one pixel below the previous slot's y, not below its end.
        int flags = 24;
        int i = findFreeSlot(flags);
        int sx = scrollOffset;
        int px = i > 0 ? items[i - 1].y : y;
        setItem(new AnimatedItem(frame, x, sx + px + 1, flags, 1), i);
    }

    private void selectNext() {
        // Moves to the next selectable slot without wrapping. When no selectable slot follows, the
        // selection stays where it is.
        int next = selectedIndex + 1;
        for (int i = next; i < capacity; i++) {
            if (items[i] != null && items[i].selectable) {
                if (selectedIndex >= 0) {
                    ((Button) items[selectedIndex]).setSelected(false);
                }
                selectedIndex = i;
                ((Button) items[i]).setSelected(true);
                return;
            }
        }
    }

    private void selectPrev() {
        int prev = selectedIndex - 1;
        for (int i = prev; i >= 0; i--) {
            if (items[i] != null && items[i].selectable) {
                if (selectedIndex >= 0) {
                    ((Button) items[selectedIndex]).setSelected(false);
                }
                selectedIndex = i;
                ((Button) items[i]).setSelected(true);
                return;
            }
        }
    }

    private int findByTag(int tag) {
        for (int i = 0; i < capacity; i++) {
            // A Button's textId serves as its tag.
            if (items[i] != null && items[i].selectable && ((Button) items[i]).textId == tag) {
                return i;
            }
        }
        return -1;
    }

    public final void selectByTag(int tag) {
        int match = findByTag(tag);
        if (match >= 0) {
            if (selectedIndex >= 0) {
                ((Button) items[selectedIndex]).setSelected(false);
            }
            selectedIndex = match;
            ((Button) items[match]).setSelected(true);
        }
    }

    public final Button getByTag(int tag) {
        int match = findByTag(tag);
        if (match >= 0) {
            return (Button) items[match];
        }
        return null;
    }

    public final Button getSelected() {
        if (selectedIndex >= 0 && items[selectedIndex] != null) {
            return (Button) items[selectedIndex];
        }
        return null;
    }

    public final int getSelectedTag() {
        if (selectedIndex >= 0 && items[selectedIndex] != null) {
            return ((Button) items[selectedIndex]).textId;
        }
        return 0;
    }

    /**
     * Only selectable Buttons that have secondaryText are measured (by the width of their text)
     * and moved. If the widest one exceeds half the menu width, all of them shift right by the
     * excess; for example, width 190 and a widest text of 110 give a shift of 15.
     */
    public final void fitWidth() {
        int maxWidth = 0;
        for (int i = 0; i < capacity; i++) {
            if (items[i] == null || !items[i].selectable) {
                continue;
            }
            Button b = (Button) items[i];
            if (b.secondaryText == null) {
                continue;
            }
            int w = SpriteRenderer.stringWidth(b.fontStyle, b.text);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        int half = width / 2;
        int shift = maxWidth - half;
        if (shift > 0) {
            for (int i = 0; i < capacity; i++) {
                if (items[i] == null || !items[i].selectable) {
                    continue;
                }
                Button b = (Button) items[i];
                if (b.secondaryText == null) {
                    continue;
                }
                b.x += shift;
            }
        }
    }

    public final void setScrollRange(int first, int last, int clipHeight) {
        firstVisible = first;
        lastVisible = last;
        // items[first] must be non-null, because the clip starts at its top.
        clipTop = items[first].getStart();
        this.clipHeight = clipHeight;
        for (int i = first; i <= last; i++) {
            if (items[i] != null) {
                // Scrolling turns on only if some item in the range overflows the clip, and
                // nothing here turns it off again.
                if (items[i].getStart() < clipTop || items[i].getEnd() > clipTop + clipHeight) {
                    scrolling = true;
                    return;
                }
            }
        }
    }

    public final void scrollCursor(int delta) {
        // Adds space before the next widget; setItem resets it afterwards.
        scrollOffset += delta;
    }

    public int x;
    public int y;
    public int width;
    public int height;
    public int scrollOffset;
    public Widget items[];
    public int capacity;
    public int selectedIndex;
    public int prevPage;
    public int nextPage;
    public int backdrop;
    public boolean cyclic;
    public boolean scrolling;
    public int firstVisible;
    public int lastVisible;
    public int clipTop;
    public int clipHeight;
    public int scrollDelta;
}
