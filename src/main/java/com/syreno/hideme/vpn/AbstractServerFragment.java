/*
 * Shows a pull-to-refresh list of VPN servers fetched through VPNServerClient. When a server is
 * picked, the fragment returns it to the hosting activity. onCreateView binds the layout, installs
 * an empty adapter and starts the first fetch. Each reply or swipe replaces the list with the paid
 * or the free servers, depending on isVip. A tap either stores the server as the default and
 * finishes with RESULT_OK and a SERVER_ID extra, or leads to GetVipActivity or a toast. The VIP
 * expiry time stored in Prefs decides whether paid servers may be chosen.
 */
package com.syreno.hideme.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syreno.hideme.R;
import com.syreno.hideme.pref.Prefs;
import com.syreno.hideme.vip.DividerItemDecoration;
import com.syreno.hideme.vip.GetVipActivity;
import com.syreno.hideme.vpn.model.Server;
import com.syreno.hideme.vpn.model.ServerResponse;
import com.syreno.hideme.vpn.model.VPNServerClient;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as its own refresh listener and as the item click listener of each adapter built after a
 * successful fetch.
 */
public abstract class AbstractServerFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,ServerItemClickListener {

    @BindView(R.id.vpn_servers_swipe)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.vpn_servers_recycler)
    RecyclerView serversRecycler;
    @BindView(R.id.access_vip_rl)
    RelativeLayout accessVip;
    @BindView(R.id.servers_main_rl)
    RelativeLayout mainRl;
    /**
     * Rebound to the reply's list on each successful fetch. The ArrayList made in onCreateView
     * backs only the first, empty adapter.
     */
    protected List<Server> servers;
    protected ServerAdapter adapter;
    /**
     * False unless a subclass sets it before onCreateView. It picks which server list is shown and
     * is passed to each adapter.
     */
    protected boolean isVip;
    private boolean isUnlimitedVip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_servers, container, false);
        ButterKnife.bind(this, rootView);
        servers = new ArrayList<>();
        swipeRefreshLayout.setOnRefreshListener(this);
        serversRecycler.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        serversRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ServerAdapter(getContext(), servers, isVip);
        serversRecycler.setAdapter(adapter);
        // The fetch is asynchronous, so the view setup below finishes before any reply arrives.
        refreshData();
        // -1 is the default when no expiry is stored. It is never later than the current time, so
        // isUnlimitedVip stays false.
        long vipExpirationDate = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1);
        if (vipExpirationDate > System.currentTimeMillis()) {
            isUnlimitedVip = true;
        }
        // The VIP banner appears only on a VIP list with no VIP time left. For example, an expiry
        // stored as one hour ago on a VIP fragment shows accessVip and deactivates mainRl.
        if (!isUnlimitedVip) {
            if (isVip) {
                accessVip.setVisibility(View.VISIBLE);
                mainRl.setActivated(false);
            }
        }

        return rootView;
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    private void refreshData() {
        // The spinner is turned on here and turned off by both callbacks, so a failed or rejected
        // request still ends it.
        swipeRefreshLayout.setRefreshing(true);
        Call<ServerResponse> response = VPNServerClient.getService().servers();
        response.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Every successful reply replaces the list and builds a new adapter. The click listener is
                // attached only here, so the first adapter from onCreateView takes no clicks.
                if (!response.isSuccessful()) {
                    // A non-2xx reply is routed to onFailure, so logging and stopping the spinner
                    // live in one place.
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (isVip)
                    servers = response.body().paidServers;
                else
                    servers = response.body().freeServers;
                adapter = new ServerAdapter(getContext(), servers, isVip);
                adapter.setItemClickListener(AbstractServerFragment.this);
                serversRecycler.setAdapter(adapter);
                swipeRefreshLayout.setRefreshing(false);


            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // String.valueOf turns a null exception message into the text "null" for the log
                // call.
                Log.d(getClass().getSimpleName(), String.valueOf(t.getMessage()));
                swipeRefreshLayout.setRefreshing(false);


            }
        });


    }


    @Override
    public void onItemClick(Server item) {
        // VIP-list items can be chosen only while the stored expiry is in the future. Otherwise
        // the user is sent to GetVipActivity and this screen closes.
        if (this instanceof VipServerFragment) {
            long vipExpirationDate = Prefs.instance().getLong("VIP_EXPIRATION_DATE", -1);
            if (vipExpirationDate > System.currentTimeMillis()) {
                Intent data = new Intent();
                data.putExtra("SERVER_ID", item.id);
                Prefs.instance().putString("DEFAULT_SERVER_COUNTRY_CODE", item.countryCode);
                Prefs.instance().putInt("DEFAULT_SERVER_ID", item.id);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else {
                Intent data = new Intent(getContext(), GetVipActivity.class);
                getActivity().startActivity(data);
                getActivity().finish();
            }
        } else if (item.load != 100) {
            Intent data = new Intent();
            Prefs.instance().putString("DEFAULT_SERVER_COUNTRY_CODE", item.countryCode);
            Prefs.instance().putInt("DEFAULT_SERVER_ID", item.id);
            data.putExtra("SERVER_ID", item.id);
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        } else {
            Toast.makeText(getContext(), R.string.full_server_message, Toast.LENGTH_SHORT).show();
        }

    }
}
