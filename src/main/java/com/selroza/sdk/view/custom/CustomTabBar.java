/*
 * A horizontal bar of up to five text tabs with one indicator view that slides under the selected
 * tab. The constructor inflates the layout and loads default colors and sizes, and initTabBar then
 * copies the labels, looks up the child views and styles tab 1 as selected. onMeasure records the
 * bar width, and a one-shot layout listener uses it to size the indicator and centre it under tab
 * 1. onClick (taps or simulateTabClick) and onSelect (0-based positions from outside) share
 * mCurrentIndex and parentViewWidth. Both restyle the labels through changeState, notify the
 * listener and animate the indicator's translationX between the old and new tab offsets.
 */
package com.selroza.sdk.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selroza.sdk.util.DimensionUtil;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.viewanimator.ViewAnimator;

/**
 * Registers itself as the click listener of all five tab containers in findView, so every tap
 * arrives in onClick, which tells the tabs apart by resolved resource id.
 */
public class CustomTabBar extends LinearLayout implements View.OnClickListener {
    private static String TAG = "CustomTabBar";

    private View view;
    private TextView tabTv1;
    private TextView tabTv2;
    private TextView tabTv3;
    private TextView tabTv4;
    private TextView tabTv5;
    private View tabIv1;
    private FrameLayout tabbar_fl;
    private Context mContext;
    private OnTabCLickListener onTabCLickListener;
    /**
     * Number of visible tabs, set only by initTabBar. The indicator margin and offset formulas
     * divide by twice this value, so it must be set before a click, a selection or the first
     * layout pass.
     */
    private int mTabSize;
    /**
     * Width from the most recent width measure spec. It is the basis for the indicator's left
     * margin and for every tab offset.
     */
    private int parentViewWidth;
    private int mTextColor;
    private int mSelectedTextColor;
    /**
     * Both text sizes are in pixels and are always applied with COMPLEX_UNIT_PX, so they are not
     * scaled again as sp.
     */
    private float mSelectTextSize;
    private float mTextSize;
    private int tab_background;
    private Drawable mDrawable;
    /**
     * Indicator width in pixels. When it is zero, the layout listener sizes the indicator to tab
     * 1's label width instead.
     */
    private float mTabIndicatorWidth;
    /**
     * Distance from the bar's left edge to the indicator when tab 1 is selected. Slides are
     * applied as translationX on top of this margin.
     */
    private int leftMargin;


    /**
     * Only stores the colors. Labels take them the next time initView or changeState runs, so call
     * this before initTabBar or expect the old colors to stay until the selection changes.
     */
    public void setTextColor(int selectColor, int unSelectColor) {
        mTextColor = unSelectColor;
        mSelectedTextColor = selectColor;

    }

    private RelativeLayout tabLl1;
    private RelativeLayout tabLl2;
    private RelativeLayout tabLl3;
    private RelativeLayout tabLl4;
    private RelativeLayout tabLl5;
    /**
     * Slot i holds the label for tab i+1. Slots beyond the tab count stay null.
     */
    private String mTexts[] = new String[5];
    /**
     * One-based selected tab, from 1 to 5. It starts at 1 to match initView, which styles tab 1 as
     * selected.
     */
    private int mCurrentIndex = 1;
    /**
     * translationX values in pixels of the indicator before and after a selection change. They
     * feed the slide animation.
     */
    private int xAfterCoordiname;
    private int xPreCoordinate;
    /**
     * True only while onClick runs, including during its listener callback. onSelect returns at
     * once while it is set, so a selection triggered from inside that callback does not repeat the
     * restyle and animation.
     */
    private boolean clickFlag = false;
    private boolean showIndicator =  true;
    private Boolean isShowCount;

    /**
     * Delegates with null attributes, so it gets the same inflation and defaults as the
     * two-argument constructor.
     */
    public CustomTabBar(Context context) {
        this(context, null);
    }


    /**
     * This constructor, also reached from the one-argument one, inflates the layout and loads the
     * default colors, 12dp text sizes, 36dp indicator width and indicator drawable. With the
     * three-argument constructor, view stays null and findView finds nothing.
     */
    public CustomTabBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        view = LayoutInflater.from(context).inflate(MResource.getIdByName(context,"layout","wancms_custom_tabbar"), this, true);
        this.mTextColor = context.getResources().getColor(MResource.getIdByName(context,"color","common_primary_text_m"));
        this.mSelectedTextColor = context.getResources().getColor(MResource.getIdByName(context,"color","green3"));
        this.tab_background = context.getResources().getColor(MResource.getIdByName(context,"color","tranparent"));
        this.mTextSize = DimensionUtil.dip2px(context, 12.0F);
        this.mSelectTextSize = DimensionUtil.dip2px(context, 12.0F);
        this.mTabIndicatorWidth = DimensionUtil.dip2px(context, 36.0F);
        this.mDrawable = context.getResources().getDrawable(MResource.getIdByName(context,"drawable","wancms_indicator_green"));
        this.isShowCount = false;
        this.showIndicator = true;
    }

    public CustomTabBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Must run before any click, onSelect or simulateTabClick, because the child view fields are
     * only assigned in findView. Later style setters such as setTabImg and setTextColor only show
     * up if called before this.
     */
    public void initTabBar(TabPropBean tabPropBean) {
        mTabSize = tabPropBean.tab_size;
        Log.e("gmh", "prop = " + tabPropBean);
        // Counts 1 to 4 copy that many labels. Any other count, including 0 or negative values,
        // falls to the last branch and copies all five.
        if (mTabSize == 1) {
            mTexts[0] = tabPropBean.tab_text1;
        } else if (mTabSize == 2) {
            mTexts[0] = tabPropBean.tab_text1;
            mTexts[1] = tabPropBean.tab_text2;
        } else if (mTabSize == 3) {
            mTexts[0] = tabPropBean.tab_text1;
            mTexts[1] = tabPropBean.tab_text2;
            mTexts[2] = tabPropBean.tab_text3;
        } else if (mTabSize == 4) {
            mTexts[0] = tabPropBean.tab_text1;
            mTexts[1] = tabPropBean.tab_text2;
            mTexts[2] = tabPropBean.tab_text3;
            mTexts[3] = tabPropBean.tab_text4;
        } else {
            mTexts[0] = tabPropBean.tab_text1;
            mTexts[1] = tabPropBean.tab_text2;
            mTexts[2] = tabPropBean.tab_text3;
            mTexts[3] = tabPropBean.tab_text4;
            mTexts[4] = tabPropBean.tab_text5;
        }
        // findView has to come first because initView dereferences the views it assigns.
        findView();
        initView();
    }

    /**
     * Resolves all five tab containers, their labels, the indicator and the frame by resource
     * name, and registers the click handler. It then defers the indicator sizing until layout,
     * when the label width and parentViewWidth are known.
     */
    private void findView() {
        if (view != null) {
            tabbar_fl = view.findViewById(MResource.getIdByName(mContext,"id","tabbar_fl"));
            tabLl1 = view.findViewById(MResource.getIdByName(mContext,"id","tab_ll_1"));
            tabLl1.setOnClickListener(this);
            tabLl2 = view.findViewById(MResource.getIdByName(mContext,"id","tab_ll_2"));
            tabLl2.setOnClickListener(this);
            tabLl3 = view.findViewById(MResource.getIdByName(mContext,"id","tab_ll_3"));
            tabLl3.setOnClickListener(this);
            tabLl4 = view.findViewById(MResource.getIdByName(mContext,"id","tab_ll_4"));
            tabLl4.setOnClickListener(this);
            tabLl5 = view.findViewById(MResource.getIdByName(mContext,"id","tab_ll_5"));
            tabLl5.setOnClickListener(this);
            tabTv1 = view.findViewById(MResource.getIdByName(mContext,"id","tab_tv_1"));
            tabTv2 = view.findViewById(MResource.getIdByName(mContext,"id","tab_tv_2"));
            tabTv3 = view.findViewById(MResource.getIdByName(mContext,"id","tab_tv_3"));
            tabTv4 = view.findViewById(MResource.getIdByName(mContext,"id","tab_tv_4"));
            tabTv5 = view.findViewById(MResource.getIdByName(mContext,"id","tab_tv_5"));
            tabIv1 = view.findViewById(MResource.getIdByName(mContext,"id","tab_iv_1"));
            if (!showIndicator) {
                tabIv1.setVisibility(GONE);
            }

            // Runs after the first layout pass, when onMeasure has already stored parentViewWidth
            // and tab 1's label has a measured width.
            tabTv1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // 移除监听器，以避免多次回调
                    tabTv1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int width = 0;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabIv1.getLayoutParams();
                    // With equal-width tabs, the margin (width - tabs * indicatorWidth) / (tabs *
                    // 2) centres the indicator in tab 1. For example, width 1080, 3 tabs and a 108
                    // px indicator give (1080 - 324) / 6 = 126, so the indicator spans 126 to 234
                    // around the tab centre at 180.
                    if (mTabIndicatorWidth == 0) {
                        width = tabTv1.getWidth();
                        leftMargin = (parentViewWidth - (mTabSize * tabTv1.getWidth())) / (mTabSize * 2);
                    }else {
                        width = (int) mTabIndicatorWidth;
                        leftMargin = (int) (parentViewWidth - mTabSize * mTabIndicatorWidth) / (mTabSize * 2);
                    }
                    params.width = width;
                    params.leftMargin = leftMargin;

                    tabIv1.setLayoutParams(params);
                }
            });
        }
    }


    /**
     * Applies the background, base text sizes and the selected style for tab 1. It hides the
     * containers beyond mTabSize and sets labels and colors for the tabs that remain visible.
     */
    private void initView() {
        tabbar_fl.setBackgroundColor(tab_background);
        tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        // Tab 1 is bolded before the count check, so this happens even when the count branch below
        // returns early.
        tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        if (mTabSize == 1) {
            tabLl2.setVisibility(GONE);
            tabLl3.setVisibility(GONE);
            tabLl4.setVisibility(GONE);
            tabLl5.setVisibility(GONE);
            tabIv1.setBackground(mDrawable);
            tabTv1.setText(mTexts[0]);
            tabTv1.setTextColor(mSelectedTextColor);
        } else if (mTabSize == 2) {
            tabLl3.setVisibility(GONE);
            tabLl4.setVisibility(GONE);
            tabLl5.setVisibility(GONE);
            tabIv1.setBackground(mDrawable);
            tabTv1.setText(mTexts[0]);
            tabTv2.setText(mTexts[1]);
            tabTv1.setTextColor(mSelectedTextColor);
            tabTv2.setTextColor(mTextColor);
        } else if (mTabSize == 3) {
            tabLl4.setVisibility(GONE);
            tabLl5.setVisibility(GONE);
            tabIv1.setBackground(mDrawable);
            tabTv1.setText(mTexts[0]);
            tabTv2.setText(mTexts[1]);
            tabTv3.setText(mTexts[2]);
            tabTv1.setTextColor(mSelectedTextColor);
            tabTv2.setTextColor(mTextColor);
            tabTv3.setTextColor(mTextColor);
        } else if (mTabSize == 4) {
            tabLl5.setVisibility(GONE);
            tabIv1.setBackground(mDrawable);
            tabTv1.setText(mTexts[0]);
            tabTv2.setText(mTexts[1]);
            tabTv3.setText(mTexts[2]);
            tabTv4.setText(mTexts[3]);
            tabTv1.setTextColor(mSelectedTextColor);
            tabTv2.setTextColor(mTextColor);
            tabTv3.setTextColor(mTextColor);
            tabTv4.setTextColor(mTextColor);
        } else if (mTabSize == 5) {
            tabIv1.setBackground(mDrawable);
            tabTv1.setText(mTexts[0]);
            tabTv2.setText(mTexts[1]);
            tabTv3.setText(mTexts[2]);
            tabTv4.setText(mTexts[3]);
            tabTv5.setText(mTexts[4]);
            tabTv1.setTextColor(mSelectedTextColor);
            tabTv2.setTextColor(mTextColor);
            tabTv3.setTextColor(mTextColor);
            tabTv4.setTextColor(mTextColor);
            tabTv5.setTextColor(mTextColor);
        } else {
            // A count outside 1 to 5 stops here. Labels, colors, indicator drawable and container
            // visibility stay as inflated, and tab 1 keeps the base text size.
            return;
        }
        // Tab 1 starts selected, so it gets the selected size after all labels received the base
        // size above.
        tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
    }


    @Override
    public void onClick(View v) {
        // Raised before the listener is called and cleared at the end, which blocks onSelect for
        // the duration of this method.
        clickFlag = true;
        // The offset of tab n is width / (tabs * 2) * (2n - 2), which is (n - 1) tab widths. For
        // example, width 1080 and 3 tabs give 180 * 0, 2 and 4, so offsets 0, 360 and 720. The
        // value is computed before the index changes so that it captures the old tab. Integer
        // division truncates, so width 1000 gives 166 * 4 = 664 for tab 3.
        xPreCoordinate = parentViewWidth / (mTabSize * 2) * ((mCurrentIndex * 2) - 2);

        int id = v.getId();
        // Ids are resolved by name on each click. A view matching none of the five leaves
        // mCurrentIndex unchanged, but the restyle and callback below still run.
        if (id == MResource.getIdByName(mContext,"id","tab_ll_1")) {
            mCurrentIndex = 1;
        } else if (id == MResource.getIdByName(mContext,"id","tab_ll_2")) {
            mCurrentIndex = 2;
        } else if (id == MResource.getIdByName(mContext,"id","tab_ll_3")) {
            mCurrentIndex = 3;
        } else if (id == MResource.getIdByName(mContext,"id","tab_ll_4")) {
            mCurrentIndex = 4;
        } else if (id == MResource.getIdByName(mContext,"id","tab_ll_5")) {
            mCurrentIndex = 5;
        }
        // Restyling happens before the listener call, so the callback sees the new selection
        // already drawn. The listener is also called when the tapped tab was already selected.
        changeState();

        if (onTabCLickListener != null) {
            onTabCLickListener.onTabClick(mCurrentIndex);
        }
        xAfterCoordiname = parentViewWidth / (mTabSize * 2) * ((mCurrentIndex * 2) - 2);
        Log.e("gmh", "xPreCoordinate" + xPreCoordinate + "xAfterCoordiname" + xAfterCoordiname);

        // Tapping the already selected tab gives equal offsets, so no animation starts. The slide
        // runs from the old offset to the new one over 150 ms.
        if (xPreCoordinate != xAfterCoordiname) {
            ViewAnimator.animate(tabIv1)
                    .translationX(xPreCoordinate, xAfterCoordiname)
                    .duration(150)
                    .start();
        }
        clickFlag = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        parentViewWidth = widthSize;

    }

    /**
     * Gives the label at mCurrentIndex the selected color, size and bold face, and resets all
     * other four labels to the base style, including hidden ones.
     */
    private void changeState() {
        switch (mCurrentIndex) {
            case 1:
                tabTv1.setTextColor(mSelectedTextColor);
                tabTv2.setTextColor(mTextColor);
                tabTv3.setTextColor(mTextColor);
                tabTv4.setTextColor(mTextColor);
                tabTv5.setTextColor(mTextColor);
                tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tabTv2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv4.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv5.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 2:
                tabTv1.setTextColor(mTextColor);
                tabTv2.setTextColor(mSelectedTextColor);
                tabTv3.setTextColor(mTextColor);
                tabTv4.setTextColor(mTextColor);
                tabTv5.setTextColor(mTextColor);
                tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tabTv3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv4.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv5.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 3:
                tabTv1.setTextColor(mTextColor);
                tabTv2.setTextColor(mTextColor);
                tabTv3.setTextColor(mSelectedTextColor);
                tabTv4.setTextColor(mTextColor);
                tabTv5.setTextColor(mTextColor);
                tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tabTv4.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv5.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 4:
                tabTv1.setTextColor(mTextColor);
                tabTv2.setTextColor(mTextColor);
                tabTv3.setTextColor(mTextColor);
                tabTv4.setTextColor(mSelectedTextColor);
                tabTv5.setTextColor(mTextColor);
                tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv4.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tabTv5.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                break;
            case 5:
                tabTv1.setTextColor(mTextColor);
                tabTv2.setTextColor(mTextColor);
                tabTv3.setTextColor(mTextColor);
                tabTv4.setTextColor(mTextColor);
                tabTv5.setTextColor(mSelectedTextColor);
                tabTv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
                tabTv5.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tabTv1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv4.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                tabTv5.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                break;
            // An index outside 1 to 5 changes no label.
            default:
                break;
        }
    }

    /**
     * Maps a zero-based position from an external source onto the one-based index, using the same
     * restyle, callback and slide as onClick. The listener is called with the one-based index even
     * though the input is zero-based.
     */
    public void onSelect(int position) {
        Log.e("gmh", "viewPagerPosition" + position + "mTabSize" + mTabSize + "mCurrentIndex" + mCurrentIndex);
        // Ignored while onClick is running, so a callback from onClick that calls back in here
        // does nothing.
        if (clickFlag) {
            return;
        }
        xPreCoordinate = parentViewWidth / (mTabSize * 2) * ((mCurrentIndex * 2) - 2);
        // A position outside 0 to 4 keeps the current index. The method still restyles and
        // notifies, and since the offsets then match it does not animate.
        switch (position) {
            case 0:
                mCurrentIndex = 1;
                break;
            case 1:
                mCurrentIndex = 2;
                break;
            case 2:
                mCurrentIndex = 3;
                break;
            case 3:
                mCurrentIndex = 4;
                break;
            case 4:
                mCurrentIndex = 5;
                break;
            default:
                break;
        }
        changeState();
        if (onTabCLickListener != null) {
            onTabCLickListener.onTabClick(mCurrentIndex);
        }

        xAfterCoordiname = parentViewWidth / (mTabSize * 2) * ((mCurrentIndex * 2) - 2);
        Log.e("gmh", "xPreCoordinate" + xPreCoordinate + "xAfterCoordiname" + xAfterCoordiname);
        if (xPreCoordinate != xAfterCoordiname) {
            ViewAnimator.animate(tabIv1)
                    .translationX(xPreCoordinate, xAfterCoordiname)
                    .duration(150)
                    .start();
        }
    }


    /**
     * Only stored. initView is the only place that puts this drawable on the indicator, so it must
     * be set before initTabBar.
     */
    public void setTabImg(int resId) {
        mDrawable = getResources().getDrawable(resId);
    }

    /**
     * Returns the same one-based index as getCurrentIndex.
     */
    public int getSelected() {
        return mCurrentIndex;
    }
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setOnTabCLickListener(OnTabCLickListener onTabCLickListener) {
        this.onTabCLickListener = onTabCLickListener;
    }

    public interface OnTabCLickListener {
        void onTabClick(int position);
    }

    public interface TabIndexListener {
        void onIndexChanged(int currentIndex);
    }

    /**
     * Routes a zero-based position through performClick on the matching container, so it takes the
     * full onClick path, including the callback and the clickFlag guard. The containers are only
     * assigned in findView, so initTabBar must have run. A position outside 0 to 4 returns without
     * any effect.
     */
    public void simulateTabClick(int position) {
        RelativeLayout targetTabLayout;
        switch (position) {
            case 0:
                targetTabLayout = tabLl1;
                break;
            case 1:
                targetTabLayout = tabLl2;
                break;
            case 2:
                targetTabLayout = tabLl3;
                break;
            case 3:
                targetTabLayout = tabLl4;
                break;
            case 4:
                targetTabLayout = tabLl5;
                break;
            default:
                return; // 如果位置无效，则不执行任何操作
        }
        // 触发目标TabLayout的点击事件
        targetTabLayout.performClick();
    }
}
