/*
 * A LinearLayout that guesses on every measure pass whether the soft keyboard is showing, and
 * passes the guess to an optional listener before measuring normally. The guess compares the
 * screen height with the layout's own height plus the status bar and a saved action bar height.
 */
package com.syrefen.a001;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class DetectableSoftKeyLayout extends LinearLayout {

    private Context mContext;

    public interface OnSoftKeyShownListener {
        void onSoftKeyShown(boolean isShown);
    }

    private OnSoftKeyShownListener listener;

    public void setListener(OnSoftKeyShownListener l) {
        this.listener = l;
    }

    public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The action bar height comes from the "action_bar_height" preference, which this view
        // only reads.
        int actionBarHeight = AppPreferences.getInt(mContext, "action_bar_height");
        Log.v("info", "action_bar_height:"+actionBarHeight);
        int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        Log.v("info", "viewHeight:"+viewHeight);

        // The view's context must be an Activity. Otherwise this cast throws.
        Activity activity = (Activity) getContext();
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Log.v("info", "statusBarHeight:"+statusBarHeight);

        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        Log.v("info", "screenHeight:"+screenHeight);

        // 画面の高さとビューの高さの差が大きければソフトキーボードが表示されているとみなす
        int diff = screenHeight - statusBarHeight - viewHeight - actionBarHeight;
        Log.v("info", "diff:"+diff);
        if (listener != null) {
            // Called on every measure pass, so the listener can get the same value many times in a
            // row.
            listener.onSoftKeyShown(diff > 100);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
