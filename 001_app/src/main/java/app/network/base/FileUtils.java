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
        List<File> result = new ArrayList<>();
        for (File f : listFiles(dir)) {
            String name = f.getName();
            if (name.startsWith("f_" + tid + "-") || name.startsWith("r_" + tid + "-")) {
                result.add(f);
            }
        }
        return result;
    }

    public static List<File> listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
    }

    public static void deleteDir(String dir) {
        for (File f : listFiles(dir)) {
            if (f.isDirectory()) {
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
