/*
 * Wraps a list of ContentWordListData so the whole list can travel as one Parcelable. It has a
 * public list constructor and a private Parcel constructor, both of which set the list, plus get
 * and set methods that share the same list reference.
 */
package com.syrefen.a001;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ContentWordListDatas implements Parcelable {

	private List<ContentWordListData> mItems;
	
	// Methods
	public void setList(List<ContentWordListData> items) {
		// Stores the given list itself, not a copy, so later changes by the caller show up here.
		mItems = items;
	}
	
	public List<ContentWordListData> getList() {
		return mItems;
	}
	
	
	// Parcelableのメソッド
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each element is written through ContentWordListData's own parceling. A null list comes
		// back as null.
		out.writeTypedList(mItems);
	}
	
	public static final Parcelable.Creator<ContentWordListDatas> CREATOR
		= new Parcelable.Creator<ContentWordListDatas>() {
			@Override
			public ContentWordListDatas createFromParcel(Parcel in) {
				return new ContentWordListDatas(in);
			}
			
			@Override
			public ContentWordListDatas[] newArray(int size) {
				return new ContentWordListDatas[size];
			}
	};
	
	private ContentWordListDatas(Parcel in) {
		// Rebuilds each element through ContentWordListData.CREATOR, matching the typed list
		// written in writeToParcel.
		this.mItems = in.createTypedArrayList(ContentWordListData.CREATOR);
	}
	
	// True constructor
	public ContentWordListDatas(List<ContentWordListData> items) {
		mItems = items;
	}
}
