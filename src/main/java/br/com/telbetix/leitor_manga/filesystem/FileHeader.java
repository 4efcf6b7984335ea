/*
 * Carries a name and a path between screens as a Parcelable, for example in an Intent extra.
 */
package br.com.telbetix.leitor_manga.filesystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file as the app hands it between screens: its display name and its path.
 */
public class FileHeader implements Parcelable {
    public String name;
    public String path;

    public FileHeader(String name, String path) {
        this.name = name;
        this.path = path;
    }

    /**
     * Reads in the same order that writeToParcel writes, name then path; changing one order
     * without the other swaps the two fields.
     */
    protected FileHeader(Parcel in) {
        name = in.readString();
        path = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild FileHeader objects from a parcel, such as when an activity
     * reads its intent extras.
     */
    public static final Creator<FileHeader> CREATOR = new Creator<FileHeader>() {
        @Override
        public FileHeader createFromParcel(Parcel in) {
            return new FileHeader(in);
        }

        @Override
        public FileHeader[] newArray(int size) {
            return new FileHeader[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
    }
}
