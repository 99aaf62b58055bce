/*
 * List adapter for category rows whose image, title and text colour are named by strings in each
 * CategoryItem and resolved to resources of the app package each time a row is bound. Rows are
 * inflated from the layout id given to the constructor, and their children are found by tag, not
 * by id. On Jelly Bean and later, the row background is a category_corner drawable picked from the
 * item's border colour name.
 */
package com.syrefen.a001;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CategoryAdapter extends ArrayAdapter<CategoryItem> {
	Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<CategoryItem> items;
	private int categoryResourceId;

	public CategoryAdapter(Context context, int resource,
			List<CategoryItem> objects) {
		super(context, resource, objects);

		mContext = context;
		categoryResourceId = resource;
		items = objects;

		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mLayoutInflater.inflate(categoryResourceId, null);
		}

		CategoryItem item = items.get(position);

		ImageView image = (ImageView) view.findViewWithTag("category_image");
		// getIdentifier returns 0 when no resource has that name; setImageResource(0) shows no
		// image, while getString and getColor with 0 throw Resources.NotFoundException.
		int drawId = mContext.getResources().getIdentifier(item.getDrawId(),
				"drawable", mContext.getPackageName());
		image.setImageResource(drawId);

		TextView text = (TextView) view.findViewWithTag("category_name");
		int title = mContext.getResources().getIdentifier(item.getTitle(),
				"string", mContext.getPackageName());
		text.setText(mContext.getResources().getString(title));

		int color = mContext.getResources().getIdentifier(item.getTextColor(),
				"color", mContext.getPackageName());
		text.setTextColor(mContext.getResources().getColor(color));

		// View.setBackground exists only from API 16 (Jelly Bean), hence the version check around
		// setBorderColor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBorderColor(view, item.getBorderColor());
		}

		return view;
	}

	/**
	 * Inflates a fresh row on every call and sets only its border; the image and text keep the
	 * layout's defaults.
	 */
	public View getView(int position) {
		View view;

		view = mLayoutInflater.inflate(categoryResourceId, null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			CategoryItem item = items.get(position);
			setBorderColor(view, item.getBorderColor());
		}

		return view;
	}

	/**
	 * Names not listed leave the background unchanged, so a recycled row keeps the border of its
	 * previous item; a null name throws NullPointerException.
	 */
	public void setBorderColor(View view, String colorType) {
		if (colorType.equals("category_border_shopping_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_shopping));
		} else if (colorType.equals("category_border_public_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_public));
		} else if (colorType.equals("category_border_traffic_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_traffic));
		} else if (colorType.equals("category_border_eat_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_eat));
		} else if (colorType.equals("category_border_lodging_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_lodging));
		} else if (colorType.equals("category_border_play_color")) {
			view.setBackground(mContext.getResources().getDrawable(
					R.drawable.category_corner_play));
		}

	}
}
