/*
 * Brings up a headless MicroEmulator device so Image, Graphics and Font work in plain JUnit, then
 * gives each test a fresh table screen. The device is built once per JVM; before every test the
 * sprite layers and aim vector are reset, Game.init runs, and Game.screen is pointed at a new 128
 * x 128 image. Subclasses drive Game and read that image back through pixel and has.
 */
import java.io.InputStream;
import java.util.ArrayList;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device as its Headless runner does, so Image, Graphics and Font work,
 * then starts each test from the game's own table screen, drawn into an image the test can read.
 */
public abstract class EmulatorTest
{
    private static boolean ready;
    protected Image frame;

    @BeforeClass
    public static void device() {
        if (ready) {
            return;
        }
        // Resources come from Game's class path, so images the game loads are found without a
        // packaged application.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Game.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // An empty, raw ArrayList passes no launch parameters; the default device descriptor sets
        // screen and fonts.
        new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        ready = true;
    }

    @Before
    public void table() {
        // Cleared before init so sprites left by an earlier test do not survive into the new
        // table.
        Sprite.layers = new Sprite[3];
        // Cosine 0 and sine 1 << 14 give angle 64, so every test starts aimed the same way.
        Game.aimVector = new int[] { 0, 1 << 14 };
        Game.init();
        // Created after init and handed to Game.screen, so this image is what later steps draw
        // into and what pixel reads.
        frame = Image.createImage(128, 128);
        Game.screen = frame.getGraphics();
    }

    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; masking off alpha lets tests compare against plain 0xRRGGBB
        // constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** True when some pixel of the w x h rectangle at (x, y) has the colour rgb. */
    protected boolean has(int x, int y, int w, int h, int rgb) {
        // Scans column by column and returns on the first match; a zero width or height finds
        // nothing.
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (pixel(i, j) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
