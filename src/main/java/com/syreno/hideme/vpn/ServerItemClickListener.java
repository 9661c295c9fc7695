/*
 * A single callback that receives the Server whose row was tapped.
 */
package com.syreno.hideme.vpn;

import com.syreno.hideme.vpn.model.Server;

/**
 * Told which server a user tapped in a server list.
 */
public interface ServerItemClickListener {
    void onItemClick(Server item);
}
