/*
 * An adapter for a list that mixes section header rows and page rows. Each item's isHeader decides
 * which part of the single row layout is shown.
 */
package com.syrefen.a001;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ページ一覧：見出し行はセクション名、ページ行はサムネイルとキャプション
 */
public class IconTextArrayAdapter extends ArrayAdapter<IconTextArrayItem> {

	private LayoutInflater mInflater;
	private int mResource;

	public IconTextArrayAdapter(Context context, int resource, List<IconTextArrayItem> objects) {
		super(context, resource, objects);
		mResource = resource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused. A view may have been a header or a page row before, so each
		// branch below sets the visibility of both parts.
		if (null == convertView) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		IconTextArrayItem item = getItem(position);
		TextView header = (TextView)convertView.findViewById(R.id.yubilistitem_section);
		View row = convertView.findViewById(R.id.yubilistitem_row);
		// A header row only updates the section text; its hidden icon and caption are not touched.
		if (item.isHeader()) {
			header.setText(item.getSection());
			header.setVisibility(View.VISIBLE);
			row.setVisibility(View.GONE);
		} else {
			((ImageView)convertView.findViewById(R.id.yubilistitem_icon)).setImageBitmap(item.getIcon());
			((TextView)convertView.findViewById(R.id.yubilistitem_caption)).setText(item.getCaption());
			header.setVisibility(View.GONE);
			row.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
