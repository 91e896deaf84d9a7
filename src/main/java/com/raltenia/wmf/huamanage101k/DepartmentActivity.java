package com.raltenia.wmf.huamanage101k;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import app.tree.CheckableTreeAdapter;
import app.tree.OnTreeNodeClickListener;
import app.tree.TreeNode;

import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Single-choice tree picker over listDepartment (maps with "id", "pid", "name"). A tap on a node
 * chooses it: the "Department" broadcast carries the caller's tag ("activity"), "id" and "value".
 */
public class DepartmentActivity extends BaseActivity implements OnTreeNodeClickListener {

    private ListView listView;
    private TextView backButton;
    private TextView titleText;

    private CheckableTreeAdapter adapter;
    private List<TreeNode> items = new ArrayList<TreeNode>();
    private List<Map<String, Object>> listDepartment;
    private String activity;

    /* 发送广播，返回选中的部门/线路 */
    private void sendResult(String id, String value) {
        Intent intent = new Intent("Department");
        // Restricts delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("activity", activity);
        intent.putExtra("id", id);
        intent.putExtra("value", value);
        DepartmentActivity.this.sendBroadcast(intent);
    }

    @Override
    public void onNodeClick(TreeNode node, int position) {
        LogUtils.logDebug("选择：" + node.getKey() + " " + node.getTitle());
        sendResult(node.getKey().toString(), node.getTitle());
        finish();
        overridePendingTransition(R.anim.zoom_enter2, R.anim.zoom_exit2);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        backButton = (TextView) findViewById(R.id.backText);
        titleText = (TextView) findViewById(R.id.titleText);
    }

    private void loadItems() {
        // A missing listDepartment produces an empty tree. Keys are compared as text when the
        // tree is linked, so ids and pids are turned into strings.
        if (listDepartment != null) {
            for (int i = 0; i < listDepartment.size(); i++) {
                items.add(new TreeNode(String.valueOf(listDepartment.get(i).get("id")),
                        String.valueOf(listDepartment.get(i).get("pid")),
                        String.valueOf(listDepartment.get(i).get("name"))));
            }
        }
        // The whole tree is expanded and checkboxes are hidden; a click chooses, it doesn't toggle.
        adapter = new CheckableTreeAdapter(
                this.listView,
                DepartmentActivity.this, items, items.size(), true, false);
        adapter.setOnTreeNodeClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);
        DeviceHelper.setStatusBarTransparent(DepartmentActivity.this);

        initViews();

        activity = getIntent().getStringExtra("activity");
        listDepartment = (List<Map<String, Object>>) getIntent()
                .getSerializableExtra("listDepartment");
        if (getIntent().getBooleanExtra("setLine", false)) {
            titleText.setText("选择线路");
        } else {
            titleText.setText("选择部门");
        }

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.zoom_enter2, R.anim.zoom_exit2);
            }
        });
        loadItems();
    }

}
