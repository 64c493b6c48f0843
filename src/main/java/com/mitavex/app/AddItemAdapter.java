/*
 * Feeds the box's list from listData, one ContentItem per row. Each row is either the search row
 * or a text row. The search row has a name field and an enter button that calls
 * MainActivity.reopenGame. A text row shows getFrom(), and the cache row among them adds a delete
 * button that calls MainActivity.deleteCache. The adapter reads the caller's list directly, so
 * whatever that list holds is what the view shows.
 */
package com.mitavex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

// 大厅列表: 搜索行, 服务器行, 缓存行
public class AddItemAdapter extends BaseAdapter {
	public List<ContentItem> listData;
	private MainActivity activity;

	public AddItemAdapter(MainActivity activity, ListView listview, List<ContentItem> listData) {
		this.activity = activity;
		this.listData = listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row, so the click listeners below close over this row's own
		// input field.
		final View view = LayoutInflater.from(activity).inflate(R.layout.listitem_additem, parent, false);
		ContentItem item = listData.get(position);
		boolean search = item.isEnterGame();
		//搜索行: 输入游戏名称, 进入
		view.findViewById(R.id.input_name).setVisibility(search ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_enter).setVisibility(search ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read when enter is pressed, not when the row is built.
				activity.reopenGame(((EditText) view.findViewById(R.id.input_name)).getText().toString());
			}
		});
		//其他行: 名称, 缓存行可清除
		TextView title = (TextView) view.findViewById(R.id.more_title);
		title.setVisibility(search ? View.GONE : View.VISIBLE);
		title.setText(item.getFrom());
		// The cache row is the one that is not the search row and has from_icon -1; e.g. '已缓存: 0M'
		// with -1 shows delete, while a hall server with -3 hides it.
		boolean cache = !search && item.getFrom_icon() == -1;
		view.findViewById(R.id.more_delete).setVisibility(cache ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.more_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.deleteCache();
			}
		});
		return view;
	}
}
