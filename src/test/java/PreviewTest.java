import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The table screen: the cue ball rests at table pixel (37, 95), the yellow solid at (37, 55).
 */
public class PreviewTest extends EmulatorTest
{
    private void aim(int a) {
        Game.setVector(Game.aimVector, Game.cosine(a), Game.sine(a));
        Game.viewDirty = true;
        Game.step(0);
    }

    @Test
    public void previewOnABallShowsTheGhostBallAndBothPaths() {
        aim(66); // a little left of straight up: a thin cut on the yellow's left
        assertSame(Body.candidates[0], Game.target);
        assertTrue(Game.hasTarget);
        int gx = Game.aimX - 37;
        int gy = Game.aimY - 55;
        assertTrue(gx < 0 && gy > 0 && gx * gx + gy * gy <= 25);
        // The yellow runs away from the ghost ball along the line of centres; the cue ball
        // deflects to the other side.
        int tx = Game.targetX - 37;
        int ty = Game.targetY - 55;
        assertTrue(tx > 0 && ty < -5 && -(tx * gx + ty * gy) > 30);
        assertTrue(Game.leadX < Game.aimX && Game.leadY < Game.aimY);
        assertEquals(0xffd800, pixel(Game.targetX + Game.offsetX, Game.targetY + Game.offsetY));
        // The next frame draws the same preview without searching again.
        Game.step(50);
        assertSame(Body.candidates[0], Game.target);
        assertEquals(0xffd800, pixel(Game.targetX + Game.offsetX, Game.targetY + Game.offsetY));
    }

    @Test
    public void previewOnACushionBouncesWithNoBallPath() {
        aim(128);
        assertEquals(Body.SIDE_CUSHION, Body.hit.type);
        assertNull(Game.target);
        assertTrue(Game.hasTarget);
        assertEquals(10, Game.aimX);
        assertEquals(95, Game.aimY);
        assertEquals(20, Game.leadX);
        assertEquals(95, Game.leadY);
        assertTrue(has(Game.aimX + Game.offsetX - 1, 94, 3, 3, Game.reticleColor));
    }

    @Test
    public void previewIntoAPocketDrawsTheAimLineAlone() {
        aim(Game.angle(-18, -29)); // towards the bottom left corner
        assertEquals(Body.POCKET, Body.hit.type);
        assertFalse(Game.hasTarget);
        assertTrue(Game.aimX < 14 && Game.aimY > 105);
        assertFalse(has(0, 0, 128, 128, Game.reticleColor));
        assertTrue(has(50, 102, 1, 4, 0xffffff)); // on the aim line
    }
}
