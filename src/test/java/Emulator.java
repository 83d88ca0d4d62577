import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

// MicroEmulator's resizable device at 240x320 (as the README starts it) with no window, so that fonts, images, record stores (in memory) and
// the MIDlet's start (no JAD properties) work in a plain JVM test; the display paints nothing itself
final class Emulator implements EmulatorContext, MicroEmulator, DisplayComponent {
    // fixed measures for the default font, whatever fonts the machine has: wqy-microhei's for CJK, height and baseline, a flat 8
    // for other characters (4 for a space); drawing still uses its AWT font
    private final FontManager fonts = new J2SEFontManager() {
        public int charWidth(Font font, char c) {
            // Everything from U+2E80 up, where the CJK blocks start, measures 12.
            return c >= '\u2e80' ? 12 : c == ' ' ? 4 : 8;
        }

        // A string's width is the sum of its characters, so strings and single characters always
        // agree.
        public int charsWidth(Font font, char[] chars, int offset, int length) {
            int width = 0;
            for (int i = offset; i < offset + length; i++) {
                width += charWidth(font, chars[i]);
            }
            return width;
        }

        public int stringWidth(Font font, String s) {
            return charsWidth(font, s.toCharArray(), 0, s.length());
        }

        public int getHeight(Font font) {
            return 15;
        }

        public int getBaselinePosition(Font font) {
            return 12;
        }
    };
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final RecordStoreManager records = new MemoryRecordStoreManager();
    // what the MIDlet last asked the phone to open; whether it has ended
    static String requested;
    static boolean destroyed;

    static void start() throws IOException {
        // The device is created once per JVM and reused by later tests. Its in-memory record
        // stores therefore keep saves across a game restart.
        if (DeviceFactory.getDevice() == null) {
            Emulator emulator = new Emulator();
            DeviceImpl device = DeviceImpl.create(emulator, Emulator.class.getClassLoader(),
                    DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
            DeviceFactory.setDevice(device);
            // Routes the MIDlet's platform calls (platformRequest, notifyDestroyed, permissions)
            // to this object.
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    public DisplayComponent getDisplayComponent() {
        return this;
    }

    public void addDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
    }

    /**
     * No image, since the display paints nothing itself.
     */
    public MutableImage getDisplayImage() {
        return null;
    }

    public void repaintRequest(int x, int y, int width, int height) {
    }

    public InputMethod getDeviceInputMethod() {
        return null;
    }

    public DeviceDisplay getDeviceDisplay() {
        return display;
    }

    public FontManager getDeviceFontManager() {
        return fonts;
    }

    public InputStream getResourceAsStream(String name) {
        return Emulator.class.getResourceAsStream(name);
    }

    public boolean platformRequest(String url) {
        requested = url;
        // False tells the MIDlet it need not exit for the request; the URL is kept for tests.
        return false;
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        // With no JAD, every property is null.
        return null;
    }

    public void notifyDestroyed(MIDletContext context) {
        destroyed = true;
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        // 1 grants every permission.
        return 1;
    }
}
