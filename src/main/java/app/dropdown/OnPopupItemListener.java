/*
 * Callback that receives the map behind a clicked popup row.
 */
package app.dropdown;

import java.util.Map;

/**
 * PopupWindow中ListView的点击监听事件
 */
public interface OnPopupItemListener {
	
	public void onItemSelected(Map<String, Object> map);
	
}
