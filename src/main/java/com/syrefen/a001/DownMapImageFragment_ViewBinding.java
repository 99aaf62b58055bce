/*
 * Finds each of the seven @BindView views of DownMapImageFragment in the given root by id and
 * assigns it to the matching field. Utils.findRequiredViewAsType fails when a view is missing or
 * of the wrong type. unbind nulls those fields and the target, so a second call throws
 * IllegalStateException.
 */
package com.syrefen.a001;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class DownMapImageFragment_ViewBinding implements Unbinder {
  private DownMapImageFragment target;

  public DownMapImageFragment_ViewBinding(DownMapImageFragment target, View source) {
    this.target = target;

    // The description string names the field in the error raised when the view is missing.
    target.map_image = Utils.findRequiredViewAsType(source, R.id.map_image, "field 'map_image'", ImageView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'mWebView'", WebView.class);
    target.map_layout = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'map_layout'", RelativeLayout.class);
    target.WebView_layout = Utils.findRequiredViewAsType(source, R.id.webView_layout, "field 'WebView_layout'", RelativeLayout.class);
    target.mgps_text = Utils.findRequiredViewAsType(source, R.id.gps_text, "field 'mgps_text'", TextView.class);
    target.mgps_text_layout = Utils.findRequiredViewAsType(source, R.id.gps_text_layout, "field 'mgps_text_layout'", ScrollView.class);
    target.mFacebookLayout = Utils.findRequiredViewAsType(source, R.id.facebook_layout, "field 'mFacebookLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DownMapImageFragment target = this.target;
    // Clearing target first means the fields are released once per binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.map_image = null;
    target.mWebView = null;
    target.map_layout = null;
    target.WebView_layout = null;
    target.mgps_text = null;
    target.mgps_text_layout = null;
    target.mFacebookLayout = null;
  }
}
