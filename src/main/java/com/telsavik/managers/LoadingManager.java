/*
 * Singleton that lays a full-screen overlay, holding a background image and a horizontal progress
 * bar, over the activity's first content child, and fills the bar over a fixed time. showInternal
 * builds the overlay and starts a CountDownTimer, and the timer's end or a dismiss call leads to
 * startHide. startHide animates the bar to full, then fadeOut fades the overlay, and cleanUp
 * removes it and resets the showing and hiding flags so the next show can build again. Without
 * network no overlay is built: CmsManager is told loading finished and the callback fires at once.
 */
package com.telsavik.managers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.candy.match.color.game.R;
import com.kovacnicaCmsLibrary.CmsManager;
import com.kovacnicaCmsLibrary.util.CmsUtils;

public class LoadingManager {

    /**
     * Pixel size of the default display, refreshed by initScreenMetrics on each show and read by
     * loadBackground and the progress bar positioning.
     */
    public static float screenWidth;
    public static float screenHeight;

    /**
     * One shared instance, so the showing and hiding flags guard every caller that shows or
     * dismisses the overlay.
     */
    private static LoadingManager instance;

    private LoadingManager() {
        this.hiding = false;
        this.showing = false;
        this.showImmediately = false;
    }

    public static LoadingManager getInstance() {
        if (instance == null) {
            instance = new LoadingManager();
        }
        return instance;
    }

    /**
     * onDismissed fires when a show is skipped for lack of network and when a hide runs without
     * page-load reporting; the reporting path of dismiss does not call it.
     */
    public interface LoadingCallback {
        void onDismissed();
    }

    private final String loadingTag = "loading_manager_tag";
    private String pageName;

    private ViewGroup rootView;
    private RelativeLayout overlayLayout;
    private ImageView backgroundImage;
    private ProgressBar progressBar;

    private LoadingCallback callback;
    private int progress = 0;
    /**
     * Timer length in milliseconds, and also the progress bar's max once startTimer runs, so
     * progress is counted in milliseconds; with 20 ms ticks, 50 ticks give 1000 of 7000, about 14
     * percent.
     */
    private int maxDuration = 7000;
    private int tickInterval = 20;

    /**
     * showing blocks a second overlay while one is up; hiding lets the hide sequence start only
     * once; cleanUp clears both.
     */
    private boolean hiding = false;
    private boolean showing = false;
    private boolean showImmediately = false;
    private Bitmap bitmap;
    private Activity activity;
    private CountDownTimer timer;

    /**
     * When showImmediately is false nothing is shown and no callback fires; the flag is only
     * stored.
     */
    public void showOptional(Activity activity, String pageName, boolean showImmediately) {
        this.showImmediately = showImmediately;
        if (this.showImmediately) {
            showInternal(activity, pageName);
        }
    }

    public void setCallback(LoadingCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, String pageName) {
        showInternal(activity, pageName);
    }

    private void showInternal(Activity activity, String pageName) {
        this.activity = activity;
        this.pageName = pageName;

        // If the network is up but an overlay is already showing, neither branch runs and the call
        // does nothing.
        if (CmsUtils.isNetworkAvailable(activity) && !showing) {
            showing = true;

            initScreenMetrics(activity);

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            overlayLayout.setOnClickListener(null);
            overlayLayout.setOnTouchListener(null);
            // The tag lets cleanUp find the overlay in rootView before removing it.
            overlayLayout.setTag(loadingTag);

            backgroundImage = new ImageView(activity);
            backgroundImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
            backgroundImage.setOnClickListener(null);
            backgroundImage.setOnTouchListener(null);

            // The max of 100 set here is replaced by maxDuration in startTimer.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // initScreenMetrics must run first, because dpToPx multiplies by the uiScale it
            // computes; for example 30 dp at density 2.0 with uiScale 1.5 gives 90 px.
            final int bottomMargin = dpToPx(activity, 30f);
            params.setMargins(0, 0, 0, bottomMargin);
            progressBar.setLayoutParams(params);

            final int sideMargin = dpToPx(activity, 20f);
            progressBar.setPadding(sideMargin, 0, sideMargin, 0);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));
            progressBar.setOnClickListener(null);
            progressBar.setOnTouchListener(null);
            overlayLayout.addView(backgroundImage);
            overlayLayout.addView(progressBar);

            // The overlay goes into the first child of the content frame, so that child must be a
            // ViewGroup or the cast fails.
            rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.addView(overlayLayout);

            // Posted so the bar has been laid out and getHeight is known; the bar is then placed
            // bottomMargin above the bottom of the screen.
            progressBar.post(new Runnable() {
                public void run() {
                    progressBar.setY(screenHeight - progressBar.getHeight() - bottomMargin);
                }
            });

            // Paired with CmsManager.loadingFinished, which startHide's animation end or the
            // no-network branch calls.
            CmsManager.loadingStarted();
            if (backgroundImage != null) {
                // Background choice: loading_splash if that drawable exists, otherwise android_v,
                // otherwise plain black.
                if (activity != null && activity.getResources().getIdentifier("loading_splash",
                        "drawable", activity.getPackageName()) != 0) {
                    loadBackground("loading_splash");
                } else if (activity != null && activity.getResources().getIdentifier("android_v",
                        "drawable", activity.getPackageName()) != 0) {
                    loadBackground("android_v");
                } else {
                    backgroundImage.setBackgroundColor(Color.parseColor("#000000"));
                }
            }
            startTimer();
        } else if (!CmsUtils.isNetworkAvailable(activity)) {
            CmsManager.loadingFinished();
            if (callback != null) {
                callback.onDismissed();
            }
        }
    }

    /**
     * Scales the bitmap by the larger of the two screen-to-bitmap ratios so it covers both
     * dimensions; a 540x1200 image on a 1080x1920 screen gives ratios 2.0 and 1.6, so it becomes
     * 1080x2400.
     */
    private void loadBackground(String imgRes) {
        bitmap = BitmapFactory.decodeResource(activity.getResources(),
                activity.getResources().getIdentifier(imgRes, "drawable", activity.getPackageName()));
        if (null != bitmap) {
            float scaleW = LoadingManager.screenWidth / bitmap.getWidth();
            float scaleH = LoadingManager.screenHeight / bitmap.getHeight();
            float finalScale = scaleW > scaleH ? scaleW : scaleH;
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * finalScale),
                    (int) (bitmap.getHeight() * finalScale), true);
            backgroundImage.setImageBitmap(bitmap);
        } else {
            backgroundImage.setBackgroundColor(Color.parseColor("#000000"));
        }
    }

    /**
     * Progress grows by tickInterval on each tick rather than by real elapsed time, and onFinish
     * hides without reporting unless a dismiss already started the hide.
     */
    private void startTimer() {
        if (progressBar != null && overlayLayout != null) {
            progressBar.setMax(maxDuration);
            progress = 0;
            timer = new CountDownTimer(maxDuration, tickInterval) {

                @Override
                public void onTick(long millisUntilFinished) {
                    progress += tickInterval;
                    // Keeps progress from being set past the bar's max.
                    if (progress <= maxDuration && progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                }

                @Override
                public void onFinish() {
                    if (!hiding) {
                        startHide(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Metoda koja se poziva za sklanjanje loading ekrana i reporting pageload-a.
     */
    public void dismiss() {
        // Takes the reporting path of startHide, which does not call the callback.
        startHide(true);
    }

    /**
     * Metoda koja se poziva za sklanjanje loading ekrana bez reportinga pageload-a.
     */
    public void dismissWithCallback() {
        // Takes the non-reporting path, which fades out and calls the callback.
        startHide(false);
    }

    /**
     * Runs at most once per show, because hiding stays true until cleanUp, or until fadeOut finds
     * no overlay. The timer is cancelled first so its onFinish cannot start a second hide.
     */
    private void startHide(final boolean reporting) {
        if (!hiding) {
            hiding = true;
            if (timer != null) {
                timer.cancel();
            }
            if (progressBar != null) {
                // Runs the bar from its current value to full over 300 ms before any fading
                // starts.
                final ValueAnimator valueAnimator = ValueAnimator.ofInt(progressBar.getProgress(), progressBar.getMax());
                valueAnimator.setDuration(300L);
                valueAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        valueAnimator.removeAllListeners();
                        // Reporting sends the page load first and waits 500 ms before fading, so
                        // the full bar stays visible that long.
                        if (reporting) {
                            CmsManager.reportPageLoad(activity, pageName);
                            new CountDownTimer(500, 100) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                	fadeOut();
                                }
                            }.start();
                        } else {
                            fadeOut();
                            if (callback != null) {
                                callback.onDismissed();
                            }
                        }
                        // Runs in both branches right after the branch starts, so in the reporting
                        // path it comes before the delayed fade.
                        CmsManager.loadingFinished();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        progressBar.setProgress(value);
                    }
                });
                valueAnimator.start();
            } else {
                // With no progress bar the fade starts at once, and neither loadingFinished nor
                // the callback is reached here.
                fadeOut();
            }
        }

    }

    private void fadeOut() {
        if (overlayLayout != null) {
            // Fades the overlay to alpha 0 over 300 ms; both the end and the cancel of the fade
            // lead to cleanUp.
            overlayLayout.animate().alpha(0).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The listener stays on the view's animator, so it is cleared to keep later
                    // animations of the same view from running cleanUp again.
                    overlayLayout.animate().setListener(null);
                    cleanUp();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cleanUp();
                }
            }).start();
        } else {
            // No overlay was ever built, so there is nothing to fade and the hide ends here.
            hiding = false;
        }
    }

    /**
     * The overlay is hidden before the bitmap is recycled, and the view is removed only if the tag
     * lookup finds it; resetting both flags at the end lets the next show build a new overlay.
     */
    private void cleanUp() {
        overlayLayout.setOnClickListener(null);
        overlayLayout.setOnTouchListener(null);
        overlayLayout.setVisibility(View.GONE);
        if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
        }
        if (rootView == null) {
            rootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }
        if (activity != null && rootView != null) {
            View v = rootView.findViewWithTag(loadingTag);
            if (v != null) {
                rootView.removeView(overlayLayout);
            }
        }
        hiding = false;
        showing = false;
    }

    /**
     * Besides the pixel size, this computes the screen diagonal in inches to pick uiScale; for
     * 1080x1920 at 480 dpi the diagonal is about 2203 px, or 4.6 inches, so uiScale stays 1.
     */
    public void initScreenMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        LoadingManager.screenWidth = display.getWidth();
        LoadingManager.screenHeight = display.getHeight();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenInches = Math.sqrt(((dm.widthPixels * dm.widthPixels) + (dm.heightPixels * dm.heightPixels)))
                / dm.densityDpi;

        uiScale = 1;

        // veci ekrani (tableti) dobijaju veci UI faktor
        if (screenInches > 9) {
            // Above 9 inches UI sizes double, and between 6 and 9 inches they grow by half.
            uiScale *= 2;
        } else if (screenInches > 6) {
            uiScale *= 1.5;
        } else {
            uiScale = 1;
        }
    }

    /**
     * Converts dp to pixels and then applies uiScale; 20 dp at density 3.0 with uiScale 2 gives
     * 120 px.
     */
    private int dpToPx(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm) * uiScale);
    }

    private double screenInches;
    /**
     * uiScale stays 0 until initScreenMetrics runs, so dpToPx returns 0 before that.
     */
    private float uiScale;
}
