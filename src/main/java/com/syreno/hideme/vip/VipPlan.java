/*
 * Plain public fields holding a plan's store data, plus a purchased flag that the plan row shows.
 */
package com.syreno.hideme.vip;

/**
 * A VIP plan of the list, filled by Gson from the store's SKU JSON.
 */
public class VipPlan {
    public String productId;
    public String type;
    public String title;
    public String price;
    public String description;
    public boolean isPurchased;
}
