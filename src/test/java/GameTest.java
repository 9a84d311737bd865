/*
 * Drives Game.step and the sprite layers over the table screen set up by EmulatorTest. One test
 * checks that a ball sprite animates and that a removed sprite's area shows cloth on the next
 * step; another shows that priority order decides which of two overlapping sprites ends on top.
 * The rest check radar dots drawn with the table offset lowered, and the bodies, sprites and
 * layers Game.init lays out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest extends EmulatorTest
{
    /**
     * The colour a pixel must return to once the ball over it is gone.
     */
    private static final int CLOTH = 0x107030;

    @Test
    public void frameLoopAnimatesAndDrawsEveryFrameAnew() {
        Sprite ball = Body.candidates[0].sprite; // the yellow solid at (64, 55)
        int first = ball.frame;
        // Stops as soon as the frame changes; 20 steps bound the wait.
        for (int i = 0; (i < 20) && (ball.frame == first); i++) {
            Game.step(i * 50);
        }
        assertNotEquals(first, ball.frame);
        assertEquals(0xffd800, pixel(64, 56));
        // The next step must paint cloth where the ball was, which only happens if each frame is
        // redrawn rather than drawn over.
        ball.removeFromLayer();
        Game.step(2000);
        assertEquals(CLOTH, pixel(64, 56));
    }

    @Test
    public void layersKeepPriorityOrder() {
        // Emptied so the two checkboxes at (40, 50) are the only sprites.
        Sprite.layers = new Sprite[3];
        Sprite red = checkbox(5, 0xff0000);
        Sprite blue = checkbox(1, 0x0000ff);
        // The lowest priority heads the list and is drawn first, so red, with 5, covers blue, with
        // 1.
        assertSame(blue, Sprite.layers[0]);
        Game.step(0);
        assertEquals(0xff0000, pixel(41, 52));
        // Raising blue to 9 moves it behind red in the list and so on top in the picture.
        blue.setPriority(9);
        assertSame(red, Sprite.layers[0]);
        Game.step(50);
        assertEquals(0x0000ff, pixel(41, 52));
        assertEquals(0, blue.removeFromLayer());
        assertFalse(blue.isListed());
        Game.step(100);
        assertEquals(0xff0000, pixel(41, 52));
    }

    @Test
    public void radarKeepsToTheTableWhenItIsLowered() {
        // The finally restores offset 0 even if rendering throws, so later tests are unaffected.
        Game.offsetY = 20;
        try {
            Sprite dot = new Sprite();
            dot.update(0, 36, 27, 0, 0, -1, 1, 0, false); // by the top left pocket at (35, 27)
            dot.insertIntoLayer();
            Sprite low = new Sprite();
            low.update(0, 50, 120, 0, 0, -1, 2, 0, false); // low on the cloth, clear of pockets
            low.insertIntoLayer();
            Sprite.renderBackground(Game.screen, false);
        } finally {
            Game.offsetY = 0;
        }
        // The dot beside the pocket leaves black at (37, 28), while the low dot shows the radar
        // colour.
        assertEquals(0, pixel(37, 28));
        assertEquals(Game.radarColor, pixel(51, 121));
    }

    private static Sprite checkbox(int priority, int colour) {
        Sprite s = new Sprite();
        // Kind 81 takes its colour in the nextSequence slot, as the DrawTest row for kind 81 does.
        s.update(81, 40, 50, 0, 0, colour, priority, 0, false);
        s.checked = false;
        s.insertIntoLayer();
        return s;
    }

    @Test
    public void layoutBuildsTheTableScreen() {
        Body cue = Game.player.body;
        assertEquals(0, cue.colorIndex);
        assertEquals(64, Game.player.sprite.posX);
        // Positions keep 14 fraction bits: x is 37 << 14 and y is stored negated, -(95 << 14).
        assertEquals(37 << 14, cue.x);
        assertEquals(-(95 << 14), cue.y);
        assertEquals(3, Body.candidates.length);
        assertEquals(8, Body.candidates[1].colorIndex);
        assertEquals(1, Game.player.sprite.kind);
        assertEquals(27, Sprite.layers[2].kind);
        assertTrue(Sprite.layers[2].persistent);
        assertEquals(24, Sprite.layers[1].kind);
        assertEquals(1, Sprite.cuePatterns[Game.schemeIndices[Game.scheme]][0]);
        assertEquals("select", Game.labels[0]);
    }
}
