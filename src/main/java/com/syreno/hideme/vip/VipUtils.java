/*
 * Holds a fixed, read-only list of VIP product ids; any attempt to modify it throws
 * UnsupportedOperationException.
 */
package com.syreno.hideme.vip;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The VIP products, in the order the plan list shows them.
 */
public final class VipUtils {
    public static final List<String> SKU_ITEMS =
            Collections.unmodifiableList(Arrays.asList("1_month", "1_month_sub", "6_months_sub"));

    private VipUtils() {
    }
}
