/*
 * Three share targets, each pairing a string resource for its title with a drawable resource for
 * its icon; the declaration order sets the ordinals.
 */
package com.syreno.hideme.share;

import com.syreno.hideme.R;

/**
 * A share target in ShareActivity's list, with its title and icon.
 */
public enum Option {
    FACEBOOK(R.string.share_option_facebook, R.drawable.share_facebook),
    WHATSAPP(R.string.share_option_whatsapp, R.drawable.share_whatsapp),
    BLUETOOTH(R.string.share_option_bluetooth, R.drawable.share_bluetooth);

    public final int title;
    public final int icon;

    Option(int title, int icon) {
        this.title = title;
        this.icon = icon;
    }
}
