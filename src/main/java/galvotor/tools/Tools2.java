/*
 * Deletes a file or folder tree depth-first, removing children before their folder.
 */
package galvotor.tools;

import java.io.File;

public class Tools2 {

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if(files != null)
            for(File f : files)
                deleteDir(f);
        dir.delete();
    }
}
