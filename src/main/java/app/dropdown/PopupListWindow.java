/*
 * Shows a non-focusable popup sized to its content, holding a ListView whose rows come from
 * MapListAdapter over a list this window owns. addItem and clearItems edit that list, and a row
 * click hands that row's map to the listener.
 */
package app.dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raltenia.wmf.huamanage101k.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map列表类型PopupWindow
 */
public class PopupListWindow extends PopupWindow implements OnItemClickListener {

	private Context context;
	private BaseAdapter adapter;
	/**
	 * This list is shared with the adapter, so addItem and clearItems change what is shown. They
	 * call notifyDataSetChanged.
	 */
	private List<Map<String, Object>> items;
	private OnPopupItemListener listener;
	private ListView listView;

	public PopupListWindow(Context context, OnPopupItemListener listener) {
		this.context = context;
		items = new ArrayList<Map<String, Object>>();
		this.listener = listener;
		initView();
	}

	private void initView() {
		// The layout must contain a ListView with id list, and initView runs from the constructor,
		// so the adapter exists before any addItem call.
		View view = LayoutInflater.from(context).inflate(R.layout.listview_simple, null);
		setContentView(view);

		setFocusable(false);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		listView = (ListView) view.findViewById(R.id.list);
		// The adapter gets the same list instance, which keeps click positions and rows in step.
		adapter = new MapListAdapter(context, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void addItem(Map<String, Object> map) {
		items.add(map);
		adapter.notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	public void setListener(OnPopupItemListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is called with no null check, so it must be set before any row is clicked.
		listener.onItemSelected(items.get(position));
	}

}
