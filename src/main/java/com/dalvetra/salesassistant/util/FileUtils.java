/*
 * Turns a file or content Uri into a path on disk that other code can open as a File. getPath
 * tries direct routes first: a file: path, the external storage document id, or a _data column
 * from MediaStore or the Uri's own provider, read by getDataColumn. When none of these yields an
 * existing file, copyToCache streams the content into the app cache directory under its display
 * name and returns the copy's path.
 */
package com.dalvetra.salesassistant.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 功能：文件工具类
 */
public class FileUtils
{
    /**
     * Uri 转文件路径。file: 直接取路径；外部存储和媒体库的文档、带 _data 列的 content: 取真实路径；
     * 其它（下载、FileProvider 等）把内容复制到缓存目录，返回副本的路径。都不行时为 null。
     */
    public static String getPath(Context context, Uri uri)
    {
        if ("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri))
        {
            // Document ids look like "type:rest", e.g. "primary:Download/a.pdf" or "image:42";
            // split[0] picks the volume or media type and split[1] the relative path or row id.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && split.length > 1 && "primary".equalsIgnoreCase(split[0]))
            {
                // Only the primary volume is mapped here; other volumes fall through to the copy.
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1)
            {
                Uri contentUri = null;
                if ("image".equals(split[0]))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(split[0]))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(split[0]))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null)
                {
                    // Looks up the matching MediaStore table by row id; unknown media types and a
                    // missing path also fall through to the copy.
                    String path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                    if (path != null)
                    {
                        return path;
                    }
                }
            }
        }
        else if ("content".equalsIgnoreCase(uri.getScheme()))
        {
            // Non-document content Uris are tried against their own provider's _data column first.
            String path = getDataColumn(context, uri, null, null);
            if (path != null)
            {
                return path;
            }
        }
        // Reached whenever no real path was found, including document Uris from other providers;
        // the result is a copy, so later changes to the source are not seen through it.
        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"},
                selection, selectionArgs, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                String path = cursor.getString(0);
                // A path is accepted only if a file exists there, so an entry pointing to a
                // missing file returns null and leads to the copy.
                if (path != null && new File(path).exists())
                {
                    return path;
                }
            }
        }
        catch (Exception e)
        {
            // Providers without a _data column (FileProvider, downloads) end up here.
            e.printStackTrace();
        }
        return null;
    }

    //把 uri 的内容复制到缓存目录
    private static String copyToCache(Context context, Uri uri)
    {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                name = cursor.getString(0);
                if (name != null)
                {
                    // getName drops any directory parts, so a display name like "a/b.txt" is saved
                    // as "b.txt" in the cache directory.
                    name = new File(name).getName();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (name == null)
        {
            // Without a display name, the Uri's last path segment is used, or "file" if there is
            // none.
            name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
        }
        // An existing cache file with the same name is overwritten by the FileOutputStream.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file))
        {
            // openInputStream can return null, which is reported as no path.
            if (in == null)
            {
                return null;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
