/*
 * Pairs an attachment's type flag with its content Uri and implements Parcelable so a list of them
 * can pass between screens. writeToParcel and the Parcel constructor must use the same order, the
 * int first and then the Uri; any other order would misread the parcel.
 */
package com.dalvetra.salesassistant.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 附件对象：文件类型和地址，以 "uris" 在界面间传递
 */
public class FileUri implements Parcelable {

    /** 0 图片，1 其他文件 */
    private int fileType;
    private Uri uri;

    public FileUri(int fileType, Uri uri) {
        this.fileType = fileType;
        this.uri = uri;
    }

    protected FileUri(Parcel in) {
        fileType = in.readInt();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    public static final Creator<FileUri> CREATOR = new Creator<FileUri>() {
        @Override
        public FileUri createFromParcel(Parcel in) {
            return new FileUri(in);
        }

        @Override
        public FileUri[] newArray(int size) {
            return new FileUri[size];
        }
    };

    public int getFileType() {
        return fileType;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fileType);
        dest.writeParcelable(uri, flags);
    }
}
