/*
 * Build-time switches and keys that MarvelAvengers copies into InfcLib.Options at startup; every
 * boolean flag here is false.
 */
package com.privelio.build;

public class BuildSettings {
    public static final boolean do_license_check = false;
    public static final boolean enable_google_iap = false;
    public static final boolean enable_amazon_iap = false;
    public static final boolean unlock_all = false;
    public static final boolean enable_google_expansion = false;
    public static final String twitter_key = "";
    public static final String twitter_secret = "";
}
