// Stand-in for Facebook Audience Network's Ad type (no ad network here).
package com.facebook.ads;

/**
 * Empty here; Audience Network's Ad declares methods.
 */
public interface Ad {
}
