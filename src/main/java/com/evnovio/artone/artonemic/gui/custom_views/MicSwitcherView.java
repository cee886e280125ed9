/*
 * Custom vertical two-position switch that picks between a telephone microphone and a headset. A
 * thumb view sits at the top (y 0) for STATE_TELEPHONE or near the bottom for STATE_HEADSET; a
 * drag moves it within that range, and on release it animates to the half the finger ended in,
 * then updates the state, swaps the thumb image and notifies the listener. init must run before
 * setState or setEnabled, since it inflates the layout that supplies the thumb and block views
 * those methods use. setState repositions silently, and only a completed drag that changes the
 * state fires the listener.
 */
package com.evnovio.artone.artonemic.gui.custom_views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evnovio.artone.artonemic.R;

public class MicSwitcherView extends RelativeLayout {
    /*
    * Определим состояния переключателя
    * */
    public static final int STATE_HEADSET = 1;
    public static final int STATE_TELEPHONE = 2;

    private View thumb;
    private LinearLayout blockView;
    /**
     * Starts as telephone, so a thumb inflated before any setState call shows the telephone image
     * at the top.
     */
    private int state = STATE_TELEPHONE;

    /**
     * touching is true between a down and an up event and keeps init from moving the thumb
     * mid-drag; downY is the finger's offset from the thumb's top, taken at the down event.
     */
    private boolean enable = false;
    private boolean touching = false;
    private float downY = 0f;

    static {
        // Sets a 100 ms frame delay; this is a static animator setting, so it applies to every
        // animator in the process, not only this view's.
        ObjectAnimator.setFrameDelay(100l);
    }

    public MicSwitcherView(Context context) {
        super(context);
    }

    public MicSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MicSwitcherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * The first call inflates the switch layout into this view, looks up the thumb and attaches
     * the touch handler. Later calls only re-place the thumb, and skip that while a drag is in
     * progress. Ends with the switch enabled.
     */
    public void init() {
        if (thumb == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.mic_switcher, this);
            thumb = findViewById(R.id.thumb);
            thumb.setBackgroundResource(state == STATE_TELEPHONE ? R.drawable.switch_mic_telephone : R.drawable.switch_mic_headset);
            // The headset offset is (height - width) + width / 20 with integer division, e.g.
            // height 300 and width 100 give 200 + 5 = 205.
            thumb.setY(state == STATE_TELEPHONE ? 0 : ((getHeight() - getWidth()) + getWidth() / 20));
            setOnTouchListener(onThumbTouch);
        } else {
            if (!touching) {
                thumb.setBackgroundResource(state == STATE_TELEPHONE ? R.drawable.switch_mic_telephone : R.drawable.switch_mic_headset);
                thumb.setY(state == STATE_TELEPHONE ? 0 : ((getHeight() - getWidth()) + getWidth() / 20));
            }
        }



        blockView = (LinearLayout) findViewById(R.id.block);
        // init always leaves the switch enabled, so a caller that wants it disabled must call
        // setEnabled(false) afterwards.
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling hides the block overlay with alpha 0 and restores the touch handler; disabling
        // shows it at half alpha and removes the handler so drags are ignored.
        enable = enabled;
        blockView.setAlpha(enable ? 0f : 0.5f);
        setOnTouchListener(enable ? onThumbTouch : null);
    }

    /**
     * Default no-op listener, so the touch code can call onChanged without checking whether a
     * listener was set.
     */
    public OnStateChangedListener onStateChangedListener = new OnStateChangedListener() {
        @Override
        public void onChanged(int state) {
        }
    };

    public void setStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    public void setState(int state){
        // Moves and repaints the thumb at once, with no animation and without calling the
        // listener.
        this.state = state;
        thumb.setBackgroundResource(state == STATE_TELEPHONE ? R.drawable.switch_mic_telephone : R.drawable.switch_mic_headset);
        thumb.setY(state == STATE_TELEPHONE ? 0 : ((getHeight() - getWidth()) + getWidth() / 20));
    }

    public int getState() {
        return state;
    }

    public interface OnStateChangedListener {
        public void onChanged(int state);
    }


    // ********************************* Thumb Touch Listener ********************************* //
    private View.OnTouchListener onThumbTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touching = true;
                // In headset state the thumb top sits at height - width, so that amount is taken
                // off to get the offset within the thumb.
                downY = (state == STATE_TELEPHONE) ? event.getY() : (event.getY() - (getHeight() - getWidth()));
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The thumb top (y - downY) must stay strictly between 0 and the headset offset;
                // with height 300, width 100 and downY 20, the finger is followed only for y
                // between 20 and 225. Moves outside that range are not consumed.
                if ((event.getY() < (getHeight() - getWidth()) + ((getWidth() / 20) + downY)) && (event.getY() > (downY + 0))) {
                    thumb.setY(event.getY() - downY);
                } else {
                    // вне допустимого хода ползунка событие не обрабатываем
                    return false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                final int animDuration = 100;
                // The side is chosen by where the finger is lifted, not by the thumb position:
                // with height 300, a lift above y 150 snaps to telephone and anything else to
                // headset.
                if (event.getY() < (getHeight() / 2)) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "y", thumb.getY(), 0);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            thumb.setY((float) animation.getAnimatedValue());
                        }
                    });
                    animator.setDuration(animDuration);
                    animator.start();

                    // The state change waits for the 100 ms animation; if the thumb ends on the
                    // side it started on, nothing is reported.
                    thumb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != STATE_TELEPHONE) {
                                thumb.setBackgroundResource(R.drawable.switch_mic_telephone);
                                state = STATE_TELEPHONE;
                                onStateChangedListener.onChanged(state);
                                // After a change, touches are switched off for 500 ms so a new
                                // drag cannot start right after the switch has been reported.
                                setOnTouchListener(null);
                                thumb.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOnTouchListener(onThumbTouch);
                                    }
                                }, 500);
                            }
                        }
                    }, animDuration);
                } else {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, "y", thumb.getY(), ((getHeight() - getWidth()) + getWidth() / 20));
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            thumb.setY((float) animation.getAnimatedValue());
                        }
                    });
                    animator.setDuration(animDuration);
                    animator.start();

                    thumb.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (state != STATE_HEADSET) {
                                thumb.setBackgroundResource(R.drawable.switch_mic_headset);
                                state = STATE_HEADSET;
                                onStateChangedListener.onChanged(state);
                                setOnTouchListener(null);
                                thumb.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        setOnTouchListener(onThumbTouch);
                                    }
                                }, 500);
                            }
                        }
                    }, animDuration);
                }
                // Cleared at once, before the delayed state change runs.
                touching = false;
            }
            return true;
        }
    };
}
