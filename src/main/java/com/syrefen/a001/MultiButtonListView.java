/*
 * A list that turns clicks on buttons inside its rows into ordinary item clicks, so one
 * onItemClick handles both kinds.
 */
package com.syrefen.a001;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 行の中のボタンのクリックを受けるListView。
 * ボタンのタグ（行位置）の行を、そのボタンをviewとして onItemClick に渡す。
 */
public class MultiButtonListView extends ListView implements View.OnClickListener {

	public MultiButtonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer row index; a view without a tag fails when it is unboxed.
		int position = (Integer)v.getTag();
		performItemClick(v, position, getItemIdAtPosition(position));
	}
}
