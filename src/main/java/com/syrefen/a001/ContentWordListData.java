/*
 * One word-list entry: a sound name, Japanese, alien and ruby texts, a page number and a view
 * flag. The adapter reads the view flag to pick which row section to show. The entry can be passed
 * between components through Parcelable, with the fields written and read in one fixed order.
 */
package com.syrefen.a001;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentWordListData implements Parcelable {

	private String mSound;
	private String mContentJapanese;
	private String mContentAlien;
	private String mContentRuby;
	private int mPage;
	/**
	 * 1 selects the summary row and 2 the edit row in ContentWordListAdapter. Other values show
	 * neither section.
	 */
	private int mViewflg;
	
	// True constructor
	public ContentWordListData() {
		
	}
	
	// Business data constructor
	public ContentWordListData(String contentJsound, String contentJapanese, String contentAlien, String contentRuby, int page, int viewflg) {
		// The first argument fills the sound field, which getSound returns.
		this.mSound = contentJsound;
		this.mContentJapanese = contentJapanese;
		this.mContentAlien = contentAlien;
		this.mContentRuby = contentRuby;
		this.mPage = page;
		this.mViewflg = viewflg;
	}
	
	// Methods
	public void setSound(String sound) {
		mSound = sound;
	}
	public String getSound() {
		return mSound;
	}
	
	public void setContentJapanese(String contentjapanese) {
		mContentJapanese = contentjapanese;
	}
	public String getContentJapanese() {
		return mContentJapanese;
	}
	
	public void setContentAlien(String contentalien) {
		mContentAlien = contentalien;
	}
	public String getContentAlien() {
		return mContentAlien;
	}
	public void setContentRuby(String contentruby) {
		mContentRuby = contentruby;
	}
	public String getContentRuby() {
		return mContentRuby;
	}
	
	public void setPage(int page) {
		mPage = page;
	}
	public int getPage() {
		return mPage;
	}
	
	public void setViewflg(int viewflg) {
		mViewflg = viewflg;
	}
	public int getViewflg() {
		return mViewflg;
	}
	
	// Parcelableのメソッド
	@Override
	public int describeContents() {
		// No flags are reported because no file descriptors are written.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order must match the Parcel constructor's read order exactly.
		out.writeString(mSound);
		out.writeString(mContentJapanese);
		out.writeString(mContentAlien);
		out.writeString(mContentRuby);
		out.writeInt(mPage);
		out.writeInt(mViewflg);
	}
	
	/**
	 * Android uses CREATOR to rebuild entries, including arrays and typed lists of them.
	 */
	public static final Parcelable.Creator<ContentWordListData> CREATOR
		= new Parcelable.Creator<ContentWordListData>() {
			@Override
			public ContentWordListData createFromParcel(Parcel in) {
				return new ContentWordListData(in);
			}
			
			@Override
			public ContentWordListData[] newArray(int size) {
				return new ContentWordListData[size];
			}
	};
	
	/** Parcelableなデータからのコンストラクタ */
	private ContentWordListData(Parcel in) {
		// Reads the six fields in the order writeToParcel writes them. Changing one side without
		// the other mixes up the fields.
		this.mSound = in.readString();
		this.mContentJapanese = in.readString();
		this.mContentAlien = in.readString();
		this.mContentRuby = in.readString();
		this.mPage = in.readInt();
		this.mViewflg = in.readInt();
	}
	
}
