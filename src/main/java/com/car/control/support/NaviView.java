/*
 * Builds a reusable navigation bar. The constructors that take an AttributeSet read XML attributes
 * into fields, inflate one fixed layout and hide the optional middle and right widgets. They then
 * show at most one middle and one right widget, chosen by the middle and right type values. Clicks
 * on the shown widgets come back to this view's onClick, which forwards them by view id to the
 * single NaviViewListener set through setCallback. The later text setters reuse the stored type
 * values, so they only change the widget that construction picked.
 */
package com.car.control.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.car.control.R;

/**
 * Description: 自定义导航栏，用于实现少数几种常用风格的导航栏的复用。
 */
public class NaviView extends LinearLayout implements View.OnClickListener {
    /**
     * When true (the attribute default), the bar uses the return icon and the configured
     * background colour; when false, it uses the other return icon, a transparent background and
     * white left text.
     */
    private boolean defaultStyle;
    // 默认背景颜色、中间标题颜色
    private int backgroundColor, middleTextColor;
    // 左侧文字、右侧类型、右侧文字、中间标题类型、中间标题、右侧文字颜色、右侧图标
    private String leftText = "";
    /**
     * Selects the right-hand widget: 1 image, 2 button, 3 plain text, 4 page layout; any other
     * value, including the default 0, shows none of them.
     */
    private int rightType = 0;
    private String rightText = "";
    /**
     * Selects the title widget: 1 is centred text without a click listener, 2 is the clickable
     * middle layout; any other value leaves both hidden.
     */
    private int middleType = 0;
    private String middleText = "";
    private int rightTextColor;
    private Drawable rightIcon = null;
    private LayoutInflater inflater = null;
    private View rootView = null;
    private NaviViewListener callback = null;
    private LinearLayout.LayoutParams layoutParams = null;

    /**
     * Description: 根布局
     */
    private RelativeLayout rootLayout = null;
    /**
     * Description: 左侧按钮 图标+文字
     */
    private LinearLayout leftLayout = null;
    private ImageView leftImage = null;
    private TextView leftTextView = null;
    /**
     * Description: 中间标题布局，含有标题栏、中间按钮
     */
    private RelativeLayout middleLayout = null;
    private TextView middleTextView = null;
    private TextView centerTextView = null;
    /**
     * Description: 右边控件，包括按钮、文字、图片、翻页
     */
    private TextView rightButton = null;
    private TextView rightPageText = null;
    private TextView rightTextView = null;
    private ImageView rightImage = null;
    private LinearLayout rightPageLayout = null;

    /**
     * Builds no child views; only the constructors that take an AttributeSet read attributes and
     * inflate the bar.
     */
    public NaviView(Context context) {
        super(context);
    }

    public NaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs);
        this.initView(context);
    }

    public NaviView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.readAttributes(context, attrs);
        this.initView(context);
    }

    @RequiresApi(api = 21)
    public NaviView(Context context, AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.readAttributes(context, attrs);
        this.initView(context);
    }

    /**
     * 读取属性
     *
     * @param context
     * @param attrs
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Each numeric index below is a position in the obtained NaviView styleable array, and the
        // second argument is the value used when the attribute is absent. Both type fields
        // therefore default to 0, so no right or middle widget is shown by default. Unset string
        // attributes come back as null and replace the empty-string field defaults.
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.NaviView);
        this.defaultStyle = typeArray.getBoolean(1, true);
        this.leftText = typeArray.getString(2);
        this.rightType = typeArray.getInt(7, 0);
        this.rightText = typeArray.getString(8);
        this.middleType = typeArray.getInt(3, 0);
        this.middleText = typeArray.getString(4);
        this.rightTextColor = typeArray.getColor(9, 0xff000000);
        this.rightIcon = typeArray.getDrawable(6);
        this.middleTextColor = typeArray.getColor(5, 0xff000000);
        this.backgroundColor = typeArray.getColor(0, 0xffffffff);
        // The TypedArray is recycled only after every value has been copied into fields; nothing
        // reads it afterwards.
        typeArray.recycle();
        this.layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Must run after readAttributes, since it reads defaultStyle, the type fields, the texts, the
     * colours, the icon and the layoutParams that method sets.
     */
    private void initView(Context context) {
        this.inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so its own root parameters are dropped; the
        // addView at the end supplies the full-width, wrap-height parameters built in
        // readAttributes instead.
        this.rootView = this.inflater.inflate(R.layout.navi_view_layout, null, false);
        this.rootLayout = (RelativeLayout) this.rootView.findViewById(R.id.rl_naviview_root);
        this.leftLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_naviview_left);
        this.leftLayout.setOnClickListener(this);
        this.leftImage = (ImageView) this.rootView.findViewById(R.id.iv_naviview_left_img);
        this.leftTextView = (TextView) this.rootView.findViewById(R.id.tv_naviview_left_txt);
        this.middleLayout = (RelativeLayout) this.rootView.findViewById(R.id.rl_naviview_middle);
        // Every optional widget starts INVISIBLE, which keeps its space in the layout; the type
        // checks below then make at most one middle and one right widget visible.
        this.middleLayout.setVisibility(INVISIBLE);
        this.middleTextView = (TextView) this.rootView.findViewById(R.id.tv_naviview_middle_txt);
        this.centerTextView = (TextView) this.rootView.findViewById(R.id.tv_naviview_center_txt);
        this.centerTextView.setVisibility(INVISIBLE);
        this.rightButton = (TextView) this.rootView.findViewById(R.id.tv_naviview_right_button);
        this.rightButton.setVisibility(INVISIBLE);
        this.rightTextView = (TextView) this.rootView.findViewById(R.id.tv_naviview_right_txt);
        this.rightTextView.setVisibility(INVISIBLE);
        this.rightPageText = (TextView) this.rootView.findViewById(R.id.tv_naviview_right_pagetxt);
        this.rightImage = (ImageView) this.rootView.findViewById(R.id.iv_naviview_right_img);
        this.rightImage.setVisibility(INVISIBLE);
        this.rightPageLayout = (LinearLayout) this.rootView.findViewById(R.id.ll_naviview_right_page);
        this.rightPageLayout.setVisibility(INVISIBLE);
        if (defaultStyle) {
            this.leftImage.setImageResource(R.drawable.nav_icon_return);
            this.rootLayout.setBackgroundColor(this.backgroundColor);
        } else {
            this.leftImage.setImageResource(R.drawable.community_subject_icon_return);
            this.rootLayout.setBackgroundResource(R.color.transparent);
            this.leftTextView.setTextColor(0xffffffff);
        }
        this.leftTextView.setText(leftText);
        // Example: rightType 3 shows rightTextView with rightText and rightTextColor and registers
        // this view as its listener, so a tap reaches callback.onRightClick.
        if (this.rightType != 0) {
            if (this.rightType == 1) {
                // A missing icon attribute leaves the image's layout-defined drawable in place,
                // but the image is still shown.
                if (this.rightIcon != null) {
                    this.rightImage.setImageDrawable(this.rightIcon);
                }
                this.rightImage.setVisibility(VISIBLE);
                this.rightImage.setOnClickListener(this);
            } else if (this.rightType == 2) {
                this.rightButton.setVisibility(VISIBLE);
                this.rightButton.setText(this.rightText);
                this.rightButton.setTextColor(this.rightTextColor);
                this.rightButton.setOnClickListener(this);
            } else if (this.rightType == 3) {
                this.rightTextView.setVisibility(VISIBLE);
                this.rightTextView.setText(this.rightText);
                this.rightTextView.setTextColor(this.rightTextColor);
                this.rightTextView.setOnClickListener(this);
            } else if (this.rightType == 4) {
                this.rightPageLayout.setVisibility(VISIBLE);
                // For type 4 the text goes into rightPageText, while the click listener sits on
                // the surrounding rightPageLayout.
                this.rightPageText.setText(this.rightText);
                this.rightPageText.setTextColor(this.rightTextColor);
                this.rightPageLayout.setOnClickListener(this);
            }
        }
        if (this.middleType != 0) {
            if (this.middleType == 1) {
                // Type 1 gets no click listener, so it never produces onMiddleClick.
                this.centerTextView.setVisibility(VISIBLE);
                this.centerTextView.setText(this.middleText);
                this.centerTextView.setTextColor(this.middleTextColor);
            } else if (this.middleType == 2) {
                this.middleLayout.setVisibility(VISIBLE);
                this.middleTextView.setText(this.middleText);
                this.middleTextView.setTextColor(this.middleTextColor);
                this.middleLayout.setOnClickListener(this);
            }
        }
        this.addView(rootView, this.layoutParams);
    }

    public void setCallback(NaviViewListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // With no callback set, every click is ignored. All four right-side widgets report through
        // onRightClick, so a listener tells them apart only by the id of v.
        if (this.callback != null) {
            if (v.getId() == R.id.ll_naviview_left) {
                this.callback.onLeftClick(v);
            } else if (v.getId() == R.id.rl_naviview_middle) {
                this.callback.onMiddleClick(v);
            } else if (v.getId() == R.id.tv_naviview_right_button) {
                this.callback.onRightClick(v);
            } else if (v.getId() == R.id.tv_naviview_right_txt) {
                this.callback.onRightClick(v);
            } else if (v.getId() == R.id.ll_naviview_right_page) {
                this.callback.onRightClick(v);
            } else if (v.getId() == R.id.iv_naviview_right_img) {
                this.callback.onRightClick(v);
            }
        }
    }

    /**
     * A null text is ignored, and the colour stays whatever initView set.
     */
    public void setLeftText(String leftText) {
        if (leftText != null) {
            this.leftTextView.setText(leftText);
        }
    }

    /**
     * 设置左侧文字
     */
    public void setLeftText(String text, int color) {
        // A null text leaves both the text and the colour unchanged.
        if (text != null) {
            this.leftTextView.setText(text);
            this.leftTextView.setTextColor(color);
        }
    }

    /**
     * 设置中间标题
     */
    public void setMiddleTxt(String text, int color) {
        // Changes only the title widget chosen by middleType and never its visibility; with a
        // middleType other than 1 or 2 nothing happens.
        if (text != null) {
            if (middleType == 1) {
                this.centerTextView.setText(text);
                this.centerTextView.setTextColor(color);
            } else if (middleType == 2) {
                this.middleTextView.setText(text);
                this.middleTextView.setTextColor(color);
            }
        }
    }

    /**
     * 设置右侧文字
     */
    public void setRightTxt(String text) {
        // Unlike the left setters, this passes null through; with rightType 1 (image) or 0,
        // nothing changes.
        if (rightType == 2) {
            this.rightButton.setText(text);
        } else if (rightType == 3) {
            this.rightTextView.setText(text);
        } else if (rightType == 4) {
            this.rightPageText.setText(text);
        }
    }

    /**
     * 设置右侧文字
     */
    public void setRightTxt(String text, int color) {
        // Uses the same widget selection as setRightTxt(String) and also applies the colour.
        if (rightType == 2) {
            this.rightButton.setText(text);
            this.rightButton.setTextColor(color);
        } else if (rightType == 3) {
            this.rightTextView.setText(text);
            this.rightTextView.setTextColor(color);
        } else if (rightType == 4) {
            this.rightPageText.setText(text);
            this.rightPageText.setTextColor(color);
        }
    }
}
