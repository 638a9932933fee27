package com.branevia.mobile.logging;

import com.branevia.mobile.utils.PLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects the device logs for a bug report: writes the output of "logcat -d" into the log
 * folder and packs that folder's files into one zip archive.
 */
public class LogcatWriter {

    private static final String TAG = "LogcatWriter";
    private static final String LOGCAT_FILE = "logcat.log";

    /**
     * Writes the current logcat buffer to logcat.log in the folder. Where logcat cannot be run,
     * nothing is written.
     */
    public void dumpToFile(URI logDir) {
        File dir = new File(logDir);
        dir.mkdirs();
        File out = new File(dir, LOGCAT_FILE);
        try {
            Process process = new ProcessBuilder("logcat", "-d")
                    .redirectErrorStream(true)
                    .redirectOutput(out)
                    .start();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            PLog.e(TAG, "logcat not dumped :: " + e.getMessage());
            if (out.length() == 0)
                out.delete();
        }
    }

    /**
     * Zips the folder's files into logs.zip beside the folder and returns that file; it does not
     * exist when the folder held nothing to pack.
     */
    public File zipFile(URI logDir) throws FileNotFoundException {
        File dir = new File(logDir);
        File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
        File[] files = dir.listFiles();
        zip.delete();
        if (files == null || files.length == 0)
            return zip;

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
        byte[] buffer = new byte[8192];
        try {
            for (File file : files) {
                if (!file.isFile())
                    continue;
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1)
                        zos.write(buffer, 0, read);
                }
                zos.closeEntry();
            }
            zos.close();
        } catch (IOException e) {
            PLog.e(TAG, "zip failed :: " + e.getMessage());
            try {
                zos.close();
            } catch (IOException ignored) {
            }
            zip.delete();
        }
        return zip;
    }
}
