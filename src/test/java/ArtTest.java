import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class ArtTest extends EmulatorTest
{
    private static final int YELLOW = 0xffd800;
    private static final int WHITE = 0xffffff;

    private static int argb(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void loadRecoloursAndMirrorsTheBallImage() {
        // Ball table 1, ball image 2 (22x5: four 5x5 frames with the highlight at their top left,
        // then a 2x2 sparkle), palette 4 (the yellow solid)
        Sprite s = new Sprite(1, 2, 4, -1, true, 3);
        assertEquals(WHITE, argb(s.getImage(0), 1, 1) & 0xFFFFFF);
        assertEquals(YELLOW, argb(s.getImage(0), 2, 1) & 0xFFFFFF);
        assertEquals(0, argb(s.getImage(0), 0, 0) >>> 24);
        // left-right: the highlight moves to column 20 and the sparkle to the left end
        assertEquals(WHITE, argb(s.getImage(1), 20, 1) & 0xFFFFFF);
        assertEquals(YELLOW, argb(s.getImage(1), 19, 1) & 0xFFFFFF);
        assertEquals(WHITE, argb(s.getImage(1), 0, 0) & 0xFFFFFF);
        // top-bottom, then both
        assertEquals(WHITE, argb(s.getImage(2), 1, 3) & 0xFFFFFF);
        assertEquals(YELLOW, argb(s.getImage(2), 1, 1) & 0xFFFFFF);
        assertEquals(WHITE, argb(s.getImage(3), 20, 3) & 0xFFFFFF);
        assertEquals(0, argb(s.getImage(3), 21, 4) >>> 24);
    }

    @Test
    public void drawPartsMirrorsAboutTheAnchor() {
        // Frame 0 of sequence 0 is one 5x5 part at (-2, -2) from the anchor (50, 50).
        int[][] highlight = { { 49, 49 }, { 50, 49 }, { 49, 50 }, { 50, 50 } };
        for (int flags = 0; flags < 4; flags++) {
            Sprite.layers = new Sprite[3];
            Sprite s = new Sprite(1, 2, 4, -1, true, 3);
            s.update(-99, 50, 50, 0, 0, -1, 0, 0, false);
            s.flags = (byte) flags;
            s.insertIntoLayer();
            frame = Image.createImage(128, 128);
            Sprite.renderAll(frame.getGraphics(), false);
            assertEquals("flags " + flags, WHITE, pixel(highlight[flags][0], highlight[flags][1]));
            assertEquals("flags " + flags, YELLOW, pixel(highlight[3 - flags][0], highlight[3 - flags][1]));
        }
    }
}
