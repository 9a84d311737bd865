import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite's animation table. The resource is all bytes: the id; the sequence count, then for
 * each sequence its frame count and one frame-table index a frame; the frame-table count, then
 * for each entry its duration, its part count and 4 bytes a part (x and y, signed, image id and
 * flip bits); the part image count, then 3 bytes an image: its x in the sprite's image, which
 * holds the part images side by side in one row from its top, then its width and height.
 */
public final class AnimationTable
{
    public static AnimationTable[] tables = new AnimationTable[256];

    public int      id;
    public byte[][] sequences;
    public byte[]   frameInfo;
    public byte[][] parts;
    public byte[]   partSizes;

    public static final AnimationTable load(byte[] data) {
        AnimationTable t = new AnimationTable();
        int p = 0;
        t.id = data[p++] & 0xFF;
        t.sequences = new byte[data[p++] & 0xFF][];
        for (int i = 0; i < t.sequences.length; i++) {
            t.sequences[i] = new byte[1 + (data[p] & 0xFF)];
            System.arraycopy(data, p, t.sequences[i], 0, t.sequences[i].length);
            p += t.sequences[i].length;
        }
        int entries = data[p++] & 0xFF;
        t.frameInfo = new byte[entries * 2];
        t.parts = new byte[entries][];
        for (int i = 0; i < entries; i++) {
            t.frameInfo[i * 2] = data[p++];
            t.frameInfo[i * 2 + 1] = data[p];
            t.parts[i] = new byte[(data[p++] & 0xFF) * 4];
            System.arraycopy(data, p, t.parts[i], 0, t.parts[i].length);
            p += t.parts[i].length;
        }
        t.partSizes = new byte[(data[p++] & 0xFF) * 3];
        System.arraycopy(data, p, t.partSizes, 0, t.partSizes.length);
        tables[t.id] = t;
        return t;
    }

    /**
     * Draws part imageId of s.images[flip] at (x, y). A mirrored image holds the part at its
     * mirrored place: flip bit 1 mirrors left-right, bit 2 top-bottom.
     */
    public final void drawPart(Sprite s, int imageId, int x, int y, int flip, Graphics g) {
        Image img = s.getImage(flip);
        int px = partSizes[imageId * 3] & 0xFF;
        int w = partSizes[imageId * 3 + 1] & 0xFF;
        int h = partSizes[imageId * 3 + 2] & 0xFF;
        int py = 0;
        if ((flip & 1) != 0) {
            px = img.getWidth() - px - w;
        }
        if ((flip & 2) != 0) {
            py = img.getHeight() - h;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - px, y - py, Graphics.TOP | Graphics.LEFT);
    }
}
