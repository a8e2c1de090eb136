package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where the app keeps its downloaded data: the app's internal files directory, or its files
 * directory on a removable SD card.
 */
enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * getExternalFilesDirs can hold null entries for storage that is not available, so those are
     * skipped. The first removable, mounted directory wins, and each call checks again.
     */
    companion object {
        /**
         * The app's files directory on a mounted removable card, or null when there is none.
         */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            context.getExternalFilesDirs(null).firstOrNull { dir ->
                dir != null &&
                    Environment.isExternalStorageRemovable(dir) &&
                    Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
            }

        /**
         * INTERNAL always; EXTERNAL only while an SD card is mounted.
         */
        @JvmStatic
        fun availableStorageOptions(context: Context): Array<StorageOption> =
            if (sdCardFilesDir(context) != null) arrayOf(INTERNAL, EXTERNAL) else arrayOf(INTERNAL)
    }
}
