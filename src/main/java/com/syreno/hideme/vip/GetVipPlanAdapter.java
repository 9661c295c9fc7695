/*
 * Binds a list of VipPlan objects to rows built from item_vip_plan, one row per plan in list
 * order. The list is held by reference, not copied. Each bound row forwards a tap to the listener,
 * which may be set or replaced at any time.
 */
package com.syreno.hideme.vip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syreno.hideme.R;

import java.util.List;

/**
 * Shows the VIP plans (title, price, a mark when purchased) and reports a tapped plan.
 */
public class GetVipPlanAdapter extends RecyclerView.Adapter<GetVipPlanAdapter.ViewHolder> {

    public interface GetVipItemListener {
        void onItemClick(VipPlan plan);
    }

    private final LayoutInflater inflater;
    private final List<VipPlan> plans;
    private GetVipItemListener clickListener;

    public GetVipPlanAdapter(Context context, List<VipPlan> plans) {
        this.inflater = LayoutInflater.from(context);
        this.plans = plans;
    }

    public void setClickListener(GetVipItemListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_vip_plan, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final VipPlan plan = plans.get(position);
        holder.title.setText(plan.title);
        holder.price.setText(plan.price);
        // GONE rather than INVISIBLE, so a plan that is not purchased leaves no blank space where
        // the mark would be.
        holder.purchased.setVisibility(plan.isPurchased ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind because recycled rows are rebound to other plans,
        // and each listener captures the plan currently shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so one set after binding still gets
                // taps; with none set, a tap does nothing.
                if (clickListener != null) clickListener.onItemClick(plan);
            }
        });
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView price;
        final View purchased;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.vip_plan_title);
            price = itemView.findViewById(R.id.vip_plan_price);
            purchased = itemView.findViewById(R.id.vip_plan_purchased);
        }
    }
}
