package com.soltenia.jefactorymp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a stream server's status page, /7.html on the stream's host, given the stream's URI. A
 * server that can't be read gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(new URL((String) params[0]), "/7.html").openConnection();
            // The server sends the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (Scanner page = new Scanner(connection.getInputStream(), "UTF-8")) {
                return ShoutcastInfo.parse(page.useDelimiter("\\A").next());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onShoutcastInfo((ShoutcastInfo) result);
    }
}
