/*
 * Resizes views, margins, paddings and drawables to the current screen, using the pixel size and
 * density held in ApplicationInfo. Each value is first turned into dp by pxToDp. It is then
 * multiplied by an axis ratio, which is screen width / 1280 or screen height / 720. An axis counts
 * as scaled only when its ratio differs from the density. The scale and apply methods change
 * layout params and padding in place, so each view must pass through them only once. The Scaled
 * layouts call the children methods after inflation.
 */
package com.alvilin.music.base.widget;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvilin.base.setting.ApplicationInfo;

/**
 * 提供一些辅助动态调整大小的方法
 * 通过比较getWidthRatio()和getHeightRatio()的值来判断是以宽度还是高度拉伸的
 * 如果getWidthRatio()值不小于getHeightRatio()，就以高度拉伸的，反之就以宽度拉伸的
 */
public class ScreenAdapter {
	
    /**
     * 返回dip像素
     * 使用ApplicationInfo中的density处理的转换
     */
    public static int pxToDp(float value) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative input, e.g. 47 at
        // density 1.5 gives 31.33 + 0.5, cast to 31; negative input is truncated toward zero
        // instead.
        return (int)((value / ApplicationInfo.sDensity) + 0.5f);
    }
    
    /**
     * 根据width基准之的拉伸比例缩放
     * 
     * @param widthPx, 原图的width值
     * @return 计算结果
     */
    public static final int scaleWidth(int widthPx) {
        int widthDp = pxToDp(widthPx);
        // Example at density 2 and width 1920: 60 px becomes 30 dp, then 30 * 1920 / 1280 = 45.
        return Math.round(widthDp * ApplicationInfo.sWidthPixels / 1280.0F);
    }

    /**
     * 根据height基准之的拉伸比例缩放
     * 
     * @param heightPx, 原图的height值
     * @return 计算结果
     */
    public static final int scaleHeight(int heightPx) {
        int heightDp = pxToDp(heightPx);
        // Example at density 2 and height 1080: 60 px becomes 30 dp, then 30 * 1080 / 720 = 45.
        return Math.round(heightDp * ApplicationInfo.sHeightPixels / 720.0F);
    }
    
    /**
     * 转换dpi为px, 这里的dpi不带单位
     * 
     * @param dp, 不带单位的dip值
     */
    public static final int dpToPx(float dp) {
        // Negative input yields 0. When neither axis ratio differs from the density the value is
        // only truncated, so 12.7 returns 12.
        if (dp < 0) return 0;
        // Otherwise the truncated value goes through scaleHeight or scaleWidth, which treat it as
        // pixels and divide by density first; at 1920x1200 the ratios are 1.5 and about 1.67, so
        // the width side is used.
        if (!isScaling()) return (int)dp;
        
        /** 使用拉伸比例较小的边来缩放 */
        if (getWidthRatio() >= getHeightRatio())
            return scaleHeight((int)dp); 
        else
            return scaleWidth((int)dp);
    }
    
    /**
     * 根据实际的宽高比判断是该等比例处理
     */
    private static final boolean isScaling() {
        // True when either axis ratio differs from the density; the three children methods and
        // scaleView return early when it is false.
        return isHeightScaled() || isWidthScaled();
    }
    
    /**
     * 判断实际的width需要水平等比例处理
     */
    public static final boolean isWidthScaled() {
        // This is an exact float comparison. At 1920 px wide and density 1.5 the ratio equals the
        // density, so width is left alone, while at density 2 it is scaled.
        return ApplicationInfo.sWidthPixels / 1280.0F != ApplicationInfo.sDensity;
    }
    
    /**
     * 当宽度拉伸时，返回水平拉伸比例
     */
    public static final float getWidthRatio() {
        // Compared with getHeightRatio by dpToPx and the drawable methods to pick the side with
        // the smaller ratio.
        return ApplicationInfo.sWidthPixels / 1280.0F;
    }
    
    /**
     * 判断实际的height需要垂直等比例处理
     */
    public static final boolean isHeightScaled() {
        // Vertical counterpart of isWidthScaled, comparing height / 720 with the density.
        return ApplicationInfo.sHeightPixels / 720.0F != ApplicationInfo.sDensity;
    }
    
    /**
     * 当高度拉伸时，返回垂直拉伸比例
     */
    public static final float getHeightRatio() {
        return ApplicationInfo.sHeightPixels / 720.0F;
    }
    
    /**
     * 缩放ViewGroup下面的子view
     */
    public static final void scaleChildren(ViewGroup group) {
        // Only direct children are visited; nested groups are reached only if they scale their own
        // children.
        if (group == null || !isScaling()) return;
        int childrenCount = group.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = group.getChildAt(i);
            scaleView(child);
        }
    }
    
    /**
     * Passes when either axis is scaled, but applyWidthScale then skips every child unless the
     * width axis itself is scaled.
     */
    public static final void scaleChildrenWidth(ViewGroup group) {
        if (group == null || !isScaling()) return;
        int childrenCount = group.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = group.getChildAt(i);
            applyWidthScale(child);
        }
    }
    
    /**
     * Passes when either axis is scaled, but applyHeightScale skips every child unless the height
     * axis itself is scaled.
     */
    public static final void scaleChildrenHeight(ViewGroup group) {
        if (group == null || !isScaling()) return;
        int childrenCount = group.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View child = group.getChildAt(i);
            applyHeightScale(child);
        }
    }

    
    public static final void scaleView(View view) {
        if (view == null || !isScaling()) return;
        // Padding is scaled only when layout params exist; a view without params keeps its padding
        // unchanged.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            scaleLayoutParams(params);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                scaleMargins((ViewGroup.MarginLayoutParams)params);
            }
            scalePadding(view);
        }
    }
    
    /**
     * Every dimension uses the width ratio, vertical ones included, so proportions follow one
     * axis. Margins are scaled when non-zero, negatives included, but padding only when positive;
     * unlike scaleView, padding is scaled even without layout params.
     */
    public static final void applyWidthScale(View view) {
        if (view == null || !isWidthScaled()) return;
        
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            scaleLayoutParamsWidth(params);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                if (marginParams.leftMargin != 0)
                    marginParams.leftMargin = scaleWidth(marginParams.leftMargin);
                if (marginParams.topMargin != 0)
                    marginParams.topMargin = scaleWidth(marginParams.topMargin);
                if (marginParams.rightMargin != 0)
                    marginParams.rightMargin = scaleWidth(marginParams.rightMargin);
                if (marginParams.bottomMargin != 0)
                    marginParams.bottomMargin = scaleWidth(marginParams.bottomMargin);
            }
        }
        
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        paddingLeft = paddingLeft > 0 ? scaleWidth(paddingLeft) : paddingLeft;
        paddingTop = paddingTop > 0 ? scaleWidth(paddingTop) : paddingTop;
        paddingRight = paddingRight > 0 ? scaleWidth(paddingRight) : paddingRight;
        paddingBottom = paddingBottom > 0 ? scaleWidth(paddingBottom) : paddingBottom;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    /**
     * Height-ratio twin of applyWidthScale, used by scaleChildrenHeight; left and right values
     * also go through scaleHeight.
     */
    private static final void applyHeightScale(View view) {
        if (view == null || !isHeightScaled()) return;

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            scaleLayoutParamsHeight(params);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                if (marginParams.leftMargin != 0)
                    marginParams.leftMargin = scaleHeight(marginParams.leftMargin);
                if (marginParams.topMargin != 0)
                    marginParams.topMargin = scaleHeight(marginParams.topMargin);
                if (marginParams.rightMargin != 0)
                    marginParams.rightMargin = scaleHeight(marginParams.rightMargin);
                if (marginParams.bottomMargin != 0)
                    marginParams.bottomMargin = scaleHeight(marginParams.bottomMargin);
            }
        }
        
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        paddingLeft = paddingLeft > 0 ? scaleHeight(paddingLeft) : paddingLeft;
        paddingTop = paddingTop > 0 ? scaleHeight(paddingTop) : paddingTop;
        paddingRight = paddingRight > 0 ? scaleHeight(paddingRight) : paddingRight;
        paddingBottom = paddingBottom > 0 ? scaleHeight(paddingBottom) : paddingBottom;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    private static final void scaleLayoutParams(ViewGroup.LayoutParams params) {
        if (params == null) return;
        
        int width = params.width;
        int height = params.height;
        
        // Non-positive sizes such as MATCH_PARENT (-1), WRAP_CONTENT (-2) or 0 are never changed.
        if (width <= 0 && height <= 0) return;
        
        // With only one fixed size, that size changes only if its own axis is scaled.
        if (width > 0 && height <= 0) {
            if (isWidthScaled())
                width = scaleWidth(width);
        } else if (width <= 0 && height > 0) {
            if (isHeightScaled())
                height = scaleHeight(height);
        } else if (width > 0 && height > 0) {
            // With both sizes fixed, width follows the width ratio without checking isWidthScaled,
            // and height keeps the aspect ratio: 200x100 with a new width of 300 gives round(100 *
            // 300 / 200) = 150.
            int newWidth = scaleWidth(width);
            int newHeight = Math.round(height * newWidth * 1.0F / width);
            width = newWidth;
            height = newHeight;
        }
        
        params.width = width;
        params.height = height;
    }
    
    /**
     * Both fixed sizes use the height ratio, so their proportion stays roughly the same;
     * non-positive sizes are kept.
     */
    private static final void scaleLayoutParamsHeight(ViewGroup.LayoutParams params) {
        if (params == null) return;
        
        int width = params.width;
        int height = params.height;
        
        if (width <= 0 && height <= 0) return;
        
        if (width > 0)
            width = scaleHeight(width);
        if (height > 0)
            height = scaleHeight(height);
        
        params.width = width;
        params.height = height;
    }
    
    /**
     * Width-ratio counterpart of scaleLayoutParamsHeight, applied to both fixed sizes.
     */
    private static final void scaleLayoutParamsWidth(ViewGroup.LayoutParams params) {
        if (params == null) return;
        
        int width = params.width;
        int height = params.height;
        
        if (width <= 0 && height <= 0) return;
        
        if (width > 0)
            width = scaleWidth(width);
        if (height > 0)
            height = scaleWidth(height);
        
        params.width = width;
        params.height = height;
    }        
    
    /**
     * Horizontal margins follow width and vertical margins follow height, each only when that axis
     * is scaled; zero margins are skipped, and negative ones are scaled.
     */
    private static final void scaleMargins(ViewGroup.MarginLayoutParams params) {
        if (params == null) return;
            
        // set margins
        if (params.leftMargin != 0 && isWidthScaled())
            params.leftMargin = scaleWidth(params.leftMargin);
        if (params.topMargin != 0 && isHeightScaled())
            params.topMargin = scaleHeight(params.topMargin);
        if (params.rightMargin != 0 && isWidthScaled())
            params.rightMargin = scaleWidth(params.rightMargin);
        if (params.bottomMargin != 0 && isHeightScaled())
            params.bottomMargin = scaleHeight(params.bottomMargin);
    }
    
    /**
     * There is no isScaling check, but each side changes only when it is positive and its own axis
     * is scaled, so nothing changes when neither axis is scaled.
     */
    public static final void scalePadding(View view) {
        if (view == null) return;
        
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();
        paddingLeft = paddingLeft > 0 && isWidthScaled() ? scaleWidth(paddingLeft) : paddingLeft;
        paddingTop = paddingTop > 0 && isHeightScaled() ? scaleHeight(paddingTop) : paddingTop;
        paddingRight = paddingRight > 0 && isWidthScaled() ? scaleWidth(paddingRight) : paddingRight;
        paddingBottom = paddingBottom > 0 && isHeightScaled() ? scaleHeight(paddingBottom) : paddingBottom;
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    
    /**
     * 缩放TextView的复合图片
     */
    public static final void scaleCompoundDrawables(TextView view) {
        // Unlike the layout methods this is not gated by isScaling, so drawables are resized even
        // when both ratios equal the density.
        if (view == null) return;
        
        // The array has four slots in left, top, right, bottom order, with null for an absent
        // drawable; scaleDrawable skips nulls.
        Drawable[] drawables = view.getCompoundDrawables();
        
        /** Left, Top, Right, Bottom */
        for (Drawable drawable : drawables)
            scaleDrawable(drawable);
        
        // Passing the drawables back makes the TextView use the bounds just set, since
        // setCompoundDrawables takes each drawable's bounds as they are.
        view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        
        // The padding follows the axis with the smaller ratio, the same choice dpToPx makes.
        int padding = view.getCompoundDrawablePadding();
        if (padding > 0)
            view.setCompoundDrawablePadding(getWidthRatio() >= getHeightRatio() ? scaleHeight(padding) : scaleWidth(padding));
    }
    
    /**
     * Uses only the width ratio, for the drawables as well as their padding.
     */
    public static final void scaleCompoundDrawablesWidth(TextView view) {
        if (view == null)
            return;
        
        Drawable[] drawables = view.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            scaleDrawableWidth(drawable);
        }
        
        view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        int padding = view.getCompoundDrawablePadding();
        if (padding > 0) {
            view.setCompoundDrawablePadding(scaleWidth(padding));
        }
    }
    
    /**
     * Uses only the height ratio, for the drawables as well as their padding.
     */
    public static final void scaleCompoundDrawablesHeight(TextView view) {
        if (view == null)
            return;
        
        Drawable[] drawables = view.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            scaleDrawableHeight(drawable);
        }
        
        view.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        int padding = view.getCompoundDrawablePadding();
        if (padding > 0) {
            view.setCompoundDrawablePadding(scaleHeight(padding));
        }
    }


    
    /**
     * 按原始宽高比缩放drawable的长宽
     */
    public static final void scaleDrawable(Drawable drawable) {
        // Only the side on the smaller-ratio axis is scaled, and the other side is derived from
        // the intrinsic aspect ratio. Example at density 2 and 1920x1080, where the ratios are
        // equal so height is used: a 48x32 drawable gets scaleHeight(32) = 16 * 1080 / 720 = 24,
        // and width round(48 * 24 / 32) = 36.
        if (drawable == null) return;
        
        int newWidth;
        int newHeight;
        if (getWidthRatio() >= getHeightRatio()) {
            newHeight = scaleHeight(drawable.getIntrinsicHeight());
            newWidth = Math.round(drawable.getIntrinsicWidth() * newHeight * 1.0F / drawable.getIntrinsicHeight());
        } else {
            newWidth = scaleWidth(drawable.getIntrinsicWidth());
            newHeight = Math.round(drawable.getIntrinsicHeight() * newWidth * 1.0F / drawable.getIntrinsicWidth());
        }
        
        drawable.setBounds(0, 0, newWidth, newHeight);
    }
    
    /**
     * The width comes from scaleWidth, and the height keeps the intrinsic aspect ratio.
     */
    public static final void scaleDrawableWidth(Drawable drawable) {
        if (drawable == null)
            return;
        
        int newWidth = scaleWidth(drawable.getIntrinsicWidth());
        int newHeight = Math.round(drawable.getIntrinsicHeight() * newWidth * 1.0F / drawable.getIntrinsicWidth());
        
        drawable.setBounds(0, 0, newWidth, newHeight);
    }
    
    /**
     * The height comes from scaleHeight, and the width keeps the intrinsic aspect ratio.
     */
    public static final void scaleDrawableHeight(Drawable drawable) {
        if (drawable == null)
            return;
        
        int newHeight = scaleHeight(drawable.getIntrinsicHeight());
        int newWidth = Math.round(drawable.getIntrinsicWidth() * newHeight * 1.0F / drawable.getIntrinsicHeight());
        
        drawable.setBounds(0, 0, newWidth, newHeight);
    }

}
