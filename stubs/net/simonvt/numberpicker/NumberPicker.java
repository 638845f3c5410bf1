// Stand-in for Simon Vig Therkildsen's NumberPicker backport (net.simonvt.numberpicker, served
// only as an apklib without setEnabledEdition): android.widget.NumberPicker does the work; the
// library's own Formatter and OnValueChangeListener types are bridged onto the platform's.
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NumberPicker extends android.widget.NumberPicker {

    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFormatter(final Formatter formatter) {
        if (formatter == null) {
            super.setFormatter((android.widget.NumberPicker.Formatter) null);
            return;
        }
        super.setFormatter(new android.widget.NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatter.format(value);
            }
        });
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        if (listener == null) {
            super.setOnValueChangedListener((android.widget.NumberPicker.OnValueChangeListener) null);
            return;
        }
        super.setOnValueChangedListener(new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * false keeps the picker's text field from taking focus, so nothing can be typed into it
     * (the wheel and its buttons still work); true lets it take focus again.
     */
    public void setEnabledEdition(boolean enabled) {
        if (enabled) {
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        } else {
            View focused = findFocus();
            if (focused != null && focused != this) {
                focused.clearFocus();
            }
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }
}
