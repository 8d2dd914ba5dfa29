/*
 * Shows the "more" menu and handles its four entries: a help page in a web view, a share screen, a
 * feedback screen and an update check. The update check posts client version data through
 * HttpTask. Its reply arrives in onSuccess, which fills a custom AlertDialog that either offers
 * the new package, possibly as a forced update, or says the client is current. Accepting runs a
 * DownVersion runnable on its own thread. That thread reports size, progress, errors and the
 * finished file path back through downloadHandler on the main thread, which drives the shared
 * progress dialog and finally hands the file to the package installer.
 */
package com.chinamobile.mobileticket.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.network.NetworkUtil;
import com.chinamobile.mobileticket.widget.MProcessDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends BaseActivity implements HttpTaskListener {
    private static final int CLEAR_CACHE = 3;
    private static final int CLEAR_CACHE_RESULT = 4;

    /**
     * Task id given to HttpTask and checked in onSuccess, so only the update reply opens the
     * update dialog.
     */
    static final int TASK_UPDATE = 101;
    /**
     * Progress dialog for the package download. It is created in downNewVersion and used by
     * downloadHandler, so handler messages rely on downNewVersion having run first.
     */
    private static MProcessDialog m_pDialog = null;
    /**
     * Set from the FORCE_UPDATE flag of the update reply and only assigned when the reply carries
     * that key. When true, the later button becomes an exit that finishes this activity and the
     * dialog cannot be cancelled.
     */
    private boolean enforceUp = false;
    private double size = 0;
    private Thread thread = null;
    /**
     * Package address from the last reply with IS_UPDATE "1"; downNewVersion reads it when the
     * user accepts.
     */
    String downUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        setHeadTitle(R.string.more);
        init();

    }
    /**
     * Registers this activity as click listener on the four menu rows, all dispatched by onClick.
     */
    private void init() {
        findViewById(R.id.more_question).setOnClickListener(this);
        findViewById(R.id.more_share).setOnClickListener(this);
        findViewById(R.id.more_feed).setOnClickListener(this);
        findViewById(R.id.more_update).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_question:
                // 进入常见问题界面
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title", "常见问题及条款申明");
                intent.putExtra("URL", "http://wap.mobileticket.example/cylmwap/mobileTicketHelp/index.html");
                // If a WebViewActivity is already in the task, CLEAR_TOP clears the activities
                // above it instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 0);
                break;
            case R.id.more_share:
                // 进入分享页面
                Intent shareIntent = new Intent(this, ShareFirendsActivity.class);
                startActivity(shareIntent);
                break;
            case R.id.more_feed:
                // 进入意见反馈界面
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.more_update:
                // 进入检查更新
                checkUpdate();
                break;
            // Other view ids go to BaseActivity's click handling.
            default:
                super.onClick(v);
                break;
        }
    }
    /**
     * Does nothing when no network is available, so no dialog or message appears then. Otherwise
     * it shows the progress dialog and posts protocol version, client type, package version code,
     * the verification string and the session id. The last two are also passed as separate execute
     * arguments; null is replaced by an empty string only in the JSON copy.
     */
    private void checkUpdate() {
        boolean bNetworkConnected = NetworkUtil.isNetworkAvailable(getApplicationContext());
        if (bNetworkConnected) {
            showInfoProgressDialog("正在检查更新");
            HttpTask updateTask = new HttpTask(TASK_UPDATE, this);
            JSONObject json = new JSONObject();
            try {
                json.put("VERSION", "1.0");
                json.put("CLIENT_TYPE", Util.getClientType());
                json.put("PAK_VERSION", String.valueOf(Util.getVersionCode(this)));
                json.put("SYSTEM", "ANDROID");
                String kw = Util.getVerifyString();
                String sid = SharePreferenceUtil.getAsString(this, "SID", "");
                json.put("CHECK_KW", kw == null ? "" : kw);
                json.put("CHECK_SID", sid == null ? "" : sid);
                updateTask.execute(
                        "http://api.mobileticket.example:8080/client/pakUpdate",
                        json.toString(),
                        kw,
                        sid
                );
            } catch (Exception e) {
            }
        }
    }
    /**
     * Acts only on TASK_UPDATE. The dialog is shown first and its window content is then replaced
     * by the custom layout, so the findViewById calls below find views from that layout.
     */
    @Override
    public void onSuccess(int id, JSONObject json) {
        if (id == TASK_UPDATE) {
            hideInfoProgressDialog();
            final AlertDialog downDialog = new AlertDialog.Builder(this).create();
            downDialog.show();
            android.view.Window window = downDialog.getWindow();
            window.setContentView(R.layout.client_update_mess);
            try {
                String isUpdate = json.getString("IS_UPDATE");
                // IS_UPDATE "1" means a new package is offered; any other value shows the
                // up-to-date notice. A missing IS_UPDATE, PAK_URL or PAK_CONTENT throws
                // JSONException and ends in the failure toast.
                if ("1".equals(isUpdate)) {
                    downUrl = json.getString("PAK_URL");
                    String updateContent = json.getString("PAK_CONTENT");
                    if (json.has("FORCE_UPDATE")) {
                        enforceUp = "1".equals(json.getString("FORCE_UPDATE"));
                    }
                    // In forced mode the later button reads as exit, and back or outside taps
                    // cannot dismiss the dialog, so the only ways out are updating or leaving this
                    // activity.
                    if (enforceUp) {
                        Button btnlater = (Button) downDialog.findViewById(R.id.client_update_later);
                        btnlater.setText("退出");
                        downDialog.setCancelable(false);
                        downDialog.setCanceledOnTouchOutside(false);
                    }
                    downDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    TextView textView = (TextView) downDialog
                            .findViewById(R.id.client_update_mess);
                    // PAK_CONTENT is rendered as HTML markup, not plain text.
                    textView.setText(Html.fromHtml(updateContent));
                    Button btnlater = (Button) downDialog
                            .findViewById(R.id.client_update_later);
                    btnlater.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads enforceUp at click time, not when the listener was created.
                            if (enforceUp) {
                                finish();
                            } else {
                                downDialog.dismiss();
                            }
                        }
                    });
                    Button btn = (Button) downDialog.findViewById(R.id.client_update_now);
                    btn.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download starts before this dialog is dismissed; downNewVersion
                            // shows its own progress dialog.
                            downNewVersion();
                            downDialog.dismiss();
                        }
                    });
                } else {
                    // Reuses the same layout as a plain notice: the title changes, the message and
                    // update button are hidden, and the later button becomes an OK that only
                    // dismisses.
                    hideInfoProgressDialog();
                    ((TextView) downDialog.findViewById(R.id.tv_title))
                            .setText("您的客户端已是最新版本！");
                    ((TextView) downDialog.findViewById(R.id.client_update_mess))
                            .setVisibility(View.GONE);
                    ((Button) downDialog.findViewById(R.id.client_update_now))
                            .setVisibility(View.GONE);
                    ((TextView) downDialog.findViewById(R.id.client_update_later))
                            .setText("确定");
                    Button btnlater = (Button) downDialog
                            .findViewById(R.id.client_update_later);
                    btnlater.setOnClickListener(new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downDialog.dismiss();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast("检测更新失败");
            }
        }
    }
    /**
     * Creates the non-cancelable progress dialog and runs DownVersion with downUrl and
     * downloadHandler on a new thread. The dialog's cancel control interrupts that thread. The
     * dialog is shown before the thread starts, so it is on screen before any message from the
     * thread is handled.
     */
    private void downNewVersion() {
        m_pDialog = new MProcessDialog(this, 0);
        m_pDialog.setTitle("正在升级，请稍等");
        m_pDialog.setCancelable(false);
        m_pDialog.setCanceledOnTouchOutside(false);
        DownVersion downVersion = new DownVersion(this, downUrl,
                downloadHandler);
        final Thread thread = new Thread(downVersion);
        m_pDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thread.interrupt();
                // The error case in downloadHandler checks isShowing, so an error message after
                // this cancel does not cancel the dialog again.
                m_pDialog.cancel();
            }
        });
        m_pDialog.show();
        thread.start();
    }
    /**
     * Created with the activity on the main thread, so messages posted by the download thread are
     * handled on the UI thread, where the dialog and toasts may be touched.
     */
    private Handler downloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownVersion.DOWNVERSION_PROCESS_SUCCESS: {
                    // 下载完成
                    m_pDialog.dismiss();
                    // msg.obj carries the downloaded file's path; installApk then finishes this
                    // activity.
                    String filepath = msg.obj.toString();
                    installApk(filepath);
                    break;
                }
                case DownVersion.DOWNVERSION_MESSAGE_ERROR:
                    // 下载出错
                    if (m_pDialog.isShowing()) {
                        m_pDialog.cancel();
                    }
                    Toast.makeText(MoreActivity.this, "有错误，请一会再试", Toast.LENGTH_LONG)
                            .show();
                    break;
                case DownVersion.DOWNVERSION_PROCESS_UPDATE:
                    // 下载进度
                    int intpos = (Integer) msg.obj;
                    m_pDialog.setCurProgress(intpos);
                    break;
                case DownVersion.DOWNVERSION_MESSAGE_SETMAXPROGRESS:
                    // 文件总大小
                    m_pDialog.setProgressMax(Integer.parseInt((String) msg.obj));
                    break;
                case DownVersion.DOWNVERSION_MESSAGE_NOSDCARD:
                    Toast.makeText(MoreActivity.this, "请插入sd卡，再升级", Toast.LENGTH_LONG)
                            .show();// 没有sd卡
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 自动安装Apk
     *
     * @param pathName
     */
    private void installApk(String pathName) {
        // A null or empty path returns without installing and without finishing.
        if ((pathName == null) || (pathName.length() == 0))
            return;
        File file = new File(pathName);
        Intent intent = new Intent();
        // NEW_TASK lets the installer open in its own task; this activity finishes right after
        // handing off.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The package-archive MIME type with a file URI makes the system package installer handle
        // the intent.
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.fromFile(file), type);
        startActivity(intent);
        finish();
    }
    @Override
    public void onException(int id) {
        // A failed update request only hides the progress dialog; no message is shown.
        hideInfoProgressDialog();
    }

    @Override
    public void onRtnClick() {
        // The return button goes to IndexActivity with FROM "more" and TO "main" extras. CLEAR_TOP
        // clears activities above an existing IndexActivity, and this activity is not finished
        // explicitly.
        Intent intent = new Intent();
        intent.setClass(MoreActivity.this, IndexActivity.class);
        intent.putExtra("FROM", "more");
        intent.putExtra("TO", "main");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
