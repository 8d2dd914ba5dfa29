/*
 * Collects feedback text and an email address, checks them, and posts them together with the
 * version, terminal id and session check values through an HttpTask. The reply comes back to
 * onSuccess or onException under TASK_FEEDBACK. While a request runs, the send button is disabled
 * and a progress dialog is shown; both callbacks enable the button again and hide the dialog.
 */
package com.chinamobile.mobileticket.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements
		HttpTaskListener {

	/**
	 * Request id that both callbacks switch on.
	 */
	private static final int TASK_FEEDBACK = 101;
	private HttpTask feedbackTask;
	
	private EditText contentEdit;
	private EditText emailEdit;
	private String content;
	private String email;
	private Button sendButton;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);

		setHeadTitle(R.string.more_feed);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.send));
		
		contentEdit = (EditText) findViewById(R.id.EditText01);
		emailEdit = (EditText) findViewById(R.id.EditText02);
		emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		sendButton = (Button) findViewById(R.id.Button01);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View paramView) {
				if (checkValidity()) {
					sendFeedback();
				}
			}
		});

		findViewById(R.id.btn_return).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void sendFeedback() {
		// An earlier send still running is cancelled before a new one starts.
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}
		sendButton.setEnabled(false);
		mProgressDialog.show();
		feedbackTask = new HttpTask(TASK_FEEDBACK,
				FeedbackActivity.this);
		JSONObject json = new JSONObject();

		try {
			// content and email are the values checkValidity stored just before this call.
			json.put("VERSION", this.version);
			json.put("TAG", "1");
			json.put("TERMINAL_ID",
					AccountInfo.terminalId != null ? AccountInfo.terminalId
							: "");
			json.put("CONTENT", this.content);
			json.put("EMAIL", this.email);
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(this, "SID", "");
			// kw and sid go into the body as CHECK_KW and CHECK_SID, empty when null, and are also
			// passed to the task as separate arguments.
			json.put("CHECK_KW", kw == null ? "" : kw);
			json.put("CHECK_SID", sid == null ? "" : sid);
			feedbackTask.execute(new String[] { "http://ticket.example:8080/client/addsuggest",
					json.toString(), kw, sid });
		} catch (Exception e) {
			// Enables the button again and hides the dialog so the user can retry.
			e.printStackTrace();
			mProgressDialog.hide();
			sendButton.setEnabled(true);
		}
	}

	/**
	 * Checks in order: content not empty, email not empty, email contains an @, and exactly one @,
	 * found by comparing the first and last positions. For a@b@c these are 1 and 3, so it is
	 * rejected. Only a full pass sets email.
	 */
	private boolean checkValidity() {
		if (Util.isEmpty(contentEdit.getText().toString().trim())) {
			showToast("请输入意见内容");
			return false;
		} else if (Util.isEmpty(emailEdit.getText().toString().trim())) {
			content = contentEdit.getText().toString().trim();
			showToast("请输入邮箱");
			return false;
		} else if (!emailEdit.getText().toString().trim().contains("@")) {
			showToast("请输入正确的邮箱格式");
			return false;
		} else {
			content = contentEdit.getText().toString().trim();
			email = emailEdit.getText().toString().trim();
			int first = email.indexOf("@");
			int last = email.lastIndexOf("@");
			if (first != last) {
				showToast("请输入正确的邮箱格式");
				return false;
			}

			return true;
		}
	}

	@Override
	public void onException(int id) {
		sendButton.setEnabled(true);
		mProgressDialog.hide();
		switch (id) {
		case TASK_FEEDBACK:
			// The message depends on whether the device has any network at all.
			boolean isNetwork = Util.isNetworkAvailable(getApplicationContext());
			if (!isNetwork) {
				showToast(com.chinamobile.mobileticket.R.string.server_not_available);
			} else {
				showToast("服务器繁忙，请稍后");
			}
			break;
		default:;
		}

	}

	@Override
	public void onSuccess(int id, JSONObject jsonObject) {
		if (!isFinishing()) {
			sendButton.setEnabled(true);
			mProgressDialog.hide();
			switch (id) {
			case TASK_FEEDBACK:
				try {
					// Only a FLAG of "0" counts as success; a missing FLAG throws JSONException
					// and also shows the failure toast.
					String flag = jsonObject.getString("FLAG");
					if ("0".equals(flag)) {
						showToast("意见反馈成功");
					} else {
						showToast("意见反馈失败");
					}
				} catch (JSONException e) {
					showToast("意见反馈失败");
				}
				break;
				
			default:
				break;
			}
		}
	}

	@Override
	protected void cancelTask() {
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dismiss, unlike the hide calls elsewhere, removes the dialog so it does not outlive the
		// activity's window.
		mProgressDialog.dismiss();
	}
}
