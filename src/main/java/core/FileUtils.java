package core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /** Paths of the files in dir whose names end with extension, sorted by name; empty when dir does not exist. */
    public static List<String> listFiles(File dir, String extension) {
        List<String> paths = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null)
            return paths;
        Arrays.sort(files);
        for (File f : files)
            if (f.isFile() && f.getName().endsWith(extension))
                paths.add(f.getPath());
        return paths;
    }
}
