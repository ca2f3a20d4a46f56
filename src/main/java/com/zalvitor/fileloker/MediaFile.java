/*
 * Maps a file extension to a pair of type code and MIME type through one static table filled once
 * when the class loads. getFileType takes the text after the last dot of a path and uppercases it
 * with Locale.ROOT, so "song.MP3" and "song.mp3" match, then looks it up. Paths without an
 * extension, or with one the table lacks, get a new unknown entry rather than null, so callers can
 * read both fields without a null check.
 */
package com.zalvitor.fileloker;

import java.util.HashMap;
import java.util.Locale;

/**
 * File type and MIME type of a media file, found from its extension. Files it does not know get
 * type 0 and a null MIME type, so that TypeParser falls back to res/xml/mimetype.xml.
 */
public class MediaFile {
    public static final int FILE_TYPE_UNKNOWN = 0;
    public static final int FILE_TYPE_AUDIO = 1;
    public static final int FILE_TYPE_VIDEO = 21;
    public static final int FILE_TYPE_IMAGE = 31;
    // A file locked by FileLockFragment (NAME.dflock)
    public static final int FILE_TYPE_LOCKED = 47;

    /**
     * Immutable pair handed out by getFileType; several extensions share the same values, as MP4
     * and M4V both give the video code and video/mp4.
     */
    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        public MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keys are extensions in upper case without the dot; addFileType is the only writer and it
     * runs only from the static block, so lookups see a fixed table.
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

    private static void addFileType(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    static {
        addFileType("MP3", FILE_TYPE_AUDIO, "audio/mpeg");
        addFileType("M4A", FILE_TYPE_AUDIO, "audio/mp4");
        addFileType("WAV", FILE_TYPE_AUDIO, "audio/x-wav");
        addFileType("AMR", FILE_TYPE_AUDIO, "audio/amr");
        addFileType("AWB", FILE_TYPE_AUDIO, "audio/amr-wb");
        addFileType("WMA", FILE_TYPE_AUDIO, "audio/x-ms-wma");
        addFileType("OGG", FILE_TYPE_AUDIO, "audio/ogg");
        addFileType("AAC", FILE_TYPE_AUDIO, "audio/aac");
        addFileType("QCP", FILE_TYPE_AUDIO, "audio/qcelp");
        addFileType("MP4", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("M4V", FILE_TYPE_VIDEO, "video/mp4");
        addFileType("3GP", FILE_TYPE_VIDEO, "video/3gpp");
        addFileType("3GPP", FILE_TYPE_VIDEO, "video/3gpp");
        addFileType("3G2", FILE_TYPE_VIDEO, "video/3gpp2");
        addFileType("3GPP2", FILE_TYPE_VIDEO, "video/3gpp2");
        addFileType("WMV", FILE_TYPE_VIDEO, "video/x-ms-wmv");
        addFileType("ASF", FILE_TYPE_VIDEO, "video/x-ms-asf");
        addFileType("AVI", FILE_TYPE_VIDEO, "video/avi");
        addFileType("MKV", FILE_TYPE_VIDEO, "video/x-matroska");
        addFileType("DIVX", FILE_TYPE_VIDEO, "video/divx");
        addFileType("OGM", FILE_TYPE_VIDEO, "video/ogg");
        addFileType("JPG", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("JPEG", FILE_TYPE_IMAGE, "image/jpeg");
        addFileType("GIF", FILE_TYPE_IMAGE, "image/gif");
        addFileType("PNG", FILE_TYPE_IMAGE, "image/png");
        addFileType("BMP", FILE_TYPE_IMAGE, "image/x-ms-bmp");
        addFileType("WBMP", FILE_TYPE_IMAGE, "image/vnd.wap.wbmp");
        addFileType("WEBP", FILE_TYPE_IMAGE, "image/webp");
        addFileType("DFLOCK", FILE_TYPE_LOCKED, null);
    }

    public static MediaFileType getFileType(String path) {
        MediaFileType type = null;
        // The dot must come after the last slash: "/sd/v1.2/folder" has its dot at 6 and its slash
        // at 8, so it has no extension; a path with neither character compares -1 with -1 and is
        // skipped too.
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            type = sFileTypeMap.get(path.substring(path.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
        }
        return type != null ? type : new MediaFileType(FILE_TYPE_UNKNOWN, null);
    }
}
