/*
 * Connects a BookshelfFragment to the views inside its inflated layout using Butter Knife. The
 * constructor looks up each view by resource id under the given root and stores it in the matching
 * fragment field, and unbind() sets those fields back to null. The binding holds the fragment only
 * until unbind() runs, and unbind() can run successfully just once.
 */
package com.syrefen.a001;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BookshelfFragment_ViewBinding implements Unbinder {
  private BookshelfFragment target;

  public BookshelfFragment_ViewBinding(BookshelfFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the quoted field when the id is absent
    // under source or the view is not of the requested class, so the layout must contain every id
    // below.
    target.gridview = Utils.findRequiredViewAsType(source, R.id.gridview, "field 'gridview'", PagedDragDropGrid.class);
    target.basic_menu = Utils.findRequiredViewAsType(source, R.id.basic_menu, "field 'basic_menu'", LinearLayout.class);
    target.menu_button_all = Utils.findRequiredViewAsType(source, R.id.menu_button_all, "field 'menu_button_all'", ImageView.class);
    target.menu_button_favorites = Utils.findRequiredViewAsType(source, R.id.menu_button_favorites, "field 'menu_button_favorites'", ImageView.class);
    target.menu_button_history = Utils.findRequiredViewAsType(source, R.id.menu_button_history, "field 'menu_button_history'", ImageView.class);
    target.menu_button_cancel = Utils.findRequiredViewAsType(source, R.id.menu_button_cancel, "field 'menu_button_cancel'", Button.class);
    target.menu_button_cancel_sub = Utils.findRequiredViewAsType(source, R.id.menu_button_cancel_sub, "field 'menu_button_cancel_sub'", Button.class);
    target.menu_button_add_to_favourites = Utils.findRequiredViewAsType(source, R.id.menu_button_add_to_favourites, "field 'menu_button_add_to_favourites'", ImageView.class);
    target.menu_button_release_to_favourites = Utils.findRequiredViewAsType(source, R.id.menu_button_release_to_favourites, "field 'menu_button_release_to_favourites'", ImageView.class);
    target.menu_button_delete = Utils.findRequiredViewAsType(source, R.id.menu_button_delete, "field 'menu_button_delete'", ImageView.class);
    target.menu_button_delete_sub = Utils.findRequiredViewAsType(source, R.id.menu_button_delete_sub, "field 'menu_button_delete_sub'", ImageView.class);
    // The field function_menu_layout is filled from the id function_menu, and
    // function_menu_sub_layout from function_menu_sub.
    target.function_menu_layout = Utils.findRequiredViewAsType(source, R.id.function_menu, "field 'function_menu_layout'", LinearLayout.class);
    target.function_menu_sub_layout = Utils.findRequiredViewAsType(source, R.id.function_menu_sub, "field 'function_menu_sub_layout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    BookshelfFragment target = this.target;
    // A second call finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to this layout's views, so the fragment
    // no longer holds those views after unbinding.
    target.gridview = null;
    target.basic_menu = null;
    target.menu_button_all = null;
    target.menu_button_favorites = null;
    target.menu_button_history = null;
    target.menu_button_cancel = null;
    target.menu_button_cancel_sub = null;
    target.menu_button_add_to_favourites = null;
    target.menu_button_release_to_favourites = null;
    target.menu_button_delete = null;
    target.menu_button_delete_sub = null;
    target.function_menu_layout = null;
    target.function_menu_sub_layout = null;
  }
}
