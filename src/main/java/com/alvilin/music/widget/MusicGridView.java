/*
 * Grid of playlist items that wraps a MusicCategoryAdapter and changes how D-pad left and right
 * behave at the edges of a row. onKeyDown sends those keys to moveFocusAtEdge, which uses the
 * selected position and the column count to either hand focus to the nearest view beside the grid,
 * move the selection back a row, or fall through to the grid's default handling. The column count
 * comes from GridView's own getter, or from its mNumColumns field by reflection when that method
 * is missing at runtime. Every adapter-backed call returns a default (0, null, -1) or does nothing
 * until setMusicAdapter has stored an adapter.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvilin.music.base.widget.FlingGridView;
import com.alvilin.music.model.SongPlaylist;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * @comment: 音乐专辑列表
 */
public class MusicGridView extends FlingGridView {
	/******************************************************************************************/
	private MusicCategoryAdapter adapter;	// 适配器对象
	private Field numColumnsField;		// 缓存的 mNumColumns 反射字段

	/**
	 * Simple constructor to use when creating a view from code.
	 *
	 * @param context The Context the view is running in, through which it can
	 *        access the current theme, resources, etc.
	 */
	public MusicGridView(Context context) {
		super(context);
	}

	public MusicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * 在gridview第0列时按左键和最后一列按右键的处理
	 * @param forward
	 */
	private boolean moveFocusAtEdge(boolean forward) {
		int position = getSelectedItemPosition();


		int count = getCount();

		boolean handled = false;

		if (position >= 0 && position < count) {
			int numColumns = getNumColumns();
			// mod is the column of the selected item; with 4 columns, position 7 gives 3 (last
			// column, so right leaves the grid) and position 4 gives 0 (first column, so left
			// leaves it). A column count of 0 makes this modulo throw ArithmeticException, which
			// onKeyDown catches.
			int mod = position % numColumns;
			if (!forward && mod == 0) {
				// 在第0列时按左键
				handled = focusNextView(forward);
			} else if (forward && mod == numColumns - 1) {
				// 在最后一列时按右键
				handled = focusNextView(forward);
			} else if (forward && position == count - 1) {
				// Only with more than one row: with 10 items and 4 columns, right on position 9
				// selects 10 - 4 = 6. With a single row nothing is handled and the default grid
				// handling runs.
				if (count > numColumns) {
					// 在最后一个item时按右键
					setSelection(count - numColumns);
					handled = true;
				}
			}
		}

		return handled;
	}

	private boolean focusNextView(boolean forward) {
		boolean handled = false;
		View rootView = getRootView();
		// FocusFinder searches the whole window from the root, starting at this grid, for the
		// nearest focusable view in the key's direction.
		if (rootView != null && rootView instanceof ViewGroup) {
			View nextView = FocusFinder.getInstance().findNextFocus(
					(ViewGroup) rootView, this, forward ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
			if (nextView != null) {
				handled = nextView.requestFocus();
			} else {
				// With no view in that direction the key is still reported as handled, so focus
				// stays on the grid instead of going to the default handling.
				handled = true;
			}
		}
		return handled;
	}

	// 通过反射获取列数
	private int getReflectNumColumns() {
		int result = -1;
		Field field;
		try {
			field = numColumnsField;
			if (field == null) {
				// The field is looked up once and cached in numColumnsField; any failure here or
				// in the read leaves the result at -1.
				field = GridView.class.getDeclaredField("mNumColumns");
				numColumnsField = field;
				field.setAccessible(true);
			}
			result = (Integer) field.get(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int getItemPosition(String albumId) {
		return adapter != null? adapter.findPositionByName(albumId): 0;
	}

	public SongPlaylist getItem(int position) {
		return adapter != null? adapter.getCategoryAt(position): null;
	}

	/**
	 * 清空适配器中的数据
	 */
	public synchronized void clearData() {
		if (adapter != null) {
			ArrayList<SongPlaylist> categories = adapter.getCategories();
			if (categories != null) {
				// Empties the list returned by getCategories; this method sends no change
				// notification itself.
				categories.clear();
			}
		}
	}

	/**
	 * 获取当前选中的位置
	 * @return
	 */
	public int getCheckedPosition() {
		return adapter != null? adapter.getSelectedIndex(): -1;
	}

	/**
	 * 获取列数
	 * @return
	 */
	@Override
	public int getNumColumns() {
		int result = -1;

		try {
			// NoSuchMethodError is thrown when the running framework lacks this getter; the
			// reflected field is read instead.
			result = super.getNumColumns();
		} catch (NoSuchMethodError err) {
			Log.w("ChoiceGridView", "NoSuchMethodError: getNumColumns() I");

			// 方法不可用时通过反射获取列数
			result = getReflectNumColumns();
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			boolean forward = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;

			try {
				// Any exception from the edge logic is logged and the key falls through to the
				// default handling.
				if (moveFocusAtEdge(forward)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 设置当前选中的位置
	 * @param index
	 */
	public void setCheckedPosition(int index) {
		if (adapter != null) {
			adapter.setSelectedIndex(index);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置音乐专辑列表的adapter
	 * @param adapter
	 */
	public void setMusicAdapter(MusicCategoryAdapter adapter) {
		// A null adapter is ignored and the previously set adapter stays in place.
		if (adapter != null) {
			setAdapter(adapter);
			this.adapter = adapter;
			this.adapter.notifyDataSetChanged();
		}
	}

}
