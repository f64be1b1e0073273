/*
 * Runs a swipeable intro of five full-screen pages, with a row of dots along the bottom that marks
 * the current page. onCreate builds a FrameLayout that holds a ViewFlipper of page images, with
 * the dot strip drawn over it, and sets up four slide animations sized to the screen width. Touch
 * events go to a GestureDetector whose fling handler moves the flipper one page and updates the
 * dots. mCurrentIndex is the state shared by the pages and the dots. A left swipe past the last
 * page, or the back key, finishes the activity.
 */
package com.meldebex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.meldebex.R;

import java.io.IOException;
import java.io.InputStream;

public class Guide extends Activity{

	/**
	 * The length of this array sets both the number of flipper pages and the number of dots built
	 * in InitView.
	 */
	private int imgResIds[] = { R.drawable.g1, R.drawable.g2, R.drawable.g3, R.drawable.g4, R.drawable.g5};
	/**
	 * Screen width in pixels, used as the travel distance of every slide animation.
	 */
	private int mDisplayWidth;
	/**
	 * Index of the page on screen, which is also the index of the highlighted dot in
	 * mTipLinearLayout; it starts at 0 to match the first flipper child and the first selected
	 * dot.
	 */
	private int mCurrentIndex = 0;
	private long duration = 300;	//动画执行时间300ms
	private FrameLayout GUIDE;
	private ViewFlipper mViewFlipper;
	private GestureDetector mGestureDetector;
	private Animation mLeft2RightInAnimation;
	private Animation mLeft2RightOutAnimation;
	private Animation mRight2LeftInAnimation;
	private Animation mRight2LeftOutAnimation;

	private LinearLayout mTipLinearLayout;
	private Bitmap mPointSelBitmap;// dot_current
	private Bitmap mPointNorBitmap;// dot_normal
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		// 初始化手势
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		// InitView adds its views to this layout, so it must be looked up before InitView is
		// called.
		GUIDE = (FrameLayout) findViewById(R.id.guide);
		GUIDE.setBackgroundColor(Color.WHITE);
		InitView();
	}

	// 优化bitmap
	public static Bitmap readBitMap(Context context, int resId) {
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, so a 1080x1920 page takes
		// about 4 MB instead of 8 MB; the purgeable flags let older platforms reclaim the pixel
		// data.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
		// The stream is closed once decoding is done, and a close failure is ignored because the
		// bitmap is already built.
		try {
			is.close();
		} catch (IOException e) {
		}
		return bmp;
	}

	private void InitView(){
		mDisplayWidth = getResources().getDisplayMetrics().widthPixels;

		// 初始化ViewFlipper对象
		mViewFlipper = new ViewFlipper(this);
		mTipLinearLayout = new LinearLayout(this);

		// 加载导航点图片
		mPointNorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dot_normal);
		mPointSelBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.dot_current);

		// Pages are added in array order, and the ViewFlipper shows its first child, index 0, at
		// the start.
		for (int i = 0; i < imgResIds.length; i++) {
			// 创建ImageView对象
			ImageView imageView = new ImageView(this);
			imageView.setImageBitmap(readBitMap(this, imgResIds[i]));
			mViewFlipper.addView(imageView);
		}

		// Dot j stands for page j; only dot 0 starts selected, matching mCurrentIndex = 0.
		for (int j = 0; j < imgResIds.length; j++) {
			ImageView imageview = new ImageView(this);
			if (j == 0) {
				// 设置默认的导航条为选中状态
				imageview.setImageBitmap(mPointSelBitmap);
			} else {
				// 默认其他为未选中状态
				imageview.setImageBitmap(mPointNorBitmap);
			}
			mTipLinearLayout.addView(imageview);
		}

		// The flipper is added before the dot strip so that the strip draws on top of the pages.
		GUIDE.addView(mViewFlipper);
		GUIDE.addView(mTipLinearLayout);// 将导航条添加给帧布局

		// 设置点的位置
		mTipLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.BOTTOM);

		// 向右滑动动画
		mLeft2RightInAnimation = new TranslateAnimation(-mDisplayWidth,
				0, 0, 0);
		mLeft2RightInAnimation.setDuration(duration);
		// On a rightward swipe the incoming page slides from x = -width to 0 while the outgoing
		// page goes from 0 to +width. On a 1080-pixel screen, both move 1080 pixels side by side
		// over 300 ms.
		mLeft2RightOutAnimation = new TranslateAnimation(0,
				mDisplayWidth, 0, 0);
		mLeft2RightOutAnimation.setDuration(duration);

		// 向左滑动的动画
		mRight2LeftInAnimation = new TranslateAnimation(mDisplayWidth,
				0, 0, 0);
		mRight2LeftInAnimation.setDuration(duration);
		// Mirror pair for a leftward swipe: the new page enters from +width and the old one leaves
		// toward -width.
		mRight2LeftOutAnimation = new TranslateAnimation(0,
				-mDisplayWidth, 0, 0);
		mRight2LeftOutAnimation.setDuration(duration);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes through the gesture detector, and its result is
		// returned as the activity's own.
		return mGestureDetector.onTouchEvent(event);
	}

	// 手势监听类
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Taken before mCurrentIndex changes so the previously highlighted dot can be cleared
			// after the move.
			final ImageView lastSelImageView = (ImageView) mTipLinearLayout
					.getChildAt(mCurrentIndex);

			// A left swipe needs the finger to end more than 100 px left of where it started, at
			// over 200 px/s horizontally; a start at x=600 and an end at x=450 gives 150, which
			// passes the distance test.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 向左手势
				if (mCurrentIndex < imgResIds.length) {
					// 设置View切换的动画
					mViewFlipper.setInAnimation(mRight2LeftInAnimation);
					mViewFlipper.setOutAnimation(mRight2LeftOutAnimation);
					mViewFlipper.showNext();
					mCurrentIndex += 1;
					// 如果滑到最右端了。就关闭引导页
					if (mCurrentIndex == imgResIds.length) {
						mCurrentIndex = 0;
						finish();
					}
					ImageView imageview = (ImageView) mTipLinearLayout
							.getChildAt(mCurrentIndex);
					imageview.setImageBitmap(mPointSelBitmap);
					lastSelImageView.setImageBitmap(mPointNorBitmap);
				}
			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// 向右滑动
				// On the first page a right swipe does nothing; there is no wrap back to the last
				// page.
				if (mCurrentIndex > 0) {// 如果当前不是第一个画面，就向右滑动
					// 设置View切换的动画
					mViewFlipper.setInAnimation(mLeft2RightInAnimation);
					mViewFlipper.setOutAnimation(mLeft2RightOutAnimation);
					mViewFlipper.showPrevious();
					mCurrentIndex -= 1;
					ImageView imageview = (ImageView) mTipLinearLayout
							.getChildAt(mCurrentIndex);
					imageview.setImageBitmap(mPointSelBitmap);
					lastSelImageView.setImageBitmap(mPointNorBitmap);
				}
			}

			// Returns false whether or not a page change happened.
			return false;
		}
	}

	// 返回键直接关闭引导页
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the guide; false is returned for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
