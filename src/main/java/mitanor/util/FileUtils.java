/*
 * Reads whole streams or files into byte arrays or UTF-8 strings, writes bytes or UTF-8 text to
 * files after creating missing parent directories, and deletes a file or a whole directory tree.
 * The text methods are thin UTF-8 layers over the byte methods. Only readText turns an IOException
 * into an unchecked one; the others throw it.
 */
package mitanor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Whole-file and whole-stream reads and writes, UTF-8 for text. */
public abstract class FileUtils {

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readBytes(in);
        }
    }

    /** Reads the stream to its end; a read failure is thrown unchecked. */
    public static String readText(InputStream in) {
        try {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If the directory still does not exist, the
        // FileOutputStream constructor below fails with FileNotFoundException.
        if (parent != null) parent.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void writeText(File file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first because File.delete does not remove a non-empty directory.
            // listFiles returns null for a plain file, so the recursion stops there.
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
