/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio. The constructor
 * reads from styled attributes which axes to adjust, an optional ancestor id and two ratios.
 * onMeasure starts from the space the parent offers minus padding and may cap it by the matching
 * ancestor's size times the ratios. It then derives one or both dimensions from the drawable and
 * passes exact specs to ImageView.onMeasure. Without a drawable, without a usable intrinsic size,
 * or with no adjust flag set, it measures as a plain ImageView.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable.
 * Width and/or height can be adjusted, and the available space can be
 * limited by the size of an ancestor view with a given id, scaled by
 * a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0 and bit 1 of the adjust attribute set these two flags independently. With both set, the
     * drawable is scaled to fit both ways.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    /**
     * -1, the default read in the constructor, means no ancestor is looked up.
     */
    private final int ratioViewId;

    /**
     * Both ratios default to 1.0, and the ancestor lookup in onMeasure runs only when at least one
     * of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, so a theme attribute can supply
        // values the layout leaves out.
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The attribute is read as a bit mask: 3 sets both flags, 1 only adjustWidth, 2 only
        // adjustHeight, and 0 or a missing value sets neither.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust,0) & 1) == 1;

        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust,0) & (1<<1)) == (1<<1);

        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);

        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value has been copied into a final field by this point, so the TypedArray can be
        // handed back for reuse.
        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSizeMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSizeMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);


        final int leftPadding = this.getPaddingLeft();
        final int rightPadding = this.getPaddingRight();
        final int topPadding = this.getPaddingTop();
        final int bottomPadding = this.getPaddingBottom();

        final int totalXPadding = leftPadding + rightPadding;
        final int totalYPadding = topPadding + bottomPadding;

        // Worked example: a spec width of 500 with 10 padding on each side gives a targetWidth of
        // 480, the area left inside the padding.
        double targetWidth =
                MeasureSpec.getSize(widthMeasureSpec) - totalXPadding; // assume we can fill

        double targetHeight =
                MeasureSpec.getSize(heightMeasureSpec) - totalYPadding;   // assume we can fill

        // If a reference view id has been set, look for it among the parents
        if(ratioViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The ancestor's size can only lower the targets, never raise them above what the
            // measure spec offers.
            ViewParent curParent = this.getParent();

            while(curParent != null) {
                // The first ancestor with a matching id wins, and the loop breaks there even if
                // its layout params are null.
                if(((View)curParent).getId() == ratioViewId) {
                    final View beside = (View)curParent;
                    final ViewGroup.LayoutParams curLayout = beside.getLayoutParams();

                    if(curLayout != null) {
                        // An explicit pixel size in the layout params is preferred; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the ancestor's last measured size is
                        // used instead. Example: measured width 1000, widthRatio 0.5 and padding
                        // 20 give 480.
                        final double width =
                                ((curLayout.width>0)?curLayout.width:beside.getMeasuredWidth()) * widthRatio -
                                        totalXPadding;

                        final double height = ((curLayout.height>0)?curLayout.height:beside.getMeasuredHeight()) *
                                heightRatio
                                - totalYPadding;
                        // A non-positive result, such as from a ratio of 0 or from padding larger
                        // than the scaled size, is ignored, and only a smaller value replaces the
                        // target.
                        if(width > 0 && targetWidth > width) {
                            targetWidth = width;
                        }
                        if(height > 0 && targetHeight > height) {
                            targetHeight = height;
                        }
                    }
                    break;
                }
                curParent = curParent.getParent();
            }
        }

        Drawable curDrawable = getDrawable();
        if (curDrawable != null) {
            if(adjustWidth && adjustHeight) {
                double dWidth =  curDrawable.getIntrinsicWidth();
                double dHeight = curDrawable.getIntrinsicHeight();

                if (dWidth > 0 && dHeight > 0) {

                    // Math.abs keeps both factors non-negative when padding exceeds the spec size
                    // and a target has gone below zero.
                    final double targetWidthFactor = Math.abs(targetWidth/dWidth);
                    final double targetHeightFactor = Math.abs(targetHeight/dHeight);

                    // The smaller factor makes the drawable fit inside both targets. Example: a
                    // 200x100 drawable with 300x300 targets gives factors 1.5 and 3, so the scale
                    // is 1.5 and the result is 300x150 before padding.
                    final double scaleBy = Math.min(targetWidthFactor, targetHeightFactor);

                    // Adding .5 before the int cast rounds to the nearest pixel, so 149.6 becomes
                    // 150.
                    int scaledWidth = ((int) ((dWidth * scaleBy) + .5));
                    int scaledHeight = ((int) ((dHeight * scaleBy) + .5));

                    // Padding is added back because the sizes passed to ImageView include it.
                    scaledWidth += totalXPadding;
                    scaledHeight += totalYPadding;

                    final int finalWidthSpec = MeasureSpec.makeMeasureSpec(scaledWidth,
                            MeasureSpec.EXACTLY);
                    final int finalHeightSpec = MeasureSpec.makeMeasureSpec(scaledHeight,
                            MeasureSpec.EXACTLY);

                    // EXACTLY makes ImageView take these sizes as they are instead of resolving
                    // its own.
                    super.onMeasure(finalWidthSpec, finalHeightSpec);
                } else {
                    // A drawable that reports a non-positive intrinsic size gives no ratio, so the
                    // incoming specs are used unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {

                double dWidth = curDrawable.getIntrinsicWidth();
                double dHeight = curDrawable.getIntrinsicHeight();

                if (dWidth > 0) {

                    int finalHeightSpec;

                    // Height follows width: a target width of 480 with a 200x100 drawable gives
                    // 240, and padding is then added. The width spec is passed on unchanged.
                    double newHeight = targetWidth * dHeight / dWidth;
                    int scaledHeight = ((int) (newHeight + .5));
                    scaledHeight += totalYPadding;
                    finalHeightSpec = MeasureSpec.makeMeasureSpec(scaledHeight,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, finalHeightSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if(adjustHeight) {

                double dWidth = curDrawable.getIntrinsicWidth();
                double dHeight = curDrawable.getIntrinsicHeight();

                if (dHeight > 0) {

                    int finalWidthSpec;

                    // Width follows height: a target height of 300 with a 200x100 drawable gives
                    // 600 plus padding. Because the spec is EXACTLY, this width is used even if it
                    // exceeds widthSize.
                    double newWidth = targetHeight * dWidth / dHeight;
                    int scaledWidth = ((int) (newWidth + .5));
                    scaledWidth += totalXPadding;
                    finalWidthSpec = MeasureSpec.makeMeasureSpec(scaledWidth,
                            MeasureSpec.EXACTLY);

                    super.onMeasure(finalWidthSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the ancestor cap computed above has no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

}
