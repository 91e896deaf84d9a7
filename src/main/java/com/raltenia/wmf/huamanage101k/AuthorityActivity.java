/*
 * Shows a checkable tree built from the "listAuthority" extra, with the entries whose ids appear
 * in "listAuthorityId" pre-checked. On confirm it broadcasts the checked ids and titles as an
 * "AuthorityBean" action to this app. onCreate must read both extras before calling setListeners,
 * because setListeners calls loadItems, which builds the adapter from them. The "setLine" and
 * "setDevice" flags only change the title.
 */
package com.raltenia.wmf.huamanage101k;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import app.tree.CheckableTreeAdapter;
import app.tree.TreeNode;

import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorityActivity extends BaseActivity {
    
    private ListView listView;
    private TextView backButton;
    private TextView confirmButton;
    private TextView titleText;
    
    private CheckableTreeAdapter adapter;
    private List<TreeNode> items = new ArrayList<TreeNode>();
    private List<Map<String, Object>> listAuthority;
    private List<Map<String, Object>> listAuthorityId;

    /* 发送广播，设置权限返回值 */
    private void sendResult(List<Map<String, Object>> listId, String value) {
        Intent intent = new Intent();
        intent.setAction("AuthorityBean");
        intent.setPackage(getPackageName());
        intent.putExtra("id", (Serializable)listId);
        intent.putExtra("value", value);
        AuthorityActivity.this.sendBroadcast(intent);
    }

    private void setListeners() {
        loadItems();
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.zoom_enter2, R.anim.zoom_exit2);
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                StringBuilder string = new StringBuilder();
                // Checked nodes are collected in the adapter's node order, with titles and ids
                // kept in step.
                List<TreeNode> nodes = adapter.getAllNodes();
                List<Map<String, Object>> listId = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < nodes.size(); i++) {
                    if (nodes.get(i).isChecked()) {
                        string.append(nodes.get(i).getTitle() + ",");
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("id", nodes.get(i).getKey());
                        listId.add(map);
                    }
                }
                // The trailing comma is cut, so "A,B," becomes "A,B". With nothing checked, an
                // empty string and an empty list are sent.
                if(string.length() > 0) {
                    sendResult(listId, string.substring(0, string.length() - 1));
                } else {
                    sendResult(listId, "");
                }
                // The screen closes right after the broadcast, whether or not anything was
                // checked.
                finish();
                overridePendingTransition(R.anim.zoom_enter2, R.anim.zoom_exit2);
            }
        });
    }
    
    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        backButton = (TextView) findViewById(R.id.backText);
        confirmButton = (TextView) findViewById(R.id.confirmText);
        titleText = (TextView) findViewById(R.id.titleText);
    }

    /**
     * Builds one TreeNode per authority entry. If listAuthority is null, the adapter is still set
     * with an empty tree.
     */
    private void loadItems() {
        if (listAuthority != null) {
            if (listAuthorityId != null) {
                for (int i = 0; i < listAuthority.size(); i++) {
                    boolean checked = false;
                    for (int j = 0; j < listAuthorityId.size(); j++) {
                        // Ids are compared as text, so a Long 5 and a String "5" count as equal. A
                        // node is checked if any selected id matches.
                        if(listAuthority.get(i).get("id").toString()
                                .equals(listAuthorityId.get(j).get("id").toString())) {
                            checked = true;
                        }
                    }
                    items.add(new TreeNode(listAuthority.get(i).get("id"), 
                    		listAuthority.get(i).get("pid"),
                    		listAuthority.get(i).get("name").toString(), checked));
                }
            } else {
                // With no selected-id list, every node starts unchecked.
                for (int i = 0; i < listAuthority.size(); i++) {
                    items.add(new TreeNode(listAuthority.get(i).get("id"), 
                    		listAuthority.get(i).get("pid"),
                    		listAuthority.get(i).get("name").toString(), false));
                }
            }
        }
        adapter = new CheckableTreeAdapter(
        		this.listView,
        		AuthorityActivity.this, items, 0, false, true);
        listView.setAdapter(adapter);
    }

    /** 当Activity第一次被创建的时候被调用 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authority_activity);
        DeviceHelper.setStatusBarTransparent(AuthorityActivity.this);

        initViews();

        // Unchecked cast of the serialized extra. A missing extra gives null, which loadItems
        // handles.
        listAuthorityId = (List<Map<String, Object>>) getIntent()
                .getSerializableExtra("listAuthorityId");
        if (listAuthorityId != null) {
            LogUtils.logDebug("listAuthorityId is not null");
        } else {
            LogUtils.logDebug("listAuthorityId is null");
        }

        listAuthority = (List<Map<String, Object>>) getIntent()
                .getSerializableExtra("listAuthority");
        
        // If both flags are set, "setDevice" wins because it is applied second.
        if(getIntent().getBooleanExtra("setLine", false)){
            LogUtils.logDebug("选择线路");
            titleText.setText("选择线路");
        }
        if(getIntent().getBooleanExtra("setDevice", false)){
            LogUtils.logDebug("选择巡检器");
            titleText.setText("选择巡检器");
        }
        // Called last, because loadItems reads the two lists assigned above.
        setListeners();
    }

}
