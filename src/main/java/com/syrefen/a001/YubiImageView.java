package com.syrefen.a001;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 直指し画像描画
 */
public class YubiImageView extends View
		implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/** ドラッグによるページめくり幅 */
	private final int PAGEMOVE_DRAGGED_RANGE = 100;
	/** タップ範囲 */
	private final int TOUCH_RANGE = 20;
	/** プレスされた後すぐタップ後の距離条件を保持する時間 */
	private final int TOUCH_TIME = 200;
	/** タップ範囲矩形の色(透明256段階) */
	private final int SELECT_RANGE_COLOR = Color.argb(100, 0, 0, 0);
	private final int SELECT_RANGE_COLOR_NONE = Color.argb(255, 0, 0, 0);
	private final int SELECT_RANGE_ALL_COLOR = Color.argb(50, 0, 0, 0);
	/** タップ範囲の選択されている時間 */
	private final int SELECT_RANGE_TIME = 1000;
	/** ズームの種類 */
	private final float[] ZOOM_SCALE_ARRAY = {1F, 2F, 3F};
	/** ズームの種類のインデックス */
	private int zoom_scale_index = 0;
	/** 画面全体表示時の倍率 */
	private float zoom_scale_whole = 0;

	/** 画像データ */
	private Bitmap image_buffer = null;
	private BitmapDrawable image_resize = null;

	/** 倍率 */
	private float zoom_scale = 1;
	private float zoom_scale_init = 1;
	/** X/Y座標平行移動量 */
	private float shift_x = 0, shift_y = 0;
	/** X/Y座標平行移動中の移動量 */
	private float dragge_x = 0, dragge_y = 0;
	/** 画面サイズ */
	private int width = 0, height = 0;
	private  SyrefenFragment mFragment= null;
	private boolean on_touch = false;
	private int fast_x = 0, fast_y = 0;
	/** 選択範囲 */
	private RectF select_range = new RectF(0, 0, 0, 0);
	private List<Rect> select_range_all = null;
	private boolean tapLocked = false; // しまりチェック
	private boolean singleTapLocked = false;

	private GestureDetector mGestureDetector;

	private  boolean longPressLocked = false;
	private  boolean longPressLockedForSingleTapConfirmed = false;
	float screenMenuX = 0;
	float screenMenuY = 0;
	private float contentImageX = 0;
	private float contentImageY = 0;

	private boolean pageCurlViewDrag = false;
	private long eventDragTime = 0;
	private int eventDragX = 0;
	private int eventDragY = 0;
	private boolean dragDecisionFlg = false;

	public void setFragment(SyrefenFragment fragment) {
		// Fragment を保持しておく。
		mFragment = fragment;
	}

	/**
	 * コンストラクター
	 * @param context
	 * @param attrs
	 */
    public YubiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(this);

    }

	/**
	 * サイズ有効化
	 * 大きさが変更される毎に呼ばれる
	 * @param w Current width of this view.
     * @param h Current height of this view.
     * @param oldw Old width of this view.
     * @param oldh Old height of this view.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Resetting zoom_scale_whole makes the next onDraw fit the image to the new size.
		width = getWidth();
		height = getHeight();
		zoom_scale_whole = 0;
	}

	/**
	 * Viewの描画
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The fit is computed lazily here, after width and height are known. init resets
		// zoom_scale_whole to 0, so each new bitmap is refitted on its first draw.
		if (image_buffer == null) {
			return;
		} else if (zoom_scale_whole == 0) {
			// 画面全体にフィットする倍率計算
			setZoomWhole();
			//同時に表示画像拡大・移動適応
		}

		// 画像のサイズ・位置の再計算
		int left = (int) (shift_x + dragge_x);//直指し画像描画の左端X
		int top = (int) (shift_y + dragge_y);//直指し画像描画の左端Y
		int right = (int) ((image_buffer.getWidth() * zoom_scale) + left);
		int bottom = (int) ((image_buffer.getHeight() * zoom_scale) + top);
		Rect bounds = new Rect(left, top, right, bottom);
		// 画像のセット
		image_resize.setBounds(bounds);

		// ViewやCanvasにBitmapを描画
		image_resize.draw(canvas);
		// One Paint is shared by the draw helpers. Each sets its own colour and style before
		// drawing.
		Paint p = new Paint();//各描画時ごとに初期化
		p.setAntiAlias(true);
		//つどタップ矩形描画
		drawTapRectAll(p, canvas);
		// Drawn after the full set so the selected range sits on top of it. The content cutout
		// bitmap is drawn last, above everything.
		drawTapRect(p, canvas);
		//現在のページ No 描画
		drawPageNo(p, canvas);
		//CONTENTIMAGEがあればそれを描画
		if (mFragment.getContentCutoutBitmap() != null) {
			canvas.drawBitmap(mFragment.getContentCutoutBitmap(), getContentImageX(), getContentImageY(), p);
		}
	}

	/**
	 * タップ矩形の描画
	 * 矩形の描画(select_range)
	 * @param paint
	 * @param canvas
	 */
	private void drawTapRect(Paint paint, Canvas canvas) {
		paint.setColor(SELECT_RANGE_COLOR);
		paint.setStyle(Paint.Style.FILL);
		//タップしたエリアの矩形領域(各辺の距離＊倍率、シフト量、ドラッグ量を加算)
		RectF draw_rect = new RectF(select_range.left * zoom_scale + shift_x + dragge_x,
				select_range.top * zoom_scale + shift_y + dragge_y,
				select_range.right * zoom_scale + shift_x + dragge_x,
				select_range.bottom * zoom_scale + shift_y + dragge_y);
		//タップしていたら画面全体を暗く
		if (this.singleTapLocked || this.longPressLocked) {
			// While a tap or long press lock is on, the whole screen is dimmed with the same
			// translucent colour. The selected rectangle is then painted again on top, so it ends
			// up darker than the rest.
			RectF screen_rect = new RectF(0,0,width,height);
			canvas.drawRect(screen_rect, paint);
		}
		// 矩形を書いて
		canvas.drawRect(draw_rect, paint);
	}

	/**
	 * すべてのタップ矩形の描画
	 * 矩形の描画(select_range_all)
	 * @param paint
	 * @param canvas
	 */
	private void drawTapRectAll(Paint paint, Canvas canvas) {
		if (select_range_all == null) {
			return;
		}
		paint.setColor(SELECT_RANGE_ALL_COLOR);
		paint.setStyle(Paint.Style.FILL);

		for (int index_rect = 0; index_rect < select_range_all.size(); index_rect++) {
			Rect rect_rect = select_range_all.get(index_rect);

			// Image pixels to screen: value * zoom_scale + shift + dragge. Example: left 100,
			// scale 0.5, shift 40, drag 0 gives 90.
			RectF draw_rect = new RectF(rect_rect.left * zoom_scale + shift_x + dragge_x,
					rect_rect.top * zoom_scale + shift_y + dragge_y,
					rect_rect.right * zoom_scale + shift_x + dragge_x,
					rect_rect.bottom * zoom_scale + shift_y + dragge_y);

			canvas.drawRect(draw_rect, paint);
		}
	}
	//現在のPageNoの設定
	private void drawPageNo(Paint paint, Canvas canvas){
		paint.setColor(Color.argb(100, 0, 234, 50));
		paint.setStyle(Paint.Style.FILL);
		RectF draw_rect = new RectF(this.getWidth() - 42, 4, this.getWidth() - 2,24);
		paint.setColor(Color.argb(255, 0, 0, 0));

		mFragment.setCurrentPageNo();
	}

	/**
	 * 画像とタップ範囲を設定する
	 * @param source Bitmap
	 * @param range_all List<RectF> 画像に対する割合で表したタップ範囲
	 */
	public void setBitmap(Bitmap source, List<RectF> range_all) {
		// Resets zoom, pan and selection first, so the new bitmap starts at the fitted whole view.
		init();
		image_buffer = source;
		// 画像を拡大・縮小するクラス
		image_resize = new BitmapDrawable(image_buffer);
		// アンチエイリアス設定
		image_resize.setAntiAlias(true);

		//クリックエリア矩形群(range_all)格納
		List<Rect> rect_all_tmp = null;
		if (range_all != null) {
			rect_all_tmp = new ArrayList<Rect>();

			for (int ii = 0; ii < range_all.size(); ii++) {
				RectF range = range_all.get(ii);

				// range_all is in fractions of the image size and is truncated to image pixels.
				// Example: 0.25 on an 800 px wide image gives 200. A null range_all leaves no
				// rectangles.
				Rect draw_rect = new Rect((int) (range.left * image_buffer.getWidth()),
						(int) (range.top * image_buffer.getHeight()),
						(int) (range.right * image_buffer.getWidth()),
						(int) (range.bottom * image_buffer.getHeight()));

				rect_all_tmp.add(draw_rect);
			}
		}

		select_range_all = rect_all_tmp;

		invalidate();
	}

	private void init() {
		image_buffer = null;
		image_resize = null;

		zoom_scale_index = 0;
		zoom_scale_whole = 0;

		zoom_scale = 1;
		shift_x = 0;
		shift_y = 0;
		dragge_x = 0;
		dragge_y = 0;

		on_touch = false;
		fast_x = 0;
		fast_y = 0;

		select_range = new RectF(0, 0, 0, 0);
		select_range_all = null;
	}

	/**
	 * ズームイン可能か
	 * @return boolean
	 */
	public boolean getCanZoomIn() {
		return zoom_scale_index < (ZOOM_SCALE_ARRAY.length - 1);
	}

	/**
	 * ズームアウト可能か
	 * @return boolean
	 */
	public boolean getCanZoomOut() {
		return zoom_scale_index > 0;
	}

	/**
	 * ズームイン
	 */
	public void setZoomInCenter() {
		// Zoom buttons are ignored while a long press or tap lock is active. Zoom centres on the
		// view.
		if (this.longPressLocked) {
			return;
		}
		if (!this.tapLocked)
			setZoomIn(width / 2, height / 2);
	}

	/**
	 * ズームアウト
	 */
	public void setZoomOutCenter() {
		if (this.longPressLocked) {
			return;
		}
		if (!this.tapLocked)
			setZoomOut(width / 2, height / 2);
	}

	/**
	 * ズームイン座標とセット
	 * @param point_x int
	 * @param point_y int
	 */
	private void setZoomIn(int point_x, int point_y) {
		if (!getCanZoomIn()) {
			return;
		}
		zoom_scale_index++;
		setZoom(point_x, point_y);
	}

	/**
	 * ズームアウト座標とセット
	 * @param point_x int
	 * @param point_y int
	 */
	private void setZoomOut(int point_x, int point_y) {
		if (!getCanZoomOut()) {
			return;
		}
		zoom_scale_index--;
		// Returning to level 0 recentres the image via the fit, not the pivot.
		if (zoom_scale_index == 0) {
			setZoomWhole();
		} else {
			setZoom(point_x, point_y);
		}
	}

	/**
	 * 画面全体を表示するようズームを変更
	 */
	private void setZoomWhole() {
		updateZoomScaleWhole();
		// zoom_scale_whole is the base for every zoom level, and 0 means "not yet fitted" to
		// onDraw. Example: view 1080x1920, image 2000x1000 gives min(0.54, 1.92) = 0.54, so the
		// image is drawn 1080x540 and shift_y = 960 - 270 = 690.
		zoom_scale_whole = zoom_scale;
		zoom_scale_index = 0;
		mFragment.setZoomControlsEnabled();
		invalidate();
	}

	/**
	 * ズーム変更
	 * @param point_x int
	 * @param point_y int
	 */
	private void setZoom(int point_x, int point_y) {
		updateZoomScaleAtPivotXY(point_x, point_y);
		mFragment.setZoomControlsEnabled();
		invalidate();
	}

	/**
	 * 表示倍率更新(指定座標全体表示)
	 */
	private void updateZoomScaleWhole() {
		// 現在の倍率を設定 ,ただし横幅/縦幅はのうち大きな方がすべて収まるよう評価
		zoom_scale = Math.min((((float) width / (float) image_buffer.getWidth())),
				(((float) height / image_buffer.getHeight()))) ;

		// touchPressed, touchDragged and touchReleased treat zoom_scale equal to this value as
		// "not zoomed"; only then may they start or close the page curl.
		zoom_scale_init = zoom_scale;

		// 画像まんなか座標 が　viewの中心座標に重なるようにX/Y平行移動量調整
		shift_x = ((float) width / 2) - (((float) image_buffer.getWidth() / 2) * zoom_scale);
		shift_y = ((float) height / 2) - (((float) image_buffer.getHeight() / 2) * zoom_scale);
	}

	/**
	 * 表示倍率更新(指定座標ズーム)
	 * @param point_x float
	 * @param point_y float
	 */
	private void updateZoomScaleAtPivotXY(float point_x, float point_y) {
		// 現在の倍率を設定
		float scale = zoom_scale_whole * ZOOM_SCALE_ARRAY[zoom_scale_index];

		// 指定座標が変換前と同じ位置になるようＸ／Yの平行移動量を調整。
		shift_x = point_x - (transx(point_x) * scale);
		shift_y = point_y - (transy(point_y) * scale);

		// Assigned only after both shifts, because transx/transy divide by the old zoom_scale.
		// Example: shift_x 0, old scale 0.5, pivot 100 maps to image x 200; at new scale 1.0,
		// shift_x = 100 - 200 = -100, so image x 200 stays under screen x 100.
		zoom_scale = scale;
	}

	/**
	 * layout座標から transformation座標に変換して返す（X座標）
	 * @param x float
	 * @return float
	 */
	private float transx(float x) {
		return ((x - shift_x) / zoom_scale);
	}

	/**
	 * layout座標から transformation座標に変換して返す（Y座標）
	 * @param y float
	 * @return float
	 */
	private float transy(float y) {
		return ((y - shift_y) / zoom_scale);
	}

    /**
     * タッチ入力の処理
     */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a content image is shown, any touch only dismisses it and is consumed, even when
		// no bitmap is set.
		if (this.mFragment.getShowContentImageFlg()) {
			this.mFragment.showReturnContentImage();
			this.mFragment.setShowContentImageFlg(false);
			this.mFragment.setCancelCustomToastHandler();
			invalidate();
			return true;
		}else if (this.tapLocked) {
			return true;
		}
		if (image_buffer == null) {
			return false;
		}


		// Every listener callback in this class returns false, so events normally continue to the
		// switch below.
		if (mGestureDetector.onTouchEvent(event))
			return true;

		int point_x = (int) event.getX(); //タップ座標X
		int point_y = (int) event.getY(); //タップ座標Y
		int action = event.getAction(); //タップアクション

		switch (action) {
			case MotionEvent.ACTION_DOWN://プレス
				touchPressed(point_x, point_y);
				// Touching again while the long press menu is open reports the saved menu
				// position. The flag makes onSingleTapConfirmed ignore the tap this touch
				// produces.
				if (this.longPressLocked) {
					this.mFragment.actionLongPressReturn(this.screenMenuX,this.screenMenuY);
					this.longPressLockedForSingleTapConfirmed = true;
				}
				break;
			case MotionEvent.ACTION_MOVE://プレスからのドラッグ
				// Zero means "not yet recorded". These values are set on the first move and
				// cleared on ACTION_UP or ACTION_CANCEL, so long press timing and the 50 px drag
				// threshold are measured from the first move, not from the press.
				if (this.eventDragTime == 0) {
					this.eventDragTime = event.getEventTime();
				}
				if (this.eventDragX == 0) {
					this.eventDragX = point_x;
				}
				if (this.eventDragY == 0) {
					this.eventDragY = point_y;
				}
				touchDragged(point_x, point_y,event.getEventTime(),event);
				break;
			case MotionEvent.ACTION_CANCEL:
				this.eventDragTime=0;
				this.eventDragX=0;
				this.eventDragY=0;
				break;
			case MotionEvent.ACTION_UP://プレス解除
				this.eventDragTime=0;
				this.eventDragX=0;
				this.eventDragY=0;
				touchReleased(point_x, point_y,
						event.getEventTime() - event.getDownTime());
				break;
		}

		return super.onTouchEvent(event);
	}


	/**
	 * 画面プレス時のタップ座標関連処理
	 * ・打点座標から画像座標に変換(直指し画像のどこを指してるか)
	 * ・リンク／サウンド判定、ページめくり開始
	 * ・直前タッチ座標保持
	 * ・ドラッグ量初期化
	 * ・押下状態フラグ
	 * @param point_x
	 * @param point_y
	 */
	private void touchPressed(int point_x, int point_y) {
		//下のフッターの高さを取得
		int footerHeight = ((LinearLayout)mFragment.getView().findViewById(R.id.footer_menu)).getHeight();
		//打点座標から画像座標に変換
		float point_tx = this.transx(point_x);
		float point_ty = this.transy(point_y);
		if (this.longPressLocked) {
			return;
		}
		// zoom_scaleとzoom_scale_initが等しい時だけ実行
		if(this.zoom_scale == this.zoom_scale_init){
			// ページめくりエリアタッチ時スライドモード画像押下された場合
			this.mFragment.setTouchPositionPageCurlView(point_x, point_y); // pressedの時の座標をセット
			// Hit tests use image coordinates (point_tx/ty). A link takes precedence over a sound,
			// and either one takes precedence over starting a page curl.
			int real_page = this.mFragment.getRealNowPageNo(this.mFragment.getCurrentPageNo());
			if(this.mFragment.checkFindRunLink(real_page, point_tx, point_ty)){
				//処理なし
			}else if(this.mFragment.checkFindRunSound(real_page, point_tx, point_ty)){
				//処理なし
			}else{
				//左右端のページめくりエリア（幅 getWidthPageSwitching）押下時にページめくり開始
				Log.v("info","mFragment.getWidthPageSwitching():" + this.mFragment.getWidthPageSwitching());
				// The left strip is [0, w] and the right strip is [width - w, width], both
				// inclusive. Presses over the footer menu (the bottom footer-height pixels) never
				// start a curl.
				if((point_x >= 0) && (point_x <= this.mFragment.getWidthPageSwitching())){
					// 左端部分押下された場合
					if((this.height - footerHeight) > point_y){// 下のフッターまで
						this.mFragment.showPageCurlView(point_x + 10, point_y); // ページめくり開始,指めくり矯正のための+10
					}
				}else if((point_x >= (this.width - this.mFragment.getWidthPageSwitching())) && (point_x <= (this.width))){
					// 右端部分押下された場合
					if((this.height - footerHeight) > point_y){// 下のフッターまで
						this.mFragment.showPageCurlView(point_x - 10, point_y); // ページめくり開始,指めくり矯正のための-10
					}
				}
			}
		}

		// 直前タッチ座標保持。単純クリック判定する用
		this.fast_x = point_x;
		this.fast_y = point_y;

		// Zoomした際のドラッグ処理のため
		if(this.getCanZoomOut()) {
			// ドラッグ量初期化
			dragge_x = 0;
			dragge_y = 0;
		}
		// タッチ状態とする。
		on_touch = true;

	}

	/**
	 * 画面ドラッグ時の制御をする
	 * ・ドラッグ判定（移動が小さく一定時間経過なら長押し）
	 * ・ページめくり処理
	 * ・Zoom時のドラッグ移動
	 * @param point_x
	 * @param point_y
	 * @param eventTime
	 * @param event
	 */
	private void touchDragged(int point_x, int point_y,long eventTime,MotionEvent event) {

		this.dragDecisionFlg = false;

		// タッチ状態でない場合 (1度でも押下状態でない場合、以後の処理は動かさない)
		if (!on_touch) {
			return;
		}

		// onLongPress sets this lock (a miss clears it again), so after a hit the long press check
		// below fires at most once until the lock is cleared from outside.
		if (this.longPressLocked) {
			return;
		}

		if (this.eventDragX > point_x) {
			if ((this.eventDragX - point_x) >= 50) {
				this.dragDecisionFlg = true;
			}
		}else{
			if ((point_x - this.eventDragX) >= 50) {
				this.dragDecisionFlg = true;
			}
		}
		if (this.eventDragY > point_y) {
			if ((this.eventDragY - point_y) >= 50) {
				this.dragDecisionFlg = true;
			}
		}else{
			if ((point_y - this.eventDragY) >= 50) {
				this.dragDecisionFlg = true;
			}
		}

		// A move under 50 px on both axes counts as holding still. After 500 ms from the first
		// move it becomes a long press.
		if (this.dragDecisionFlg == false) {
			if (eventTime - this.eventDragTime >= 500) {
				onLongPress(event);// 長押ししたメニュー有効化
			}
			return;
		}

		// 画面を移動する。
		if(this.zoom_scale == this.zoom_scale_init) {
			// Zoomしてない場合のみ
			if (eventTime - this.eventDragTime >= 100) {
				// Page curl dragging runs only when not zoomed and at least 100 ms after the first
				// move.
				this.mFragment.showPageCurlView(point_x, point_y);
				Log.v("info",
						"ドラッグ～～～～～～～～～～～～～～～～～～！！！！");
				Log.v("info", "eventTime:" + eventTime);
				Log.v("info", "eventDragTime:" + this.eventDragTime);
				Log.v("info", "goukei:" + (eventTime - this.eventDragTime));
			}
		}


		// getCanZoomOut is true exactly when zoom_scale_index > 0, i.e. zoomed. dragge is the
		// offset from the press point, not cumulative. It is folded into shift on release.
		if(this.getCanZoomOut()) {
			//dragge_xは押下位置からの移動量
			dragge_x = point_x - fast_x;
			dragge_y = point_y - fast_y;

			// 表示位置更新
			updateDraggeXY();

			// 再描画
			invalidate();

			Log.v("eventView", "ドラッグ中です。");
		}
	}

	/**
	 * 画面リリースアクションの処理
	 * @param point_x
	 * @param point_y
	 * @param sub 押下からの経過時間
	 */
	private void touchReleased(int point_x, int point_y, Long sub) {

		// タッチ状態でない場合 (1度でも押下状態でない場合、以後の処理は動かさない)
		if (!on_touch) {
			return;
		}

		on_touch = false;

		if (getCanTapevent(point_x, point_y, sub)) {
			// 単純クリック
		}

		if (getCanZoomOut()) {
			// ドラッグすることでシフト量更新の処理（Zoom済の場合）

			//指移動量をシフト量に加算
			//dragge_x=ドラッグ量
			//計算式結果がシフト量となる（事実上指離しでの平行移動、以降この座標が描画に適応される。)
			shift_x += dragge_x;
			shift_y += dragge_y;

			// 最新の座標（シフト量）から　パン量・ドラッグ量リセット
			dragge_x = 0;
			dragge_y = 0;
			fast_x = 0;
			fast_y = 0;
		} else {
			// ページめくりの判定
			// ページめくりはZoomしていない場合のみの処理
			if (getPageMoveNextDecision(point_x, point_y)) {
				// 移動方向判定：フリックされた際はｘが負の方向に移動している
			} else if (getPageMoveBackDecision(point_x, point_y)) {
				// 移動方向判定：フリックされた際はｘが正の方向に移動している
			}
		}

		// pageCurlViewDrag is set only through setpageCurlViewDrag. The curl is closed only when
		// not zoomed.
		if (this.zoom_scale == this.zoom_scale_init && this.pageCurlViewDrag) {
			// ページめくりされている場合、ページめくり実行
			this.mFragment.closePageCurlView(point_x, point_y);
			this.pageCurlViewDrag = false;
			Log.v("info",
					"指が離れた～～～～～～～～～～～～～～～～～～！！！！");
		}
	}

	/**
	 * 画面をドラッグ移動する場合、移動量 (dragge_x / dragge_y) を調整する
	 */
	private void updateDraggeXY() {

		// Clamp so the image's left/top edge never passes the view centre and its right/bottom
		// edge never passes left of or above it. Example: width 1000, shift_x 100, drag 500 gives
		// x = 600 > 500, so dragge_x becomes 400 and the left edge stops at 500.
		float x = shift_x + dragge_x;
		float y = shift_y + dragge_y;

		// 左にスクロールし過ぎない
		dragge_x = (x > (width/2)) ? ((width/2) - shift_x) : dragge_x;
		dragge_y = (y > (height/2)) ? ((height/2) - shift_y) : dragge_y;

		// 右にスクロールし過ぎない
		dragge_x = ((shift_x + dragge_x) + (image_buffer.getWidth() * zoom_scale) < (width/2)) ? ((width/2)
				- shift_x - (image_buffer.getWidth() * zoom_scale))
				: dragge_x;
		dragge_y = ((shift_y + dragge_y) + (image_buffer.getHeight() * zoom_scale) < (height/2)) ? ((height/2)
				- shift_y - (image_buffer.getHeight() * zoom_scale))
				: dragge_y;
	}

	/**
	 * 次のページへのめくり判定
	 * @param point_x
	 * @param point_y
	 * @return 次のページへスクロールさせる条件を満たせば <code>true</code>
	 */
	private boolean getPageMoveNextDecision(int point_x, int point_y) {
		// 次のページへスクロールさせる条件
		return (point_x - fast_x) < -PAGEMOVE_DRAGGED_RANGE;
	}
	/**
	 * 前のページへのめくり判定
	 * @param point_x
	 * @param point_y
	 * @return 前のページへスクロールさせる条件を満たせば <code>true</code>
	 */
	private boolean getPageMoveBackDecision(int point_x, int point_y) {

		// 前のページへスクロールさせる条件
		return (point_x - fast_x) > PAGEMOVE_DRAGGED_RANGE;
	}

	/**
	 * タップ判定
	 * @param point_x
	 * @param point_y
	 * @param sub 押下からの経過時間
	 * @return 単純タッチなら <code>true</code>
	 */
	private boolean getCanTapevent(int point_x, int point_y, Long sub) {
		// A tap needs under 20 px of movement on both axes and more than 200 ms between press and
		// release.
		int dify_x, dify_y;
		dify_x = Math.abs(point_x - fast_x);
		dify_y = Math.abs(point_y - fast_y);

		// 直前のタッチ座標-タッチ座標が TOUCH_RANGE:20 より小さい＆
		// タッチ時間が TOUCH_TIME より長い場合は単純タッチ（クリック処理）
		return ((dify_x < TOUCH_RANGE) && (dify_y < TOUCH_RANGE) && (sub > TOUCH_TIME));
	}

	/**
	 * 画像ダブルタップ時の処理
	 * @param gesture MotionEvent
	 * @return false
	 */
	@Override
	public boolean onDoubleTap(MotionEvent gesture) {
		if (this.longPressLocked) {
			return false;
		}
		int x = (int) gesture.getX();
		int y = (int) gesture.getY();

		// 原寸の場合は拡大
		if (getCanZoomIn() && !getCanZoomOut()) {
			// With three zoom levels, a double tap zooms level 0 to level 1 at the tapped point.
			// From any zoomed level it returns to the fitted whole view.
			setZoomIn(x, y);

		// 拡大中の場合は全体表示に戻す
		} else if (getCanZoomIn() && getCanZoomOut()) {
			setZoomWhole();

		// 最大まで拡大している場合
		} else if (!getCanZoomIn() && getCanZoomOut()) {
			// 原寸に縮小する場合
			setZoomWhole();
		}

		// ドラッグしているので処理しない。
		on_touch = false;

		// Clearing on_touch makes the following release skip panning and page flip checks.
		return false;
	}

	/**
	 * 画像シングルタップ時の処理
	 * @param gesture MotionEvent
	 * @return false
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent gesture) {
		float x = gesture.getX();
		float y = gesture.getY();
		return false;
	}

	/**
	 * 画像多重タップ時の処理
	 * @param e MotionEvent
	 * @return false
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * 画像プレス時の処理
	 * @param e MotionEvent
	 * @return false
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * 画像フリック時の処理
	 * @param e1 MotionEvent
	 * @param e2 MotionEvent
	 * @param velocityX float
	 * @param velocityY float
	 * @return false
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * 画像ロングプレス時の処理
	 * @param e MotionEvent
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		setLongPressLocked(true);
		if (this.pageCurlViewDrag == false) {
			int point_x = (int) e.getX(); // タップ座標X
			int point_y = (int) e.getY(); // タップ座標Y
			this.screenMenuX = point_x;
			this.screenMenuY = point_y;
			// Passes both screen and image coordinates. The lock is set even during a page curl
			// drag, but the menu opens only when no curl drag is active.
			this.mFragment.actionLongPress(point_x, point_y,transx(point_x),transy(point_y));
		}
	}

	/**
	 * 画像ドラッグ時の処理
	 * @param e1 MotionEvent
	 * @param e2 MotionEvent
	 * @param distanceX float
	 * @param distanceY float
	 * @return false
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 　画像シングルタップ確定時の処理
	 * @param e MotionEvent
	 * @return false
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		// 画像のＸ／Ｙ座標 タップ毎の座標位置
		float point_x = transx(x);
		float point_y = transy(y);

		// Swallows exactly one confirmed tap after a long press return, then clears the flag.
		if (this.longPressLockedForSingleTapConfirmed) {
			this.longPressLockedForSingleTapConfirmed = false;
			return false;
		}
		this.mFragment.actionTap(point_x,point_y);

		return false;
	}

	/**
	 * 画像のサイズ取得（画像幅）
	 * @return int
	 */
	public int getImageWidth(){
		return image_buffer.getWidth();
	}

	/**
	 * 画像のサイズ取得（画像高さ）
	 * @return int
	 */
	public int getImageHeight(){
		return image_buffer.getHeight();
	}

	/** 選択範囲の設定 */
	public void setSelectRange(RectF range) {
		select_range = range;
		invalidate();
	}

	public void setTapLocked(boolean flg) {
		tapLocked = flg;
	}
	public void setSingleTapLocked(boolean flg) {
		singleTapLocked = flg;
	}
	public Boolean getSingleTapLocked() {

		return singleTapLocked;
	}
	public void setLongPressLocked(boolean flg) {
		this.longPressLocked = flg;
	}

	public Boolean getLongPressLocked() {

		return this.longPressLocked;
	}
	/**
	 * 矩形の画像を取得
	 * @param range　矩形座標
	 * @param s 拡大倍率
	 * @return Bitmap
	 */
	public Bitmap getBitmapRect(RectF range, Float s) {
		Bitmap bitmap = image_buffer;
		// range is in image pixels, and the output is range size times s, truncated. Example:
		// 100x50 with s = 2 gives 200x100. Both products must be at least 1, or
		// Bitmap.createBitmap rejects them.
		int w = (int) (range.width() * s);
		int h = (int) (range.height() * s);

		// コピー先Bitmapの生成と、描画先となるCanvasの生成
		Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);

		// canvasに描画
		Rect r = new Rect((int) range.left, (int) range.top, (int) range.right, (int) range.bottom);
		canvas.drawBitmap(bitmap, r, new Rect(0, 0, w, h), null);

		return target;
	}

	/**
	 * 拡大縮小の倍率を取得
	 * @return
	 */
	public Float getZoomScale() {
		return zoom_scale;
	}

	/**
	 *
	 * @return X/Y座標平行移動量
	 */
	public Float getShiftX() {
		return shift_x;
	}
	public Float getShiftY() {
		return shift_y;
	}

	/**
	 *
	 * @return X/Y座標平行移動中の移動量
	 */
	public Float getDraggeX() {
		return dragge_x;
	}
	public Float getDraggeY() {
		return dragge_y;
	}

	/**
	 *
	 * @return 画面サイズ
	 */
	public int getScreenWidth() {

		return width;
	}
	public int getScreenHeight() {

		return height;
	}

	/**
	 *
	 * @return CONTENTIMAGEのY座標
	 */
	public Float getContentImageY() {

		return contentImageY;
	}
	public void setContentImageY(Float y) {
		contentImageY = y;
	}

	/**
	 *
	 * @return CONTENTIMAGEのX座標
	 */
	public Float getContentImageX() {

		return contentImageX;
	}
	public void setContentImageX(Float x) {
		contentImageX = x;
	}

	/**
	 * ページめくり時のドラッグの有効フラグ
	 * @param flg ドラッグする可能性がある　true
	 */
	public void setpageCurlViewDrag(boolean flg) {
		this.pageCurlViewDrag = flg;
	}
	public boolean getpageCurlViewDrag() {
		return this.pageCurlViewDrag;
	}

	/**
	 * 画像・四方の座標を返す
	 * @return 画像描画エリアの四方の座標
	 */
	public Rect getBounds() {
		// 画像のサイズ・位置の再計算
		int left = (int) (shift_x + dragge_x);
		// Same formula as onDraw. Keep the two in step so callers get the drawn bounds.
		int top = (int) (shift_y + dragge_y);
		int right = (int) ((image_buffer.getWidth() * zoom_scale) + left);
		int bottom = (int) ((image_buffer.getHeight() * zoom_scale) + top);
		Rect bounds = new Rect(left, top, right, bottom);
		return bounds;
	}

	/**
	 * タップ範囲の選択されている時間
	 * @return SELECT_RANGE_TIME:タップ範囲設定時の待ち時間
	 */
	public int getSelectRangeTime(){
		return this.SELECT_RANGE_TIME;
	}

}
