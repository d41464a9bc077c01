// Stand-in for the device's storage service (StorageManager): Robolectric has no storage volume, so this answers from the real disk.
package standin;

import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

/**
 * Every path is on the one default volume; what can be allocated is the free space of the disk
 * holding the last path asked about (the app's data folder until then).
 */
@Implements(StorageManager.class)
public class ShadowDeviceStorage extends ShadowStorageManager {
    private static volatile File volume = new File(System.getProperty("java.io.tmpdir"));

    @Implementation
    protected UUID getUuidForPath(File path) throws IOException {
        File dir = path.getCanonicalFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) throw new IOException("No storage volume for " + path);
        volume = dir;
        return StorageManager.UUID_DEFAULT;
    }

    @Implementation
    protected long getAllocatableBytes(UUID uuid) throws IOException {
        return volume.getUsableSpace();
    }

    @Implementation
    protected void allocateBytes(UUID uuid, long bytes) throws IOException {
        if (bytes > getAllocatableBytes(uuid)) {
            throw new IOException("Not enough space: " + bytes + " bytes asked");
        }
    }
}
