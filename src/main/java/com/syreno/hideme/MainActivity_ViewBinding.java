/*
 * Connects MainActivity's fields to views found under a given root and wires two click listeners
 * that call openChooseServer and startConnection on the activity. The one-argument constructor
 * searches the window's decor view, so it works only after the content view is set. unbind clears
 * the fields and listeners, and it may run only once.
 */
package com.syreno.hideme;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.droidsonroids.gif.GifImageView;

/**
 * Binds MainActivity's views by id and clears them again in unbind. Each required lookup throws
 * if the id is missing or the view has another type, and the message names the field.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; this is how a second unbind is detected and refused.
   */
  private MainActivity target;

  /**
   * Kept so that unbind can remove the listener it set on this view.
   */
  private View chooseServerView;

  private View connectView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view = Utils.findRequiredView(source, R.id.choose_server_country, "field 'chooseServerImageView' and method 'openChooseServer'");
    target.chooseServerImageView = Utils.castView(view, R.id.choose_server_country, "field 'chooseServerImageView'", ImageView.class);
    chooseServerView = view;
    // DebouncingOnClickListener drops repeated clicks that arrive in quick succession, so a double
    // tap calls openChooseServer once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openChooseServer();
      }
    });
    // The same local is reused for the second view; chooseServerView already holds the first one.
    view = Utils.findRequiredView(source, R.id.connect_image_view, "field 'connectImageView' and method 'startConnection'");
    target.connectImageView = Utils.castView(view, R.id.connect_image_view, "field 'connectImageView'", GifImageView.class);
    connectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startConnection();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.drawer = null;
    target.navigationView = null;
    target.toolbar = null;
    target.chooseServerImageView = null;
    target.connectImageView = null;

    // Removing the listeners stops the views from calling into the activity after unbind.
    chooseServerView.setOnClickListener(null);
    chooseServerView = null;
    connectView.setOnClickListener(null);
    connectView = null;
  }
}
