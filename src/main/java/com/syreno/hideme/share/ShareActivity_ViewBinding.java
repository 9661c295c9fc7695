/*
 * Wires ShareActivity's views once its layout is set. It finds the more text view and the options
 * recycler, throwing if either is missing or has the wrong type, and sends taps on more to
 * shareMore. unbind undoes all of this.
 */
package com.syreno.hideme.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syreno.hideme.R;

/**
 * Binds ShareActivity's annotated fields and its click handler. Each instance can be unbound
 * only once.
 */
public class ShareActivity_ViewBinding implements Unbinder {
  private ShareActivity target;

  private View moreView;

  @UiThread
  public ShareActivity_ViewBinding(ShareActivity target) {
    // With no source view given, the search starts at the window's decor view, which contains the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ShareActivity_ViewBinding(final ShareActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.more, "field 'moreTextView' and method 'shareMore'");
    target.moreTextView = Utils.castView(view, R.id.more, "field 'moreTextView'", TextView.class);
    // Kept so that unbind can remove the listener from this same view.
    moreView = view;
    // The debouncing listener ignores a second tap that arrives before the first has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareMore();
      }
    });
    target.optionsRecycler = Utils.findRequiredViewAsType(source, R.id.options_recycler, "field 'optionsRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first marks the binding as used, so only the first unbind gets past the
    // check above.
    this.target = null;

    target.moreTextView = null;
    target.optionsRecycler = null;

    moreView.setOnClickListener(null);
    moreView = null;
  }
}
