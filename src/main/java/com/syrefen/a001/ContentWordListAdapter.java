/*
 * Builds list rows for word entries from one inflated row layout that has a summary section and an
 * edit section. Each call hides both sections and then shows one according to the item's view
 * flag. It wires each row's preview and delete images to the parent list, tagged with the row
 * position.
 */
package com.syrefen.a001;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ContentWordListAdapter extends ArrayAdapter<ContentWordListData> {

	private LayoutInflater layoutInflater_;
	
	public ContentWordListAdapter(Context context, int textViewResourceId, List<ContentWordListData> objects) {
		super(context, textViewResourceId, objects);
		
		// viewをつくるのに必要
		layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MultiButtonListView list = null;
		try {
			// When the parent is not a MultiButtonListView, the cast fails, the exception is
			// printed, and the buttons get a null listener.
			list = (MultiButtonListView)parent;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// アイテム取得
		ContentWordListData item = this.getItem(position);
		int viewflg = item.getViewflg();
		
		// convertView をチェックして、なければ生成する
		if (null == convertView) {
			// A recycled convertView is reused, which is why both sections are hidden again below
			// before one is chosen.
			convertView = layoutInflater_.inflate(R.layout.listrow_content_word_list, null);
		}
		// Layout にデータをセットする
		LinearLayout layout_summary = (LinearLayout)convertView.findViewById(R.id.content_word_list_summary_layout);
		layout_summary.setVisibility(View.GONE);
		LinearLayout layout_edit = (LinearLayout)convertView.findViewById(R.id.content_word_list_edit_layout);
		layout_edit.setVisibility(View.GONE);
		
		// ボタン
		ImageView button = (ImageView)layout_summary.findViewById(R.id.imagePreview);
		// The position tag lets the shared click listener tell which row's button was tapped.
		button.setTag(Integer.valueOf(position));
		button.setOnClickListener(list);
		ImageView del_button = (ImageView)layout_edit.findViewById(R.id.imageDelete);
		del_button.setTag(Integer.valueOf(position));
		del_button.setOnClickListener(list);
		
		// Flag 1 shows the summary texts and flag 2 shows the edit texts. Any other value returns
		// the row with both sections hidden.
		switch (viewflg) {
		case 1: // 通常表示
        	{
        		TextView japanese_given = (TextView)convertView.findViewById(R.id.content_japanese);
        		// Both branches leave the view showing the item's Japanese text, with an empty
        		// value shown as empty.
        		if (!item.getContentJapanese().equals("")) {
        			japanese_given.setText(item.getContentJapanese());
        		} else {
        			japanese_given.setText("");
        		}
        		TextView alien_given = (TextView)convertView.findViewById(R.id.content_alien);
        		if (!item.getContentAlien().equals("")) {
        			alien_given.setText(item.getContentAlien());
        		} else {
        			alien_given.setText("");
        		}
                TextView ruby_given = (TextView)convertView.findViewById(R.id.content_ruby);
                if (!item.getContentRuby().equals("")) {
                	ruby_given.setText(item.getContentRuby());
                } else {
                	ruby_given.setText("");
                }
                layout_summary.setVisibility(View.VISIBLE);
                return convertView;
        	}
		case 2: // 編集表示
        	{
        		// The edit section has its own text views with the _edit ids, separate from those
        		// of the summary section.
        		TextView japanese_given = (TextView)convertView.findViewById(R.id.content_japanese_edit);
        		if (!item.getContentJapanese().equals("")) {
        			japanese_given.setText(item.getContentJapanese());
        		} else {
        			japanese_given.setText("");
        		}
        		TextView alien_given = (TextView)convertView.findViewById(R.id.content_alien_edit);
        		if (!item.getContentAlien().equals("")) {
        			alien_given.setText(item.getContentAlien());
        		} else {
        			alien_given.setText("");
        		}
                TextView ruby_given = (TextView)convertView.findViewById(R.id.content_ruby_edit);
                if (!item.getContentRuby().equals("")) {
                	ruby_given.setText(item.getContentRuby());
                } else {
                	ruby_given.setText("");
                }
                layout_edit.setVisibility(View.VISIBLE);
                return convertView;
        	}
		}
		
		return convertView;
	}
	
}
