/*
 * Persists objects with Java serialization and reads them back. The safe save writes to a
 * temporary sibling file and renames it over the target, so the target is replaced only after the
 * whole object has been written.
 */
package com.quasavia.wibeat.sdk.utils;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {

    private FileUtil() {}

    public static boolean safeSaveObjectToFile(@NonNull Object object, @NonNull File file) throws IOException {
        // A write failure throws before the rename, leaving the target as it was and the ".temp"
        // file behind.
        File tempFile = new File(file.getAbsolutePath() + ".temp");
        saveObjectToFile(object, tempFile);
        if (tempFile.renameTo(file)) {
            return true;
        } else {
            tempFile.delete();
            return false;
        }
    }

    public static void saveObjectToFile(@NonNull Object object, @NonNull File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(object);
        }
    }

    public static <T> T loadObjectFromFile(@NonNull File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            return (T) is.readObject();
        } catch (ClassNotFoundException e) {
            // A stored class missing from the classpath yields null rather than an exception.
            return null;
        } catch (ClassCastException e) {
            return null;
        }
    }

}
