/*
 * Runs one HTTP GET on AsyncTask's background thread and streams the body to the given path.
 * onPostExecute then hands the result to the callback on the main thread. doInBackground returns
 * the saved path, or null for a status outside 2xx or any IOException. The connection is always
 * disconnected. params must hold the URL first and the save path second. The Context argument is
 * not kept.
 */
package com.plugin.melons.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP in the background: execute(url, savePath). The callback runs on the
 * main thread with savePath on success, or null on any failure.
 */
public class FileDownloader extends AsyncTask<String, Void, String> {

    public interface Callback {
        void onResult(String filePath);
    }

    private final Callback callback;

    public FileDownloader(Context context, Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        File saveFile = new File(params[1]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status from 200 to 299 passes. A 404, for example, returns null before the file
            // is touched, so an older file at that path stays.
            if (code < 200 || code >= 300) {
                Log.e("FileDownloader", "HTTP " + code + " " + url);
                return null;
            }
            File parent = saveFile.getParentFile();
            // The result of mkdirs isn't checked. If the folder is still missing, FileOutputStream
            // throws and the catch below handles it.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[64 * 1024];
                int length;
                // read gives -1 at end of stream, which ends the loop. Each chunk is at most 64
                // KiB.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            return saveFile.getPath();
        } catch (IOException e) {
            Log.e("FileDownloader", "download failed " + url, e);
            // A partial file would pass for a finished download, so it is removed.
            saveFile.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        callback.onResult(filePath);
    }
}
