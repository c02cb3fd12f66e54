/*
 * Status panel shown where the playlist list would be, with an icon and a text line that switch
 * between a rotating loading icon, an animated "no playlists" frame animation, and hidden. The
 * loading drawable, rotate animation and frame animation are static and loaded lazily on first
 * use, so all instances share them; the icon sizes are per instance and also computed lazily from
 * dimension resources scaled through ScreenAdapter. The loading flag records whether the rotation
 * is running, so the two resize methods can restart it. iconView and loadInfoView are bound only
 * in onFinishInflate, so the show, hide and resize methods need the view to have been inflated
 * from a layout with those ids; before that the null views throw, and each catch block just logs
 * it.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvilin.music.R;
import com.alvilin.music.base.widget.ScaledLinearLayout;
import com.alvilin.music.base.widget.ScreenAdapter;

/**
 * 音乐专辑列表为空时的页面显示效果的布局<br/>
 */
public class MusicLoadView extends ScaledLinearLayout {
	/******************************************************************************************/
	/**
	 * 全屏状态下大小
	 */
	private int fullSize;
	/**
	 * 非全屏状态下大小
	 */
	private int normalSize;
	/**
	 * 状态图片View
	 */
	private ImageView iconView;	
	/**
	 * 状态信息TextView
	 */
	private TextView loadInfoView;	
	/**
	 * 是否正在加载数据中
	 */
	private boolean loading = false;

	/**
	 * Static drawables and animation are shared by every instance and are loaded with the
	 * resources of whichever instance first needs them.
	 */
	private static Drawable loadDrawable;	// 加载图片
	private static Animation loadAnimation;	
	private static AnimationDrawable notFavAnimDrawable;	// 动画

	/**
	 * Simple constructor to use when creating a view from code.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public MusicLoadView(Context context) {
		super(context, null);
	}

	public MusicLoadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MusicLoadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 停止动画
	 */
	private void stopAnimation() {
		try {
			if (notFavAnimDrawable != null) {
				notFavAnimDrawable.stop();	// 停止动画
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 重新启动加载动画
	 */
	private void restartLoadAnimation() {
		// Only while loading: the running animation is cleared first so the rotation starts over
		// on the resized icon.
		if (loading) {
			// 还在加载状态,停止加载动画,重新开始加载动画
			iconView.clearAnimation();  
			Animation anim = getLoadAnimation();
			if (anim != null) {
				iconView.startAnimation(anim);
			}
		}
	}

	/**
	 * 获取全屏状态下大小
	 */
	private int getFullSize() {
		try {
			// A value of 0 or less means not yet computed; if the lookup fails it stays 0, and the
			// resize methods then keep the icon's current width and height.
			if (fullSize <= 0) {	
				fullSize = ScreenAdapter.scaleWidth(getResources()
						.getDimensionPixelSize(R.dimen.dip_185));	 // 获取全屏状态下大小
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fullSize;
	}

	/**
	 * 获取加载动画
	 */
	private Animation getLoadAnimation() {
		try {
			if (loadAnimation == null) {
				loadAnimation = AnimationUtils.loadAnimation(getContext(), 
						R.anim.load_rotate);	 // 加载加载动画
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadAnimation;
	}

	/**
	 * 获取加载图标
	 */
	private Drawable getLoadDrawable() {
		try {
			if (loadDrawable == null) {
				loadDrawable = getResources().getDrawable(
						R.drawable.music_loading_icon);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadDrawable;
	}

	/**
	 * 获取无音乐专辑时显示图标
	 */
	private AnimationDrawable getNoFavMusicAminDrawable() {
		try {
			if (notFavAnimDrawable == null) {
				// If the resource is not an AnimationDrawable the cast throws, the field stays
				// null, and showNotFaved does nothing.
				notFavAnimDrawable = (AnimationDrawable) getResources()
						.getDrawable(R.drawable.music_fav_amin_drawable);	// 加载动画资源
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notFavAnimDrawable;
	}

	/**
	 * 获取非全屏状态下大小
	 */
	private int getNormalSize() {
		try {
			if (normalSize <= 0) {
				normalSize = ScreenAdapter.scaleWidth(getResources()
						.getDimensionPixelSize(R.dimen.dip_112));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return normalSize;
	}

	/**
	 * 显示加载中(用于加载中或开始请求数据)<br/>
	 */
	public void showLoading() {
		try {
			setVisibility(View.VISIBLE);	// 设置可见
			Drawable loadDrawable = getLoadDrawable();	// 获取加载图标
			if (loadDrawable != null) {
				// Stops the shared frame animation that showNotFaved may have started before the
				// loading icon replaces it.
				stopAnimation();	// 停止动画
				iconView.setImageDrawable(loadDrawable);	// 设置加载图标
				loadInfoView.setText(R.string.music_load_info);	// 显示加载数据字符串
				Animation loadAnimation = getLoadAnimation();	// 加载动画
				if (loadAnimation != null) {
					iconView.startAnimation(loadAnimation);	// 开始加载动画
					// loading becomes true only when the rotate animation exists; otherwise the
					// icon is shown still and the flag keeps its previous value.
					loading = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示无音乐专辑时布局<br/>
	 */
	public void showNotFaved() {
		try {
			setVisibility(View.VISIBLE);	// 可见
			AnimationDrawable drawable = getNoFavMusicAminDrawable();	// 获取无音乐专辑时显示图标
			if (drawable != null) {
				iconView.clearAnimation();	// 清除动画
				// Cleared so that a later resize does not start the rotation on the frame
				// animation.
				loading = false;
				loadInfoView.setText(R.string.music_not_faved);	// 显示无音乐专辑信息
				iconView.setImageDrawable(drawable);	// 显示无音乐专辑时显示图标
				drawable.start();	// 开始动画
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 隐藏加载布局<br>
	 */
	public void hideLoading() {
		try {
			setVisibility(View.GONE);
			// Stops both animations, since either showLoading or showNotFaved may have been the
			// last one shown.
			stopAnimation();	// 停止动画
			iconView.clearAnimation();	// 清除动画
			loading = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置全屏状态的布局<br/>
	 */
	public void setFullSizeLayout() {
		try {
			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
			if (layoutParams != null) {
				int size = getFullSize();	//  全屏状态下大小
				// With a size of 0 the params are reapplied unchanged, but the loading rotation is
				// still restarted.
				if (size > 0) {
					layoutParams.width = size ;	// 状态图片宽度
					layoutParams.height = size;	// 状态图片高度
				}
				iconView.setLayoutParams(layoutParams);
				restartLoadAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 设置普通状态的布局<br>
	 */
	public void setNormalSizeLayout() {
		try {
			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();
			if (layoutParams != null) {
				int size = getNormalSize();
				if (size > 0) {
					layoutParams.width = size;
					layoutParams.height = size;
				}
				iconView.setLayoutParams(layoutParams);
				restartLoadAnimation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化布局<br>
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Both ids must be among the inflated children, or these fields stay null.
		iconView = (ImageView) findViewById(R.id.icon_view);	// 图片
		loadInfoView = (TextView) findViewById(R.id.load_info);				// 文字
	}

}
