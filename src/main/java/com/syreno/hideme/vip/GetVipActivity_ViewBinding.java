/*
 * Binds the views of a GetVipActivity layout into the activity's fields and wires the FAQ icon to
 * openFaq. unbind undoes all of this. The constructor runs on the UI thread after the layout is
 * set, because each lookup throws when its id is missing or its view has another type. unbind may
 * be called only once.
 */
package com.syreno.hideme.vip;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syreno.hideme.R;

public class GetVipActivity_ViewBinding implements Unbinder {
  private GetVipActivity target;

  /**
   * Kept only so unbind can detach the click listener from the FAQ view.
   */
  private View faqView;

  @UiThread
  public GetVipActivity_ViewBinding(GetVipActivity target) {
    // The window's decor view is the search root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GetVipActivity_ViewBinding(GetVipActivity target, View source) {
    this.target = target;

    target.vipPlanRecycler = Utils.findRequiredViewAsType(source, R.id.vip_plan_recycler, "field 'vipPlanRecycler'", RecyclerView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The view is looked up as a plain View first because it is both the faq field and the click
    // source. castView then checks that it is an ImageView.
    View view = Utils.findRequiredView(source, R.id.faq, "field 'faq' and method 'openFaq'");
    target.faq = Utils.castView(view, R.id.faq, "field 'faq'", ImageView.class);
    faqView = view;
    // The debouncing listener drops a click that comes right after one it has just handled, so
    // rapid taps call openFaq once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFaq();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.price_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
    target.iconVipAdvantage = Utils.findRequiredViewAsType(source, R.id.icon_vip_advantage, "field 'iconVipAdvantage'", TextView.class);
    target.iconNoAdAdvantage = Utils.findRequiredViewAsType(source, R.id.icon_no_ad_advantage, "field 'iconNoAdAdvantage'", TextView.class);
    target.iconUnlimAdvantage = Utils.findRequiredViewAsType(source, R.id.icon_unlim_advantage, "field 'iconUnlimAdvantage'", TextView.class);
    target.vipDaysLeftCount = Utils.findRequiredViewAsType(source, R.id.vip_days_left_count, "field 'vipDaysLeftCount'", TextView.class);
    target.vipDaysLeftLabel = Utils.findRequiredViewAsType(source, R.id.vip_days_left_label, "field 'vipDaysLeftLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GetVipActivity target = this.target;
    // Because target is set to null right after this check, a second unbind throws instead of
    // passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vipPlanRecycler = null;
    target.toolbar = null;
    target.faq = null;
    target.progressBar = null;
    target.coordinator = null;
    target.iconVipAdvantage = null;
    target.iconNoAdAdvantage = null;
    target.iconUnlimAdvantage = null;
    target.vipDaysLeftCount = null;
    target.vipDaysLeftLabel = null;

    // The listener closure holds the activity, so it is removed before the view reference is
    // dropped.
    faqView.setOnClickListener(null);
    faqView = null;
  }
}
