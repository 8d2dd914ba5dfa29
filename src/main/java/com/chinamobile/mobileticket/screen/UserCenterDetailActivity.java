/*
 * Shows the details of one ticket order and lets the user set or cancel a departure reminder for
 * it. The order arrives in the launching Intent under the "order" extra. onCreate binds the views,
 * opens an AlarmDao and calls initUI. initUI fills every field from the order and picks the status
 * badge through setPayImg; for statuses 1, 2 and 3, showAlarm reveals the reminder area only while
 * departure is still ahead. Setting a reminder goes through AlarmDialog, and cancelling clears the
 * system alarm and the AlarmDao entry; both paths end in initUI, so the alarm icon follows the
 * stored state.
 */
package com.chinamobile.mobileticket.screen;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.broadcast.AlarmReceiver;
import com.chinamobile.mobileticket.dao.AlarmDao;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.TicketOrder;
import com.chinamobile.mobileticket.util.AlarmDialog;
import com.chinamobile.mobileticket.util.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserCenterDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Each of these is looked up once in onCreate and afterwards written only by initUI and
	 * setPayImg.
	 */
	private TextView order_num, // 订单编号
			ticket_money, // 票款小计
			ad_num, // 成人数目
			child_num, // 儿童数目
			time, // 消费时间
			schedule, // 次数
			start, // 出发站
			end, // 到达站
			seat_no, // 所坐车号
			gate_num, // 验票号码
			phone, // 手机号
			ticket_id, // 取票单号
			ticketInfo, // 火车表头
			state; // 火车方式

	private LinearLayout ll;

	private ImageView alarm_icon;

	private TextView user_name;

	private TicketOrder order;

	AlarmDao dao;

	/**
	 * The real colours are loaded from resources in onCreate before initUI runs, so setPayImg
	 * never receives these initial values.
	 */
	int gray = 0x00000000;
	int blue = 0x00000000;
	int white = 0x00000000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_ticket_detail);

		gray = getResources().getColor(R.color.gray);
		blue = getResources().getColor(R.color.cp_ball_blue);
		white = getResources().getColor(R.color.white);

		//初始化控件 
		order = (TicketOrder) getIntent().getSerializableExtra("order");
		time = (TextView) findViewById(R.id.myticket_time);
		schedule = (TextView) findViewById(R.id.myticket_schedule);
		order_num = (TextView) findViewById(R.id.ticket_order_num);
		ticket_money = (TextView) findViewById(R.id.myticket_money);
		ad_num = (TextView) findViewById(R.id.ticket_ad_num);
		child_num = (TextView) findViewById(R.id.ticket_child_num);
		start = (TextView) findViewById(R.id.myticket_start);
		end = (TextView) findViewById(R.id.myticket_end);
		seat_no = (TextView) findViewById(R.id.seat_no);
		gate_num = (TextView) findViewById(R.id.gate_num);
		phone = (TextView) findViewById(R.id.phone);
		alarm_icon = (ImageView) findViewById(R.id.alarm_icon);
		ticket_id = (TextView) findViewById(R.id.ticket_id);
		ticketInfo = (TextView) findViewById(R.id.ticketInfo);
		state = (TextView) findViewById(R.id.myticket_status);
		ll = (LinearLayout) findViewById(R.id.ticket_list_item);
		user_name = (TextView) findViewById(R.id.user_name);
		findViewById(R.id.alarm_setting).setOnClickListener(this);
		findViewById(R.id.alarm_cancle).setOnClickListener(this);
		// The DAO has to exist before initUI, which queries it to decide the alarm icon.
		dao = new AlarmDao(UserCenterDetailActivity.this);
		initUI();
	}

	/**
	 * Can run any number of times, because it rewrites every field and the badge from the same
	 * order; the dismiss and cancel paths rely on this to refresh. The alarm icon is visible only
	 * while the DAO still holds this order id.
	 */
	private void initUI()
	{
		if(dao.isExistOrder(order.orderId)){
			alarm_icon.setVisibility(View.VISIBLE);
		}
		else
		{
			alarm_icon.setVisibility(View.INVISIBLE);
		}
		
		time.setText(order.ticket.date + " " + order.ticket.time);
		start.setText(order.ticket.startSite);
		end.setText(order.ticket.endSite);
		schedule.setText(order.ticket.schedule);
		order_num.setText(order.orderId);
		ticket_money.setText("￥" + order.actualprice);
		ad_num.setText(String.valueOf(order.fullNum));
		child_num.setText(String.valueOf(order.halfNum));
		seat_no.setText(String.valueOf(order.seatno));
		gate_num.setText(String.valueOf(order.gate));
		phone.setText(String.valueOf(order.phone));
		ticket_id.setText(String.valueOf(order.orderId));
		// A null or empty global user name falls back to the fixed label.
		user_name.setText((AccountInfo.userName==null || AccountInfo.userName.length()==0) ? "移动用户":AccountInfo.userName);
		String status = order.status;
		// Status codes are compared as strings, so a null status reaches the final else. Codes 1,
		// 2 and 3 also offer the reminder area, and an unknown code only logs a warning, leaving
		// the badge and background as laid out.
		if ("0".equals(status)) {
			ticketInfo.setText("购买信息");
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_unpay2_new, "未支付", gray);
		} else if ("99".equals(status)) {
			ll.setBackgroundResource(R.drawable.order_ticket_bg_fail);
			setPayImg(R.drawable.ticket_img_unpay_new, "继续下单", white);
		} else if ("1".equals(status)) {
			showAlarm();
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_isnotfecch_new, "未取票", blue);
		} else if ("2".equals(status)) {
			showAlarm();
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_isout_new, "已取票", blue);
		} else if ("3".equals(status)) {
			showAlarm();
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_isout_new, "未出票", blue);
		} else if ("4".equals(status)) {
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_isout_new, "已取票", blue);
		} else if ("5".equals(status)) {
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_isnotfecch_new, "待退款", blue);
		} else if ("6".equals(status)) {
			ll.setBackgroundResource(R.drawable.order_ticket_bg_up);
			setPayImg(R.drawable.ticket_img_ismoneyback_new, "已退款", gray);
		} else if ("9".equals(status)) {
			ll.setBackgroundResource(R.drawable.order_ticket_bg_fail);
			setPayImg(R.drawable.ticket_img_unpay2_new, "已取消", gray);
		} else {
			LogUtil.w("UserTicketListAdapter", "status error code = " + status);
		}
	}
	
	/**
	 * The order's date and time are joined with a space and must match the year-month-day, 24-hour
	 * hour:minute pattern. A parse failure only prints the stack trace. The area is only ever made
	 * visible here, never hidden again.
	 */
	private void showAlarm()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String alarm_time = order.ticket.date + " " + order.ticket.time;
		try {
			Date cur_date = new Date(System.currentTimeMillis());
			Date date = sdf.parse(alarm_time);
			// The check is strictly later than now, so a departure at or before the current
			// millisecond leaves the area unchanged.
			if(date.getTime()>cur_date.getTime())
			{
				findViewById(R.id.alarm_area).setVisibility(View.VISIBLE);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_setting:
			// Swaps the two button and icon backgrounds so the set option looks chosen; the cancel
			// branch applies the mirror image.
			findViewById(R.id.alarm_setting).setBackgroundResource(R.drawable.alarm_set);
			findViewById(R.id.alarm_cancle).setBackgroundResource(R.drawable.alarm_cancle);
			findViewById(R.id.icon_alarm_select).setBackgroundResource(R.drawable.alarm_select);
			findViewById(R.id.icon_alarm_unselect).setBackgroundResource(R.drawable.alarm_unselect);
			// On dismiss, initUI rereads the DAO, so the icon shows whether the dialog stored a
			// reminder.
			Dialog dia = new AlarmDialog(UserCenterDetailActivity.this,order.ticket,order.orderId);
			dia.setCanceledOnTouchOutside(true);
			dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					initUI();
				}
			});
			dia.show();
			break;
		case R.id.alarm_cancle:
			findViewById(R.id.alarm_cancle).setBackgroundResource(R.drawable.alarm_set);
			findViewById(R.id.alarm_setting).setBackgroundResource(R.drawable.alarm_cancle);
			findViewById(R.id.icon_alarm_select).setBackgroundResource(R.drawable.alarm_unselect);
			findViewById(R.id.icon_alarm_unselect).setBackgroundResource(R.drawable.alarm_select);
			Intent intent = new Intent(UserCenterDetailActivity.this,AlarmReceiver.class);
			String time_tag = order.ticket.date + " " + order.ticket.time;
			// The action is the departure text, so cancel removes only an alarm whose
			// PendingIntent matches here: same receiver, same action and request code 0.
			intent.setAction(time_tag);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UserCenterDetailActivity.this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// The toast shows whether or not a matching alarm was registered.
			Toast.makeText(UserCenterDetailActivity.this, "取消提醒成功", Toast.LENGTH_LONG).show();
			// The DAO row is deleted, and the screen redrawn to hide the icon, only when the order
			// is stored.
			if(dao.isExistOrder(order.orderId)){
				dao.deleteOrderID(order.orderId);
				initUI();
			}
			break;
		case R.id.btn_return:
			finish();
			break;
		default:
			break;

		}
	}

	/**
	 * Applies the badge drawable, label and text colour together, so every branch of initUI sets
	 * all three at once.
	 */
	private void setPayImg(int id, String type, int color) {
		state.setBackgroundResource(id);
		state.setText(type);
		state.setTextColor(color);
	}
}
