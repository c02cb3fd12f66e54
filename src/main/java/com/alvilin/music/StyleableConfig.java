package com.alvilin.music;

/**
 * Styleable attribute constants for {@code LayoutParamsConfig}: a single attr
 * {@code scale_style = 0x7f010000} at index 0.
 */
public final class StyleableConfig {
    public static final int[] LayoutParamsConfig = {
            2130771968
    };

    /**
     * Index into LayoutParamsConfig; must match the attribute's position in that array.
     */
    public static final int LayoutParamsConfig_scale_style = 0;
}
