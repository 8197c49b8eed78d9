/*
 * Writes an InputStream or a byte array into a file, replacing whatever the file held.
 * copyInputStreamToFile logs any failure instead of throwing it, while the other methods pass
 * IOExceptions to the caller. The two "New" variants first delete an existing file and create an
 * empty one, and they fail before any writing if either step does not succeed.
 */
package org.telmerel.eh.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Downloader {

    public static String TAG = "downloader";

    /**
     * The caller cannot tell whether the file was written, because every exception is only logged.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) {
        try {
            writeInputStreamToFile(inputStream, file);
        } catch (Exception e) {
            Log.e(TAG, "Exception while copying input stream to file!", e);
        }
    }

    public static void copyInputStreamToNewFile(InputStream inputStream, File file)
            throws IOException {
        deleteOldAndCreateNew(file);
        writeInputStreamToFile(inputStream, file);
    }

    public static void writeInputStreamToFile(InputStream inputStream, File file)
            throws IOException {
        // append = false; both streams are closed, also when the copy fails
        try (InputStream input = inputStream; OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int read;
            // Copies in 1024-byte chunks and writes only the count actually read, so a short last
            // chunk adds no stale bytes from an earlier pass.
            while ((read = input.read(buffer)) > 0)
                outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Example: if the file exists but cannot be deleted, the IOException names its absolute path
     * and nothing is written.
     */
    private static void deleteOldAndCreateNew(File file) throws IOException {
        if (file.exists()) {
            boolean deleted = file.delete();
            if (!deleted)
                throw new IOException("Existing file cannot be deleted ("
                        + file.getAbsolutePath() + ")");
        }
        boolean created = file.createNewFile();
        if (!created)
            throw new IOException("Failed to create new file (" + file.getAbsolutePath() + ")");
    }

    public static void writeBytesToNewFile(byte[] byteArray, File file) throws IOException {
        deleteOldAndCreateNew(file);
        writeBytesToFile(byteArray, file);
    }

    public static void writeBytesToFile(byte[] byteArray, File file) throws IOException {
        // append = false
        try (OutputStream os = new FileOutputStream(file)) {
            int chunkSize = byteArray.length;
            // The whole array is written in one call; an empty array leaves an empty file.
            os.write(byteArray, 0, chunkSize);
        }
    }
}
