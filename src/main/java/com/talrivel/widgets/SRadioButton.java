/*
 * Radio button whose button graphic is held by a private, unparented ImageView instead of the
 * superclass's own button drawable. The image view is measured and laid out at this view's origin,
 * and its width is added to the start-side compound padding so the text sits beside it. onDraw
 * draws it on top after the superclass draws the text. State, hotspot, invalidation and scroll
 * changes are forwarded to the image view.
 */
package com.talrivel.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RadioButton;

public class SRadioButton extends RadioButton {

    /**
     * Last drawable passed to setButtonDrawable; while null, onDraw neither sets background
     * hotspot bounds nor draws the image.
     */
    private Drawable mButtonDrawable;
    private final ImageView mImageView;

    public SRadioButton(Context context) {
        this(context, null);
    }

    public SRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SRadioButton(Context context, AttributeSet attrs,
                        int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Built from the same attributes and styles as this view.
        mImageView = new ImageView(context, attrs, defStyleAttr, defStyleRes);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Clears the superclass's own button drawable so only the image view shows one; as a
        // direct super call it leaves mButtonDrawable unchanged.
        super.setButtonDrawable(null);

        // A setButtonDrawable call made while the superclass constructor ran saw mImageView still
        // null and only set the field; this hands that drawable to the now-built image view.
        setButtonDrawable(mButtonDrawable);


        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.clickable}, defStyleAttr, defStyleRes);

        try {
            // Clickable by default when the attribute is absent.
            setClickable(a.getBoolean(0, true));
        } finally {
            a.recycle();
        }
    }

    public boolean isLayoutRtl() {
        return (getLayoutDirection() == LAYOUT_DIRECTION_RTL);
    }

    @Override public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // Shifts the point by the top-left of the image's visible rect, so with left 4 and top 2 a
        // hotspot at (30, 20) becomes (26, 18) for the image.
        Rect visibleRect = new Rect();
        mImageView.getLocalVisibleRect(visibleRect);
        float vX = x - visibleRect.left;
        float vY = y - visibleRect.top;
        mImageView.drawableHotspotChanged(vX, vY);
        invalidate(visibleRect);
    }

    @Override public void drawableStateChanged() {
        super.drawableStateChanged();
        // Gives the image this view's state so a state-list drawable follows checked and pressed;
        // the jump then skips transition animations.
        mImageView.setImageState(getDrawableState(), false);
        jumpDrawablesToCurrentState();
    }

    @Override public int getCompoundPaddingLeft() {
        int left = super.getCompoundPaddingLeft();
        // In LTR the image is on the left, so the text starts after it; padding 8 plus image width
        // 48 gives 56. Before the first layout the width is 0.
        if (!isLayoutRtl()) {
            left += mImageView.getWidth();
        }

        return left;
    }

    @Override public int getCompoundPaddingRight() {
        int right = super.getCompoundPaddingRight();
        if (isLayoutRtl()) {
            right += mImageView.getWidth();
        }

        return right;
    }

    @Override public void invalidateDrawable(Drawable drawable) {
        super.invalidateDrawable(drawable);
        // Reached because setButtonDrawable registers this view as the drawable's callback.
        mImageView.invalidateDrawable(drawable);

        Rect visibleRect = new Rect();
        mImageView.getLocalVisibleRect(visibleRect);
        invalidate(visibleRect);
    }

    @Override public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        mImageView.jumpDrawablesToCurrentState();

        Rect visibleRect = new Rect();
        mImageView.getLocalVisibleRect(visibleRect);
        invalidate(visibleRect);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (mButtonDrawable != null) {
            // Vertical offset of the image; with view height 100 and image height 40, y is 30 when
            // centered, 60 at bottom, and 0 for any other gravity.
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = mImageView.getHeight();
            final int width = mImageView.getWidth();

            int y = 0;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            final int bottom = y + height;

            int left;
            // The hotspot spans the image width at the right edge in RTL, at the left edge
            // otherwise.
            if (isLayoutRtl()) {
                left = getWidth() - width;
            } else {
                left = 0;
            }

            int right;
            if (isLayoutRtl()) {
                right = getWidth();
            } else {
                right = width;
            }

            Drawable bg = getBackground();

            if (bg != null) {
                bg.setHotspotBounds(left, y, right, bottom);
            }
        }

        super.onDraw(canvas);

        if (mButtonDrawable != null) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // The canvas arrives shifted by the scroll offset; translating back draws the image at
            // fixed view coordinates, and the reverse translate restores the canvas.
            if (scrollX == 0 && scrollY == 0) {
                mImageView.draw(canvas);
            } else {
                canvas.translate(scrollX, scrollY);
                mImageView.draw(canvas);
                canvas.translate(-scrollX, -scrollY);
            }
        }
    }

    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Pinned to this view's top-left at its measured size; this width is what the compound
        // padding methods add.
        mImageView.layout(0, 0, mImageView.getMeasuredWidth(), mImageView.getMeasuredHeight());
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The image view is as wide as its drawable, so the text keeps the rest of the width.
        mImageView.measure(MeasureSpec.UNSPECIFIED, heightMeasureSpec);
    }

    @Override public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t,  oldl, oldt);
        if (l != oldl || t != oldt) {
            // Keeps the image view's scroll equal to this view's.
            mImageView.scrollTo(l, t);
            invalidate();
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Lays out again so the image view is re-measured and re-placed for the new size.
            requestLayout();
        }
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // Set before the null check so the value survives calls made during the superclass
        // constructor.
        mButtonDrawable = d;
        if (mImageView != null) {
            mImageView.setImageDrawable(d);
            drawableStateChanged();
        }

        if (d != null) {
            // Sends the drawable's invalidation requests to invalidateDrawable here, which passes
            // them on to the image view.
            d.setCallback(this);
        }
    }
}
