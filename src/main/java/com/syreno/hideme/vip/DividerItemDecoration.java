/*
 * A subclass that adds nothing of its own and passes the context and orientation straight to the
 * support library decoration.
 */
package com.syreno.hideme.vip;

import android.content.Context;

/**
 * A list divider: the support library's decoration, which draws the theme's listDivider below
 * each row for the given orientation.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
