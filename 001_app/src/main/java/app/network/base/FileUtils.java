package app.network.base;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers of the event store.
 */
public class FileUtils {

    /**
     * The event files of one tid: "f_<tid>-..." and "r_<tid>-...".
     */
    public static List<File> listFilesByTid(String dir, long tid) {
        // Matches only files sitting directly in dir. Subdirectories are not searched.
        List<File> result = new ArrayList<>();
        for (File f : listFiles(dir)) {
            Long fileTid = tidOf(f);
            // The null check must come first, because comparing the boxed fileTid to a long
            // unboxes it.
            if (fileTid != null && fileTid == tid) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * The tid of an event file "f_<tid>-..." or "r_<tid>-...", or null for any other file.
     */
    public static Long tidOf(File f) {
        String name = f.getName();
        int dash = name.indexOf('-');
        // dash > 2 requires at least one character between the prefix and the first dash. For
        // example, "r_42-x" gives 42, while "f_-x" or a name with no dash gives null.
        if ((name.startsWith("f_") || name.startsWith("r_")) && dash > 2) {
            try {
                // A tid part that is not numeric, or that falls outside the long range, falls
                // through to null.
                return Long.parseLong(name.substring(2, dash));
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public static List<File> listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // File.listFiles gives null when dir is missing or is not a directory. Callers get an
        // empty, modifiable list instead.
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    public static void deleteDir(String dir) {
        for (File f : listFiles(dir)) {
            if (f.isDirectory()) {
                // Children are removed first, because File.delete removes only empty directories.
                deleteDir(f.getPath());
            } else {
                deleteFile(f);
            }
        }
        new File(dir).delete();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
