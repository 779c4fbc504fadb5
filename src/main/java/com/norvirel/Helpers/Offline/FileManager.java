package com.norvirel.Helpers.Offline;

import android.os.Environment;
import android.util.Log;

import com.norvirel.Frameworks.Utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// The files of the offline map: the downloaded .mbtiles chart in MAPFILE_DIR and the
// version it was downloaded with, kept beside it in <name>.version.
public enum FileManager {
    INSTANCE;

    public static final File MAPFILE_DIR = new File(Environment.getExternalStorageDirectory(), "norvirel");
    public static final String MAPFILE_NAME = "chart.mbtiles";
    // The map file of older app versions, replaced by MAPFILE_NAME.
    public static final String ORG_MAPFILE_NAME = "chart_org.mbtiles";

    static final String VERSION_SUFFIX = ".version";
    static final String TEMPORARY_SUFFIX = ".tmp";
    private static final String TAG = "FileManager";

    public boolean FileExists(String name) {
        return GetFile(name).exists();
    }

    public File GetFile(String name) {
        return new File(MAPFILE_DIR, name);
    }

    // Removes the old original map, half downloads and SQLite journals; the downloaded map
    // (and its version) only when deleteMapFile is set.
    public void DeleteTileCache(boolean deleteMapFile) {
        File[] files = MAPFILE_DIR.listFiles();
        // listFiles gives null when the folder is missing or cannot be read, so there is nothing
        // to delete.
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // startsWith also matches chart.mbtiles.version and the SQLite side files of the map.
            // A .tmp half download is left out here, so isCache removes it even when deleteMapFile
            // is false.
            boolean isMap = name.startsWith(MAPFILE_NAME) && !name.endsWith(TEMPORARY_SUFFIX);
            boolean isCache = name.startsWith(ORG_MAPFILE_NAME) || name.endsWith(TEMPORARY_SUFFIX)
                    || name.endsWith("-journal") || name.endsWith("-wal") || name.endsWith("-shm");
            if (file.isFile() && (isCache || (deleteMapFile && isMap))) Delete(file);
        }
    }

    // Empties the map folder; the downloaded map (and its version) stays when keepMapFile is set.
    public void DeleteAllTemporaryFiles(boolean keepMapFile) {
        File[] files = MAPFILE_DIR.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Exact names only, so the journals and .tmp files of the map go even when keepMapFile
            // is set.
            boolean isMap = file.getName().equals(MAPFILE_NAME) || file.getName().equals(MAPFILE_NAME + VERSION_SUFFIX);
            if (file.isFile() && !(keepMapFile && isMap)) Delete(file);
        }
    }

    // True when the file is there and was downloaded with the given version.
    public boolean IsFileLatestVersion(String name, String version) {
        if (!FileExists(name)) return false;
        // A null or blank version makes any existing file count as the latest.
        if (version == null || version.trim().isEmpty()) return true; // nothing to compare with
        return version.trim().equals(GetFileVersion(name));
    }

    // The version stored when the file was downloaded, null when unknown.
    public String GetFileVersion(String name) {
        File file = GetFile(name + VERSION_SUFFIX);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            String text = new String(NetworkUtils.readAll(in), StandardCharsets.UTF_8).trim();
            // SetFileVersion writes an empty file for a null version, and that reads back as
            // unknown.
            return text.isEmpty() ? null : text;
        } catch (IOException e) {
            Log.w(TAG, "Cannot read version of " + name, e);
            return null;
        }
    }

    // Stores the version a file was downloaded with (DownloadManager).
    public void SetFileVersion(String name, String version) throws IOException {
        // Makes the folder so the version can be written before any map exists. When this fails,
        // the stream below throws.
        MAPFILE_DIR.mkdirs();
        try (FileOutputStream out = new FileOutputStream(GetFile(name + VERSION_SUFFIX))) {
            out.write((version == null ? "" : version.trim()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void Delete(File file) {
        if (!file.delete()) Log.w(TAG, "Cannot delete " + file);
    }
}
