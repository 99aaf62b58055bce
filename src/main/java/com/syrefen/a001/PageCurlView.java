/*
 * Draws a page turn. The front page shows from the left edge up to the finger's x, the back page
 * fills the rest, and on a forward turn a grey strip stands for the paper's underside. The
 * fragment sets the start point and both bitmaps, passes finger positions to showAnime, and ends
 * with closeAnime, which picks the page and asks the fragment to remove the view.
 */
package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * ページめくり表示
 * 指の位置までめくった表ページを、裏（めくった先）のページの上に描く
 */
public class PageCurlView extends View {

	/** めくっている紙の裏側の色 */
	private static final int FLAP_COLOR = Color.rgb(230, 230, 230);

	private SyrefenFragment mFragment = null;
	/** 表ページ（めくられるページ） */
	private Bitmap mFrontImageBitmap = null;
	/** 裏ページ（めくった先に見えるページ） */
	private Bitmap mBackgroundImageBitmap = null;
	/** めくり始めの座標 */
	private float mStartX = 0, mStartY = 0;
	/** 指の座標 */
	private float mFingerX = 0, mFingerY = 0;
	/** true:右から左へ（次ページ） false:左から右へ（前ページ） */
	private boolean bFlipRight = true;

	private final Paint mPaint = new Paint();

	public PageCurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(SyrefenFragment fragment) {
		mFragment = fragment;
	}

	/**
	 * めくり始めの座標をセット。画面の右半分なら次ページへ
	 */
	public void setTouchPosition(float x, float y) {
		mStartX = x;
		mStartY = y;
		// A start right of the centre means a forward turn; for example, on a 1080 px wide view, x
		// = 600 gives true and x = 540 gives false.
		bFlipRight = x > getWidth() / 2;
	}

	public boolean getbFlipRight() {
		return bFlipRight;
	}

	public void setFrontImageBitmap(Bitmap bitmap) {
		mFrontImageBitmap = bitmap;
	}

	public void setmBackgroundImageBitmap(Bitmap bitmap) {
		mBackgroundImageBitmap = bitmap;
	}

	/**
	 * 指の位置までめくった状態を描く
	 */
	public void showAnime(float x, float y) {
		mFingerX = x;
		mFingerY = y;
		invalidate();
	}

	/**
	 * 指を離した：めくり始めから戻されていなければページをめくる
	 */
	public void closeAnime(float x, float y) {
		// A forward turn completes if the finger ends at or left of its start, and a backward turn
		// if it ends at or right of it; otherwise no page is set. setPage gets 1 for a forward
		// turn and 0 for a backward one.
		if (bFlipRight && x <= mStartX) {
			mFragment.setPage(1);
		} else if (!bFlipRight && x >= mStartX) {
			mFragment.setPage(0);
		}
		// The bitmaps are dropped before the view is removed, so a late onDraw draws nothing.
		mFrontImageBitmap = null;
		mBackgroundImageBitmap = null;
		mFragment.killPageCurlView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until the fragment and both bitmaps are set.
		if (mFragment == null || mFrontImageBitmap == null || mBackgroundImageBitmap == null) {
			return;
		}
		Rect bounds = mFragment.getBounds();
		// The fold is the finger's x clamped to the page bounds; for example, with bounds 0..1000,
		// a finger at 1200 gives 1000 and one at -50 gives 0.
		float fold = Math.max(bounds.left, Math.min(bounds.right, mFingerX));

		// 裏ページの上に、左端から指の位置までの表ページ
		canvas.drawBitmap(mBackgroundImageBitmap, null, bounds, mPaint);
		canvas.save();
		// The clip keeps the front page left of the fold, and restore removes the clip before the
		// strip is drawn.
		canvas.clipRect(bounds.left, bounds.top, fold, bounds.bottom);
		canvas.drawBitmap(mFrontImageBitmap, null, bounds, mPaint);
		canvas.restore();
		if (bFlipRight) {
			// 次ページへ：めくれた紙の裏側
			mPaint.setColor(FLAP_COLOR);
			// The strip covers half the width right of the fold; for example, with the fold at 600
			// and the right edge at 1000, it spans 600..800.
			canvas.drawRect(fold, bounds.top, fold + (bounds.right - fold) / 2, bounds.bottom, mPaint);
		}
	}
}
