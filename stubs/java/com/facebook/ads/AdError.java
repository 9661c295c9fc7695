// Stand-in for Facebook Audience Network's AdError (no ad network here).
package com.facebook.ads;

/**
 * No error code or message here, unlike Audience Network.
 */
public class AdError {
}
