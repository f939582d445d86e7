// Stand-in for the ImageSlider library's scale type constants (JitPack-only library, not reachable here).
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    /**
     * Only CENTER_CROP exists here, while the library also has FIT and CENTER_INSIDE.
     */
    CENTER_CROP
}
