/*
 * Provides an EditText that shows a clear icon at its right end while it holds text, and empties
 * itself when the icon is tapped. A text watcher re-checks the icon after each edit, and one
 * initial check runs at construction. onTouchEvent clears the text on ACTION_UP inside the icon's
 * horizontal band, then still passes the event to the base class.
 */
package com.car.control.carlife;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.car.control.R;

public class EditTextWithDel extends EditText{
    private Drawable clearDrawable;
    private Context context;
    public EditTextWithDel(Context context) {
        super(context);
        this.context = context;
        initClearButton();
    }
    public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initClearButton();
    }
    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initClearButton();
    }
    private void initClearButton(){
        clearDrawable = context.getResources().getDrawable(R.drawable.search_clear_unable);
        addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
            }
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        updateClearIcon();
    }
    /**
     * Clearing through the icon triggers afterTextChanged, which calls this again and removes the
     * icon.
     */
    private void updateClearIcon() {
        if (length() > 0)
            setCompoundDrawablesWithIntrinsicBounds(null, null, clearDrawable, null);	
        else 
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The band lies between the right padding and the icon's left edge. For example, with
            // width 400, right padding 10 and total right padding 50, x must fall between 350 and
            // 390. With no icon shown, both bounds are equal, so nothing is cleared.
            boolean isInnerWidth =
                    (event.getX() > (getWidth() - getTotalPaddingRight())) &&
                    (event.getX() < (getWidth() - getPaddingRight()));
            if (isInnerWidth) 
                setText("");
        }
        return super.onTouchEvent(event);
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
