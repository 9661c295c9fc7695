/*
 * A single callback that receives the Option the user picked.
 */
package com.syreno.hideme.share;

/**
 * Told which share option the user tapped.
 */
public interface OptionClickListener {
    void onItemClick(Option item);
}
