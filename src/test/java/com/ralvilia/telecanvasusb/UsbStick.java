package com.ralvilia.telecanvasusb;

import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a USB stick, a second external volume whose root is the folder named by the
 * system property "stick" (the root of its own file system, such as /dev/shm). A stick folder that
 * does not exist is a volume that is not available, which Android gives as a null entry.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class UsbStick extends ShadowContextImpl {
    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        // As on a device, the main volume's files folder lies in the device's storage.
        File[] dirs = {new File(Environment.getExternalStorageDirectory(), "Android/data/com.ralvilia.telecanvasusb/files")};
        dirs[0].mkdirs();
        String stick = System.getProperty("stick");
        if (stick == null) {
            return dirs;
        }
        File files = new File(stick, "Android/data/com.ralvilia.telecanvasusb/files");
        if (new File(stick).isDirectory()) {
            files.mkdirs();
        }
        return new File[]{dirs[0], files.isDirectory() ? files : null};
    }
}
