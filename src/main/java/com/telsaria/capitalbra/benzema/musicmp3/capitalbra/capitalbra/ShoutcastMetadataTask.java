/*
 * Every path out of doInBackground gives metadata, never null or an exception: a failed
 * connection, a non-200 answer or an unparsable page all give ShoutcastMetadata.empty(). parse is
 * static and package-visible, so a page can be parsed without any connection.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's server for its SHOUTcast v1 status page, "/7.html" on the stream's host and
 * port, whose body is "currentlisteners,status,peak,max,unique,bitrate,songtitle".
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            // The stream's path and query are dropped; only protocol, host and port are kept.
            URL status = new URL(stream.getProtocol() + "://" + stream.getHost() + ":" + port + "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // A cancelled read stops early and hands parse only what was read so far, which
                // usually gives empty().
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(html.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Tags are stripped and the text split into at most seven fields, so the song title keeps its
     * commas. A short page or a non-numeric figure gives ShoutcastMetadata.empty().
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return ShoutcastMetadata.empty();
        }
        // Example: "<body>12,1,40,100,8,128,Song, Part 2</body>" loses its tags and splits into
        // 12, 1, 40, 100, 8, 128 and "Song, Part 2".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            // The page's order differs from the class's: status comes second and unique listeners
            // fifth.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.serverStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
