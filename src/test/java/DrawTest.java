/*
 * Checks drawing against the pixels of a 128 x 128 image. For each row of CASES, one sprite is
 * placed alone in fresh layers, the whole frame is rendered over a background, and the image must
 * hold the expected colour somewhere in a rectangle and, optionally, keep one pixel at the
 * background. Two more tests check how drawStyledLine lays a colour pattern and how angle, sine
 * and cosine relate. All three read pixels through the helpers of EmulatorTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class DrawTest extends EmulatorTest
{
    /**
     * Filled under every case, so any row's optional last pixel must still read exactly this
     * colour after rendering.
     */
    private static final int BG = 0x203040;
    private static final int WHITE = 0xffffff;

    // kind, x, y, frame, sequence, nextSequence, checked; then a w x h rectangle at (x, y) where
    // the colour must appear; then, for some, a pixel that must stay background.
    private static final int[][] CASES = {
        { 16, 0, 50, 0, 0, -1, 0,       10, 53, 1, 1, 0xc0c0c0 },
        { 39, 64, 60, 0, 1, 0, 0,       44, 58, 40, 20, WHITE },        // plain "Play"
        { 39, 64, 60, 1, 1, 1, 0,       44, 58, 40, 20, 0 },            // outlined
        { 39, 64, 100, 0, 3, 3, 0,      30, 98, 68, 20, WHITE, 20, 105 }, // scrolls in its box
        { 39, 64, 60, 0, 0, 0, 0,       120, 124, 1, 1, WHITE },        // "select": the marker
        { 79, 64, 40, 0, 3, 60, 0,      34, 10, 60, 60, WHITE },
        { 81, 40, 50, 0, 0, 0x00ff00, 0, 41, 50, 1, 1, 0x00ff00 },
        { 90, 64, 100, 0, 1, 0, 0,      49, 102, 1, 1, 0x333399 },     // its left arrow
        { 60, 10, 20, 50, 8, -1, 0,     10, 20, 1, 1, 0x333399 },
        { 55, 0, 30, 40, 8, -1, 1,      0, 30, 1, 1, 0x333399, 40, 30 },
        { 55, 10, 70, 40, 8, -1, 0,     10, 70, 1, 1, WHITE },
        { 41, 0, 50, 0, 0, -1, 0,       5, 50, 1, 1, 0x444446 },
        { 43, 64, 60, 0, 0, -1, 0,      64, 58, 1, 1, 0xffff00 },
        { 61, 20, 40, 5, 0, -1, 1,      19, 39, 12, 12, 0xff0000 },     // pulsing ring
        { 61, 20, 40, 3, 0, -1, 0,      21, 41, 1, 1, 0xe02020 },       // badge image of ball 3
        { 82, 0, 0, 0, 0, -1, 0,        10, 30, 1, 1, 0x404060, 10, 45 },
        { 78, 0, 0, 0, 0, -1, 0,        0, 0, 1, 1, 0, 0, 50 },
        { 24, 64, 30, 0, 0, -1, 0,      64, 40, 1, 1, 0xe8c890 },       // the cue's shaft, aim up
        { 27, 94, 16, 0, 0, -1, 0,      95, 111, 1, 1, 0xff4000, 95, 20 },
        { 77, 80, 80, 0, 0, -1, 0,      55, 47, 1, 1, WHITE },
        { 77, 80, 80, 0, 1, -1, 0,      50, 51, 1, 1, 0 },
        { 77, 80, 80, 0, 2, -1, 0,      52, 41, 1, 1, 0x4060ff },
        { 89, 0, 0, 0, 0, -1, 0,        53, 60, 1, 1, 0x9090a0 },       // aim point (57, 60)
    };

    @Test
    public void everyKindDraws() {
        // Set once for the loop, so every case renders with the same fill level and aim point.
        Game.fillLevel = 1 << 13;
        // Aim fields are table coordinates, so subtracting the offsets puts the aim at screen
        // pixel (57, 60), which the kind 89 row looks beside.
        Game.aimX = 57 - Game.offsetX;
        Game.aimY = 60 - Game.offsetY;
        for (int i = 0; i < CASES.length; i++) {
            int[] c = CASES[i];
            // A new empty array drops the previous case's sprite, so renderAll draws only this
            // row's sprite.
            Sprite.layers = new Sprite[3];
            Sprite s = new Sprite();
            // Columns 0 to 5 give kind, x, y, frame, sequence and nextSequence; the rest are
            // fixed.
            s.update(c[0], c[1], c[2], c[3], c[4], c[5], 0, 0, false);
            s.checked = c[6] != 0;
            s.insertIntoLayer();
            // Both counters are reset per case so animated kinds draw the same state whatever
            // order the rows run in.
            Game.faceCounter = 2;
            Game.frameCounter = 0;
            frame = Image.createImage(128, 128);
            Graphics g = frame.getGraphics();
            g.setColor(BG);
            g.fillRect(0, 0, 128, 128);
            g.setClip(0, 0, 1, 1); // as an earlier sprite may leave it
            Sprite.renderAll(g, false);
            // Example: the first "Play" row passes if any pixel in the 40 x 20 block from (44, 58)
            // is white.
            assertTrue("case " + i, has(c[7], c[8], c[9], c[10], c[11]));
            // Rows of 14 values add a pixel that must stay background, e.g. (20, 105) for the
            // scrolling label.
            if (c.length > 12) {
                assertEquals("case " + i, BG, pixel(c[12], c[13]));
            }
        }
    }

    @Test
    public void styledLineLaysItsPattern() {
        // Pairs of length and colour: 2 pixels red, then 3 blue.
        int[] pattern = { 2, 0xff0000, 3, 0x0000ff };
        Graphics g = frame.getGraphics();
        // With false the pattern repeats along the line: from x = 10, red 2, blue 3, then red
        // again at 15 and 16.
        Game.drawStyledLine(g, 10, 10, 30, 10, pattern, false);
        Game.drawStyledLine(g, 10, 20, 30, 20, pattern, true);
        int[] expect = { 0xff0000, 0xff0000, 0x0000ff, 0x0000ff, 0x0000ff, 0xff0000, 0xff0000, 0x0000ff };
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i], pixel(10 + i, 10));
        }
        // With true the pattern is laid once: x = 10 to 14 cover red 2 and blue 3, and x = 15
        // keeps the image's initial white.
        assertEquals(0x0000ff, pixel(14, 20));
        assertEquals(WHITE, pixel(15, 20));
        // Along a diagonal the pattern is laid by distance: 5 pixels reach 3 steps.
        Game.drawStyledLine(g, 40, 40, 60, 60, new int[] { 5, 0 }, true);
        // (43, 43) is about 4.2 from (40, 40), inside the 5; (44, 44) is about 5.7, beyond it.
        assertEquals(0, pixel(43, 43));
        assertEquals(WHITE, pixel(44, 44));
    }

    @Test
    public void angleInvertsSineAndCosine() {
        // For each angle below 256, angle recovers it from its own sine and cosine, and shifting
        // by 512 leaves the sine unchanged.
        for (int a = 0; a < 256; a++) {
            assertEquals(a, Game.angle(Game.sine(a), Game.cosine(a)));
            assertEquals(Game.sine(a), Game.sine(a - 512));
        }
        // A peak of 1 << 14 means sine values carry 14 fraction bits; angle depends on direction,
        // as (1, 0) and (-300, 0) give 64 and 192.
        assertEquals(1 << 14, Game.sine(64));
        assertEquals(64, Game.angle(1, 0));
        assertEquals(192, Game.angle(-300, 0));
    }
}
