/*
 * Runs the on-screen part of gaze recognition. Once a face is seen, it fades a curtain in, pulses
 * a dot at the screen centre, fades the curtain out and then tells the callback to start. For each
 * showDotAtCorner call, it slides the dot to one of four corner labels, hides the dot and runs a
 * GazeTimer on that label. The timer's ticks write a countdown and ask for a face frame, and its
 * finish reports one gaze done. init must be called before the face is detected, because the
 * animations and timer read callback and config. Dot position is kept as pixel tags on the views
 * plus the last translation in gazeX and gazeY, which doOnFaceMovedAway resets.
 */
package com.ralrevan.camera;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralrevan.common.CountDownTicker;
import com.ralrevan.face.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A simple UI instance to do `gaze` recognition.
 *
 * 一个简单的凝视识别UI
 * </p>
 *
 */
class PlainUiGaze extends PlainUiBase implements IGazeUiDelegate {

	/**
	 * 四个角落的数字
	 */
	private List<TextView> cornerViewList;

	/**
	 * 圆动画
	 */
	private View gazeTransitionDot;

	/**
	 * 构造函数
	 * 
	 * @param activity
	 *            宿主 Activity
	 */
	PlainUiGaze(BaseFaceActivity activity) {
		super(activity);
	}

	@Override
	public void initUi() {
		super.initUi();
		// The gaze layout has to be included before the findViewById calls below, since the corner
		// labels and the curtain come from it.
		activity.includeLayout(R.layout.layout_gaze);
		Point screenSize = activity.getScreenSize();
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		// 圆点尺寸
		int dotSize = activity.getResources().getDimensionPixelSize(R.dimen.gaze_dot_size);
		int dotTopOffset = activity.getResources().getDimensionPixelSize(R.dimen.gaze_dot_top_offset);

		// Centres the dot and then moves it down by the top offset. For example, a 1080x1920
		// screen with a 60 px dot and a 100 px offset gives an origin of (510, 1030).
		gazeOriginX = (screenWidth - dotSize) / 2;
		gazeOriginY = (screenHeight - dotSize) / 2 + dotTopOffset;

		// 宽高
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dotSize, dotSize);
		// 左边缘与屏幕距离
		params.leftMargin = gazeOriginX;
		// 上边缘与屏幕距离
		params.topMargin = gazeOriginY;
		gazeTransitionDot = new View(activity.getBaseContext());
		gazeTransitionDot.setLayoutParams(params);
		gazeTransitionDot.setBackgroundResource(R.drawable.gaze_dot);
		// The tags hold each view's layout position in pixels. moveGazeDot subtracts the dot's
		// tags from a corner's tags to get the translation, so these tags must stay at the origin
		// and not follow the animated position.
		gazeTransitionDot.setTag(R.id.coordinate_x, gazeOriginX);
		gazeTransitionDot.setTag(R.id.coordinate_y, gazeOriginY);
		// The dot stays hidden until doPrepAnim shows it after a face is detected.
		gazeTransitionDot.setVisibility(View.GONE);
		ViewGroup rootView = activity.findViewById(R.id.elementCameraRoot);
		rootView.addView(gazeTransitionDot);

		TextView cornerTL = activity.findViewById(R.id.cornerTL);
		TextView cornerTR = activity.findViewById(R.id.cornerTR);
		TextView cornerBL = activity.findViewById(R.id.cornerBL);
		TextView cornerBR = activity.findViewById(R.id.cornerBR);
		// The top-left label sits at (0, 0).
		cornerTL.setTag(R.id.coordinate_x, 0);
		cornerTL.setTag(R.id.coordinate_y, 0);
		// Right-hand and bottom corners sit one dot size in from the screen edge, so the dot ends
		// fully on screen.
		cornerTR.setTag(R.id.coordinate_x, screenWidth - dotSize);
		cornerTR.setTag(R.id.coordinate_y, 0);
		cornerBL.setTag(R.id.coordinate_x, 0);
		cornerBL.setTag(R.id.coordinate_y, screenHeight - dotSize);
		cornerBR.setTag(R.id.coordinate_x, screenWidth - dotSize);
		cornerBR.setTag(R.id.coordinate_y, screenHeight - dotSize);

		// The list order TL, TR, BL, BR fixes the meaning of cornerId in showDotAtCorner: 0 is
		// top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
		cornerViewList = new ArrayList<>();
		cornerViewList.add(cornerTL);
		cornerViewList.add(cornerTR);
		cornerViewList.add(cornerBL);
		cornerViewList.add(cornerBR);

		gazeTimer = new GazeTimer();
	}

	@Override
	public void destroyUi() {
		// Clearing the callback first keeps the timer's stop, and late timer finishes, from
		// reporting gaze results.
		callback = null;
		// gazeTimer is only set by initUi, hence the null check.
		if (gazeTimer != null) {
			gazeTimer.stopCountDown();
		}
		super.destroyUi();
	}

	@Override
	public void doOnFaceDetected() {
		super.doOnFaceDetected();
		// 字体大小32sp
		stencilText.setText(R.string.msg_gaze_follow_dot);
		stencilText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
		stencilText.setAlpha(1f);
		activity.findViewById(R.id.gaze_curtain).setVisibility(View.VISIBLE);
		// The curtain fade-in runs alongside the dot pulse started by doPrepAnim. The curtain
		// fade-out only begins when the pulse ends.
		activity.findViewById(R.id.gaze_curtain).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
		doPrepAnim();
	}

	@Override
	public void doOnFaceMovedAway() {
		super.doOnFaceMovedAway();
		//转成24字体，透明度为0.7的字符串
		stencilText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		stencilText.setAlpha(0.7f);
		// Zeroing the last translation makes the next slide start from the origin. Together with
		// the origin tags below, this puts the dot back in the centre.
		gazeX = 0;
		gazeY = 0;
		//圆点移回原始位置
		gazeTransitionDot.setTag(R.id.coordinate_x, gazeOriginX);
		gazeTransitionDot.setTag(R.id.coordinate_y, gazeOriginY);
		//隐藏圆点
		gazeTransitionDot.setVisibility(View.GONE);
		//隐藏当前角落
		hideCurrentDotIfThereIs();
	}

	private Callback callback;
	/**
	 * Supplies the slide duration, the tick interval and count, and the enhanced-wave switch read
	 * by moveGazeDot, startGazeCountdown and doCountDownTick.
	 */
	private GazeConfig config;

	@Override
	public void init(@NonNull Callback callback, @NonNull GazeConfig config) {
		this.callback = callback;
		this.config = config;
	}

	/**
	 * UI logic: fade in - loading pulse - fade out.
	 * <p>
	 * NOTE: fade in is started in {@link #doOnFaceDetected()}.
	 * </p>
	 */
	private void doPrepAnim() {
		gazeTransitionDot.setVisibility(View.VISIBLE);
		Animation animPulse = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.gaze_dot_pulse);
		animPulse.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Both listeners return early when activity is null, so a torn-down UI starts no
				// fade and no gaze.
				if (activity == null) {
					return;
				}
				Animation animFadeOut = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.fade_out);
				animFadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (activity == null) {
							return;
						}
						activity.findViewById(R.id.gaze_curtain).setVisibility(View.GONE);
						// Gaze starts only after the pulse and the curtain fade-out have both
						// ended.
						callback.startDoingGaze();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				activity.findViewById(R.id.gaze_curtain).startAnimation(animFadeOut);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		gazeTransitionDot.startAnimation(animPulse);
	}

	@Override
	public void showDotAtCorner(int cornerId, int currGaze, int totalGazes) {
		// currGaze counts from zero, so the last gaze is the one equal to totalGazes - 1. For
		// example, with 4 gazes, index 3 is the last.
		moveGazeDot(cornerId, currGaze == totalGazes - 1);
	}

	/**
	 * 圆点初始坐标
	 */
	private int gazeOriginX, gazeOriginY;

	/**
	 * 圆点上一次的位移
	 */
	private int gazeX, gazeY;

	/**
	 * 移动圆点
	 * @param cornerIndex 目标角落索引
	 * @param isLastGaze 是不是最后一个角落
	 */
	private void moveGazeDot(int cornerIndex, boolean isLastGaze) {
		// Out-of-range ids are ignored: the dot does not move and no countdown starts.
		if (cornerIndex < 0 || cornerIndex >= cornerViewList.size()) {
			return;
		}
		final TextView cornerView = cornerViewList.get(cornerIndex);
		hideCurrentDotIfThereIs();
		if (gazeTransitionDot.getVisibility() != View.VISIBLE) {
			gazeTransitionDot.setVisibility(View.VISIBLE);
		}

		// The target is the corner's pixel tag minus the dot's fixed origin tag, so moveX and
		// moveY are offsets from the origin, not from the dot's last spot. For example, origin x
		// 510 to top-right x 1020 (1080 - 60) gives moveX 510.
		int moveX = (int) cornerView.getTag(R.id.coordinate_x)
				- (int) gazeTransitionDot.getTag(R.id.coordinate_x);
		int moveY = (int) cornerView.getTag(R.id.coordinate_y)
				- (int) gazeTransitionDot.getTag(R.id.coordinate_y);
		// The slide runs from the last offset to the new one, so consecutive moves chain on from
		// where the previous slide ended. Without fillAfter the dot returns to the origin when the
		// slide ends, which is not seen because startGazeCountdown hides the dot at that moment.
		TranslateAnimation translateAnimation = new TranslateAnimation(gazeX, moveX, gazeY, moveY);
		translateAnimation.setFillBefore(true);
		translateAnimation.setDuration(config.waveDotMoveDuration);

		//移动动画完成后，启动该角落的倒计时
		final int finalCornerIndex = cornerIndex;
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (activity == null) {
					return;
				}
				//圆点移动完成，启动凝视倒计时
				startGazeCountdown(finalCornerIndex);
				// Set from the captured flag, so the finish of this corner's countdown knows
				// whether it was the last gaze.
				isCurrLastGaze = isLastGaze;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		gazeTransitionDot.startAnimation(translateAnimation);
		// Stored at once, while the slide is still running, as the start of the next slide.
		gazeX = moveX;
		gazeY = moveY;
	}

	/**
	 * 目标角落索引
	 */
	private int currGazeCorner = -1;

	/**
	 * 是不是最后一个角落
	 */
	private boolean isCurrLastGaze = false;

	/**
	 * 启动凝视倒计时，并显示目标角落
	 * @param cornerIndex 角落index
	 */
	private void startGazeCountdown(int cornerIndex) {
		hideCurrentDotIfThereIs();
		// currGazeCorner stays set after the countdown, so the next move or doOnFaceMovedAway can
		// hide this label.
		currGazeCorner = cornerIndex;
		final TextView cornerView = cornerViewList.get(currGazeCorner);
		gazeTransitionDot.setVisibility(View.GONE);

		int tickInterval = config.myTickInterval;
		// The countdown lasts ticks times interval, plus the wave extension, plus 50 ms. For
		// example, 3 ticks of 1000 ms with a 200 ms extension give 3250 ms.
		int countdown = tickInterval * config.myTicks;
		countdown += config.waveTickIntervalExt + 50;
		gazeTimer.startTickingOnView(countdown, tickInterval);

		// fix center
		int cornerSize = activity.getResources().getDimensionPixelSize(R.dimen.gaze_corner_size);
		// The pivot goes to the label's own screen corner: x is 0 for the left-hand labels and
		// cornerSize for the right-hand ones, and likewise for y. Scaling therefore shrinks each
		// label towards its screen corner.
		float pivotX = (int) cornerView.getTag(R.id.coordinate_x) == 0 ? 0f : cornerSize;
		float pivotY = (int) cornerView.getTag(R.id.coordinate_y) == 0 ? 0f : cornerSize;
		cornerView.setPivotX(pivotX);
		cornerView.setPivotY(pivotY);

		// Without the enhanced wave, the label shrinks from full size to 0.7 over the whole
		// countdown. With it, the label is just set to 0.75 and stays there.
		if (!config.waveEnhanced) {
			// frame draw 1
			cornerView.setScaleX(1f);
			cornerView.setScaleY(1f);
			// frame draw a bit smaller
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(cornerView, "scaleX", 0.7f);
			scaleX.setDuration(countdown);
			scaleX.start();
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(cornerView, "scaleY", 0.7f);
			scaleY.setDuration(countdown);
			scaleY.start();
		} else {
			cornerView.setScaleX(.75f);
			cornerView.setScaleY(.75f);
		}

		// The text stays empty until the first tick writes the count.
		cornerView.setText("");
		cornerView.setVisibility(View.VISIBLE);
	}

	private void hideCurrentDotIfThereIs() {
		// -1 means no corner has been shown yet. clearAnimation also stops the endless blink
		// started by doCountDownFinish.
		if (currGazeCorner != -1) {
			final TextView last = cornerViewList.get(currGazeCorner);
			last.clearAnimation();
			last.setVisibility(View.GONE);
		}
	}

	@Override
	public void stopGaze() {
		gazeTimer.stopCountDown();
	}

	/**
	 * 凝视计时器
	 */
	private GazeTimer gazeTimer;

	/**
	 * Each tick passes a zero-based tick counter to doCountDownTick. Both the natural finish and a
	 * forced stop run doCountDownFinish.
	 */
	class GazeTimer extends CountDownTicker {
		private int currTick;

		void startTickingOnView(long countdownTime, long tickInterval) {
			// Stopping first keeps an earlier countdown from ticking or finishing into the new
			// corner. Resetting currTick makes the ticks count again from zero.
			stop();
			currTick = 0;
			start(countdownTime, tickInterval);
		}

		void stopCountDown() {
			stop();
			// A forced stop is reported as a finished gaze too, so onOneGazeDone comes even when
			// the countdown is cut short.
			doCountDownFinish();
		}

		@Override
		protected void onTicking(long millisUntilFinished) {
			doCountDownTick(currTick);
			currTick++;
		}

		@Override
		protected void onFinishing() {
			doCountDownFinish();
		}
	}

	/**
	 * Use {@link #isEnroll} field carefully.
	 */
	private void doCountDownFinish() {
		if (activity == null) {
			return;
		}
		// During enrollment, the current corner blinks between full and half opacity until it is
		// hidden. Otherwise, only the last gaze swaps its label for the loading bar. Both view
		// changes are posted with runOnUiThread.
		if (isEnroll) {
			if (currGazeCorner != -1) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						TextView cornerView = cornerViewList.get(currGazeCorner);
						cornerView.setText(null);
						//闪烁
						Animation anim = new AlphaAnimation(1.0f, 0.5f);
						anim.setDuration(400);
						anim.setRepeatMode(Animation.REVERSE);
						anim.setRepeatCount(Animation.INFINITE);
						anim.setFillEnabled(false);
						cornerView.startAnimation(anim);
					}
				});
			}
		} else if (isCurrLastGaze) {
			//显示Loading...匹配中
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView cornerView = cornerViewList.get(currGazeCorner);
					cornerView.setVisibility(View.GONE);
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
		// onOneGazeDone is reported after either branch, in every mode.
		if (callback != null) {
			callback.onOneGazeDone();
		}
	}

	/**
	 * 时间滴答，渲染界面
	 * @param tick 当前时刻
	 */
	private void doCountDownTick(int tick) {
		// remaining counts down from myTicks. For example, with 3 ticks the label shows 3, then 2,
		// then 1, and a fourth tick would show nothing.
		int remaining = config.myTicks - tick;
		LOGGER.debug("GazeTimer is ticking at {}", remaining);

		if (config.waveEnhanced) {
			cornerViewList.get(currGazeCorner).setText("");
		} else {
			cornerViewList.get(currGazeCorner).setText(remaining >= 1 ? String.valueOf(remaining) : "");
		}

		// capture a face frame when two ticks remain
		if (remaining == 2 && callback != null) {
			callback.captureFaceFrame();
		}
	}
}
