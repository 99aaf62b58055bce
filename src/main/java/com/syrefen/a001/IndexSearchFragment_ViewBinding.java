/*
 * Fills the three @BindView fields of IndexSearchFragment from the inflated layout.
 * Utils.findRequiredViewAsType fails if a view id is missing or has the wrong type. unbind sets
 * the fields back to null and drops the target.
 */
package com.syrefen.a001;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class IndexSearchFragment_ViewBinding implements Unbinder {
    private IndexSearchFragment target;

    public IndexSearchFragment_ViewBinding(IndexSearchFragment target, View source) {
        this.target = target;

        target.mListView = Utils.findRequiredViewAsType(source, R.id.indexsearch_list, "field 'mListView'", ListView.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.indexsearch_edittext, "field 'mEditText'", EditText.class);
        target.mImageButton = Utils.findRequiredViewAsType(source, R.id.speech_button, "field 'mImageButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        IndexSearchFragment target = this.target;
        // A second unbind call throws, because the first one already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mListView = null;
        target.mEditText = null;
        target.mImageButton = null;
    }
}
