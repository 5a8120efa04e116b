/*
 * Measures the image so its box follows the drawable's aspect ratio. First it takes the content
 * area from the measure specs, minus padding. If an ancestor is named and a ratio is not 1.0, that
 * ancestor's size times the ratio can cap this area. The flags then choose the measurement: derive
 * height from width, derive width from height, or scale the intrinsic size evenly to fit both
 * sides. Without a drawable or a usable intrinsic size, ImageView measures normally.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable. The parent ID attribute optionally
 * names an ancestor whose size, scaled by the ratio attributes, limits the space available to the image.
 */
public class AspectRatioImageView extends ImageView
{
    // Calculate height based on set width.
    private final boolean useWidthRatio;
    // Calculate width based on set height.
    private final boolean useHeightRatio;
    /**
     * Is -1 when the attribute is absent, which turns off the ancestor cap.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0. When both are 1.0 the ancestor is never looked up, even if
     * parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Every read must come before the recycle call below, because the TypedArray is no longer
        // valid after it.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The flags are a bit set: 1 enables the width ratio, 2 the height ratio, and 3 both.
        this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        double intendedWidth, intendedHeight, actualWidth, actualHeight, scaleW, scaleH, imageRatio;
        final int horizPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int vertPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Content size excluding padding. Under UNSPECIFIED mode the spec size is not a limit and
        // can be 0.
        actualWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        actualHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Walks up the ancestors until one has the matching id. If none matches before a null
            // parent, the area stays uncapped.
            View parent = (View) this.getParent();
            while(parent != null) {
                if (parent.getId() != this.parentId) {
                    parent = (View) parent.getParent();
                } else {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed pixel width is positive. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's measured width is used instead.
                        if (layoutParams.width > 0)
                            intendedWidth = layoutParams.width;
                        else
                            intendedWidth = parent.getMeasuredWidth();
                        // Example: ancestor width 400, widthRatio 0.5, padding 20 gives 180. A
                        // content width of 300 is then cut to 180.
                        intendedWidth = intendedWidth * this.widthRatio - horizPadding;
                        if (layoutParams.height > 0)
                            intendedHeight = layoutParams.height;
                        else
                            intendedHeight = parent.getMeasuredHeight();
                        intendedHeight = intendedHeight * this.heightRatio - vertPadding;
                        // The cap can only shrink the area, and a non-positive result is ignored.
                        if (intendedWidth > 0 && actualWidth > intendedWidth)
                            actualWidth = intendedWidth;
                        if (intendedHeight > 0 && actualHeight > intendedHeight)
                            actualHeight = intendedHeight;
                    }
                    break;
                }
            }
        }
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            // With both flags set, the intrinsic size is scaled by the smaller ratio. A 200x100
            // drawable in 300x300 gives scales 1.5 and 3, so the ratio is 1.5 and the box is
            // 300x150 plus padding. It can scale up as well as down.
            if (this.useWidthRatio && this.useHeightRatio) {
                intendedWidth = drawable.getIntrinsicWidth();
                intendedHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall through to normal
                // measuring.
                if (intendedWidth > 0 && intendedHeight > 0) {
                    scaleW = Math.abs(actualWidth / intendedWidth);
                    scaleH = Math.abs(actualHeight / intendedHeight);
                    // A side measured as UNSPECIFIED (inside a scrolling parent) sets no limit.
                    if (heightMode == MeasureSpec.UNSPECIFIED)
                        scaleH = (widthMode == MeasureSpec.UNSPECIFIED) ? 1.0 : scaleW;
                    // If only height is UNSPECIFIED, both scales become scaleW. If only width is,
                    // both become scaleH. If both are, both are 1.0, which gives the intrinsic
                    // size.
                    if (widthMode == MeasureSpec.UNSPECIFIED)
                        scaleW = scaleH;
                    imageRatio = Math.min(scaleW, scaleH);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY forces
                    // ImageView to take these sizes.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intendedWidth * imageRatio + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intendedHeight * imageRatio + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useWidthRatio) {
                intendedWidth = drawable.getIntrinsicWidth();
                if (intendedWidth > 0) {
                    intendedHeight = drawable.getIntrinsicHeight();
                    // Example: content width 300 and a 200x100 drawable give a height of 150. The
                    // width spec passes through unchanged, so a capped width changes only the
                    // height.
                    int height = (int)(actualWidth * intendedHeight / intendedWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.useHeightRatio) {
                intendedHeight = drawable.getIntrinsicHeight();
                if (intendedHeight > 0) {
                    intendedWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case. Content height 150 and a 200x100 drawable give a
                    // width of 300.
                    int width = (int)(actualHeight * intendedWidth / intendedHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Let standard View method handle
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
