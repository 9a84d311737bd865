import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It holds the resources, the statics that Sprite reads and the frame loop,
 * which draws the 128x128 screen into an image that paint shows.
 */
public final class Game extends Canvas implements Runnable
{
    // -------------------------------------
    // Members
    // -------------------------------------

    // Resource ids of the labels and of the table screen's layout
    public static final int LABELS = 116;
    public static final int LAYOUT = 117;

    private static byte[][] resources = new byte[128][];
    private static int[]    requests = new int[128];
    private static Image[]  imageCache = new Image[128];
    public static byte[]    schemeData;
    public static String[]  labels;

    private static Image    buffer;
    public static Graphics  screen;
    private volatile Thread thread;
    public static long      currentTime;
    public static int       frameCounter;
    public static boolean   forceRedraw;

    // The table's place on the screen: 74 pixels wide between the side images, its cloth at
    // x 8..65 and y 7..113 of the table.
    public static int offsetX = 27;
    public static int offsetY = 0;
    private static final int CLOTH = 0x107030;

    // Index 0 is the aim line, 1..7 the solids, 8 the black and 9..15 the stripes, which repeat
    // the solids' colours.
    public static int[] lineColors = { 0xffffff, 0xffd800, 0x1040e0, 0xe02020, 0x8020a0, 0xff8000, 0x109040, 0x801010,
                                       0x000000, 0xffd800, 0x1040e0, 0xe02020, 0x8020a0, 0xff8000, 0x109040, 0x801010 };
    // Text colours, indexed by a text sprite's frame
    public static int[] textColors = { 0xffffff, 0xffff00, 0x000000, 0xff0000 };
    // fillBar's ramps, two colours a style: the left end, then the right end
    public static int[] barColors = { 0x333399, 0xff0000 };
    public static int reticleColor = 0x9090a0;
    public static int reticleSize = 5;
    public static int radarColor = 0xffff00;
    // Image ids of the ball badges, indexed by the ball's number
    public static int[] badgeImages = { 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 };
    // x, y, width and height of the prompt box, framed above and below by image 36
    public static int[] promptRect = { 8, 40, 112, 48 };
    // Cue colour schemes: the record of resource 118 that each scheme uses
    public static int[] schemeIndices = { 0, 1, 2 };
    public static int scheme;
    public static int colorMode;
    public static boolean overlayHidden;
    public static boolean playerViewEnabled = true;
    public static boolean labelRedraw;
    public static int faceCounter;
    // The power strip's level and the aim's direction, both in 1<<14
    public static int fillLevel;
    public static int[] aimVector = { 0, 1 << 14 };

    // The table: the player's cue ball, the ball the preview strikes and the six pockets (the
    // corners and the middles of the long sides of the cloth)
    public static Player player;
    public static Body target;
    public static Body[] bodies = { new Body(Body.POCKET, Body.LEFT, Body.TOP), new Body(Body.POCKET, Body.RIGHT, Body.TOP),
                                    new Body(Body.POCKET, Body.LEFT, (Body.TOP + Body.BOTTOM) / 2), new Body(Body.POCKET, Body.RIGHT, (Body.TOP + Body.BOTTOM) / 2),
                                    new Body(Body.POCKET, Body.LEFT, Body.BOTTOM), new Body(Body.POCKET, Body.RIGHT, Body.BOTTOM) };
    // What drawPlayerView found, in table pixels: the ghost ball (aim), the cue ball's path after
    // it (lead) and the struck ball's path (target)
    public static boolean viewDirty;
    public static boolean hasTarget;
    public static int targetX;
    public static int targetY;
    public static int aimX;
    public static int aimY;
    public static int leadX;
    public static int leadY;
    public static int cameraMode;

    // sine of i 256ths of a turn, scaled by 1<<14
    private static final int[] SINE = new int[256];
    // CRC-32 of PNG chunks, one entry a byte value
    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 16384 + 0.5);
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
            }
            CRC[i] = c;
        }
    }

    // -------------------------------------
    // Start and frame loop
    // -------------------------------------

    public Game() {
        setFullScreenMode(true);
        init();
    }

    /**
     * Loads the labels and the table screen, and builds the cue colours that drawDirectional needs.
     */
    static final void init() {
        buffer = Image.createImage(128, 128);
        screen = buffer.getGraphics();
        loadLabels();
        loadLayout();
        Sprite.initTables(schemeIndices[scheme]);
        viewDirty = true;
    }

    final void start() {
        thread = new Thread(this);
        thread.start();
    }

    final void stop() {
        thread = null;
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            step(System.currentTimeMillis());
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: animates every sprite, then draws the whole screen anew.
     */
    public static final void step(long now) {
        currentTime = now;
        frameCounter++;
        Sprite.renderAll(null, true);
        Sprite.renderAll(null, false);
        screen.setClip(0, 0, 128, 128);
        screen.setColor(CLOTH);
        screen.fillRect(0, 0, 128, 128);
        // The screen was just cleared, so every persistent sprite is drawn again.
        forceRedraw = true;
        Sprite.renderAll(screen, true);
        Sprite.renderAll(screen, false);
        Sprite.drawSideImages();
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if ((action == LEFT) || (action == RIGHT)) {
            // Angles grow anticlockwise, so LEFT turns the aim to the left of where it points.
            int a = angle(aimVector[1], aimVector[0]) + ((action == LEFT) ? 2 : -2);
            setVector(aimVector, cosine(a), sine(a));
            viewDirty = true;
        } else if ((action == UP) || (action == DOWN)) {
            fillLevel = Math.max(0, Math.min(1 << 14, fillLevel + ((action == UP) ? (1 << 10) : -(1 << 10))));
        }
    }

    // -------------------------------------
    // Resources
    // -------------------------------------

    public static final void requestResource(int id) {
        requests[id]++;
    }

    public static final void releaseResource(int id) {
        requests[id]--;
    }

    /**
     * Reads up to max requested resources that are not held yet (-1: all of them) and drops every
     * held resource that is no longer requested.
     */
    public static final void loadRequested(int max) {
        for (int id = 0; id < resources.length; id++) {
            if (requests[id] <= 0) {
                resources[id] = null;
            } else if ((resources[id] == null) && (max-- != 0)) {
                resources[id] = readResource(id);
            }
        }
    }

    public static final byte[] getResourceData(int id) {
        return resources[id];
    }

    /**
     * Makes the image of a resource once and keeps it; the resource need not be requested.
     */
    public static final Image getImage(int id) {
        if (imageCache[id] == null) {
            byte[] data = (resources[id] != null) ? resources[id] : readResource(id);
            imageCache[id] = Image.createImage(data, 0, data.length);
        }
        return imageCache[id];
    }

    public static final int readInt(byte[] data, int offset) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    private static final void writeInt(byte[] data, int offset, int v) {
        data[offset] = (byte) (v >> 24);
        data[offset + 1] = (byte) (v >> 16);
        data[offset + 2] = (byte) (v >> 8);
        data[offset + 3] = (byte) v;
    }

    private static final byte[] readResource(int id) {
        try {
            InputStream in = Game.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    private static final void loadLabels() {
        requestResource(LABELS);
        loadRequested(-1);
        String text;
        try {
            text = new String(getResourceData(LABELS), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        int n = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                n++;
            }
        }
        labels = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            labels[i] = text.substring(start, end);
            start = end + 1;
        }
        releaseResource(LABELS);
        loadRequested(-1);
    }

    /**
     * Builds the screen from the layout resource: a record of 16 big-endian ints a sprite, s, i,
     * p, imagesToSplit (s -1: no resources), kind, x, y, frame, sequence, nextSequence, priority,
     * layer, persistent (the update arguments), flags, checked and colour. A colour of 0 or more
     * makes the sprite a ball: 0 the player's cue ball, the others candidates for the preview.
     */
    private static final void loadLayout() {
        requestResource(LAYOUT);
        loadRequested(-1);
        byte[] data = getResourceData(LAYOUT);
        Vector balls = new Vector();
        int[] v = new int[16];
        for (int r = 0; r < data.length; r += 64) {
            for (int j = 0; j < 16; j++) {
                v[j] = readInt(data, r + j * 4);
            }
            Sprite s = (v[0] == -1) ? new Sprite() : new Sprite(v[0], v[1], v[2], -1, true, v[3]);
            s.update(v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12] != 0);
            s.flags = (byte) v[13];
            s.checked = v[14] != 0;
            if (v[15] >= 0) {
                Body b = new Body(Body.BALL, v[5] - offsetX, v[6] - offsetY);
                b.colorIndex = v[15];
                b.sprite = s;
                if (v[15] == 0) {
                    player = new Player();
                    player.body = b;
                    player.sprite = s;
                } else {
                    balls.addElement(b);
                }
            }
            s.insertIntoLayer();
        }
        Body.candidates = new Body[balls.size()];
        balls.copyInto(Body.candidates);
        releaseResource(LAYOUT);
        loadRequested(-1);
    }

    // -------------------------------------
    // Sprite images
    // -------------------------------------

    /**
     * Offset of the data of the first chunk of the given type; its length stands 8 bytes before.
     */
    private static final int findChunk(byte[] png, int type) {
        int p = 8;
        while (readInt(png, p + 4) != type) {
            p += 12 + readInt(png, p);
        }
        return p + 8;
    }

    /**
     * Rewrites the CRC of the chunk whose data starts at p, over its type and data.
     */
    private static final void mendCrc(byte[] png, int p) {
        int end = p + readInt(png, p - 8);
        int c = -1;
        for (int i = p - 4; i < end; i++) {
            c = CRC[(c ^ png[i]) & 0xFF] ^ (c >>> 8);
        }
        writeInt(png, end, ~c);
    }

    /**
     * Puts the palette resource's RGB triples into the PNG's PLTE chunk, in place.
     */
    public static final void applyPalette(byte[] png, byte[] palette) {
        int p = findChunk(png, 0x504C5445); // PLTE
        System.arraycopy(palette, 0, png, p, Math.min(palette.length, readInt(png, p - 8)));
        mendCrc(png, p);
    }

    /**
     * Mirrors an 8-bit palette PNG in place: t 1 left-right, t 2 top-bottom. Its IDAT is one chunk
     * of stored deflate blocks holding rows of filter 0, so only the bytes move; the Adler-32 and
     * the CRC are mended after.
     */
    public static final void transformImageData(byte[] png, int t) {
        int ihdr = findChunk(png, 0x49484452); // IHDR
        int w = readInt(png, ihdr) + 1; // a row with its filter byte
        int h = readInt(png, ihdr + 4);
        int idat = findChunk(png, 0x49444154); // IDAT
        byte[] src = new byte[w * h];
        // The zlib stream's 2-byte header comes first.
        int end = copyStored(png, idat + 2, src, true);
        // Every row's filter byte is 0, as a new array already holds.
        byte[] rows = new byte[src.length];
        for (int r = 0; r < h; r++) {
            for (int c = 1; c < w; c++) {
                rows[r * w + c] = src[((t == 2) ? h - 1 - r : r) * w + ((t == 1) ? w - c : c)];
            }
        }
        copyStored(png, idat + 2, rows, false);
        int a = 1;
        int b = 0;
        for (int i = 0; i < rows.length; i++) {
            a = (a + (rows[i] & 0xFF)) % 65521;
            b = (b + a) % 65521;
        }
        writeInt(png, end, (b << 16) | a);
        mendCrc(png, idat);
    }

    /**
     * Copies the stored deflate blocks that start at p out to rows (or back in) up to the final
     * block, and returns where they end.
     */
    private static final int copyStored(byte[] png, int p, byte[] rows, boolean out) {
        int n = 0;
        int head;
        do {
            head = png[p];
            int len = (png[p + 1] & 0xFF) | ((png[p + 2] & 0xFF) << 8);
            if (out) {
                System.arraycopy(png, p + 5, rows, n, len);
            } else {
                System.arraycopy(rows, n, png, p + 5, len);
            }
            n += len;
            p += 5 + len;
        } while ((head & 1) == 0);
        return p;
    }

    // -------------------------------------
    // Geometry
    // -------------------------------------

    /**
     * a is in 256ths of a turn, any int; the result is scaled by 1<<14.
     */
    public static final int sine(int a) {
        return SINE[a & 0xFF];
    }

    public static final int cosine(int a) {
        return SINE[(a + 64) & 0xFF];
    }

    /**
     * The inverse of sine and cosine: the 256th of a turn, 0..255, nearest the direction (x, y),
     * 0 along +x and 64 along +y.
     */
    public static final int angle(int y, int x) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) x * cosine(a) + (long) y * sine(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static final void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    /**
     * Puts the body's sprite at the body's place on screen. aiming also gives the body the shot:
     * one pixel a step along aimVector, with a nonzero thrust, which resetCamera sets to the
     * shot's strength.
     */
    public static final void updateBody(Body body, boolean aiming) {
        body.sprite.setPosition(offsetX + (body.x >> 14), offsetY + ((0 - body.y) >> 14));
        if (aiming) {
            setVector(body.velocity, aimVector[0], aimVector[1]);
            body.thrust = 1 << 14;
        }
    }

    // -------------------------------------
    // Drawing
    // -------------------------------------

    /**
     * Each channel of rgb scaled by level / 255.
     */
    public static final int blendColor(int rgb, int level) {
        return (((rgb >> 16 & 0xFF) * level / 255) << 16) | (((rgb >> 8 & 0xFF) * level / 255) << 8) | ((rgb & 0xFF) * level / 255);
    }

    /**
     * pattern holds (length, colour) pairs laid along the line by distance from (x1, y1). once lays
     * it a single time and leaves the rest of the line undrawn; otherwise it repeats to the end.
     */
    public static final void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int[] pattern, boolean once) {
        int total = 0;
        for (int i = 0; i < pattern.length; i += 2) {
            total += pattern[i];
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), 1);
        int length = (int) Math.sqrt(dx * dx + dy * dy);
        for (int s = 0; s <= steps; s++) {
            int d = s * length / steps;
            if (once && (d >= total)) {
                return;
            }
            d %= total;
            int i = 0;
            while (d >= pattern[i]) {
                d -= pattern[i];
                i += 2;
            }
            g.setColor(pattern[i + 1]);
            g.fillRect(x1 + dx * s / steps, y1 + dy * s / steps, 1, 1);
        }
    }

    private static final Font font(int size) {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size);
    }

    /**
     * Texts are centred on x below y. colour indexes textColors.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int colour) {
        g.setFont(font(Font.SIZE_MEDIUM));
        g.setColor(0);
        g.drawString(s, x - 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x + 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x, y + 1, Graphics.HCENTER | Graphics.TOP);
        drawTextPlain(g, s, x, y, colour);
    }

    public static final void drawTextPlain(Graphics g, String s, int x, int y, int colour) {
        g.setFont(font(Font.SIZE_MEDIUM));
        g.setColor(textColors[colour]);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static final void drawSmallText(Graphics g, String s, int x, int y, int colour) {
        g.setFont(font(Font.SIZE_SMALL));
        g.setColor(textColors[colour]);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    public static final int textWidth(String s) {
        return font(Font.SIZE_MEDIUM).stringWidth(s);
    }

    /**
     * Wraps s at spaces into lines no wider than width. anchor bit 1 (HCENTER) centres the lines
     * on x and bit 2 (VCENTER) the block on y; without them they start at x and y.
     */
    public static final void drawTextAligned(Graphics g, String s, int x, int y, int colour, int width, int anchor) {
        Font f = font(Font.SIZE_SMALL);
        Vector lines = new Vector();
        for (int start = 0; start < s.length(); ) {
            int end = s.length();
            int space;
            while ((f.substringWidth(s, start, end - start) > width) && ((space = s.lastIndexOf(' ', end - 1)) > start)) {
                end = space;
            }
            lines.addElement(s.substring(start, end));
            start = end + 1;
        }
        int top = ((anchor & 2) != 0) ? y - lines.size() * f.getHeight() / 2 : y;
        g.setFont(f);
        g.setColor(textColors[colour]);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, top + i * f.getHeight(), (((anchor & 1) != 0) ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
        }
    }

    /**
     * A ramp from barColors[style*2] at x to barColors[style*2+1] at x+w.
     */
    public static final void fillBar(Graphics g, int x, int y, int w, int h, int style) {
        for (int i = 0; i < w; i++) {
            int level = i * 255 / w;
            // The two scaled colours add up to at most 255 a channel, so no channel carries.
            g.setColor(blendColor(barColors[style * 2], 255 - level) + blendColor(barColors[style * 2 + 1], level));
            g.fillRect(x + i, y, 1, h);
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * A frame around a menu line centred on x, as wide as the label box (68) and a little more.
     */
    public static final void drawHighlight(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        g.drawRoundRect(x - 36, y - 2, 72, 15, 6, 6);
    }

    /**
     * Four ticks around the aim point that close in and open out over a phase of four frames.
     */
    public static final void drawReticule(Graphics g, int frame) {
        int x = offsetX + aimX;
        int y = offsetY + aimY;
        int r = 4 + (frame & 3);
        g.setClip(0, 0, 128, 128);
        g.setColor(reticleColor);
        g.drawLine(x - r, y, x - r + 2, y);
        g.drawLine(x + r, y, x + r - 2, y);
        g.drawLine(x, y - r, x, y - r + 2);
        g.drawLine(x, y + r, x, y + r - 2);
    }
}
