package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.ariwodo_uche.aritel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HoloCircleSeekBarTest {

    /**
     * Eight labels; the bar reports one of them as the value for each snapped position.
     */
    private static final ArrayList<String> LABELS = new ArrayList<>(
            Arrays.asList("$5", "$10", "$15", "$20", "$25", "$30", "$40", "$50"));
    private final List<String> reported = new ArrayList<>();
    private Activity activity;
    private HoloCircleSeekBar seekBar;

    /**
     * Builds a bar with max 200 over a full 360-degree ring starting at angle 0. All tests rely on
     * these numbers.
     */
    private HoloCircleSeekBar create() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.max, "200").addAttribute(R.attr.max_angle, "360")
                .addAttribute(R.attr.start_angle, "0").addAttribute(R.attr.ring_color, "#FF9800")
                .addAttribute(R.attr.label_color, "#212121").build();
        HoloCircleSeekBar bar = new HoloCircleSeekBar(activity, attrs);
        // Android only saves and restores state for views with an id, so savedStateKeepsThePointer
        // needs this.
        bar.setId(R.id.info);
        bar.setCurrenyLists(LABELS);
        bar.setOnSeekBarChangeListener(new HoloCircleSeekBar.HoloCircleSeekBarListener() {
            @Override
            public void onProgressChanged(HoloCircleSeekBar seekBar, String value, boolean right) {
                reported.add(value);
            }

            @Override
            public void onStartTracking(HoloCircleSeekBar seekBar) {
            }

            @Override
            public void onStopTracking(HoloCircleSeekBar seekBar) {
            }
        });
        // Measured exactly 400 x 400, so the centre is at 200, 200, which touch() assumes.
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return bar;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        seekBar = create();
    }

    /** A touch at x, y relative to the centre, 200 px from the view's corner. */
    private void touch(int action, float x, float y) {
        // obtain(downTime, eventTime, action, x, y, metaState). The offsets turn centre-relative
        // coordinates into view coordinates.
        seekBar.onTouchEvent(MotionEvent.obtain(0, 0, action, 200 + x, 200 + y, 0));
    }

    @Test
    public void releaseSnapsToTheNearestStep() {
        touch(MotionEvent.ACTION_DOWN, 100, -10);
        touch(MotionEvent.ACTION_UP, 100, -10);
        // The last report is the one made on release, after snapping.
        assertEquals("$5", reported.get(reported.size() - 1));
        assertEquals(50, seekBar.getValue());

        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_UP, 10, 100);
        assertEquals("$15", reported.get(reported.size() - 1));
        assertEquals(100, seekBar.getValue());

        // Drawing twice must not move the value, so draw may not change progress.
        seekBar.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        seekBar.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(100, seekBar.getValue());
    }

    @Test
    public void dragAcrossTwelveOClockClampsToTheFullValue() {
        // Drag from left of twelve o'clock to its right. The value must stop at max 200 rather
        // than wrap round to 0.
        touch(MotionEvent.ACTION_DOWN, -50, -100);
        touch(MotionEvent.ACTION_MOVE, -20, -100);
        touch(MotionEvent.ACTION_MOVE, 30, -100);
        assertEquals("$40", reported.get(reported.size() - 1));
        assertEquals(200, seekBar.getValue());
    }

    @Test
    public void setValueAtOrAboveMaxChangesNothing() {
        int before = seekBar.getValue();
        // Both values are at or above max and are ignored, so the value keeps whatever it had.
        seekBar.setValue(200);
        seekBar.setValue(350);
        assertEquals(before, seekBar.getValue());
    }

    @Test
    public void savedStateKeepsThePointer() {
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_UP, 10, 100);
        SparseArray<Parcelable> state = new SparseArray<>();
        seekBar.saveHierarchyState(state);

        // A fresh bar gets the same id, so restoreHierarchyState finds the saved entry.
        HoloCircleSeekBar restored = create();
        restored.restoreHierarchyState(state);
        assertEquals(100, restored.getValue());
    }
}
