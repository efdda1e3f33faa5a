/*
 * Sizes an image view so its drawable keeps its aspect ratio, with an optional cap taken from a
 * named ancestor. The constructor reads the adjust flags, the ancestor id and two ratios once from
 * styled attributes. onMeasure starts from the content size the measure specs offer, minus
 * padding. It may shrink that to the ancestor's size times the ratios. Depending on the flags, it
 * then forces an exact width, an exact height or both from the drawable's intrinsic size.
 */
package com.torlelor.SnoreSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		// defStyle goes both to the superclass and to obtainStyledAttributes, so a default style
		// supplies these attributes too; absent attributes mean no adjustment, no ancestor and
		// ratios of 1.0.
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit flag set: bit 0x01 enables width adjustment and 0x02
		// height adjustment; both may be set.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		// The TypedArray must be recycled once read; all values are already copied into the final
		// fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int paddingH = getPaddingLeft() + getPaddingRight();
		final int paddingV = getPaddingTop() + getPaddingBottom();
		double finalWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingH;
		double finalHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingV;

		// With both ratios at exactly 1.0 the ancestor search is skipped even if an id is set, so
		// a cap only applies when a ratio scales the ancestor's size.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = (View) getParent();

			while (view != null) {
				if (view.getId() == parentId) {
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						double parentWidth = 0;
						double parentHeight = 0;
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so those fall back to whatever the ancestor last measured,
						// which is 0 before its first measure.
						if (lp.width > 0) {
							parentWidth = (lp.width * widthRatio) - paddingH;
						} else {
							parentWidth = (view
									.getMeasuredWidth() * widthRatio) - paddingH;
						}
						if (lp.height > 0) {
							parentHeight = (lp.height * heightRatio) - paddingV;
						} else {
							parentHeight = (view
									.getMeasuredHeight() * heightRatio) - paddingV;
						}

						// A cap that works out non-positive, such as a zero measured size minus
						// padding, is ignored rather than shrinking the view to nothing.
						if (parentWidth > 0 && finalWidth > parentWidth) {
							finalWidth = parentWidth;
						}
						if (parentHeight > 0 && finalHeight > parentHeight) {
							finalHeight = parentHeight;
						}

					}
					// The search stops at the first ancestor with a matching id, even when it has
					// no layout params.
					break;
				}
				// The topmost parent is not a View, so stop there
				ViewParent next = view.getParent();
				view = next instanceof View ? (View) next : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (adjustWidth && adjustHeight) {

			double measuredViewWidth = drawable.getIntrinsicWidth();
			double measuredViewHeight = drawable.getIntrinsicHeight();

			if (measuredViewWidth <= 0 || measuredViewHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// Math.abs keeps the scale factor non-negative when padding is larger than the
				// size in the spec.
				final double finalWidthRatio = Math.abs(finalWidth
						/ measuredViewWidth);
				final double finalHeightRatio = Math.abs(finalHeight
						/ measuredViewHeight);

				// The smaller scale makes the drawable fit both ways; for a 400x300 content area
				// and a 200x100 drawable the scales are 2 and 3, so 2 gives 400x200.
				double ratio = Math.min(finalWidthRatio, finalHeightRatio);
				measuredViewWidth = measuredViewWidth * ratio;
				measuredViewHeight = measuredViewHeight * ratio;

				// Adding 0.5 before the int cast rounds to the nearest pixel, so 199.6 becomes
				// 200. Padding is added back because an EXACTLY spec gives the whole view size.
				super.onMeasure(MeasureSpec.makeMeasureSpec(
						(int) (measuredViewWidth + 0.5) + paddingH,
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (measuredViewHeight + 0.5) + paddingV,
						MeasureSpec.EXACTLY));
			}

		} else if (adjustWidth) {

			final double intrinsicWidth = drawable.getIntrinsicWidth();
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				final double intrinsicHeight = drawable
						.getIntrinsicHeight();
				// Width is kept from the spec and height is derived from it; a 400 wide area with
				// a 200x100 drawable gets a height of 400*100/200 = 200 plus padding.
				final double ratio = (finalWidth * intrinsicHeight)
						/ intrinsicWidth;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						(int) (ratio + 0.5) + paddingV, MeasureSpec.EXACTLY));
			}

		} else if (adjustHeight) {

			final double intrinsicHeight = drawable
					.getIntrinsicHeight();
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				final double intrinsicWidth = drawable
						.getIntrinsicWidth();
				// Height is kept from the spec and width is derived; a 300 high area with a
				// 200x100 drawable gets a width of 300*200/100 = 600 plus padding.
				final double ratio = (finalHeight * intrinsicWidth)
						/ intrinsicHeight;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio + 0.5)
						+ paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
}
