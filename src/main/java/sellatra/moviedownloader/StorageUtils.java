/*
 * Maps the volumes that FileUtils.listStorageVolumes returns onto two fixed keys, and reports the
 * external storage mount state.
 */
package sellatra.moviedownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * "sdCard" is the primary external storage; "externalSdCard" is a second mounted volume, present
 * only when FileUtils.listStorageVolumes finds one.
 */
public class StorageUtils {

    public static Map<String, File> getStorageVolumes() {
        Map<String, File> volumes = new HashMap<String, File>();
        ArrayList<File> files = FileUtils.listStorageVolumes();
        // Assumes at least one volume; an empty list makes get(0) throw IndexOutOfBoundsException.
        volumes.put("sdCard", files.get(0));
        if (files.size() > 1) {
            volumes.put("externalSdCard", files.get(1));
        }
        return volumes;
    }

    public static boolean isExternalSdCardPresent() {
        // Reports the mount state, not whether getStorageVolumes found a second volume.
        return FileUtils.isExternalStorageMounted();
    }
}
