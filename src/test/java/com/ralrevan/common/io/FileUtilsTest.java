/*
 * Exercises FileUtils inside a temporary folder that TemporaryFolder creates for each test and
 * removes afterwards. One test builds nested directories and files, counts files in total and by
 * suffix, copies a tree, copies a file over a longer one and deletes a tree. The other test checks
 * that deleting or copying something that does not exist returns false.
 */
package com.ralrevan.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void dirsAndFilesAreMadeCopiedCountedAndDeleted() throws IOException {
        File root = tmp.getRoot();
        // The null segment is skipped, so the result is root/a/b, and both directories exist
        // afterwards.
        File b = FileUtils.getDir(root, "a", null, "b");
        assertEquals(new File(root, "a/b"), b);
        assertTrue(b.isDirectory());
        File x = FileUtils.getFile(b, "x.txt");
        Files.write(x.toPath(), "hi".getBytes());
        // y is asserted to be a file without anything being written to it, so getFile on a path
        // creates the file along with its missing parent a.
        File y = FileUtils.getFile(FileUtils.path(root.getPath(), "a", "y.log"));
        assertTrue(y.isFile());
        assertEquals(new File(root, "a"), y.getParentFile());
        // Two files now exist, a/b/x.txt and a/y.log, so count walks into subdirectories; the
        // suffix form matches only x.txt.
        assertEquals(2, FileUtils.count(root));
        assertEquals(1, FileUtils.count(root, ".txt"));

        File copy = FileUtils.getDir(root, "c");
        FileUtils.copyDirRecursive(new File(root, "a"), copy);
        assertEquals("hi", read(new File(copy, "b/x.txt")));
        List<File> files = new ArrayList<>();
        FileUtils.getFiles(copy, files);
        // getFiles fills the list passed in rather than returning one; the copied tree holds the
        // same two files.
        assertEquals(2, files.size());
        // y is made longer than x first, so reading back exactly "hi" shows that copyFile
        // truncates the target and does not just overwrite its start.
        Files.write(y.toPath(), "longer text".getBytes());
        assertTrue(FileUtils.copyFile(x, y));
        assertEquals("hi", read(y));

        assertTrue(FileUtils.deleteDir(new File(root, "a")));
        assertFalse(new File(root, "a").exists());
        // getParentDir still answers for x after its directory has been deleted, and it gives the
        // absolute path as a string.
        assertEquals(FileUtils.getParentDir(x), b.getAbsolutePath());
    }

    @Test
    public void missingFilesCannotBeDeletedOrCopied() {
        File missing = new File(tmp.getRoot(), "missing");
        assertFalse(FileUtils.deleteFile(missing));
        // A null file returns false instead of throwing.
        assertFalse(FileUtils.deleteFile(null));
        assertFalse(FileUtils.copyFile(missing, new File(tmp.getRoot(), "dest")));
    }
}
