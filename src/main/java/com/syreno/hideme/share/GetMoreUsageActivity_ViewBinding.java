/*
 * Wires GetMoreUsageActivity's annotated fields and click handler to views in its layout. The
 * constructor looks up the views and installs a listener, and unbind undoes both. It must run
 * after setContentView, because the required lookups fail if the ids are absent.
 */
package com.syreno.hideme.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syreno.hideme.R;

public class GetMoreUsageActivity_ViewBinding implements Unbinder {
  private GetMoreUsageActivity target;

  private View shareButtonView;

  @UiThread
  public GetMoreUsageActivity_ViewBinding(GetMoreUsageActivity target) {
    // Searches from the window's decor view, which holds the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GetMoreUsageActivity_ViewBinding(final GetMoreUsageActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.share_action_button, "field 'shareButton' and method 'shareApp'");
    target.shareButton = Utils.castView(view, R.id.share_action_button, "field 'shareButton'", Button.class);
    shareButtonView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive together, so one tap calls
    // shareApp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareApp();
      }
    });
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GetMoreUsageActivity target = this.target;
    // target is cleared on the first unbind, so a second call throws instead of quietly doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.shareButton = null;
    target.coordinator = null;

    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
  }
}
