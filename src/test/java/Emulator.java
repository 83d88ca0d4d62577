import java.io.IOException;
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

// MicroEmulator's default device with no window, so that fonts and images work in a plain JVM test
final class Emulator implements EmulatorContext {
    private final FontManager fonts = new J2SEFontManager();
    private final DeviceDisplay display = new J2SEDeviceDisplay(this);

    static void start() throws IOException {
        if (DeviceFactory.getDevice() == null) {
            DeviceFactory.setDevice(DeviceImpl.create(new Emulator(), Emulator.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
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
}
