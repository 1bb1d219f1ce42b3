/*
 * Turns files into URIs that other apps can open, and serves those files back read-only. Before
 * API 24, getUriForFile returns a file URI; from API 24 it returns a content URI on this authority
 * whose path is the file's absolute path. The system then routes openFile, getType and query for
 * those URIs here, and each of them goes through fileFor, which accepts only files below
 * StorageUtil.getDownloadDir.
 */
package com.veltera.app.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 把下载目录里的文件交给安装器 / 其他应用：API 24 起用 content:// 地址，之前用 file://。
 * 只提供下载目录（StorageUtil.getDownloadDir，内置、外置或自定义）里的文件。
 */
public class FileProviderCompat extends ContentProvider {
    public static final String AUTHORITY = "com.veltera.app.fileprovider";

    public static Uri getUriForFile(Context ctx, File file) {
        if (AndroidVersion.getSdkInt() < Build.VERSION_CODES.N) return Uri.fromFile(file);
        // Uri.encode with "/" allowed keeps the slashes and escapes everything else, so a space
        // becomes %20; uri.getPath in fileFor decodes it back.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        File file;
        File dir;
        try {
            // Canonical forms resolve ".." and symbolic links, so the folder check sees where a
            // path really leads.
            file = new File(uri.getPath()).getCanonicalFile();
            dir = new File(StorageUtil.getDownloadDir(getContext())).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        // The added separator means only entries below the folder match; a sibling whose name
        // merely starts the same way fails, and so does the folder itself.
        if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
            throw new SecurityException("not in the download folder: " + uri);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return MimeTypes.getMimeType(name == null ? null : name.toLowerCase());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // A path that cannot be canonicalised gives null; a path outside the folder raises a
            // SecurityException, which this catch does not handle.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
