import java.io.IOException;
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.util.MemoryRecordStoreManager;

// MicroEmulator's default device with no window, so that fonts, images, record stores (in memory) and
// the MIDlet's start (no JAD properties) work in a plain JVM test
final class Emulator implements EmulatorContext, MicroEmulator {
    private final FontManager fonts = new J2SEFontManager();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);
    private final RecordStoreManager records = new MemoryRecordStoreManager();

    static void start() throws IOException {
        if (DeviceFactory.getDevice() == null) {
            Emulator emulator = new Emulator();
            DeviceFactory.setDevice(DeviceImpl.create(emulator, Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            MIDletBridge.setMicroEmulator(emulator);
        }
    }

    public DisplayComponent getDisplayComponent() {
        return null;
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
        return false;
    }

    public RecordStoreManager getRecordStoreManager() {
        return records;
    }

    public Launcher getLauncher() {
        return null;
    }

    public String getAppProperty(String key) {
        return null;
    }

    public void notifyDestroyed(MIDletContext context) {
    }

    public void destroyMIDletContext(MIDletContext context) {
    }

    public int checkPermission(String permission) {
        return 1;
    }
}
