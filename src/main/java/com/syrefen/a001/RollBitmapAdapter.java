/*
 * Supplies image views for a list of media-store image IDs, one per position. Each ID is turned
 * into a micro-size thumbnail fetched through the content resolver. A view handed back for reuse
 * is filled again instead of being inflated anew.
 */
package com.syrefen.a001;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class RollBitmapAdapter extends ArrayAdapter<Long>{
	private Context mContext;
	private int resourceId;
	public RollBitmapAdapter(Context context, int textViewResourceId, List<Long> objects){
		super(context,textViewResourceId,objects);
		mContext = context;
		resourceId = textViewResourceId;
	}    
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View v  = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resourceId, null);
		}
		
		ContentResolver resolver = mContext.getContentResolver();
		// The layout given as the resource ID must have an ImageView as its root, or this cast
		// throws.
		ImageView imageview = (ImageView)v;
		// The thumbnail is fetched again on every call, recycled views included, so a reused view
		// always shows the image for its current position.
		imageview.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(resolver, getItem(position),MediaStore.Images.Thumbnails.MICRO_KIND, null));
		
		return v;
	}
	public void clear(){
	}
}
