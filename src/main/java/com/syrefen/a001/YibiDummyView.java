/*
 * An ImageView that adds no behavior and can only be created with a context and an attribute set.
 */
package com.syrefen.a001;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YibiDummyView extends ImageView {
    // AttributeSet を含む第二引数のコンストラクタを用意しないとエラーになる
    public YibiDummyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
