package galvorix.magi.utils;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

public class FileUtils {

    /**
     * Delete all files and folders in given folder
     * @param folder Path
     * @return Deleted size
     */
    public static long deleteInFolder(File folder) {
        long totalSize = 0;
        LinkedList<File> que = new LinkedList();
        // listFiles returns null for a missing or non-directory path, which this line does not
        // guard.
        que.addAll(Arrays.asList(folder.listFiles()));
        while (!que.isEmpty()) {
            File dst = que.removeFirst();
            if (dst.isDirectory()) {
                File subs[] = dst.listFiles();
                if (subs.length > 0) {
                    que.addAll(Arrays.asList(subs));
                    // The non-empty directory is queued again behind its children, so it is
                    // revisited and deleted after they are removed.
                    que.add(dst);
                }
                else {
                    dst.delete();
                }
            }
            else {
                long size = dst.length();
                // Only files actually deleted count toward the total. Directories add nothing.
                if (dst.delete()) {
                    totalSize += size;
                }
            }
        }
        return totalSize;
    }

    /**
     * Get the total size of all files and folders in given folder.
     * @param folder Folder to measure
     * @return Size in byte
     */
    public static long getFolderSize(File folder) {
        long total = 0;
        LinkedList<File> que = new LinkedList();
        que.addAll(Arrays.asList(folder.listFiles()));
        while (!que.isEmpty()) {
            File dst = que.removeFirst();
            if (dst.isDirectory()) {
                // Directories only expand the queue. Their own entry size is not counted.
                que.addAll(Arrays.asList(dst.listFiles()));
            }
            else {
                total += dst.length();
            }
        }
        return total;
    }

}
