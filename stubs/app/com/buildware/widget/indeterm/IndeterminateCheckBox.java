/*
 * Stand-in for com.buildware.widget.indeterm.IndeterminateCheckBox, which no package registry
 * serves: a CheckBox with a third, indeterminate state.
 */
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox whose state is true, false or null (indeterminate, shown faded). A click from the
 * indeterminate state checks the box.
 */
public class IndeterminateCheckBox extends CheckBox {

    private boolean indeterminate;

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Boolean getState() {
        return indeterminate ? null : isChecked();
    }

    public void setState(Boolean state) {
        indeterminate = state == null;
        setChecked(Boolean.TRUE.equals(state));
        setAlpha(indeterminate ? 0.5f : 1f);
    }

    @Override
    public void toggle() {
        setState(indeterminate || !isChecked());
    }
}
