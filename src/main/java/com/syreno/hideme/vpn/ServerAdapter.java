/*
 * Binds servers to item_server rows, one per list entry. The VIP flag is fixed for each adapter,
 * and the list is held by reference rather than copied. Each bound row sends its server to
 * whichever click listener is set when the tap happens.
 */
package com.syreno.hideme.vpn;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syreno.hideme.R;
import com.syreno.hideme.vpn.model.Server;

import java.util.List;

/**
 * One row per server: its country and load. VIP rows show the country in the accent colour.
 * A tap goes to the click listener, if one is set.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {
    private final Context context;
    private final List<Server> servers;
    private final boolean isVip;
    private ServerItemClickListener itemClickListener;

    public ServerAdapter(Context context, List<Server> servers, boolean isVip) {
        this.context = context;
        this.servers = servers;
        this.isVip = isVip;
    }

    public void setItemClickListener(ServerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Server server = servers.get(position);
        holder.country.setText(server.country);
        // There is no else branch, so non-VIP rows keep the layout's color; because isVip is the
        // same for every row in an adapter, a recycled row never keeps an accent color it should
        // not have.
        if (isVip) {
            holder.country.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
        // The integer load fills the placeholder of the server_load string resource; for example,
        // a load of 42 is formatted into that string.
        holder.load.setText(context.getString(R.string.server_load, server.load));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(server);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return servers == null ? 0 : servers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView country;
        final TextView load;

        ViewHolder(View itemView) {
            super(itemView);
            country = itemView.findViewById(R.id.server_country);
            load = itemView.findViewById(R.id.server_load);
        }
    }
}
