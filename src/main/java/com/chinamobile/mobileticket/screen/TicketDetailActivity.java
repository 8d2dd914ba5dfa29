/*
 * Shows the details of the Ticket passed as the "ticket" intent extra and lets the user change the
 * adult and child counts, with the total price kept up to date. Logged-in users with an 11-digit
 * terminal id continue to TicketBuyActivity, which receives the filled TicketOrder. In the
 * background it looks up a city code in the local database and, for a ticket 0–2 days ahead,
 * starts a weather request. onSuccess then stores the chosen forecast day in fstWeatherInfo,
 * fstImgResId and updataHour. Tapping the weather icon opens WeatherDialog, which reads those
 * fields, so it does nothing until a reply has arrived.
 */
package com.chinamobile.mobileticket.screen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.FilterItem;
import com.chinamobile.mobileticket.model.Ticket;
import com.chinamobile.mobileticket.model.TicketOrder;
import com.chinamobile.mobileticket.util.GetWeatherUrl;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.HttpWeatherTask;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.db.DBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketDetailActivity extends BaseActivity implements HttpTaskListener, View.OnClickListener
{
    private static final String LOG_TAG = "TicketDetailActivity";

    /**
     * Request id given to HttpWeatherTask; onSuccess and onException compare against it to route
     * weather replies.
     */
    private static final int SEARCH_WEATHER = 100;

    /**
     * Key of the JSON object read from the weather response in onSuccess.
     */
    private static final String WEATHER_INFO = "f";

    private JSONObject weatherInfo;

    /**
     * Single forecast entry picked by diff; stays null until a weather reply succeeds, which keeps
     * doWeather from opening the dialog.
     */
    private JSONObject fstWeatherInfo;

    HashMap<String, Integer> weatherMap = new HashMap<String, Integer>();
    
    private ImageView fstWthImg;
    
    ImageView sndWthImg;

    /**
     * Icon code string taken from "fb" or "fa" depending on updataHour, then used as an index into
     * image.
     */
    private String fstWthImgsString;

    /**
     * Weather request currently running; a new search cancels it first, and onDestroy cancels it
     * too.
     */
    HttpTask task = null;

    /**
     * Day offset from today to the ticket date, from getDiffDays; -1 until computed. It is the
     * index into the "f1" forecast array.
     */
    int diff = -1;

    /**
     * Consecutive weather failures; reset on success, and onException stops retrying once it
     * exceeds 3.
     */
    int errorTime = 0;

    /**
     * Last four digits of the "f0" update time as an int; 1100 or more switches both onSuccess and
     * WeatherDialog to the "fb"/"ff"/"fh" keys.
     */
    private int updataHour = 0;

    private Button buy;

    private ImageButton cutTicketA;

    private ImageButton addTicketA;

    private ImageButton cutTicketH;

    private ImageButton addTicketH;

    private TextView ticketNumA;

    private TextView ticketNumH;

    private TextView money;

    private TextView name;

    private TextView phone;

    private TicketOrder order;

    private Ticket ticket;
    /**
     * Drawable id of the forecast icon, -1 until onSuccess maps a valid code; WeatherDialog shows
     * it.
     */
    int fstImgResId = -1;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.storealliance_ticket_detail);
        // The extra is used without a null check, so the launching screen must always supply it.
        ticket = (Ticket) getIntent().getSerializableExtra("ticket");
        order = new TicketOrder();
        order.ticket = ticket;
        // An order starts as one adult at the adult fare; one adult is also the floor enforced by
        // the minus button.
        order.adultNum = 1;
        order.orderPrice = ticket.price;

        ((TextView) findViewById(R.id.ticket_start)).setText(ticket.startSite);
        ((TextView) findViewById(R.id.ticket_end)).setText(ticket.endSite);
        ((TextView) findViewById(R.id.ticket_date)).setText(ticket.date + " "
                + ticket.time);
        ((TextView) findViewById(R.id.ticket_miles)).setText(ticket.distance);
        ((TextView) findViewById(R.id.ticket_remain)).setText(String
                .valueOf(ticket.remainTicket));
        ((TextView) findViewById(R.id.ticket_no)).setText(ticket.schedule);
        ((TextView) findViewById(R.id.ticket_type)).setText(ticket.type);
        ((TextView) findViewById(R.id.ticket_price)).setText("￥"
                + Util.getNumber(ticket.price));

        cutTicketA = (ImageButton) findViewById(R.id.cut_ticket_a);
        cutTicketH = (ImageButton) findViewById(R.id.cut_ticket_h);
        addTicketA = (ImageButton) findViewById(R.id.add_ticket_a);
        addTicketH = (ImageButton) findViewById(R.id.add_ticket_h);
        findViewById(R.id.btn_return).setOnClickListener(this);
        cutTicketA.setOnClickListener(this);
        // Both minus buttons start unclickable: adults sit at the floor of one and no child has
        // been added.
        cutTicketA.setClickable(false);
        cutTicketH.setOnClickListener(this);
        cutTicketH.setClickable(false);
        addTicketA.setOnClickListener(this);
        addTicketH.setOnClickListener(this);
        // When only one ticket may be bought or at most one remains, the starting adult already
        // hits the cap, so both plus buttons start disabled.
        if (ticket.maxNum == 1 || ticket.remainTicket <= 1)
        {
            setAddClickAble(addTicketA, false);
            setAddClickAble(addTicketH, false);
        }
        ticketNumA = (TextView) findViewById(R.id.ticket_a);
        ticketNumA.setText(String.valueOf(order.adultNum));
        ticketNumH = (TextView) findViewById(R.id.ticket_h);
        ticketNumH.setText(String.valueOf(order.childNum));
        money = (TextView) findViewById(R.id.ticket_cost);
        money.setText("￥" + Util.getNumber(order.orderPrice));
        buy = (Button) findViewById(R.id.buy_now);
        setHeadTitle(R.string.storealliance_ticket_detail_title);
        buy.setOnClickListener(this);
        fstWthImg = (ImageView) findViewById(R.id.fstWthImg);
        fstWthImg.setOnClickListener(this);
        
        // The resource arrays must be loaded before a weather reply arrives, because onSuccess
        // indexes image.
        initResArray();
        doWeatherSearch();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Buying disables this button; coming back from TicketBuyActivity resumes here, and this
        // makes it usable again.
        buy.setEnabled(true);

        if (!isLogin())
        {
            findViewById(R.id.contact_person).setVisibility(View.GONE);
        }    
        else
        {
            name = (TextView) findViewById(R.id.ticket_user);
            // A blank or missing user name falls back to the default label; a missing terminal id
            // shows as empty text.
            name.setText((AccountInfo.userName != null && !"".equals(AccountInfo.userName.trim()))? AccountInfo.userName : "移动用户");
            phone = (TextView) findViewById(R.id.ticket_phone);
            phone.setText(AccountInfo.terminalId == null ? "" : AccountInfo.terminalId);
            findViewById(R.id.contact_person).setVisibility(View.VISIBLE);        
            // The scroll is posted so it runs after the now-visible contact section is laid out;
            // scrolling at once could use the old content height.
            new Handler().post(new Runnable() {
                
                @Override
                public void run()
                {
                    ScrollView scrollView = (ScrollView) findViewById(R.id.myScrollView);
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }    
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_return:
                finish();
                break;
                
            case R.id.fstWthImg:
                doWeather();
                break;

            case R.id.buy_now:
                // Disabled at once to block repeat taps; each branch that stays on this screen
                // turns it back on.
                buy.setEnabled(false);
                if (!isLogin())
                {
                    doLogin();
                    buy.setEnabled(true);
                }
                else if (AccountInfo.terminalId != null
                        && AccountInfo.terminalId.length() == 11)
                {
                    // name and phone are looked up in onResume or autoLoginSuccess, the paths that
                    // run when a user is logged in.
                    order.name = name.getText().toString();
                    order.phone = phone.getText().toString();
                    // Keeps the distance text before its first "公", e.g. "120公里" gives "120".
                    order.mile = ticket.distance.substring(0,
                            ticket.distance.indexOf("公"));
                    Intent intent = new Intent(this, TicketBuyActivity.class);
                    // With CLEAR_TOP, an existing TicketBuyActivity in the task is brought forward
                    // and the activities above it are removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("order", order);
                    startActivity(intent);
                }
                else
                {
                    buy.setEnabled(true);
                    showDialog(21);
                }
                break;
            case R.id.cut_ticket_a:
                order.adultNum--;
                ticketNumA.setText(String.valueOf(order.adultNum));
                setAddClickAble(addTicketA, true);
                if (order.adultNum == 1)
                    setCutClickAble(cutTicketA, false);

                // Children may not outnumber adults. Example: 3 adults, 3 children, remove an
                // adult → 2 vs 3; the child-minus handler runs, giving 2 vs 2, and add-child is
                // then disabled.
                if (order.childNum > order.adultNum)
                {
                    onClick(cutTicketH);
                    showToast("孩童票数量需小于成人票数量");
                    setAddClickAble(addTicketH, false);
                }
                else if (order.childNum == order.adultNum)
                {
                    setAddClickAble(addTicketH, false);
                }
                else
                {
                    setAddClickAble(addTicketH, true);
                }
                setMoney();
                break;
            case R.id.add_ticket_a:
                order.adultNum++;
                ticketNumA.setText(String.valueOf(order.adultNum));
                setCutClickAble(cutTicketA, true);
                // The cap is hit when the total equals maxNum or reaches remainTicket. Example:
                // maxNum 4, 2 adults + 1 child, add an adult → 4, so both plus buttons lock. The
                // toast names the remaining count when that limit applies.
                if (order.adultNum + order.childNum == ticket.maxNum
                        || order.adultNum + order.childNum >= order.ticket.remainTicket)
                {
                    showToast(order.adultNum + order.childNum >= order.ticket.remainTicket ? "最多订票"
                            + order.ticket.remainTicket + "张"
                            : "最多订票4张");
                    setAddClickAble(addTicketA, false);
                    setAddClickAble(addTicketH, false);
                }
                else
                {
                    // Below the cap, adults now exceed children (they were at most equal before
                    // the increment), so adding a child is allowed again.
                    setAddClickAble(addTicketH, true);
                }
                setMoney();
                break;
            case R.id.cut_ticket_h:
                order.childNum--;
                ticketNumH.setText(String.valueOf(order.childNum));
                // One fewer ticket puts the total below the cap and children below adults, so both
                // plus buttons are re-enabled.
                setAddClickAble(addTicketA, true);
                setAddClickAble(addTicketH, true);
                if (order.childNum == 0)
                {
                    setCutClickAble(cutTicketH, false);
                }
                setMoney();
                break;
            case R.id.add_ticket_h:
                order.childNum++;
                ticketNumH.setText(String.valueOf(order.childNum));
                setCutClickAble(cutTicketH, true);

                if (order.adultNum + order.childNum == ticket.maxNum
                        || order.adultNum + order.childNum >= order.ticket.remainTicket)
                {
                    showToast(order.adultNum + order.childNum >= order.ticket.remainTicket ? "最多订票"
                            + order.ticket.remainTicket + "张"
                            : "最多订票4张");
                    setAddClickAble(addTicketA, false);
                    setAddClickAble(addTicketH, false);
                }
                else if (order.adultNum == order.childNum)
                {
                    setAddClickAble(addTicketH, false);
                }
                setMoney();
                break;
        }
    }

    private void setMoney()
    {
        // Total = adult fare × adults + child fare × children, e.g. 50 × 2 + 25 × 1 = 125.
        order.orderPrice = ticket.price * order.adultNum + ticket.priceChild
                * order.childNum;
        money.setText("￥" + Util.getNumber(order.orderPrice));
    }

    /**
     * The clickable flag and the icon change together, so the disabled state is visible;
     * setCutClickAble does the same for minus buttons.
     */
    private void setAddClickAble(ImageButton add, boolean able)
    {
        add.setClickable(able);
        if (!able)
        {
            add.setImageResource(R.drawable.storealliance_ticket_img_addp);
        }
        else
        {
            add.setImageResource(R.drawable.storealliance_ticket_img_add);
        }
    }
    
    @Override
    public void autoLoginSuccess()
    {
        super.autoLoginSuccess();
        name = (TextView) findViewById(R.id.ticket_user);
        name.setText((AccountInfo.userName != null && !"".equals(AccountInfo.userName.trim())) ? AccountInfo.userName : "移动用户");
        phone = (TextView) findViewById(R.id.ticket_phone);
        phone.setText(AccountInfo.terminalId == null ? "" : AccountInfo.terminalId);
        findViewById(R.id.contact_person).setVisibility(View.VISIBLE);        
        new Handler().post(new Runnable() {
            
            @Override
            public void run()
            {
                ScrollView scrollView = (ScrollView) findViewById(R.id.myScrollView);
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }    

    private void setCutClickAble(ImageButton cut, boolean able)
    {
        cut.setClickable(able);
        if (!able)
        {
            cut.setImageResource(R.drawable.storealliance_ticket_img_cutp);
        }
        else
        {
            cut.setImageResource(R.drawable.storealliance_ticket_img_cut);
        }
    }

    /**
     * Searches only with a network and a ticket 0–2 days ahead; getDiffDays returns -1 on a parse
     * error, which also hides the icon. With no city code, no request is made.
     */
    private void doWeatherSearch()
    {
        if (Util.isNetworkAvailable(this))
        {
            diff = getDiffDays();
            if (diff < 0 || diff > 2)
            {
                fstWthImg.setVisibility(View.GONE);
                this.showToast("无法获取超过3天的天气信息");
                LogUtil.d(LOG_TAG, "无法获取超过6天的天气信息");
                return;
            }

            String cityCode = getCityCode();
            if (cityCode != null)
            {
                if (task != null)
                {
                    // Only one weather request runs at a time.
                    task.cancel(true);
                }
                task = new HttpWeatherTask(SEARCH_WEATHER, this);
                try
                {
                    // A failure while starting is only logged; no retry happens here.
                    task.execute(GetWeatherUrl.getUrl(cityCode));
                }
                catch (Exception e)
                {
                    LogUtil.w(LOG_TAG, e.toString());
                }
            }
        }
    }

    /**
     * Returns the "code" column of the "city" row matching the ticket's weather province and city,
     * or null when either name is empty or no row matches.
     */
    public String getCityCode()
    {
        String result = null;
        String provinceName = order.ticket.weatherProvince;
        String cityName = order.ticket.weatherCity;
        if (provinceName == null || provinceName.length() == 0
                || cityName == null || cityName.length() == 0)
        {
            return result;
        }
        // Only the final character is removed, since endsWith guarantees that lastIndexOf finds it
        // at the end.
        if (cityName != null && cityName.endsWith("市"))
        {
            int index = cityName.lastIndexOf("市");
            cityName = cityName.substring(0, index);
        }

        String selection = "province=? and city=?";
        String[] selectionArgs =
        { provinceName, cityName };

        DBHelper db = DBHelper.getInstance(this);

        db.open();
        Cursor cursor = db.findInfo("city", null, selection,
                selectionArgs, null, null, null, null, true);

        if (cursor != null && cursor.moveToFirst())
        {
            result = cursor.getString(cursor.getColumnIndexOrThrow("code"));
        }

        cursor.close();
        db.close();
        return result;
    }

    @Override
    public void onSuccess(int id, JSONObject obj)
    {
        // A failure anywhere in parsing (missing keys, non-numeric codes, diff out of range) is
        // caught and logged, leaving the icon as it was.
        hideInfoProgressDialog();
        if (id == SEARCH_WEATHER)
        { // 天气查询
            errorTime = 0;
            try
            {
                weatherInfo = obj.getJSONObject(WEATHER_INFO);
                if (weatherInfo != null)
                {
                    JSONArray tempInfo = weatherInfo.optJSONArray("f1");
                    String updataTime = weatherInfo.optString("f0");

                    // The forecast array is indexed by day offset, so diff 0 picks the first entry
                    // and diff 2 the third.
                    fstWeatherInfo = tempInfo.getJSONObject(diff);

                    int len = updataTime.length();
                    // For example, an "f0" ending in "1100" gives 1100, which selects the "fb"
                    // code; "0800" gives 800 and selects "fa".
                    updataHour = Integer.parseInt(updataTime.substring(len - 4, len));
                    if (updataHour != 800 && updataHour >= 1100) 
                        fstWthImgsString = fstWeatherInfo.optString("fb");
                    else
                        fstWthImgsString = fstWeatherInfo.optString("fa");

                    // Codes above 31 have no entry in the icon table, so the icon is hidden
                    // instead.
                    if (Integer.parseInt(fstWthImgsString) > 31)
                    {
                        LogUtil.d(LOG_TAG, "首天气无对应的图标" + tempInfo);
                        fstWthImg.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        fstImgResId = image[Integer.parseInt(fstWthImgsString)];
                        LogUtil.d(LOG_TAG, "fstImagResId ===" + tempInfo);

                        if (fstImgResId != -1)
                        {
                            fstWthImg.setImageResource(fstImgResId);
                            fstWthImg.setVisibility(View.VISIBLE);
                        }
                    }
                }
                else
                {
                    // A null result is handled like a failed request, which triggers the retry
                    // logic.
                    onException(id);
                }

            }

            catch (Exception e)
            {
                LogUtil.w(LOG_TAG, e.toString());
                hideInfoProgressDialog();
            }
        }
    }

    private void doWeather()
    {
        // Opens nothing until onSuccess has stored a forecast entry.
        if (null == fstWeatherInfo) return;

        Dialog dia = new WeatherDialog(this);
        dia.setCanceledOnTouchOutside(true);
        // Combined with the TOP gravity set in initUI, this margin moves the dialog down by 17% of
        // the screen height.
        dia.getWindow().getAttributes().verticalMargin = 0.17f;

        dia.show();
    }

    /**
     * Inner dialog that reads the outer activity's ticket, fstWeatherInfo, fstImgResId and
     * updataHour, so it must only be built after a successful weather reply.
     */
    class WeatherDialog extends Dialog
    {
        ImageView animImg;

        TextView wea_place; // 目的地

        TextView wea_date; // 时间

        TextView windForce; // 风力

        TextView windDirection; // 风向

        TextView weather_des; // 天气描述

        TextView wea_template;
        
        public WeatherDialog(Context context)
        {
            super(context, R.style.CustomProgressDialog);
            setCancelable(true);
            initUI();
        }

        public WeatherDialog(Context context, String message)
        {
            super(context, R.style.CustomProgressDialog);
            setCancelable(false);
            initUI();
        }

        private void initUI()
        {
            setContentView(R.layout.weather);
            getWindow().getAttributes().gravity = Gravity.TOP;
            
            animImg = (ImageView) findViewById(R.id.wea_icon);
            wea_place = (TextView) findViewById(R.id.wea_place);
            wea_date = (TextView) findViewById(R.id.wea_date);
            windForce = (TextView) findViewById(R.id.weather_wind);
            windDirection = (TextView) findViewById(R.id.weather_orentation);
            weather_des = (TextView) findViewById(R.id.weather_des);
            wea_template = (TextView) findViewById(R.id.wea_template);
            
            animImg.setImageResource(fstImgResId);
            wea_place.setText(ticket.endProvince);
            wea_date.setText(ticket.date);
            
            try
            {
                String windForceStr = null;
                String templatemax = fstWeatherInfo.optString("fc", "0"), templatemin = fstWeatherInfo.optString("fd", "0");
                String template = null;
                // Same hour rule as onSuccess. Each selected value is parsed as an index into a
                // resource array, and a missing key defaults to "0", the first entry.
                if (updataHour != 800 && updataHour >= 1100)
                {
                    weather_des.setText(weather_sight[Integer.parseInt(fstWeatherInfo
                            .optString("fb", "0"))]);
                    windDirection.setText(wind_direction[Integer.parseInt(fstWeatherInfo
                            .optString("ff", "0"))]);
                    windForceStr = wind_force[Integer.parseInt(fstWeatherInfo
                            .optString("fh", "0"))];
                }
                else
                {
                    windForceStr = wind_force[Integer.parseInt(fstWeatherInfo
                            .optString("fg", "0"))];
                    windDirection.setText(wind_direction[Integer.parseInt(fstWeatherInfo
                            .optString("fe", "0"))]);
                    LogUtil.e(LOG_TAG,"weather_sight"+ weather_sight[Integer.parseInt(fstWeatherInfo
                            .optString("fa", "0"))]);
                    weather_des.setText(weather_sight[Integer.parseInt(fstWeatherInfo
                            .optString("fa", "0"))]);
                }
                
                // Wind force and temperature are shown only when all three values are non-empty;
                // the temperature reads min~max, e.g. "18°~25°".
                if (!TextUtils.isEmpty(windForceStr) && !TextUtils.isEmpty(templatemax) && !TextUtils.isEmpty(templatemin)) 
                {
                    windForce.setText(windForceStr);
                    template = templatemin + "°" + "~" + templatemax + "°";
                    wea_template.setText(template);
                }
                
            }
            catch (Exception e)
            {
                // A bad number or out-of-range index stops filling here, but fields already set
                // stay visible.
                e.printStackTrace();
            }
            
        }
    }

    /**
     * These arrays are filled by initResArray and stay null until onCreate calls it.
     */
    private String[] weather_sight = null;

    private String[] wind_direction = null;

    private String[] wind_force = null;

    private int[] image = null;

    @SuppressLint("SimpleDateFormat")
    private int getDiffDays()
    {
        // Both dates go through the same day-only pattern, so the time of day is dropped. A ticket
        // one day after today gives 86,400,000 ms → 1. A parse failure returns -1.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());

        Date ticketEndDate = null, curDate = null;
        try
        {
            ticketEndDate = sdf.parse(ticket.date);// 车票日期
            curDate = sdf.parse(date);// 当前时间
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return -1;
        }

        return (int) ((ticketEndDate.getTime() - curDate.getTime()) / 1000 / 60 / 60 / 24);// 天数差          
    }

    private void initResArray()
    {
        weather_sight = getResources().getStringArray(R.array.weather_sight);
        wind_direction = getResources().getStringArray(R.array.wind_direction);
        wind_force = getResources().getStringArray(R.array.wind_force);
        image = FilterItem.WEATHER_SIGHT_IMG;
    }

    @Override
    public void onException(int id)
    {
        if (id == SEARCH_WEATHER)
        { // 天气查询
            // Failures 1–3 each retry the search; the fourth returns here and also skips hiding
            // the progress dialog.
            errorTime++;
            if (errorTime > 3) return;
            doWeatherSearch();
        }
        hideInfoProgressDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops any outstanding weather request when the screen is destroyed.
        if (task != null)
        {
            task.cancel(true);
            task  = null;
        }
    }

}
