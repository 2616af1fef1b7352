/*
 * Tints the status bar for every activity that extends this class, and offers static helpers that
 * restyle an activity's action bar, show a one-button alert and rebuild the options menu. onCreate
 * stores a default title in a shared static field. The action bar helpers fall back to that title
 * when none is given. All setActionBarMidtitleAndUpIndicator overloads end in the four-argument
 * form, which uses R.drawable.back as the up icon unless another is passed.
 */
package com.car.control;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Provides base implementations for doing things such as tinting the status bar.
 */
public class BaseActivity extends Activity {

    /**
     * Every onCreate writes this field, so it holds the tab_preview string from the most recently
     * created activity. It stays null until the first one runs.
     */
    public static String DEFAULT_TITLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while tinting is only logged, so the activity is still created and the
        // status bar keeps its colour.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.photo_color));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        DEFAULT_TITLE = getString(R.string.tab_preview);

    }

    public static void setActionBarMidtitleAndUpIndicator(Activity context, String midtitle) {
        setActionBarMidtitleAndUpIndicator(context, midtitle, R.drawable.back);

    }

    /**
     * The View overloads cast the view's context to Activity. The view's context must therefore be
     * the activity itself, or a ClassCastException is thrown.
     */
    public static void setActionBarMidtitleAndUpIndicator(View view, String midtitle) {
        setActionBarMidtitleAndUpIndicator((Activity)view.getContext(), midtitle, R.drawable.back);

    }

    public static void setActionBarMidtitleAndUpIndicator(View view, int midtitleId) {
        setActionBarMidtitleAndUpIndicator((Activity)view.getContext(),
                view.getContext().getString(midtitleId), R.drawable.back);
    }

    /**
     * A negative titleId leaves the title to the default one.
     */
    public static void setActionBarMidtitleAndUpIndicator(View view, int midtitleId, int titleId) {
        // For example, a titleId of -1 yields null here, and the four-argument form then shows
        // DEFAULT_TITLE.
        String title = titleId >= 0 ? view.getContext().getString(titleId) : null;
        setActionBarMidtitleAndUpIndicator((Activity)view.getContext(),
                view.getContext().getString(midtitleId), title, R.drawable.back);
    }

    public static void setActionBarMidtitleAndUpIndicator(Activity context, String midtitle, String title) {
        setActionBarMidtitleAndUpIndicator(context, midtitle, title, R.drawable.back);
    }

    /**
     * Passes a null title, so DEFAULT_TITLE is used. A resId of -1 keeps the platform's own up
     * icon.
     */
    public static void setActionBarMidtitleAndUpIndicator(Activity context, String midtitle,
            int resId) {
        setActionBarMidtitleAndUpIndicator(context, midtitle, null, resId);
    }

    /**
     * Set ActionBar with custom back icon if you don't use R.drawable.back
     */
    public static void setActionBarMidtitleAndUpIndicator(Activity context, String midtitle,
            String title, int resId) {
        final ActionBar actionBar = context.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setHomeAsUpIndicator exists only from API 18. On older releases, or when resId is
        // negative, the default up arrow stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && resId > -1) {
            actionBar.setHomeAsUpIndicator(resId);
        }
        title = title != null ? title : DEFAULT_TITLE;
        // If both the given title and DEFAULT_TITLE are null, the action bar keeps the title it
        // already had.
        if (title != null) {
            actionBar.setTitle(title);
        }
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        TextView textView = new TextView(context);
        textView.setText(midtitle);
        textView.setTextColor(context.getResources().getColor(R.color.text_color));
        // getDimension already returns pixels for the current density, so the size is applied in
        // raw pixels to avoid scaling it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.content_text_size));
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        actionBar.setCustomView(textView, layout);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Unlike the helpers above, this does nothing when the context is not an Activity or the
     * activity has no action bar.
     */
    public static void setActionBarTitle(View view, String title) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            ActionBar actionBar = ((Activity)context).getActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    public static void resetActionBar(Activity context) {
        resetActionBar(context, 0);
    }

    /**
     * Undoes setActionBarMidtitleAndUpIndicator: it turns off the up arrow and the custom middle
     * title and rebuilds the menu. A title of 0, as the one-argument overload passes, leaves the
     * current title unchanged.
     */
    public static void resetActionBar(Activity context, int title) {
        context.invalidateOptionsMenu();
        ActionBar actionBar = context.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        if (title != 0) {
            actionBar.setTitle(title);
        }
        actionBar.setDisplayShowCustomEnabled(false);
    }

    public static void invalidateOptionsMenu(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            ((Activity)context).invalidateOptionsMenu();
        }
    }

    public static void simpleAlertDialog(Context context, int resId){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Styling is applied after show(), when the dialog's views have been created.
        ControlUtils.styleDialog(dialog);
    }

}
