/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 200 by 100 drawable, a
 * 2:1 picture, for each aspectFit mode and when an ancestor named by aspectParentId limits the
 * room. Each test builds the attributes, measures the view with chosen specs and compares the
 * measured sides with what the ratio gives.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A non-null parent puts the view into a hierarchy before measuring, so an ancestor lookup has
     * something to find; the 200 by 100 drawable fixes the ratio at 2.
     */
    private AspectRatioImageView measured(AttributeSet attrs, ViewGroup parent, int width, int widthMode, int height,
                                          int heightMode) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        if (parent != null) {
            parent.addView(view);
        }
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        // The view is measured directly, without a layout pass.
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    /** The README's example, as written there. */
    @Test
    public void heightFollowsWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, "heightFromWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        // Width is EXACTLY 300 and height only capped at 1000, so height follows width: 300 / 2 =
        // 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, "widthFromHeight").build();
        // Height is EXACTLY 150 and width capped at 1000, so width follows height: 150 × 2 = 300.
        AspectRatioImageView view = measured(attrs, null, 1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothSidesFitInside() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFit, "heightFromWidth|widthFromHeight").build();
        // With both sides capped at 300, the width-led size 300 by 150 fits; with height capped at
        // 50, height leads instead and width becomes 50 × 2 = 100.
        AspectRatioImageView wide = measured(attrs, null, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, wide.getMeasuredWidth());
        assertEquals(150, wide.getMeasuredHeight());
        AspectRatioImageView low = measured(attrs, null, 300, MeasureSpec.AT_MOST, 50, MeasureSpec.AT_MOST);
        assertEquals(100, low.getMeasuredWidth());
        assertEquals(50, low.getMeasuredHeight());
    }

    @Test
    public void anAncestorCapsTheRoom() {
        // The view is to take half the width of the view with id recycler as its room.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, "heightFromWidth")
                .addAttribute(R.attr.aspectParentId, "@id/recycler")
                .addAttribute(R.attr.aspectParentWidthRatio, "0.5").build();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the only 400 it carries is in its layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(context);
        // The direct parent sits between the view and the named ancestor, so the lookup has to go
        // past it.
        ancestor.addView(parent);
        AspectRatioImageView view = measured(attrs, parent, 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST);
        // 400 × 0.5 gives 200 of width, and 200 / 2 gives 100, even though the view's own width
        // spec is 300.
        assertEquals("half the ancestor's 400 of width gives 100 of height", 100, view.getMeasuredHeight());
    }
}
