/*
 * Fills each row from an IndexListDetailData and points its voice button at the list itself, which
 * turns the button's click into an item click for that row.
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
 * 50音詳細一覧の行（日本語・外国語・ルビと音声ボタン）。
 * 音声ボタンのクリックは MultiButtonListView が onItemClick に渡す。
 */
public class IndexListDetailAdapter extends ArrayAdapter<IndexListDetailData> {

	private LayoutInflater mInflater;

	public IndexListDetailAdapter(Context context, int textViewResourceId, List<IndexListDetailData> objects) {
		super(context, textViewResourceId, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.listrow_index_list_detail, parent, false);
		}
		IndexListDetailData item = getItem(position);

		// ボタン（行位置をタグに持たせる）
		ImageView button = (ImageView)convertView.findViewById(R.id.imagePreview);
		// The tag is set again on every call because a recycled row may now stand at a different
		// position; MultiButtonListView reads it back as the row index.
		button.setTag(Integer.valueOf(position));
		// The cast requires the parent to be a MultiButtonListView; any other list throws a
		// ClassCastException here.
		button.setOnClickListener((MultiButtonListView)parent);

		((TextView)convertView.findViewById(R.id.content_japanese)).setText(item.getJapanese());
		((TextView)convertView.findViewById(R.id.content_alien)).setText(item.getAlien());
		((TextView)convertView.findViewById(R.id.content_ruby)).setText(item.getRuby());
		return convertView;
	}
}
