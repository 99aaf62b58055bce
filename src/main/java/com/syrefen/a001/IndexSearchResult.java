/*
 * Parcelable value holding one index-search hit: a page number, a sound key and four text fields,
 * all set once and read through getters. It travels in fragment arguments, and
 * IndexSearchListDetailFragment rebuilds the list with getParcelableArrayList through CREATOR.
 */
package com.syrefen.a001;

import android.os.Parcel;
import android.os.Parcelable;

public class IndexSearchResult implements Parcelable {
    private int page;
    private String sound;
    private String japanese;
    private String alien;
    private String ruby;
    private String kana;

    @Override
    public int describeContents() {
        // 必ずリターンで0を返却
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    	// Parcels are read by position, so this write order must match the read order in the
    	// private Parcel constructor; swapping two strings here would swap those fields on the
    	// receiving side.
    	parcel.writeInt(page);
        parcel.writeString(sound);
        parcel.writeString(japanese);
        parcel.writeString(alien);
        parcel.writeString(ruby);
        parcel.writeString(kana);
    }

    /**
     * The platform rebuilds instances through this public static field named CREATOR, and newArray
     * returns typed arrays of the requested size.
     */
    static public final Creator<IndexSearchResult> CREATOR =
            new Creator<IndexSearchResult>() {
        @Override
        public IndexSearchResult createFromParcel(Parcel source) {
            return new IndexSearchResult(source);
        }

        @Override
        public IndexSearchResult[] newArray(int size) {
            return new IndexSearchResult[size];
        }
    };

    private IndexSearchResult(Parcel parcel) {
        page = parcel.readInt();
        sound = parcel.readString();
        japanese = parcel.readString();
        alien = parcel.readString();
        ruby = parcel.readString();
        kana = parcel.readString();
    }

    public IndexSearchResult(int page, String sound, String japanese, String alien, String ruby, String kana) {
        super();

        this.page = page;
        this.sound = sound;
        this.japanese = japanese;
        this.alien = alien;
        this.ruby = ruby;
        this.kana = kana;
    }
    
    public int getPage() {
    	return page;
    }

    public String getSound() {
        return sound;
    }

    public String getJapanese() {
        return japanese;
    }

    public String getAlien() {
        return alien;
    }

    public String getRuby() {
        return ruby;
    }
    
    public String getKana() {
        return kana;
    }
    
}
