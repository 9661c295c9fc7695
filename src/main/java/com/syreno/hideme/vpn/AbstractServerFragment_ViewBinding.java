/*
 * Looks up the four views of the servers layout and stores them in an AbstractServerFragment's
 * fields, then clears those fields in unbind. Each lookup throws if its id is missing or its view
 * has another type.
 */
package com.syreno.hideme.vpn;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syreno.hideme.R;

public class AbstractServerFragment_ViewBinding implements Unbinder {
  private AbstractServerFragment target;

  /**
   * There is no window to fall back on here, so the caller passes the inflated root view that is
   * searched.
   */
  @UiThread
  public AbstractServerFragment_ViewBinding(AbstractServerFragment target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.vpn_servers_swipe, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.serversRecycler = Utils.findRequiredViewAsType(source, R.id.vpn_servers_recycler, "field 'serversRecycler'", RecyclerView.class);
    target.accessVip = Utils.findRequiredViewAsType(source, R.id.access_vip_rl, "field 'accessVip'", RelativeLayout.class);
    target.mainRl = Utils.findRequiredViewAsType(source, R.id.servers_main_rl, "field 'mainRl'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AbstractServerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a second unbind throw instead of nulling the fields twice.
    this.target = null;

    target.swipeRefreshLayout = null;
    target.serversRecycler = null;
    target.accessVip = null;
    target.mainRl = null;
  }
}
