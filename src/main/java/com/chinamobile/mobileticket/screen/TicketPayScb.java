/*
 * Runs a resend countdown for a verification-code button. getCode disables the button and posts a
 * delayed message. The handler then counts remainTime down once per second, showing the seconds
 * left, and re-enables the button with the count reset to 60 when it ends. onDestroy removes
 * pending messages so the countdown stops with the screen.
 */
package com.chinamobile.mobileticket.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.chinamobile.mobileticket.R;

public class TicketPayScb extends BaseActivity
{    
    Button btnGetCode;

    int remainTime = 60;

    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Each tick lowers the count and schedules the next one. The tick after the count
            // reaches 0 re-enables the button, so a full cycle takes 61 one-second ticks.
            if (remainTime == 0)
            {
                btnGetCode.setEnabled(true);
                btnGetCode.setText("点击重新发送验证码");
                remainTime = 60;
            }
            else
            {
                remainTime--;
                btnGetCode.setText("(" + remainTime + ")秒后可重试");
                sendEmptyMessageDelayed(1, 1000);
            }
        };
    };

    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_pay_scb);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);
    }

    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.btnGetCode:
                getCode();
                break;
            case R.id.btnBuy:
                buy();
                break;
        }
    }

    private void buy()
    {
    }

    private void getCode()
    {
        findViewById(R.id.btnGetCode).setEnabled(false);
        handler.sendEmptyMessageDelayed(1, 1000);
    }

    public void onDestroy()
    {
        handler.removeMessages(1);
        super.onDestroy();
    }
}
