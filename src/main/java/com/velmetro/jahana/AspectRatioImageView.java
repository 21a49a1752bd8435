/*
 * Sizes an image view during measurement so that its drawable keeps its intrinsic aspect ratio.
 * The fit attribute chooses whether the height follows the width, the width follows the height, or
 * both are scaled to fit. An optional ancestor view, scaled by widthRatio and heightRatio, can
 * further cap the space available. The constructor reads these attributes once into final fields.
 * onMeasure subtracts padding from the spec sizes, applies the ancestor cap, and hands exact specs
 * to the base ImageView. When no fit mode applies, or the drawable has no positive intrinsic size,
 * the incoming specs pass through unchanged.
 */
package com.velmetro.jahana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass that can be constrained to maintain its intrinsic aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Holds -1 when referenceView is not set, and onMeasure then skips the ancestor search.
     */
    private final int parentViewId;
    /**
     * Factors applied to the ancestor's size. Both default to 1, and when both are exactly 1 the
     * ancestor search is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor used by layout inflation. It delegates with a default style of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // fit is a bit mask: 1 sets fitWidth, 2 sets fitHeight, and 3 sets both.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // The content box left after padding. It comes from the spec sizes whatever the spec mode,
        // and it turns negative when the padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // If we're taking our dimensions from another view, find it and get its size
        if (this.parentViewId != -1 &&
            (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View parent;
            // Only ancestors are searched, so a referenceView id that names a sibling or a
            // descendant is never found.
            ViewParent searchParent = this.getParent();
            // Walks up the ancestors until one has parentViewId or the parent is no View (null,
            // or the window's root above the top view). Only the first match is used.
            while ((parent = searchParent instanceof View ? (View) searchParent : null) != null) {
                if (parent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // The ancestor's fixed layout width is used when it is positive; otherwise
                        // its last measured width is used, since MATCH_PARENT and WRAP_CONTENT are
                        // negative constants. Example: width 400, widthRatio 0.5 and padding 20
                        // give w = 180.
                        double w = (layoutParams.width > 0 ?
                                layoutParams.width : parent.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
                        double h = (layoutParams.height > 0 ?
                                layoutParams.height : parent.getMeasuredHeight()) * this.heightRatio - verticalPadding;
                        // The ancestor can only lower the limit. A non-positive or larger result
                        // leaves the spec-derived limit in place.
                        if (w > 0 && maxWidth > w) {
                            maxWidth = w;
                        }
                        if (h > 0 && maxHeight > h) {
                            maxHeight = h;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params and so gives no cap.
                    break;
                }
                searchParent = parent.getParent();
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.fitWidth && this.fitHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Try to maximize one dimension while fitting in both.
                    double ratioX = Math.abs(maxWidth / width);
                    double ratioY = Math.abs(maxHeight / height);
                    // The smaller scale keeps both sides inside the box. Example: a 200 x 100
                    // drawable in a 300 x 300 content box gives ratioX 1.5 and ratioY 3, so the
                    // ratio is 1.5 and the content is 300 x 150.
                    double ratio = Math.min(ratioX, ratioY);
                    // Adding 0.5 and truncating rounds to the nearest pixel. Padding is then added
                    // back so that the exact spec covers the whole view.
                    width = (int) (width * ratio + 0.5);
                    width += horizontalPadding;
                    height = (int) (height * ratio + 0.5);
                    height += verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (this.fitWidth) {
                double width = drawable.getIntrinsicWidth();
                // The width keeps its incoming spec and only the height becomes exact. Example: a
                // 200 x 100 drawable with maxWidth 300 gives (int)(0.5 + 300 * 100 / 200) = 150,
                // plus the vertical padding.
                if (width > 0) {
                    // Scale the height to the available width
                    int height = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / width) + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec(height,
                                                                MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (this.fitHeight) {
                double height = drawable.getIntrinsicHeight();
                // This mirrors the width case. Example: a 200 x 100 drawable with maxHeight 50
                // gives a width of 100 plus the horizontal padding, while the height spec is kept.
                if (height > 0) {
                    // Scale the width to the available height
                    int width = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / height) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                                                                MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, with no fit mode, or when the needed intrinsic dimension is
        // not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
