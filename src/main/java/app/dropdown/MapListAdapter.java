/*
 * Backs a list view with a list of maps and shows each map's "name" value as one text row. The
 * adapter reads the caller's list directly, so whoever changes that list must call
 * notifyDataSetChanged afterwards.
 */
package app.dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltenia.wmf.huamanage101k.R;

import java.util.List;
import java.util.Map;

public class MapListAdapter extends BaseAdapter {
	
	private Context context;
	
	private List<Map<String, Object>> items;
	
	/**
	 * Reassigned on every getView call; it only carries the row's TextView from lookup to use.
	 */
	private ViewHolder holder;
	
	public MapListAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
    		holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_simple_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.simple_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		// Each map needs a non-null "name" entry, and its toString() becomes the row text.
		holder.nameText.setText(items.get(position).get("name").toString());
		return convertView;
	}
	
    class ViewHolder {
    	private TextView nameText;
    }

}
