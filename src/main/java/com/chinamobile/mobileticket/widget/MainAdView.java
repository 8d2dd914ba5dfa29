/*
 * Runs the home-page ad carousel. The constructor stores the context, the ad list and the layout,
 * and points FinalBitmap's disk cache at the "ad" cache folder. initAdView must be called next: it
 * builds up to six clickable ImageViews, attaches them to the ViewPager and starts a single-thread
 * scheduler. Every 5 seconds the scheduler advances curPosition and posts SCROLL_PAGE to the
 * Handler, which moves the pager. Touching the pager pauses autoplay, and lifting the finger
 * restarts the timer; onPageSelected updates the dots and syncs curPosition, and setDestory stops
 * the scheduler.
 */
package com.chinamobile.mobileticket.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.ADViewPagerAdapter;
import com.chinamobile.mobileticket.model.ADModel;
import com.chinamobile.mobileticket.screen.HandlerEventActivity;
import com.chinamobile.mobileticket.util.CacheInFileUtils;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalBitmap;

public class MainAdView implements ViewPager.OnPageChangeListener {

	private Context mContext;
	private View mAdsView;
	private List<ADModel> mAdList;
	private LayoutInflater mInflater;
	private FinalBitmap mFb;// 图片加载类
	private ViewPager pager;
	/**
	 * Volatile because ScrollTask writes it on the scheduler thread while onPageSelected writes it
	 * from the pager's listener callback.
	 */
	private volatile int curPosition;// 当前图片的索引号
	/** An ArrayList list */
	private ArrayList<ImageView> imageViews;
	/** Scheduled executor service */
	private ScheduledExecutorService scheduledExecutorService;
	/** autoplay */
	public boolean autoPlay = true;
	/**
	 * Message code shared by ScrollTask and the Handler; removeMessages uses it to drop queued
	 * scrolls.
	 */
	private static final int SCROLL_PAGE = 2;
	private String LOG_TAG = "MainAdView";

	public MainAdView(Context ctx, List<ADModel> list,
			View view) {
		this.mContext = ctx;
		this.mInflater = LayoutInflater.from(mContext);
		this.curPosition = 0;
		this.mAdList = list;
		this.mAdsView = view;
		String path = CacheInFileUtils.getCachePath(mContext, "ad"); // 得到缓存的地址
		mFb = FinalBitmap.create(mContext);
		mFb.configDiskCachePath(path);// 传一个路径，缓存在文件，就不用判断文件是否存在了
	}

	public void initAdView() {
		// 初始化广告
		initAds(mAdsView);
		// start adsplay
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// Fixed rate: the first scroll comes 5 seconds after start, then one every 5 seconds.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5,
				5, TimeUnit.SECONDS);

	}

	/**
	 * 每隔5秒进行轮播图片
	 */
	private class ScrollTask implements Runnable {

		@Override
		public void run() {
			if (autoPlay) {
				// Wraps around the image count; with 3 images, position 2 becomes (2+1)%3 = 0, so
				// the carousel loops back to the first ad.
				curPosition = ++curPosition % imageViews.size();
				handler.sendEmptyMessage(SCROLL_PAGE);
			} else {
				// While the user is touching, any scroll message still queued is discarded so the
				// page does not jump under the finger.
				handler.removeMessages(SCROLL_PAGE);
			}
		}

	}

	/**
	 * 初始化首页广告图片
	 * 
	 */
	private void initAds(View layout) {
		pager = (ViewPager) layout.findViewById(R.id.vp);
		if (imageViews == null)
			imageViews = new ArrayList<ImageView>();
		else
			imageViews.clear();
		int len;
		// Capped at six because the layout provides exactly six dot views, v_dot0 to v_dot5, which
		// initDot and onPageSelected address.
		if (mAdList.size() > 6) {
			len = 6;
		} else {
			len = mAdList.size();
		}
		LogUtil.e(LOG_TAG, "len = " + len);
		setUpAdImgs(len);
		// With a single ad, initDot is not called and the dots keep whatever visibility the layout
		// gives them.
		if (len > 1)// 只有多于1张图的时候才有小点
			initDot(layout);
		pager.setAdapter(new ADViewPagerAdapter(imageViews));
		pager.setOnPageChangeListener(this);
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					autoPlay = false;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					autoPlay = true;
					// Reschedules the timer so the next automatic scroll comes a full 5 seconds
					// after the finger is lifted or the touch is cancelled.
					reStart();
					break;
				default:
					break;
				}
				// Returning false leaves the event for the ViewPager, so swiping still works while
				// autoplay is paused.
				return false;
			}
		});

	}

	/**
	 * 重新开始滑动
	 */
	public void reStart() {
		try {
			if (null != scheduledExecutorService) {
				// After shutdown, the executor drops its periodic ScrollTask, so only the new
				// executor keeps scrolling.
				scheduledExecutorService.shutdown();
				scheduledExecutorService = null;
			}
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 5,
					5, TimeUnit.SECONDS);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "reStart", e);
		}
	}

	/**
	 * Created during field initialization, so it is bound to the Looper of the thread that
	 * constructs MainAdView, and pager changes run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SCROLL_PAGE) {
				pager.setCurrentItem(curPosition);
			}
		};
	};

	/**
	 * 初始化广告图片
	 * 
	 * @param len
	 */
	private void setUpAdImgs(int len) {
		for (int i = 0; i < len; i++) {
			// len never exceeds mAdList.size(), so this index stays in range.
			final ADModel model = mAdList.get(i);
			String imagePath = model.getPath();
			ImageView ad = new ImageView(mContext);
			ad.setClickable(true);
			ad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String event_id = model.getEvent_id();
						String param = model.getId();
						String title = model.getName();
						// Ads without an event id do nothing on click; a non-numeric id makes
						// parseInt throw, which the catch below logs.
						if (Util.isNotEmpty(event_id)) {
							getIntentByEventId(Integer.parseInt(event_id),
									param, title);
						}
					} catch (Exception e) {
						LogUtil.e(LOG_TAG, "onClick()", e);
					}
				}
			});
			ad.setScaleType(ImageView.ScaleType.FIT_XY);
			mFb.display(ad, imagePath, R.drawable.main_default_big);// 展示图片
			imageViews.add(ad);
		}

	}

	/**
	 * 根据事件ID进行跳转
	 * 
	 * @param event_id
	 *            事件ID
	 */
	private void getIntentByEventId(int event_id, String param, String title) {
		HandlerEventActivity.handlerEvent(mContext, event_id, param, title, "1");
	}

	/**
	 * 初始化小点的背景 *
	 */
	private void initDot(View layout) {
		int iNum = imageViews.size();
		String strID = "v_dot";
		// Dot ids are resolved by name; with 3 images, v_dot0 to v_dot2 are shown and v_dot3 to
		// v_dot5 are hidden.
		for (int i = 0; i < 6; i++) {
			int id = 0;
			String idName = strID + i;
			id = Util.getIdByString(mContext, idName);
			if (i >= iNum)
				layout.findViewById(id).setVisibility(View.GONE);
			else
				layout.findViewById(id).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Only the dot whose index equals position gets the focused background, and all others get
		// the normal one.
		mAdsView.findViewById(R.id.v_dot0)
				.setBackgroundResource(
						position == 0 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		mAdsView.findViewById(R.id.v_dot1)
				.setBackgroundResource(
						position == 1 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		mAdsView.findViewById(R.id.v_dot2)
				.setBackgroundResource(
						position == 2 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		mAdsView.findViewById(R.id.v_dot3)
				.setBackgroundResource(
						position == 3 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		mAdsView.findViewById(R.id.v_dot4)
				.setBackgroundResource(
						position == 4 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		mAdsView.findViewById(R.id.v_dot5)
				.setBackgroundResource(
						position == 5 ? R.drawable.dot_focused
								: R.drawable.dot_normal);
		// Keeps the timer in step with manual swipes; after a swipe to page 2, the next tick moves
		// to page 3.
		curPosition = position;
	}

	public void setDestory() {
		// The field is not cleared, so a later reStart call would create a new scheduler and
		// resume scrolling.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}
}
