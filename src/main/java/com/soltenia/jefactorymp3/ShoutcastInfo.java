package com.soltenia.jefactorymp3;

/**
 * A stream server's status, as its SHOUTCAST v1 page /7.html gives it.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the page's body: "current listeners, stream status, peak listeners, max listeners,
     * unique listeners, bitrate, song title" (the title may hold commas). Any other page gives
     * empty().
     */
    static ShoutcastInfo parse(String html) {
        String[] values = html.replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
        if (values.length < 7)
            return EMPTY;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}
