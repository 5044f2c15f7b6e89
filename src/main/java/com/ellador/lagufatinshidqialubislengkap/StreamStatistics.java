package com.ellador.lagufatinshidqialubislengkap;

/**
 * The figures a SHOUTcast server gives in its 7.html page, one line of the form
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 */
public class StreamStatistics {

    private static final StreamStatistics EMPTY = new StreamStatistics();

    /**
     * 1 while the source is connected and streaming, 0 otherwise.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare with it by reference.
     */
    public static StreamStatistics empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page. The song title is everything after the sixth comma, so it may hold
     * commas itself. A page not in that form gives empty().
     */
    public static StreamStatistics parse(final String page) {
        final int start = page.indexOf("<body>");
        final int end = page.indexOf("</body>");
        if (start < 0 || end < start) {
            return EMPTY;
        }
        final String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        final StreamStatistics stats = new StreamStatistics();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
