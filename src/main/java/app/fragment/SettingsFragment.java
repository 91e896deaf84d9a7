/*
 * Shows the user's name, login name and role, opens four screens from cards, and shares an app
 * link to WeChat. onCreateView looks up the views and hands off to initView. initView stores the
 * context, reads the HUAMANAGE101K_Data preferences, registers with the WeChat SDK and attaches
 * the listeners; context and api are set there and used by every later step. Tapping the share
 * label runs showShareMenu, which shows a bottom popup and dims the host window until the popup
 * closes. Each popup item checks that WeChat is installed and calls shareWebpage, which wraps the
 * link in a webpage message with a PNG thumbnail and sends it to the chosen scene.
 */
package app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.huamanage101k.AboutUsActivity;
import com.raltenia.wmf.huamanage101k.AccountManageActivity;
import com.raltenia.wmf.huamanage101k.DisclaimerActivity;
import com.raltenia.wmf.huamanage101k.R;
import com.raltenia.wmf.huamanage101k.SuggestActivity;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class SettingsFragment extends Fragment {
    /**
     * Opened in initView and read there only, for the stored LoginName.
     */
    private SharedPreferences pref;
    /**
     * Set at the start of initView; the card listeners, registerWxApp and the share path all read
     * it, so none of them may run before onCreateView.
     */
    private Context context;
    /**
     * Anchor passed to showAtLocation in showShareMenu, which needs a view already attached to a
     * window.
     */
    private LinearLayout lmy;
    private CardView cv_xgpd;
    private CardView cv_zhgl;
    private CardView cv_gywm;
    private TextView nameText;
    private TextView logNameText;
    private TextView roleTV;
    private TextView shareTextView;
    /**
     * Created by registerWxApp during initView; the popup items and shareWebpage call it without a
     * null check.
     */
    private IWXAPI api;
    private ProgressDialog progressDialog;
    private Bean bean = Bean.getInstance();
    /**
     * 进度条弹窗
     */
    private void showProgress(String title) {
        // Each call makes a fresh dialog and overwrites the field, so dismissProgress can reach
        // only the latest one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置不能通过点外面把该对话框取消掉
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                // Returning false leaves every key to the dialog's default handling, so Back can
                // still cancel it even though outside touches cannot.
                return false;
            }
        });
        progressDialog.show();
    }

    public SettingsFragment() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    showProgress((String) msg.obj);
                }
                if (msg.what == 2) {
                    dismissProgress();
                    ToastUtils.showShortToast(context, (String) msg.obj);
                }
                if (msg.what == 3) {
                    dismissProgress();
                    if (DeviceHelper.isAppInstalled(context, "com.tencent.android.qqdownloader")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + "com.raltenia.wmf.huamanage101k"));
                        intent.setPackage("com.tencent.android.qqdownloader");
                        startActivity(intent);
                    } else {
                        Uri uri = Uri.parse("https://migmkt.qq.com/g/myapp/yyb-common.html?ADTAG=buy.bd.yyb01");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            }
        };
    }

    /**
     * 取消进度条弹窗
     */
    private void dismissProgress() {
        // Does nothing when no dialog exists or it is already hidden; clearing the field after
        // cancel makes a repeat call do nothing too.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Fields and ids are paired as written, not by matching names: cv_zhgl takes cv_zgfg,
        // cv_gywm takes cv_zhgl and cv_yyjs takes sz_zbag, and each listener in initView follows
        // the field.
        cv_xgpd = (CardView) view.findViewById(R.id.cv_xgpd);
        cv_zhgl = (CardView) view.findViewById(R.id.cv_zgfg);
        cv_gywm = (CardView) view.findViewById(R.id.cv_zhgl);
        nameText = (TextView) view.findViewById(R.id.tv_my_user_name);
        logNameText = (TextView) view.findViewById(R.id.tv_logName);
        roleTV = (TextView) view.findViewById(R.id.tv_role);
        shareTextView = (TextView) view.findViewById(R.id.tv_volume);
        cv_yyjs = (CardView) view.findViewById(R.id.sz_zbag);
        lmy = (LinearLayout) view.findViewById(R.id.fg_set_lmy);
        // Every field above, cv_yyjs included, must be set before initView, which calls
        // setOnClickListener on each without a null check.
        initView(view.getContext());
        return view;
    }

    private void setWindowAlpha(float alpha) {
        // Changes the alpha of the whole host window, not the popup: 0.5f when the share popup
        // opens, 1.0f from its dismiss listener; getActivity must be non-null, so this only works
        // while the fragment is attached.
        WindowManager.LayoutParams wl = getActivity().getWindow().getAttributes();
        wl.alpha = alpha;
        getActivity().getWindow().setAttributes(wl);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    //bitmap转bytes
    private static byte[] bitmapToPngBytes(Bitmap bitmap, boolean reSize) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // With reSize true the source bitmap is recycled after compressing, so the caller must not
        // draw or reuse it; shareWebpage passes a freshly decoded bitmap.
        if (reSize) {
            bitmap.recycle();
        }
        byte[] bt = bytes.toByteArray();
        // Closing a ByteArrayOutputStream has no effect, and any exception is only printed; the
        // bytes were already copied out above.
        try {
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bt;
    }

    private void initView(Context context) {
        // Must come first: registerWxApp below and every listener read this field.
        this.context = context;
        pref = context.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        registerWxApp();
        nameText.setText(bean.getUserName());
        // If LoginName was never stored, getString returns null and the TextView shows empty text.
        logNameText.setText(pref.getString("LoginName", null));
        // The role label depends only on isSuperAdmin; every other user is shown as a sub-admin.
        if (bean.isSuperAdmin()) roleTV.setText("超级管理员");
        else roleTV.setText("子管理员");

        // None of these four cards checks rights, unlike the records menu; each opens its screen
        // with the same transition values.
        cv_xgpd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, SuggestActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(
                        2130771988, 2130771991);
            }
        });

        cv_zhgl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AccountManageActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(
                        2130771988, 2130771991);
            }
        });
        cv_gywm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(
                        2130771988, 2130771991);
            }
        });
        cv_yyjs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DisclaimerActivity.class);
                startActivity(intent);
                ((Activity) context).overridePendingTransition(
                        2130771988, 2130771991);
            }
        });
        // Opens the popup instead of sharing directly, so the user picks chat or timeline.
        shareTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMenu();
            }
        });
    }

    private CardView cv_yyjs;

    private void registerWxApp() {
        String APP_ID = "YOUR_WECHAT_APP_ID";
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        // Runs once per view creation, so each new view builds and registers a new api instance.
        api.registerApp(APP_ID);
    }

    private void showShareMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the popup root's own layout params are dropped; the
        // PopupWindow sizes it to full width and wrap height.
        View popupView = layoutInflater.inflate(R.layout.popup_share, null);
        TextView item1 = (TextView) popupView.findViewById(R.id.tv_wechat);
        TextView item2 = (TextView) popupView.findViewById(R.id.tv_cricle_of_friends);
        // Focusable true, with the background set below, lets Back or a tap outside dismiss the
        // popup, which then fires the listener that restores alpha.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked on each tap; with WeChat missing only the toast shows, and the popup is
                // dismissed in both cases.
                if (!api.isWXAppInstalled()) {
                    ToastUtils.showShortToast(context, "您的设备未安装微信客户端");
                } else {
                    shareWebpage("https://a.app.qq.com/o/simple.jsp?pkgname=com.raltenia.wmf.huamanage101k",
                            "我爱巡---全球巡检信赖品牌",
                            "《我爱巡》是一款用于巡更巡检的智能化管理类APP，能够有效地和随时随地查看日常巡检的状况，并且可以通过图表和详细内容来查看，方便与管理员和巡检员之间的管理。",
                            SendMessageToWX.Req.WXSceneSession);
                }
                popupWindow.dismiss();
            }
        });
        // Same as the chat item except the scene is WXSceneTimeline, so the link is posted to the
        // timeline instead of one chat.
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!api.isWXAppInstalled()) {
                    ToastUtils.showShortToast(context, "您的设备未安装微信客户端");
                } else {
                    shareWebpage("https://a.app.qq.com/o/simple.jsp?pkgname=com.raltenia.wmf.huamanage101k",
                            "我爱巡---全球巡检信赖品牌",
                            "《我爱巡》是一款用于巡更巡检的智能化管理类APP，能够有效地和随时随地查看日常巡检的状况，并且可以通过图表和详细内容来查看，方便与管理员和巡检员之间的管理。",
                            SendMessageToWX.Req.WXSceneTimeline);
                }
                popupWindow.dismiss();
            }
        });
        //设置弹出窗体的背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        //设置弹出窗体动画效果
        popupWindow.setAnimationStyle(R.style.BottomPopupAnimation);
        //显示并将窗口置于底部
        popupWindow.showAtLocation(lmy, Gravity.BOTTOM, 0, 0);
        // Dimming comes after showAtLocation; the dismiss listener set above undoes it.
        setWindowAlpha(0.5f);
    }

    public void shareWebpage(String webpageUrl, String title, String desc, int scene) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        // Link, title and description come straight from the arguments; only scene decides where
        // the message lands.
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The launcher icon is encoded at its decoded size; reSize true means the bitmap is
        // recycled inside bitmapToPngBytes and not used again here.
        msg.thumbData = bitmapToPngBytes(thumb, true);
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.userOpenId = "YOUR_WECHAT_APP_ID";
        req.scene = scene;
        // Hands the request to WeChat through the api made in registerWxApp; the boolean sendReq
        // returns is not checked.
        api.sendReq(req);
    }
}
