/*
 * An ImageView that sets its own measured size from its drawable's proportions, and that can first
 * cap the space it is given to a fraction of a chosen ancestor's size. The constructor reads the
 * XML attributes once into final fields. Each onMeasure pass then subtracts padding, applies any
 * ancestor cap, and works out the size from the drawable's intrinsic dimensions. It passes the
 * result to ImageView as EXACTLY specs, or falls back to the incoming specs when there is nothing
 * to scale.
 */
package net.mivorio.dev594165.app865689;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With both flags set, the image is scaled to fit inside both limits; adjustWidth alone keeps
     * the width spec and derives the height; adjustHeight alone keeps the height spec and derives
     * the width.
     */
    private final boolean adjustWidth, adjustHeight;
    /**
     * -1 means no ancestor cap; the id is matched only against ancestors, walking upward.
     */
    private final int ratioViewId;
    /**
     * Multipliers applied to the ancestor's size, defaulting to 1.0; the cap is applied only when
     * at least one differs from 1.0.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute; the TypedArray must be recycled, as
        // it is once all values are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 0x01 sets adjustWidth, 0x02 sets adjustHeight, and 0x03 sets
        // both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x00) & 0x02) == 0x02;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        // These start as the content size, which is the spec size minus padding, and are later
        // reduced by any ancestor cap.
        double newWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double newHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // If a parent ratio view is supplied we need to use that dimension instead
        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Only the nearest ancestor whose id matches is used, because the loop breaks there
            // even when its layout params are null.
            View pv = (View) getParent();
            while (pv != null) {
                if (pv.getId() == ratioViewId) {
                    final ViewGroup.LayoutParams pvp = pv.getLayoutParams();
                    if (pvp != null) {
                        // First check parent layout params for a specific value
                        // Otherwise the layout may not yet have been computed so use the measured value
                        double pvw = pvp.width > 0
                                ? pvp.width
                                : pv.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // padding gives maxWidth 480, so 600 px available is cut to 480.
                        final double maxWidth = pvw * widthRatio - paddingHorizontal;
                        double pvh = pvp.height > 0
                                ? pvp.height
                                : pv.getMeasuredHeight();
                        final double maxHeight = pvh * heightRatio - paddingVertical;

                        // The cap only shrinks the size; a non-positive maximum, such as one from
                        // an ancestor not yet measured, leaves it unchanged.
                        if (maxWidth > 0 && newWidth > maxWidth) newWidth = maxWidth;
                        if (maxHeight > 0 && newHeight > maxHeight) newHeight = maxHeight;
                    }

                    break;
                }

                pv = (View) pv.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                final double imageWidth = d.getIntrinsicWidth();
                final double imageHeight = d.getIntrinsicHeight();
                if (imageWidth > 0 && imageHeight > 0) {
                    // Fit-inside scale: the smaller ratio wins. Example: 300x300 available and a
                    // 600x400 image give min(0.5, 0.75) = 0.5, so 300x200 before padding. An
                    // UNSPECIFIED size, as in a scroll container, sets no limit; with neither
                    // limited the image keeps its own size.
                    final double widthScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(newWidth / imageWidth);
                    final double heightScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(newHeight / imageHeight);
                    final double scale = Math.min(widthScale, heightScale) == Double.MAX_VALUE ? 1.0 : Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back because spec sizes include padding.
                    final int w = (int) (imageWidth * scale + 0.5) + paddingHorizontal;
                    final int h = (int) (imageHeight * scale + 0.5) + paddingVertical;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no intrinsic size report -1, so there is no proportion to
                    // keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double imageWidth = d.getIntrinsicWidth();
                if (imageWidth > 0) {
                    final double imageHeight = d.getIntrinsicHeight();
                    // Example: 400 px of content width and an 800x600 image give a height of 300
                    // plus vertical padding. The width spec goes through unchanged, even if the
                    // ancestor cap reduced newWidth.
                    final int h = (int) (0.5 + ((newWidth * imageHeight) / imageWidth)) + paddingVertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double imageHeight = d.getIntrinsicHeight();
                if (imageHeight > 0) {
                    final double imageWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is derived
                    // from newHeight.
                    final int w = (int) (0.5 + ((newHeight * imageWidth) / imageHeight)) + paddingHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither flag is set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
