package com.mitaza.mbloads.customisedcomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitaza.mbloads.R;

/**
 * A slider that reports onUnlock once when its thumb is dragged to the far end. Let go short of
 * the end, the thumb goes back to the start. Declared in XML; the attributes text, thumb and track
 * (SlideToUnlockView) set the label, the thumb drawable and the track behind it.
 */
public class SlideToUnlock extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    public interface OnUnlockListener {
        void onUnlock();
    }

    /*Widgets*/
    private SeekBar seekBar;

    private OnUnlockListener onUnlockListener;
    /**
     * Set when onUnlock has been fired, so it fires only once until reset().
     */
    private boolean unlocked;
    /**
     * True for a gesture that did not start on the thumb. Such a gesture is swallowed, so tapping
     * the track does not jump the thumb to the end.
     */
    private boolean touchOffThumb;

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slidetounlock_lt, this, true);

        View vBackground = findViewById(R.id.slider_bg);
        TextView tvLabel = (TextView) findViewById(R.id.slider_label);
        seekBar = (SeekBar) findViewById(R.id.slider_seekbar);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideToUnlockView);
        String text = typedArray.getString(R.styleable.SlideToUnlockView_text);
        Drawable thumb = typedArray.getDrawable(R.styleable.SlideToUnlockView_thumb);
        Drawable track = typedArray.getDrawable(R.styleable.SlideToUnlockView_track);
        typedArray.recycle();

        // Attributes that are not given keep what the layout sets.
        if (text != null)
            tvLabel.setText(text);
        if (thumb != null)
            seekBar.setThumb(thumb);
        if (track != null)
            vBackground.setBackground(track);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // The thumb is drawn shifted by the left padding less the thumb offset.
                    Rect bounds = seekBar.getThumb().getBounds();
                    float x = event.getX() - seekBar.getPaddingLeft() + seekBar.getThumbOffset();
                    touchOffThumb = x < bounds.left || x > bounds.right;
                }
                return touchOffThumb;
            }
        });
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        this.onUnlockListener = onUnlockListener;
    }

    /**
     * Puts the thumb back at the start and allows the next unlock.
     */
    public void reset() {
        unlocked = false;
        seekBar.setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() < seekBar.getMax()) {
            seekBar.setProgress(0);
        } else if (!unlocked) {
            unlocked = true;
            if (onUnlockListener != null)
                onUnlockListener.onUnlock();
        }
    }
}
