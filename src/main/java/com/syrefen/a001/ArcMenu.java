/*
 * Animates a set of item views out from a touch point on an anchor view into a half circle, and
 * later back to that point, where they are hidden. Each method looks up every view by id through
 * the activity. CloseMenu should get the same point as popMenus so the items return to where they
 * started.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.view.View;

/**
 * 長押しメニュー：指定したImageViewを、アンカーView上の点から円弧状に広げて表示する。
 * CloseMenu でその点に戻して隠す。
 */
public class ArcMenu {

	/**
	 * Scaled by the screen density in popMenus; for example, 80 dp is 240 px at density 3.
	 */
	private static final float RADIUS_DP = 80;	// 円弧の半径
	private static final int DURATION = 200;

	private Activity mActivity;
	private int mAnchorId;
	private int[] mItemIds;

	public ArcMenu(Activity activity, int anchorId, int[] itemIds) {
		mActivity = activity;
		mAnchorId = anchorId;
		mItemIds = itemIds;
	}

	/**
	 * @param x アンカーView上のX座標
	 * @param y アンカーView上のY座標
	 */
	public void popMenus(float x, float y) {
		View anchor = mActivity.findViewById(mAnchorId);
		float radius = RADIUS_DP * mActivity.getResources().getDisplayMetrics().density;
		// 上に広げる。上に余地がなければ下に広げる
		int direction = (y < radius) ? 1 : -1;
		for (int i = 0; i < mItemIds.length; i++) {
			View item = mActivity.findViewById(mItemIds[i]);
			// The angles lie strictly between 0 and π. With 3 items they are π/4, π/2 and 3π/4, so
			// the first item ends left of the point, the middle one straight above or below it,
			// and the last one to the right.
			double angle = Math.PI * (i + 1) / (mItemIds.length + 1);	// 左から右へ均等に
			// The anchor's position plus the touch offset gives the point; subtracting half the
			// item's size centres the item on it.
			float startX = anchor.getX() + x - item.getWidth() / 2f;
			float startY = anchor.getY() + y - item.getHeight() / 2f;
			// Any running open or close animation is cancelled first so that it can't move the
			// item away from the start position set next.
			item.animate().cancel();
			item.setX(startX);
			item.setY(startY);
			item.setVisibility(View.VISIBLE);
			item.animate()
				.x(startX - (float)(radius * Math.cos(angle)))
				.y(startY + direction * (float)(radius * Math.sin(angle)))
				.setDuration(DURATION);
		}
	}

	/**
	 * @param x アンカーView上のX座標（popMenus と同じ点）
	 * @param y アンカーView上のY座標
	 */
	public void CloseMenu(float x, float y) {
		View anchor = mActivity.findViewById(mAnchorId);
		for (int i = 0; i < mItemIds.length; i++) {
			final View item = mActivity.findViewById(mItemIds[i]);
			item.animate().cancel();
			item.animate()
				.x(anchor.getX() + x - item.getWidth() / 2f)
				.y(anchor.getY() + y - item.getHeight() / 2f)
				.setDuration(DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// The end action runs only when the move back completes. If a new popMenus
						// cancels the animation, this step is skipped and the items stay visible.
						item.setVisibility(View.INVISIBLE);
					}
				});
		}
	}
}
