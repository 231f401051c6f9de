/*
 * Robolectric tests that build AspectRatioImageView, ColumnGridLayoutManager and
 * DetachingRecyclerView in code or in a bare Activity, measure or attach them, and check their
 * sizes, column counts and adapter. A last test checks the decode format of the Glide instance
 * built for the test application. Every test creates its own views, and none depends on another
 * test's state.
 */
package com.mivorio.dev27966.app197686;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

    @Test
    public void aspectRatioImageViewTakesHeightFromWidth() {
        // The 400×200 drawable has a 2:1 ratio, so aspectFrom width with an exact width of 300
        // should give 300 / 2 = 150 for the height.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFrom, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // In a window that lacks the named ancestor, no cap applies.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The same 300 px width and 2:1 drawable give 150 as before, so the assertion shows that
        // maxSizeParent and widthRatio 0.5 change nothing here.
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFrom, "width").addAttribute(R.attr.maxSizeParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(drawable);
        activity.setContentView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, capped.getMeasuredHeight());
    }

    /**
     * Robolectric's default density is mdpi, so 800dp is 800 px, the figure the column comment
     * uses.
     */
    @Test
    @Config(qualifiers = "w800dp-h600dp")
    public void columnGridGrowsColumnsOnWideScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Runs the posted main-thread work, including layout, so the span count is read after the
        // manager has measured the window.
        ShadowLooper.idleMainLooper();
        // 800 px wide, 360 px reference over 2 columns: 4 columns of 200 px come closest to 180.
        assertEquals(4, manager.getSpanCount());
        // Taken off the window and put back, it keeps its columns.
        activity.setContentView(new View(activity));
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // An empty adapter is enough, because the test only needs getAdapter to be non-null before
        // the detach.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        // root is the content view, so adding the recycler attaches it to the window and removing
        // it detaches it, which should clear the adapter.
        root.addView(recycler);
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideStartsWithTheManifestModuleOptions() throws Exception {
        // Glide.get builds the shared Glide instance from the test application on its first call.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredMethod and setAccessible let the test call getDecodeFormat whatever its
        // access level.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
