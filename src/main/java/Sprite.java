/*
 * Sprites carry per-object animation state and images built from loaded resources. They live in
 * three static singly linked lists (layers), each sorted by ascending priority. renderAll walks
 * those lists twice per use: with a null Graphics it advances animation, and with a real Graphics
 * it draws each sprite through render, which dispatches on kind to a special-purpose helper or, by
 * default, to drawParts, which composes a frame from AnimationTable part data. The doUpdatesOnly
 * flag splits persistent sprites, redrawn only when dirty or forced, from non-persistent ones
 * drawn in a full pass. initTables must have filled cuePatterns for the current scheme before a
 * kind 24 sprite is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    // -------------------------------------
    // Members
    // -------------------------------------

    public int            kind;
    /**
     * Its id indexes AnimationTable.tables for the sequence, frame and part data used by animate,
     * drawParts and renderAll.
     */
    public AnimationTable spriteType;
    /**
     * Slot 0 holds the base image; load can fill up to four slots with transformed variants, and
     * slots it skips stay null.
     */
    public Image[]        images;
    /**
     * Bit 1 mirrors horizontally and bit 2 vertically in drawParts; change it through setFlag.
     */
    public byte           flags;
    /**
     * Heads of the three lists; each list is kept in ascending priority order by insertSorted, and
     * renderAll draws index 0 first.
     */
    public static Sprite[] layers = new Sprite[3];
    /**
     * Link to the following sprite in the same list; only the static list methods change it, and
     * removal sets it to null.
     */
    private Sprite        next;
    public byte           animTick;
    /**
     * Number of animate calls a frame lasts; animate recomputes it from frameInfo after every
     * call.
     */
    public byte           animSpeed = 1;
    public int            posX;
    public int            posY;
    /**
     * In animate, true makes a sequence loop and false holds its last frame; the drawing helpers
     * use it to choose between two styles, and setSequence resets it to true.
     */
    public boolean        checked = true;
    /**
     * Index into the current sequence for animated sprites; several draw kinds reuse it as a plain
     * value, such as a width, a badge index or a text style.
     */
    public short          frame;
    /**
     * Row of the sequences table; drawBar and drawProgress use it as a height, and drawLabel and
     * drawCaption use it as an index into Game.labels.
     */
    public int            sequence;
    /**
     * -1 means no switch is pending; animate applies any other value on its next call, and
     * drawLabel, drawCaption and drawCheckbox read it as a mode or a colour.
     */
    public int            nextSequence = -1;
    /**
     * Sort key within a list; lower values come first and are drawn first, so they end up
     * underneath later sprites.
     */
    public int            priority;
    /**
     * List that insertIntoLayer and isListed use; changing it while listed leaves the sprite in
     * its old list.
     */
    public int            layer;
    /**
     * Persistent sprites are drawn only in update passes (doUpdatesOnly true), and only when dirty
     * or when Game.forceRedraw is set.
     */
    public boolean        persistent;
    /**
     * Set when a persistent sprite is inserted, and on every drawBadge call while checked;
     * renderAll clears it after an update pass with a real Graphics.
     */
    public boolean        dirty;

    // -------------------------------------
    // Constructors
    // -------------------------------------

    public Sprite() {
    }

    /**
     * Loads the table s and the image i with no palette and no transformed variants, then releases
     * both resources.
     */
    public Sprite(int s, int i) {
        load(s, i, -1, 0, true, 0);
    }

    public Sprite(int s, int i, int p, int ie, boolean release, int imagesToSplit) {
        load(s, i, p, ie, release, imagesToSplit);
    }

    // -------------------------------------
    // Core Methods
    // -------------------------------------

    public final void update(int k, int px, int py, int f, int seq, int nextSeq, int p, int ln, boolean per) {
        if (k != -99) {
            kind = (short) k;
        }
        posX = px;
        posY = py;
        if (f != -99) {
            frame = (short) f;
        }
        if (seq != -99) {
            sequence = seq;
        }
        if (nextSeq != -99) {
            nextSequence = nextSeq;
        }
        if (p != -99) {
            priority = p;
        }
        if (ln != -99) {
            layer = ln;
        }
        persistent = per;
    }

    /**
     * Requests the table s, the image i and the palette p (skipping any -1), calls loadRequested
     * once, parses the table, and then builds images. The imagesToSplit bits choose variants: bit
     * 1 fills slot 1, bit 2 fills slot 2, and bits 1 and 2 together or bit 8 fill slot 3. With
     * release, the resources are freed in reverse order.
     */
    public final void load(int s, int i, int p, int ie, boolean release, int imagesToSplit) {
        if (s != -1) {
            Game.requestResource(s);
        }
        if (i != -1) {
            Game.requestResource(i);
        }
        if (p != -1) {
            Game.requestResource(p);
        }
        Game.loadRequested(-1);
        // The data for s is parsed unconditionally, so s must name a resource.
        spriteType = AnimationTable.load(Game.getResourceData(s));
        kind = spriteType.id;
        if (i != -1) {
            if (imagesToSplit != 0){
                byte[] data = Game.getResourceData(i);
                if (p != -1) {
                    Game.applyPalette(data, Game.getResourceData(p));
                }
                // Four slots are always allocated, whichever bits are set; getImage on an unfilled
                // slot returns null.
                images = new Image[4];
                images[0] = Image.createImage(data, 0, data.length);
                if ((imagesToSplit & 1) != 0) {
                    // transformImageData changes data in place, so each later variant starts from
                    // the buffer as the previous step left it.
                    Game.transformImageData(data, 1);
                    images[1] = Image.createImage(data, 0, data.length);
                }
                if ((imagesToSplit & 2) != 0) {
                    // With bits 1 and 2 both set, the buffer receives transform 1, then 1 again,
                    // then 2 before slot 2 is created.
                    if ((imagesToSplit & 1) != 0) {
                        Game.transformImageData(data, 1);
                    }
                    Game.transformImageData(data, 2);
                    images[2] = Image.createImage(data, 0, data.length);
                }
                // The extra transform depends on what the buffer already holds: after the bit 2
                // branch it adds 1, after bit 1 alone it adds 2, and for bit 8 alone it applies 1
                // then 2.
                if (((imagesToSplit & 3) == 3) || ((imagesToSplit & 8) != 0)) {
                    if ((imagesToSplit & 2) != 0) {
                        Game.transformImageData(data, 1);
                    } else if ((imagesToSplit & 1) != 0) {
                        Game.transformImageData(data, 2);
                    } else {
                        Game.transformImageData(data, 1);
                        Game.transformImageData(data, 2);
                    }
                    images[3] = Image.createImage(data, 0, data.length);
                }
            } else if(p != -1) {
                byte data[] = Game.getResourceData(i);
                Game.applyPalette(data, Game.getResourceData(p));
                images = new Image[1];
                images[0] = Image.createImage(data, 0, data.length);
            } else {
                images = new Image[1];
                images[0] = Game.getImage(i);
            }
        }
        if (release) {
            if (p != -1) {
                Game.releaseResource(p);
            }
            if (i != -1) {
                Game.releaseResource(i);
            }
            if (s != -1) {
                Game.releaseResource(s);
            }
            // A second loadRequested after the releases, mirroring the one that followed the
            // requests.
            Game.loadRequested(-1);
        }
    }

    /**
     * sequences[sequence][0] is the frame count and entries from index 1 are frame ids;
     * frameInfo[frameId*2] holds the frame's duration in its low 7 bits. For example, with a count
     * of 4 and frame 3, the next step gives 4, which wraps to 0 when checked is true and goes back
     * to 3 otherwise.
     */
    public final void animate() {
        animTick++;
        // A pending sequence takes effect at once at frame 0, and no frame step happens on this
        // call.
        if (nextSequence != -1) {
            sequence = nextSequence;
            frame = 0;
            animTick = 0;
            nextSequence = -1;
        } else if (animTick >= animSpeed) {
            animTick = 0;
            frame++;
            if (frame >= (AnimationTable.tables[spriteType.id].sequences[sequence][0] & 0xFF)) {
                if (checked) {
                    frame = 0;
                } else {
                    frame--;
                }
            }
        }
        // Recomputed on every call from the current frame, so a new frame's duration applies from
        // the next call.
        animSpeed = (byte) (AnimationTable.tables[spriteType.id].frameInfo[(AnimationTable.tables[spriteType.id].sequences[sequence][1 + frame] & 0xFF) << 1] & 0x7F);
    }

    /**
     * Unlike setting nextSequence, this switches immediately, cancels any pending switch and
     * restores looping.
     */
    public final void setSequence(int seq) {
        sequence = (short) seq;
        frame = 0;
        animTick = 0;
        nextSequence = -1;
        checked = true;
    }

    /**
     * The short casts wrap values outside -32768..32767, which update does not do.
     */
    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public final Image getImage(int a) {
        return images[a];
    }

    /**
     * Replaces only slot 0, keeping any other variants.
     */
    public final void setImage(Image img) {
        if (images == null) {
            images = new Image[1];
        }
        images[0] = img;
    }

    /**
     * Searches only the list named by layer.
     */
    public final boolean isListed() {
        return isInLayer(this, layer);
    }

    public final void insertIntoLayer() {
        insertSorted(this, layer);
    }

    /**
     * Searches all three lists whatever layer holds, and returns the index where the sprite was
     * found, or -1.
     */
    public final int removeFromLayer() {
        return removeFromAnyLayer(this);
    }

    /**
     * For example, setFlag(true, (byte) 2) sets the vertical mirror bit, and setFlag(false, (byte)
     * 2) clears it while leaving bit 1 alone.
     */
    public final void setFlag(boolean t, byte f) {
        if (t)
        {
            flags |= f;
            return;
        } else {
            flags &= ~f;
            return;
        }
    }

    /**
     * Removes and reinserts the sprite so its list stays sorted; it is inserted into its layer
     * even if it was not listed before.
     */
    public final void setPriority(int p) {
        removeFromLayer();
        priority = p;
        insertIntoLayer();
    }

    public final boolean isLastFrame() {
        // True when frame equals count - 1, for example frame 3 of a 4-frame sequence; with
        // checked false, animate holds the sprite there.
        if (frame == (AnimationTable.tables[spriteType.id].sequences[sequence][0] & 0xff) - 1) {
            return true;
        }

        return false;
    }

    /**
     * Draws either a pulsing red ring with the frame number inside, or the badge image
     * Game.badgeImages[frame]. Setting dirty keeps a persistent badge redrawn on every update pass
     * so the pulse continues.
     */
    public final void drawBadge(int a, int x, int y, Graphics g) {
        g.setClip(x, y, 10, 11);
        if (checked){
            dirty = true;
            // The level falls from 255 to 15 in steps of 16, repeating every 16 frames.
            int c = Game.blendColor(0xff0000, 0xff - (Game.frameCounter & 0xf) * 16);
            // Replaces the 10x11 clip with the full screen, so the ring drawn one pixel outside
            // the box is not cut off.
            g.setClip(0, 0, 128, 128);
            g.setColor(c);
            g.drawArc(x - 1, y - 1, 11, 11, 0, 360);
            Game.drawSmallText(g, Integer.toString(frame), x + 4, y + 1, 0);
        } else {
            g.drawImage(Game.getImage(Game.badgeImages[frame]), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void clearBars(Graphics g) {
        // Blacks out the top 26 rows and the bottom 26 rows (102 to 127) of the 128x128 screen.
        g.setColor(0);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 26);
        g.fillRect(0, 102, 128, 26);
    }

    /**
     * sequence picks the mode. In mode 0 the switch falls through cases, so a = 0 draws the
     * smallest ellipse, a = 1 adds the middle one, a = 2 or 3 adds the largest, and any other
     * value draws nothing. Mode 1 draws all three plus a % 3 + 1 black dots; for example, a = 5
     * gives 3 dots. Mode 2 draws all three and image 37 inside the largest.
     */
    public final void drawFaceIndicator(int a, int x, int y, Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, 128, 128);
        if (sequence == 0) {
            switch (a) {
                case 3:
                case 2:
                    g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
                case 1:
                    g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
                case 0:
                    g.fillArc(x - 12, y - 12, 4, 3, 0, 360);
                    break;
            }
            return;
        } else if (sequence == 1) {
            g.setColor(0xffffff);
            g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
            g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
            g.fillArc(x - 12, y - 12, 4, 3, 0, 360);
            g.setColor(0);
            for (int i = 0; i <= a % 3; i++) {
                g.fillArc(x - 32 + i * 5, y - 31, 4, 4, 0, 360);
            }
        } else if (sequence == 2) {
            g.setColor(0xffffff);
            g.fillArc(x - 40, y - 46, 30, 26, 0, 360);
            g.fillArc(x - 21, y - 20, 7, 6, 0, 360);
            g.fillArc(x - 12, y - 12, 4, 3, 0, 360);
            g.setColor(0xffffff);
            g.drawImage(Game.getImage(37), x - 30, y - 41, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Reveals only the bottom a rows of image 69, which is 96 rows tall at (x, y); for example, a
     * = 24 gives h = 72 and a clip from y + 72 that is 24 rows high.
     */
    public final void drawClipped(int a, int x, int y, Graphics g) {
        int h = 96 - a;
        g.setClip(x, y + h, 7, 96 - h);
        g.drawImage(Game.getImage(69), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * a is bucketed by fixed thresholds into eight sectors that choose one-pixel offsets for the
     * extra lines. The line ends 75 pixels from (x, y): the trigonometric products are shifted
     * right 14 bits, the same fixed-point scale that positions in this file use. It draws nothing
     * while Game.overlayHidden is set.
     */
    public final void drawDirectional(int a, int x, int y, Graphics g) {
        if (!Game.overlayHidden) {
            int off1x = 0;
            int off1y = 0;
            int off2x = 0;
            int off2y = 0;
            boolean extraLine = false;

            // For example, a = 60 falls in the 52..73 sector, so only off1x = 1 is set and no
            // extra line is drawn.
            if ((a < 10) || (a > 245)) {
                off1y = 1;
            } else {
                if (a < 52) {
                    extraLine = true;
                    off1x = 1;
                    off1y = 1;
                    off2x = 1;
                } else if (a < 74) {
                    off1x = 1;
                } else if (a < 117) {
                    extraLine = true;
                    off1x = 1;
                    off1y = -1;
                    off2y = -1;
                } else if (a < 138) {
                    off1y = -1;
                } else if (a < 181) {
                    extraLine = true;
                    off1x = -1;
                    off1y = -1;
                    off2x = -1;
                } else if (a < 202) {
                    off1x = -1;
                } else {
                    extraLine = true;
                    off1x = -1;
                    off1y = 1;
                    off2y = 1;
                }
            }

            // Which side the offset lines are drawn on
            int side = 0;
            // Offsets are added for a in 1..127 and for exactly 0 or 128, and subtracted for every
            // other a, which places the extra lines on the opposite side.
            if ((a > 0) && (a < 128)) {
                side = 1;
            } else if ((a == 0) || (a == 128)) {
                side = 2;
            }

            // The endpoint uses a offset by 128 units; y subtracts the sine because screen y grows
            // downward.
            a += 128;
            int xEnd = x + ((75 * Game.cosine(a)) >> 14);
            int yEnd = y - ((75 * Game.sine(a)) >> 14);

            g.setClip(0, 0, 128, 128);
            if (side == 1) {
                // cuePatterns[Game.schemeIndices[Game.scheme]] is filled by initTables, which must
                // have run for that index first.
                Game.drawStyledLine(g, x + off1x, y + off1y, xEnd + off1x, yEnd + off1y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                // Diagonal sectors set extraLine, which adds a second offset line, so three lines
                // are drawn in total.
                if (extraLine) {
                    Game.drawStyledLine(g, x + off2x, y + off2y, xEnd + off2x, yEnd + off2y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                }
                Game.drawStyledLine(g, x, y, xEnd, yEnd, cuePatterns[Game.schemeIndices[Game.scheme]], true);
            } else if (side == 2) {
                Game.drawStyledLine(g, x + off1x, y + off1y, xEnd + off1x, yEnd + off1y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                if (extraLine) {
                    Game.drawStyledLine(g, x + off2x, y + off2y, xEnd + off2x, yEnd + off2y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                }
                Game.drawStyledLine(g, x, y, xEnd, yEnd, cuePatterns[Game.schemeIndices[Game.scheme]], true);
            } else {
                Game.drawStyledLine(g, x - off1x, y - off1y, xEnd - off1x, yEnd - off1y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                if (extraLine) {
                    Game.drawStyledLine(g, x - off2x, y - off2y, xEnd - off2x, yEnd - off2y, cuePatterns[Game.schemeIndices[Game.scheme]], true);
                }
                Game.drawStyledLine(g, x, y, xEnd, yEnd, cuePatterns[Game.schemeIndices[Game.scheme]], true);
            }
        }
    }

    /**
     * A fixed downward triangle near the bottom-right corner, with corners (120,127), (115,122)
     * and (125,122), filled white and outlined in black.
     */
    public final void drawMarker(Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, 128, 128);
        g.fillTriangle(120, 127, 115, 122, 125, 122);
        g.setColor(0);
        g.drawLine(120, 127, 115, 122);
        g.drawLine(115, 122, 125, 122);
        g.drawLine(125, 122, 120, 127);
    }

    /**
     * Integer arithmetic truncates toward zero, and a duration of 0 throws ArithmeticException;
     * for example, lerp(-19, 19, 750, 1500) = 0.
     */
    public final int lerp(int a, int b, int time, int duration) {
        return (a + ((b - a) * time) / duration);
    }

    /**
     * Draws Game.labels[sequence] with frame as the style argument. The label "select" draws only
     * the marker. nextSequence 1 draws the text normally, 3 draws it or scrolls it when it is
     * wider than 68 pixels, and any other value uses drawTextPlain. Empty or null labels draw
     * nothing.
     */
    public final void drawLabel(int a, int x, int y, Graphics g) {
        g.setClip(0, 0, 128, 128);
        String str = "";
        if ((Game.labels[sequence] != null) && (Game.labels[sequence].length() > 0)) {
            str = str + Game.labels[sequence];
            if (str.equals("select")) {
                drawMarker(g);
            } else if (nextSequence == 1) {
                Game.drawText(g, str, x, y, frame);
            } else if (nextSequence == 3) {
                int width;
                if ((width = Game.textWidth(str)) <= 68) {
                    Game.drawText(g, str, x, y, frame);
                } else {
                    // Scroll text that is wider than the box back and forth
                    int scrollX = lerp(-((width - 68) >> 1) - 3, ((width - 68) >> 1) + 3, (int) Math.abs(((Game.currentTime % 3000) - 1500)), 1500);
                    // A 68-pixel-wide window centred on x, covering rows 92 to 126, hides the
                    // overflowing ends.
                    g.setClip(x - 34, 92, 68, 35);
                    Game.drawText(g, str, x - scrollX, y, frame);
                    Game.labelRedraw = false;
                }
            } else {
                Game.drawTextPlain(g, str, x, y, frame);
            }
        }
    }

    /**
     * Passes frame as the style and nextSequence plus the constant 3 to drawTextAligned; nothing
     * is drawn for a null or empty label.
     */
    public final void drawCaption(int a, int x, int y, Graphics g) {
        g.setClip(0, 0, 128, 128);
        if ((Game.labels[sequence] != null) && (Game.labels[sequence].length() > 0)) {
            Game.drawTextAligned(g, Game.labels[sequence], x, y, frame, nextSequence, 3);
        }
    }

    /**
     * a is not used; the clip is reset so the highlight can draw anywhere on screen.
     */
    public final static void drawHighlight(int a, int x, int y, Graphics g) {
        g.setClip(0, 0, 128, 128);
        Game.drawHighlight(g, x, y);
    }

    public final void drawBar(int a, int x, int y, Graphics g) {
        // frame is the width and sequence the height, and the clip matches the bar exactly.
        g.setClip(x, y, frame, sequence);
        Game.fillBar(g, x, y, frame, sequence, 0);
    }

    public final void drawProgress(int a, int x, int y, Graphics g) {
        // When checked, a full-width bar is filled, but the clip limits what shows to the
        // frame-by-sequence rectangle at (x, y); otherwise a box is drawn with the colours
        // 0xffffff and 0.
        g.setClip(x, y, frame, sequence);
        if (checked) {
            Game.fillBar(g, 0, y, 128, sequence, 0);
        } else {
            Game.drawBox(g, x, y, frame, sequence, 0xffffff, 0);
        }
    }

    /**
     * An 11x7 box at (posX, posY - 1) whose background colour comes from nextSequence, with a
     * 0x333399 border. The arrows use that border colour unless frame == 1, which switches between
     * two colours each time bit 2 of Game.frameCounter changes. checked adds a white mark drawn
     * with the full-screen clip.
     */
    public final void drawCheckbox(Graphics g) {
        g.setClip(posX, posY - 1, 12, 8);
        // Fill BG
        g.setColor(nextSequence);
        g.fillRect(posX, posY - 1, 11, 7);
        g.setColor(0x333399);
        g.drawRect(posX, posY - 1, 11, 7);
        if (frame == 1) {
            g.setColor((Game.frameCounter & 4) != 0 ? 0x333399 : 0xff0000);
        }

        drawArrows(g, posX, posY - 1);

        // Fill FG
        if (checked) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0xffffff);
            g.fillRect(posX + 3, posY + 2, 6, 4);
            g.drawArc(posX + 4, posY, 3, 2, 0, 360);
        }
    }

    /**
     * Draws with the current colour. The left arrow's bar is at x - 10 for rows y + 1 to y + 5,
     * narrowing to a tip at x - 12. The right arrow starts at x + 19 and points to x + 21. Each
     * arrow gets its own clip, so the previous clip is lost.
     */
    public final void drawArrows(Graphics g, int x, int y) {
        // Left arrow
        g.setClip(x - 4 - 6 - 2 - 4, y + 3 - 2, 7, 5);
        g.drawLine(x - 4 - 6, y + 3 - 2, x - 4 - 6, y + 3 + 2);
        g.drawLine(x - 4 - 6 - 1, y + 3 - 1, x - 4 - 7, y + 3 + 1);
        g.drawLine(x - 4 - 6 - 2, y + 3, x - 4 - 8, y + 3);

        // Right arrow
        g.setClip(x + 2 + 11 + 6, y + 3 - 2, 3, 5);
        g.drawLine(x + 2 + 11 + 6, y + 3 - 2, x + 2 + 11 + 6, y + 3 + 2);
        g.drawLine(x + 2 + 11 + 7, y + 3 - 1, x + 2 + 11 + 7, y + 3 + 1);
        g.drawLine(x + 2 + 11 + 8, y + 3, x + 2 + 11 + 8, y + 3);
    }

    /**
     * Refreshes the player's body state before drawPlayerView so the aim lines use current values;
     * sequence is forced to 1 on every call.
     */
    public final void drawSelected(Graphics g) {
        if (Game.playerViewEnabled) {
            Body.resetState();
            Game.updateBody(Game.player.body, true);
            sequence = 1;
            drawPlayerView(g, checked);
        }
    }

    public final void drawBarBackground(Graphics g, int c1, int c2) {
        // An 11-row band from posY - 3 to posY + 7 across the full width, with lines in c2 on its
        // top and bottom rows.
        g.setClip(0, posY - 4, 128, 12);
        g.setColor(c1);
        g.fillRect(0, posY - 3, 128, 11); // Background
        g.setColor(c2);
        g.drawLine(0, posY - 3, 128, posY - 3); // Top
        g.drawLine(0, posY + 7, 128, posY + 7); // Bottom
    }

    /**
     * When checked, the arrows change colour as bit 2 of Game.frameCounter changes; otherwise they
     * stay 0x333399. The marker is always drawn last.
     */
    public final void drawItem(Graphics g, int stage) {
        drawLabel(stage, posX, posY, g);

        if (checked) {
            g.setColor((Game.frameCounter & 4) != 0 ? 0x333399 : 0xff0000);
        } else {
            g.setColor(0x333399);
        }
        // Draw arrows for left/right navigation
        drawArrows(g, posX - 5, posY - 1);
        drawMarker(g);
    }

    /**
     * stage is a frame id. frameInfo[stage*2+1] gives the number of parts, and parts[stage] holds
     * 4 bytes per part: dx, dy, image id and flip bits. partSizes holds 3 bytes per image, with
     * the width at +1 and the height at +2. For example, with mX = 50, dx = 4 and width 8, an
     * x-flipped part lands at 50 - 4 - 8 = 38.
     */
    public final void drawParts(int stage, int mX, int mY, Graphics g) {
        int visibleparts = AnimationTable.tables[spriteType.id].frameInfo[(stage << 1) + 1] & 0xFF;
        for (int i = 0; i < visibleparts; i++)
        {
            int offsetx = AnimationTable.tables[spriteType.id].parts[stage][(i << 2) + 0];
            int offsety = AnimationTable.tables[spriteType.id].parts[stage][(i << 2) + 1];
            int imageid = AnimationTable.tables[spriteType.id].parts[stage][(i << 2) + 2] & 0xFF;
            int flipstate = AnimationTable.tables[spriteType.id].parts[stage][(i << 2) + 3];
            int drawFlip = 0;

            // A mirrored sprite reverses each part's own flip, so a part is drawn flipped only
            // when exactly one of the sprite bit and the part bit is set.
            if ((flags & 1) != 0) // x-flip
            {
                offsetx = mX - offsetx - (AnimationTable.tables[spriteType.id].partSizes[imageid * 3 + 1] & 0xFF);
                if ((flipstate & 1) == 0)
                {
                    drawFlip = 1;
                }
            } else {
                offsetx = mX + offsetx;
                if ((flipstate & 1) != 0) {
                    drawFlip = 1;
                }
            }

            if ((flags & 2) != 0) // y-flip
            {
                offsety = mY - offsety - (AnimationTable.tables[spriteType.id].partSizes[imageid * 3 + 2] & 0xFF);
                if ((flipstate & 2) == 0) {
                    drawFlip |= 2;
                }
            } else {
                offsety = mY + offsety;
                if ((flipstate & 2) != 0) {
                    drawFlip |= 2;
                }
            }
            spriteType.drawPart(this, imageid, offsetx, offsety, drawFlip, g);
        }
    }

    public final void render(int stage, Graphics g) {
        // stage comes from renderAll: an angle for kind 24, a counter for kind 77, a fill value
        // for kind 27, and a frame id for the default case.
        switch (kind) {
            case -1:
                return;
            case 16:
                g.setClip(0, 0, 128, 128);
                g.drawImage(Game.getImage(65), 9, posY + 2, Graphics.TOP | Graphics.LEFT);
                return;
            case 39:
                drawLabel(stage, posX, posY, g);
                return;
            case 41:
                drawBarBackground(g, 0x444446, 0x999994);
                return;
            case 43:
                drawHighlight(stage, posX, posY, g);
                return;
            case 55:
                drawProgress(stage, posX, posY, g);
                return;
            case 60:
                drawBar(stage, posX, posY, g);
                return;
            case 61:
                drawBadge(stage, posX, posY, g);
                return;
            case 27:
                drawClipped(stage, posX, posY, g);
                return;
            case 78:
                clearBars(g);
                return;
            case 79:
                drawCaption(stage, posX, posY, g);
                break;
            case 81:
                drawCheckbox(g);
                return;
            case 82:
                // Draws image 36 in two 15-row strips, one just above and one just below the
                // rectangle in Game.promptRect (x, y, width, height).
                g.setClip(Game.promptRect[0], Game.promptRect[1] - 15, Game.promptRect[2], 15);
                g.drawImage(Game.getImage(36), 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(Game.promptRect[0], Game.promptRect[1] + Game.promptRect[3], Game.promptRect[2], 15);
                g.drawImage(Game.getImage(36), 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            case 83:
                drawSelected(g);
                return;
            case 77:
                drawFaceIndicator(stage, posX, posY, g);
                return;
            case 24:
                drawDirectional(stage, posX, posY, g);
                return;
            case 89:
                Game.drawReticule(g, frame);
                return;
            case 90:
                drawItem(g, stage);
                return;
            // Generic animated sprite
            default:
                drawParts(stage, posX, posY, g);
                return;
        }
    }

    /**
     * Linear walk of one list by identity; a null sprite is never found.
     */
    public static final boolean isInLayer(Sprite p, int layer) {
        if (p == null) {
            return false;
        }
        Sprite currentSprite = layers[layer];
        while (currentSprite != null) {
            if (p == currentSprite) {
                return true;
            }
            currentSprite = currentSprite.next;
        }
        return false;
    }

    /**
     * Does nothing if the sprite is null or already in this list, and marks a persistent sprite
     * dirty so the next update pass draws it. A new sprite goes before the first entry with a
     * greater or equal priority: inserting priority 3 into 1, 3, 5 gives 1, 3 (new), 3, 5.
     */
    public static final void insertSorted(Sprite p, int layer) {
        if (p == null) {
            return;
        }
        Sprite currentSprite = layers[layer];
        while (currentSprite != null) {
            if (p == currentSprite) {
                return;
            }
            currentSprite = currentSprite.next;
        }

        if (p.persistent) {
            p.dirty = true;
        }
        // Empty list: the sprite becomes the only entry, with next cleared.
        if (layers[layer] == null) {
            p.next = null;
            layers[layer] = p;
        } else if (layers[layer].next == null) {
            if (p.priority <= layers[layer].priority) {
                p.next = layers[layer];
                layers[layer] = p;
            } else {
                layers[layer].next = p;
                p.next = null;
            }
        } else {
            if (p.priority <= layers[layer].priority) {
                p.next = layers[layer];
                layers[layer] = p;
            } else {
                Sprite prevSprite = layers[layer];
                currentSprite = layers[layer].next;
                while (currentSprite != null) {
                    if (p.priority <= currentSprite.priority) {
                        prevSprite.next = p;
                        p.next = currentSprite;
                        break;
                    }
                    prevSprite = currentSprite;
                    currentSprite = currentSprite.next;
                }
                // No entry had an equal or higher priority, so the sprite is appended at the tail
                // with next set to null.
                if (currentSprite == null) {
                    prevSprite.next = p;
                    p.next = currentSprite;
                }
            }
        }
    }

    /**
     * Checks the head of each list, then each node's successor, and unlinks the first match; a
     * sprite in no list returns -1.
     */
    public static final int removeFromAnyLayer(Sprite p) {
        for (int layer = 0; layer < 3; layer++) {
            Sprite currentSprite = layers[layer];
            if (currentSprite == p) {
                layers[layer] = p.next;
                p.next = null;
                return layer;
            }
            while (currentSprite != null) {
                if (currentSprite.next == p) {
                    currentSprite.next = p.next;
                    p.next = null;
                    return layer;
                }
                currentSprite = currentSprite.next;
            }
        }
        return -1;
    }

    /**
     * The pass filter works as follows: with doUpdatesOnly, only persistent sprites that are dirty
     * or forced pass, and dirty is cleared only when g is non-null; without it, only
     * non-persistent sprites pass. renderBackground runs first whenever g is non-null.
     */
    public static final void renderAll(Graphics g, boolean doUpdatesOnly) {
        renderBackground(g, doUpdatesOnly);
        for (int layer = 0; layer < 3; layer++) {
            Sprite currentSprite = layers[layer];
            while (currentSprite != null) {
                boolean doUpdate = true;
                if (doUpdatesOnly) {
                    if (currentSprite.persistent) {
                        if (g != null) {
                            if (!Game.forceRedraw) {
                                if (!currentSprite.dirty) {
                                    doUpdate = false;
                                }
                            }
                            currentSprite.dirty = false;
                        }
                    } else {
                        doUpdate = false;
                    }
                } else if (currentSprite.persistent) {
                    doUpdate = false;
                }
                if (doUpdate){
                    // A null Graphics makes this an animation step: the listed special kinds are
                    // skipped, kind 27 takes its frame from the fill level, and all others call
                    // animate.
                    if (g == null) {
                        switch (currentSprite.kind) {
                            case 61:
                            case 43:
                            case 16:
                            case 78:
                            case 39:
                            case 81:
                            case 82:
                            case 41:
                            case 84:
                            case 24:
                            case 60:
                            case -1:
                            case 89:
                            case 83:
                            case 90:
                            case 79:
                            case 77:
                            case 55:
                                break;
                            case 27:
                                // For example, Game.fillLevel = 8192 gives 8192 * 96 >> 14 = 48.
                                currentSprite.frame = (short) (Game.fillLevel * 96 >> 14);
                                break;
                            default:
                                currentSprite.animate();
                                break;
                        }
                    } else {
                        int stage = 0;
                        switch (currentSprite.kind) {
                            case -1:
                            case 84:
                            case 61:
                            case 43:
                            case 16:
                            case 78:
                            case 39:
                            case 81:
                            case 82:
                            case 41:
                            case 60:
                            case 89:
                            case 83:
                            case 90:
                            case 79:
                            case 55:
                                break;
                            case 24:
                                stage = Game.angle(Game.aimVector[1], Game.aimVector[0]);
                                break;
                            case 77:
                                // The counter advances once per draw of each kind 77 sprite and
                                // feeds drawFaceIndicator.
                                stage = Game.faceCounter++;
                                break;
                            case 27:
                                stage = Game.fillLevel * 96 >> 14;
                                break;
                            default:
                                // The frame id that drawParts uses to look up the part count and
                                // part data.
                                stage = AnimationTable.tables[currentSprite.spriteType.id].sequences[currentSprite.sequence][1 + currentSprite.frame] & 0xFF;
                                break;
                        }
                        currentSprite.render(stage, g);
                    }
                }
                currentSprite = currentSprite.next;
            }
        }
    }

    /**
     * Does nothing without a Graphics or while layers[1] is empty. Otherwise it walks layers[0]
     * for sprites with priority 1 or 2, applying the same persistent/dirty filter as renderAll
     * without clearing dirty, and draws a 5-pixel dot in Game.radarColor.
     */
    public static final void renderBackground(Graphics g, boolean doUpdatesOnly) {
        if (g == null) {
            return;
        }
        if ((layers == null) || (layers[1] == null)) {
            return;
        }
        Sprite currentSprite = layers[0];
        while (currentSprite != null) {
            if ((currentSprite.priority == 1) || (currentSprite.priority == 2)){
                boolean doUpdate = true;
                if (doUpdatesOnly) {
                    if (currentSprite.persistent) {
                        if (!Game.forceRedraw) {
                            if (!currentSprite.dirty) {
                                doUpdate = false;
                            }
                        }
                    } else {
                        doUpdate = false;
                    }
                } else if (currentSprite.persistent) {
                    doUpdate = false;
                }
                if (doUpdate){
                    g.setClip(Game.offsetX + 8, Game.offsetY + 7, Game.offsetX + 57, Game.offsetY + 113);
                    g.clipRect(8 + Game.offsetX, Game.offsetY, 58, 114);
                    g.setColor(Game.radarColor);
                    g.fillArc(currentSprite.posX - 1, currentSprite.posY - 1, 5, 5, 0, 360);
                    for (int i = 0; i < 6; i++) {
                        // Body coordinates are shifted right 14 bits, with y negated, and the
                        // offsets added, to get screen pixels; a body within 10 pixels on both
                        // axes gets a black disc drawn, clipped to the dot's 5x5 box.
                        if ((Math.abs(currentSprite.posX - (Game.offsetX + (Game.bodies[i].x >> 14))) < 11)
                                && (Math.abs(currentSprite.posY - (Game.offsetY + ((0 - Game.bodies[i].y) >> 14))) < 11)) {
                            g.setClip(currentSprite.posX - 1, currentSprite.posY - 1, 5, 5);
                            g.setColor(0);
                            g.fillArc(Game.offsetX + (Game.bodies[i].x >> 14) - 6 + 1, Game.offsetY + (0 - (Game.bodies[i].y) >> 14) - 6 + 1, 12, 12, 0, 360);
                        }
                    }
                }
            }
            currentSprite = currentSprite.next;
        }
    }

    public static final void drawSideImages() { // screen decorations
        // Images 34 and 35 are placed 54 pixels left of and 74 pixels right of Game.offsetX, at
        // Game.offsetY.
        Game.screen.setClip(0, 0, 128, 128);
        final Image leftImage = Game.getImage(34);
        final Image rightImage = Game.getImage(35);
        Game.screen.drawImage(leftImage, Game.offsetX - 54, Game.offsetY, Graphics.TOP | Graphics.LEFT);
        Game.screen.drawImage(rightImage, Game.offsetX + 74, Game.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    public static final void resetCamera() {
        // Clears the player body's forces, heading and turn rate; any non-zero thrust becomes 1200
        // << 10 = 1228800.
        Game.cameraMode = 0;
        Game.player.body.forceX = 0;
        Game.player.body.forceY = 0;
        Game.setVector(Game.player.body.heading, 0, 0);
        Game.player.body.turnRate = 0;
        if (Game.player.body.thrust != 0) {
            Game.player.body.thrust = 1200 << 10;
        }
    }

    /**
     * When Game.viewDirty, it finds the target with Body.findTarget and caches the aim, lead and
     * target points. It then draws the lines if drawLines. Thrust is zeroed at the end whenever
     * the overlay is shown, so this must run after any use of thrust in the same frame.
     */
    public static final void drawPlayerView(Graphics g, boolean drawLines) {
        if (!Game.overlayHidden) {
            if (Game.viewDirty) {
                int result = 1000;
                int hits = 0;
                int oldX, oldY;
                Game.hasTarget = false;
                resetCamera();
                g.setClip(0, 0, 128, 128);

                Body.searchPending = 1;
                // The search loop ends after the first hit, since hits reaches at least 1. A
                // miss resets result to 1000 and retries only while findTarget sets searchPending.
                while (Body.searchPending != 0 && hits < 1) {
                    Body.searchPending = 0;
                    if ((result = Body.findTarget(Body.candidates, result, true)) >= 0) {
                        if (Body.hit.type == Body.BALL) {
                            Game.target = Body.hitBody;
                            oldX = Game.target.x;
                            oldY = Game.target.y;
                            // The target point is projected 10 velocity steps ahead of the ball
                            // and converted to screen units with y negated.
                            Game.targetX = (oldX + (10 * Game.target.velocity[0])) >> 14;
                            Game.targetY = ((0 - (oldY + (10 * Game.target.velocity[1]))) >> 14);
                        } else {
                            Game.target = null;
                        }
                        // A hit on anything other than a ball or a cushion sets hits to 1, which
                        // the increment makes 2; ball and cushion hits set Game.hasTarget instead.
                        if ((Body.hit.type != Body.BALL) && (Body.hit.type != Body.SIDE_CUSHION) && (Body.hit.type != Body.END_CUSHION)) {
                            hits = 1;
                        } else {
                            Game.hasTarget = true;
                        }
                        hits++;
                        continue;
                    }
                    result = 1000;
                }

                Game.viewDirty = false;
                Game.aimX = Game.player.body.x >> 14;
                Game.aimY = (0 - Game.player.body.y) >> 14;
                Body body = Game.player.body;
                // resetCamera has already set any non-zero thrust to 1228800, which exceeds 1 <<
                // 14 = 16384, so a thrusting body always gets a lead point 10 velocity steps
                // ahead; otherwise the lead point equals the aim point.
                if (body.thrust > (1 << 14)) {
                    oldX = body.x;
                    oldY = body.y;
                    Game.leadX = (oldX + (10 * body.velocity[0])) >> 14;
                    Game.leadY = ((0 - (oldY + (10 * body.velocity[1]))) >> 14);
                } else {
                    Game.leadX = Game.aimX;
                    Game.leadY = Game.aimY;
                }
            }

            if (drawLines) {
                g.setClip(0, 0, 128, 128);
                int reticleX = (Game.aimX - 2) + Game.offsetX;
                int reticleY = (Game.aimY - 2) + Game.offsetY - 1;
                // A ball hit moves the reticle down one pixel.
                if (Body.hit.type == Body.BALL) {
                    reticleY = reticleY + 1;
                }
                // Line from the player to the aim point
                g.setColor(Game.lineColors[0]);
                g.drawLine(Game.player.sprite.posX, Game.player.sprite.posY, Game.aimX + Game.offsetX, Game.aimY + Game.offsetY);

                if (Game.hasTarget) {
                    g.setColor(Game.lineColors[0]);
                    g.drawLine(Game.leadX + Game.offsetX, Game.leadY + Game.offsetY, Game.aimX + Game.offsetX, Game.aimY + Game.offsetY);
                    if (Game.target != null) {
                        int colorIndex = Game.target.colorIndex;
                        // In colour mode 1, index 8 is kept, lower indexes become 1 and higher
                        // ones 3. Indexes up to 8 get a solid line; higher ones get a dashed line
                        // alternating 3 pixels of lineColors[0] with 3 of the target's colour.
                        if (Game.colorMode == 1) {
                            if (colorIndex != 8) {
                                colorIndex = (colorIndex < 8) ? 1 : 3;
                            }
                        }
                        if (colorIndex <= 8) {
                            g.setColor(Game.lineColors[colorIndex]);
                            g.drawLine(Game.targetX + Game.offsetX, Game.targetY + Game.offsetY, Game.target.sprite.posX, Game.target.sprite.posY);
                        } else {
                            int[] pattern = { 3, Game.lineColors[0], 3, Game.lineColors[colorIndex] };
                            Game.drawStyledLine(g, Game.targetX + Game.offsetX, Game.targetY + Game.offsetY, Game.target.sprite.posX, Game.target.sprite.posY, pattern, false);
                        }
                    }

                    g.setClip(0, 0, 128, 128);
                    // Circle around the aim point
                    g.setColor(Game.reticleColor);
                    g.fillArc(reticleX + 1, reticleY + 2, Game.reticleSize - 1, Game.reticleSize - 1, 0, 360);
                    g.setColor(0xffffff);
                    g.drawArc(reticleX, reticleY + 1, Game.reticleSize, Game.reticleSize, 0, 360);
                }
            }
            Game.player.body.thrust = 0;
        }
    }

    /**
     * Builds cuePatterns and cueAltPatterns, the cue's (length, colour) pairs for drawStyledLine in
     * the first and second colour of each pair, for an index only once. Resource 118 is loaded on
     * first use and cached in Game.schemeData. Each index reads six 4-byte ints starting at
     * index*24.
     */
    public static final void initTables(int index) {
        // Rebuilds only if either table is missing; index must be 0..9 because both arrays have 10
        // slots.
        if ((cuePatterns[index] == null) || (cueAltPatterns[index] == null)) {
            if (Game.schemeData == null) {
                Game.requestResource(118);
                Game.loadRequested(-1);
                Game.schemeData = Game.getResourceData(118);
            }
            // Each index owns 24 bytes; for example, index 2 starts at byte 48.
            int j = index * 24;

            int[] colors = new int[6];
            for(int i = 0; i < colors.length; i++) {
                colors[i] = Game.readInt(Game.schemeData, j);
                j += 4;
            }

            cuePatterns[index] = new int[10];
            cueAltPatterns[index] = new int[10];

            // The segment lengths 1, 47, 1, 25 and 1 add up to 75, the length drawDirectional uses
            // for its line. Colours 4 and 5 fill the one-pixel segments, 0 and 1 the long one, and
            // 2 and 3 the 25-pixel one.
            cuePatterns[index][0] = 1;
            cueAltPatterns[index][0] = 1;

            cuePatterns[index][1] = colors[4];
            cueAltPatterns[index][1] = colors[5];

            cuePatterns[index][2] = 47;
            cueAltPatterns[index][2] = 47;

            cuePatterns[index][3] = colors[0];
            cueAltPatterns[index][3] = colors[1];

            cuePatterns[index][4] = 1;
            cueAltPatterns[index][4] = 1;

            cuePatterns[index][5] = colors[4];
            cueAltPatterns[index][5] = colors[5];

            cuePatterns[index][6] = 25;
            cueAltPatterns[index][6] = 25;

            cuePatterns[index][7] = colors[2];
            cueAltPatterns[index][7] = colors[3];

            cuePatterns[index][8] = 1;
            cueAltPatterns[index][8] = 1;

            cuePatterns[index][9] = colors[4];
            cueAltPatterns[index][9] = colors[5];
        }
    }

    /**
     * Filled alongside cuePatterns by initTables with the second colour of each pair.
     */
    public static int[][] cueAltPatterns = new int[10][];
    /**
     * Indexed by Game.schemeIndices[Game.scheme] in drawDirectional; entries are null until
     * initTables runs for that index.
     */
    public static int[][] cuePatterns    = new int[10][];

    public static int maxAlpha = 0xff;
}
