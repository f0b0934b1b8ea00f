/*
 * Builds a countdown timer inside an inflated sliding drawer and drives it through the states
 * STOP, PLAY and PAUSE. Button clicks call play, pause or stop, which all go through setState, and
 * then report to the optional Callback. setState updates button visibility and the end time, and
 * controls a background TimerThread. That thread posts mUpdateTime each second while running, or
 * mFlashTime every 300 ms while paused, so all view changes happen on the UI thread. While the
 * drawer is closed and the timer is not stopped, the handle title shows the remaining time instead
 * of the caption.
 */
package ru.pelrotix.TrainingNote.ui.view.slidingview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.utils.TextUtils;

/**
 * Countdown timer shown in a sliding drawer. mTime is the configured duration, and mEndTime is
 * the wall-clock moment the countdown reaches zero. The shown value is mEndTime minus now, so it
 * turns negative after zero.
 */
public class SlidingTimer {
    private Context mContext;
    private CustomSlidingDrawer mSlidingDrawer;
    private TextView mTitleText, mTimeText;
    private View mSettingsButton, mPlayButton, mPauseButton, mStopButton;

    /**
     * Text appearance style ids read by applyTheme; the checks against 0 skip applying a style.
     */
    private int mApperanceTitle, mApperanceTitleNegative;
    private int mApperanceTime, mApperanceTimeNegative;

    private TimerThread mTimerThread;
    private Callback mCallback;

    private State mState = State.STOP;
    private long mEndTime;
    /**
     * Wall-clock millis when the last pause began; on resume setState adds the time since then to
     * mEndTime.
     */
    private long mPauseTime;
    private long mTime;

    private final String TIMER_TEXT;

    /**
     * Runs on the UI thread via post. Example: mTime 60000 started at T gives mEndTime T +
     * 60000. At T + 10000 it shows 50000, and at T + 70000 it shows -10000.
     */
    private Runnable mUpdateTime = new Runnable() {
        @Override
        public void run() {
            setTimeText(mEndTime - System.currentTimeMillis());
        }
    };

    /* CONSTRUCTOR */
    public SlidingTimer(Context pContext) {
        super();

        mContext = pContext;
        // Caption shown in the title while the drawer is open; the drawer-open listener puts it
        // back over any time that setTimeText wrote while the drawer was closed.
        TIMER_TEXT = mContext.getString(R.string.sliding_timer_caption);

        // Inflated with a null parent, so the caller takes the drawer from getView and adds it to
        // its own layout.
        mSlidingDrawer = (CustomSlidingDrawer) ((LayoutInflater) pContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_sliding_timer, null);
        mSlidingDrawer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mSlidingDrawer.setClipChildren(true);

        mSlidingDrawer.setOnDrawerOpenListener(new CustomSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                mTitleText.setText(TIMER_TEXT);
                if (mApperanceTitle != 0) {
                    mTitleText.setTextAppearance(mContext, mApperanceTitle);
                }
            }
        });

        mSlidingDrawer.setOnDrawerCloseListener(new CustomSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // Refreshes the title at once instead of waiting up to a second for the next tick.
                // While paused there is no tick, so the time left at the pause is shown.
                if (mState == State.PLAY) {
                    mUpdateTime.run();
                } else if (mState == State.PAUSE) {
                    setTimeText(mEndTime - mPauseTime);
                }
            }
        });

        // init timer views
        mTitleText = (TextView) mSlidingDrawer.findViewById(R.id.txtTimerTitle);
        mTimeText = (TextView) mSlidingDrawer.findViewById(R.id.txtTime);
        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onTimeClick(v);
                }
            }
        });

        mSettingsButton = mSlidingDrawer.findViewById(R.id.btnSettings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // Without a callback the click does nothing, and each menu item only forwards
                    // to the callback.
                    PopupMenu menu = new PopupMenu(mContext, v);
                    menu.inflate(R.menu.timer_settings_menu);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem pMenuItem) {
                            switch (pMenuItem.getItemId()) {
                                case R.id.act_edit_time_execution:
                                    mCallback.onExecutionSettingsClick();
                                    break;

                                case R.id.act_edit_time_exercise:
                                    mCallback.onExerciseSettingsClick();
                                    break;
                            }
                            // Returning false reports the menu click as not consumed.
                            return false;
                        }
                    });
                    menu.show();
                }
            }
        });

        // init other views
        mPlayButton = mSlidingDrawer.findViewById(R.id.btnPlay);
        mPauseButton = mSlidingDrawer.findViewById(R.id.btnPause);
        mStopButton = mSlidingDrawer.findViewById(R.id.btnStop);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state change runs before the callback, so the callback sees the timer
                // already in its new state.
                play();
                if (mCallback != null) {
                    mCallback.onButtonPressed(State.PLAY, v);
                }
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
                if (mCallback != null) {
                    mCallback.onButtonPressed(State.PAUSE, v);
                }
            }
        });

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
                if (mCallback != null) {
                    mCallback.onButtonPressed(State.STOP, v);
                }
            }
        });

        // Styles are applied before setState(STOP), so the first time text, which shows mTime and
        // starts at 0, already has the themed appearance.
        applyTheme(pContext);
        setState(State.STOP);
    }

    /* PUBLIC METHODS */
    public CustomSlidingDrawer getView() {
        return mSlidingDrawer;
    }

    public void expand() {
        mSlidingDrawer.animateOpen();
    }

    public void collaps() {
        mSlidingDrawer.animateClose();
    }

    public void stop() {
        setState(State.STOP);
    }

    public void play() {
        setState(State.PLAY);
    }

    /**
     * setState runs first and either sets mEndTime from mTime or shifts it for the pause. The
     * next line then replaces it, so the countdown starts from pTime.
     */
    public void play(long pTime) {
        setState(State.PLAY);
        mEndTime = System.currentTimeMillis() + pTime;
    }

    public void pause() {
        setState(State.PAUSE);
    }

    /**
     * Unlike stop, this ends the thread and drops it without touching buttons or text; it sets
     * mState directly, so a later play builds a new thread.
     */
    public void stopThread() {
        mState = State.STOP;
        if (mTimerThread != null) {
            mTimerThread.stopTimer();
            mTimerThread = null;
        }
    }

    /**
     * mState keeps the previous state until the last line, so each case compares against the state
     * the timer is leaving.
     */
    public void setState(State pState) {
        switch (pState) {
            case STOP:
                mEndTime = 0;
                mPauseTime = 0;
                mPauseButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);

                // stopTimer only clears a flag, so the thread exits after its current sleep, up to
                // one second later.
                if (mState != State.STOP && mTimerThread != null) {
                    mTimerThread.stopTimer();
                }
                // Because mState still holds the old state here, stopping from PLAY or PAUSE with
                // the drawer closed also writes the full duration into the title.
                setTimeText(mTime);
                break;

            case PLAY:
                mPauseButton.setVisibility(View.VISIBLE);
                mPlayButton.setVisibility(View.GONE);

                if (mState == State.STOP) {
                    // If an old thread still reports running, it is kept and mEndTime is left
                    // unchanged; mState still becomes PLAY below.
                    if (mTimerThread != null && mTimerThread.isRun()) {
                        break;
                    } else {
                        mEndTime = System.currentTimeMillis() + mTime;
                        mTimerThread = new TimerThread();
                        mTimerThread.start();
                    }
                } else if (mState == State.PAUSE) {
                    // Shifts the end by the paused span. Paused at T with mEndTime T + 50000 and
                    // resumed at T + 8000, mEndTime becomes T + 58000, so 50000 still remain.
                    mEndTime += System.currentTimeMillis() - mPauseTime;
                    // On a thread that is already running, start clears the pause flag and
                    // interrupts its sleep, so the first update after resuming comes at once.
                    mTimerThread.start();
                }
                break;

            case PAUSE:
                mPauseTime = System.currentTimeMillis();
                mPauseButton.setVisibility(View.GONE);
                mPlayButton.setVisibility(View.VISIBLE);


                // Only a playing timer's thread is switched to flashing; the thread keeps running
                // while paused.
                if (mState == State.PLAY) {
                    mTimerThread.pauseTimer();
                }
                break;
        }
        mState = pState;
    }

    /**
     * While the timer runs, the new duration is only stored for the next start from STOP, and the
     * shown time does not change.
     */
    public void setTime(long pTime) {
        mTime = pTime;
        if (mState == State.STOP) {
            setTimeText(mTime);
        }
    }

    public long getTime() {
        return mTime;
    }

    public void setCallback(Callback pCallback) {
        mCallback = pCallback;
    }

    /* PRIVATE METHODS */
    private void setTimeText(long pTime) {
        // Visibility is forced back because mFlashTime may have left the text invisible when a
        // pause ended.
        mTimeText.setVisibility(View.VISIBLE);
        // pTime is in milliseconds and turns negative once the end time has passed.
        mTimeText.setText(TextUtils.timeToString(pTime));
        if (pTime < 0) {
            if (mApperanceTime != 0) {
                mTimeText.setTextAppearance(mContext, mApperanceTimeNegative);
            }
        } else {
            if (mApperanceTime != 0) {
                mTimeText.setTextAppearance(mContext, mApperanceTime);
            }
        }

        // The handle title serves as a compact time display only while running or paused with the
        // drawer closed; otherwise it keeps the caption.
        if (mState != State.STOP && !mSlidingDrawer.isOpened()) {
            mTitleText.setText(TextUtils.timeToString(pTime));

            if (pTime < 0) {
                if (mApperanceTitleNegative != 0) {
                    mTitleText.setTextAppearance(mContext, mApperanceTitleNegative);
                }
            } else {
                if (mApperanceTitle != 0) {
                    mTitleText.setTextAppearance(mContext, mApperanceTitle);
                }
            }
        }
    }

    private void applyTheme(Context pContext) {
        // Reads the SlidingTimer attributes from the theme's slidingTimerStyle and falls back to
        // the Light Blue style resource; the color defaults below apply only when neither source
        // sets an attribute.
        TypedArray attrs = pContext.obtainStyledAttributes(null, R.styleable.SlidingTimer,
                R.attr.slidingTimerStyle, R.style.Widget_AppTheme_SlidingTimer_Light_Blue);

        // Indices follow the order of attributes in R.styleable.SlidingTimer
        mSlidingDrawer.findViewById(R.id.handle).setBackgroundColor(
                attrs.getColor(R.styleable.SlidingTimer_timerHandleBackground, Color.BLACK));
        mSlidingDrawer.findViewById(R.id.content).setBackgroundColor(
                attrs.getColor(R.styleable.SlidingTimer_timerPanelBackground, Color.WHITE));
        mSlidingDrawer.findViewById(R.id.separator).setBackgroundColor(
                attrs.getColor(R.styleable.SlidingTimer_timerSeparatorColor, Color.GRAY));

        mApperanceTitle = attrs.getResourceId(R.styleable.SlidingTimer_timerHandleTitleAppearance,
                R.style.TextAppearance_AppTheme_SlidingTimer_TitleText_Light_Blue);
        mApperanceTitleNegative = attrs.getResourceId(R.styleable.SlidingTimer_timerHandleTitleNegativeAppearance,
                R.style.TextAppearance_AppTheme_SlidingTimer_TitleText_Negative_Light_Blue);
        mApperanceTime = attrs.getResourceId(R.styleable.SlidingTimer_timerPanelTimeAppearance,
                R.style.TextAppearance_AppTheme_SlidingTimer_TimeText_Light_Blue);
        mApperanceTimeNegative = attrs.getResourceId(R.styleable.SlidingTimer_timerPanelTimeNegativeAppearance,
                R.style.TextAppearance_AppTheme_SlidingTimer_TimeText_Negative_Light_Blue);
        // The TypedArray must be recycled after the last read.
        attrs.recycle();

        // Only the title is styled here; the time text is styled on each setTimeText call.
        if (mApperanceTitle != 0) {
            mTitleText.setTextAppearance(mContext, mApperanceTitle);
        }
    }

    /* CALLBACK */
    public interface Callback {
        public void onButtonPressed(State pState, View pButton);

        public void onExecutionSettingsClick();

        public void onExerciseSettingsClick();

        public void onTimeClick(View v);
    }

    /* TIMER THREAD */
    private class TimerThread extends Thread {
        /**
         * Volatile because the UI thread writes these flags while the timer thread reads them in
         * its loop.
         */
        private volatile boolean isRun;
        private volatile boolean isPaused;

        /* OVERRIDE THREAD */
        @Override
        public void run() {
            // Each pass posts one update and then sleeps, so the time advances about once a
            // second, and while paused one full on-and-off flash takes 600 ms.
            while (isRun) {
                try {
                    if (!isPaused) {
                        mSlidingDrawer.post(mUpdateTime);
                        TimeUnit.SECONDS.sleep(1);
                    } else { // flash the time while paused
                        mSlidingDrawer.post(mFlashTime);
                        TimeUnit.MILLISECONDS.sleep(300);
                    }
                } catch (InterruptedException e) {
                    // An interrupt from start only cuts the current sleep short; the loop carries
                    // on and checks the flags again.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void start() {
            if (isRun) {
                isPaused = false;
                interrupt();
            } else {
                isRun = true;
                super.start();
            }
        }

        /* PUBLIC METHODS */
        public void stopTimer() {
            isRun = false;
        }

        public void pauseTimer() {
            isPaused = true;
        }

        public boolean isRun() {
            return isRun;
        }
    }

    /**
     * Toggles between VISIBLE and INVISIBLE rather than GONE, so the hidden text keeps its space
     * and the layout does not shift.
     */
    private Runnable mFlashTime = new Runnable() {
        @Override
        public void run() {
            if (mTimeText.getVisibility() == View.VISIBLE) {
                mTimeText.setVisibility(View.INVISIBLE);
            } else {
                mTimeText.setVisibility(View.VISIBLE);
            }
        }
    };

    /* STATE ENUM */
    public enum State {
        STOP, PLAY, PAUSE
    }
}
