package com.belmerix.cordova.cdvneurosky;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Skips appcompat's drawable preload, which needs appcompat's resources that Robolectric lacks here.
 */
@Implements(className = "androidx.appcompat.widget.AppCompatDrawableManager", isInAndroidSdk = false)
public class ShadowAppCompatDrawableManager {

    @Implementation
    protected static void preload() {
    }
}
