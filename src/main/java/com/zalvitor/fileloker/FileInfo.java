/*
 * Mutable entry for one file or folder; a new instance is an unchecked folder with empty name,
 * type and path, size "0 B" and an unknown media type.
 */
package com.zalvitor.fileloker;

public class FileInfo {
    public boolean mIsFolder;
    public String mFileName;
    public String mFileType;
    public String mFilePath;
    public String mFileSize;
    public MediaFile.MediaFileType mMimeType;
    public boolean mIsChecked;
    public FileInfo() {
        mIsFolder = true;
        mFileName = "";
        mFileType = "";
        mFilePath = "";
        mFileSize = "0 B";
        mMimeType = new MediaFile.MediaFileType(MediaFile.FILE_TYPE_UNKNOWN, "");
        mIsChecked = false;
    }
}
