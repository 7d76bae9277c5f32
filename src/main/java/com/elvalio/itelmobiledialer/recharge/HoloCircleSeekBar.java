/*
 * A custom view that works as a circular amount selector. It draws a ring with eight currencyList
 * labels at 45-degree steps, a shaded arc from the start to the current angle, a triangular
 * pointer outside the ring and the selected label in the centre. A touch becomes touchAngle (atan2
 * radians, zero at the right, clockwise on screen), then currentAngle (degrees clockwise from the
 * top), then a numeric value stored as the text string. That value maps to a label index as
 * value/25 shifted by six, and the label is both drawn and sent to the listener. onMeasure sets
 * radius and the rectangles before drawing, and each change of touchAngle is followed by
 * updatePointer.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ariwodo_uche.aritel.R;

import java.util.ArrayList;

public class HoloCircleSeekBar extends View {
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private Paint borderPaint;
    private Paint shadowPaint;
    private Paint fillPaint;
    private Paint progressPaint;
    private Paint textPaint;
    private Paint whiteTextPaint;
    private Paint valuePaint;
    private Paint trackPaint;
    private Paint indicatorPaint;
    private Paint centerPaint;
    private float radius;
    private float arrowLength;

    /**
     * arrowPointA and arrowPointB are the two outer base corners of the pointer triangle,
     * rewritten in place by computeKnobPosition. arrowPoints is the tip on the ring.
     */
    private float[] arrowPointA;
    private float[] arrowPointB;
    private float[] arrowPoints;
    private float arrowSpread;
    private float ringWidth;
    private SweepGradient gradient;
    private float centerOffset;
    private boolean dragging;
    /**
     * Angle in radians as returned by atan2, normally in the range (−π, π]. The max and min pins
     * in onTouchEvent store values above π here.
     */
    private float touchAngle;
    private int borderColor;
    private int arcColor;
    private int indicatorColor;
    private int ringColor;
    private int labelColor;
    private int labelTextSize;
    private String text;
    private boolean showValue;
    private HoloCircleSeekBarListener listener;
    private int max = 100;
    private int borderWidth;
    private float textSize;
    private RectF centerRect = new RectF();
    private int initPosition;
    private boolean overMax;
    private float lastTouchX;
    private float lastAngle;
    private boolean underMin;
    /**
     * Degrees measured clockwise from the top, as produced by angleToDegrees.
     */
    private float currentAngle;
    private int startAngle;
    private int maxAngle;
    private float padding;
    private float labelOffset;
    private float tickLength;
    /**
     * Per-label extra outward distance, indexed like currencyList. Values are in dp until
     * readAttributes converts them to pixels.
     */
    private float[] labelAdjust;
    private ArrayList<String> currencyList;
    private Rect textBounds;
    private int buyAmount;

    /**
     * Defaults are set before loadAttributes for two reasons. readAttributes converts the dp
     * defaults (text size, arrow length, offsets, labelAdjust) to pixels in place. It also
     * overwrites startAngle, max and initPosition from XML attributes.
     */
    public HoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize1 = 17;
        this.showValue = true;
        this.textSize = textSize1;
        this.initPosition = -1;
        this.overMax = false;
        this.lastAngle = 0;
        this.underMin = false;
        this.currentAngle = 360;
        this.startAngle = 270;
        this.arrowPointA = new float[2];
        this.arrowPointB = new float[2];
        this.arrowLength = 20;
        this.arrowSpread = 0.087f;          // about 5 degrees
        this.padding = 50;
        this.labelOffset = 26;
        this.tickLength = 7;
        this.buyAmount = 2;

        this.centerRect = new RectF();
        this.labelAdjust = new float[]{8, 14, 13, 13, 12, 9, 0, 6};
        this.textBounds = new Rect();

        loadAttributes(attrs, 0);
    }

    /**
     * Uses the same defaults as the two-argument constructor, with defStyle passed through to
     * obtainStyledAttributes.
     */
    public HoloCircleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float textSize1 = 17;
        this.showValue = true;
        this.textSize = textSize1;
        this.initPosition = -1;
        this.overMax = false;
        this.lastAngle = 0;
        this.underMin = false;
        this.currentAngle = 360;
        this.startAngle = 270;
        this.arrowPointA = new float[2];
        this.arrowPointB = new float[2];
        this.arrowLength = 20;
        this.arrowSpread = 0.087f;          // about 5 degrees
        this.padding = 50;
        this.labelOffset = 26;
        this.tickLength = 7;
        this.buyAmount = 2;
        this.centerRect = new RectF();
        this.labelAdjust = new float[]{8, 14, 13, 13, 12, 9, 0, 6};
        this.textBounds = new Rect();
        loadAttributes(attrs, defStyle);
    }

    public int getMax() {
        return max;
    }


    public int getBuyAmount() {
        return buyAmount;
    }

    public void setBuyAmount(int buyAmount) {
        this.buyAmount = buyAmount;
    }


    public ArrayList<String> getCurrenyLists() {
        return currencyList;
    }

    public void setCurrenyLists(ArrayList<String> lists) {
        currencyList = lists;
    }

    public String getText() {
        return text;
    }

    /**
     * Uses the system display metrics. For example, 10 dp at density 2 gives 20 px.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Attributes are read before the paints are built because the paints use the widths, colours
     * and text sizes read from them. Afterwards it sets the initial angle, text and pointer.
     */
    private void loadAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HoloCircleSeekBar, defStyle, 0);
        readAttributes(a);
        a.recycle();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setShader(gradient);
        borderPaint.setColor(getResources().getColor(R.color.seek_bar_border_color));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setShader(gradient);
        shadowPaint.setColor(getResources().getColor(R.color.seek_bar_shadow_color));
        shadowPaint.setStyle(Paint.Style.STROKE);
        // onDraw replaces this width with 0.34 of the radius once the size is known.
        shadowPaint.setStrokeWidth(ringWidth * 2f);

        Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(Color.CYAN);
        arcPaint.setAlpha(204);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(getResources().getColor(R.color.orange_toolbar_color));
        fillPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(ringColor);
        progressPaint.setStrokeWidth(ringWidth + 10);


        valuePaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(labelColor);
        valuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextSize(labelTextSize);


        textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(getResources().getColor(R.color.dark_black_primary_text_color));
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        whiteTextPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        whiteTextPaint.setColor(getResources().getColor(R.color.white));
        whiteTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        whiteTextPaint.setTextAlign(Paint.Align.RIGHT);
        whiteTextPaint.setTextSize(textSize);


        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStrokeWidth(ringWidth);
        indicatorPaint.setColor(indicatorColor);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(borderColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(borderWidth);

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(getResources().getColor(R.color.orange_toolbar_color));
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setStrokeWidth(borderWidth);

        Paint centerRingOutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerRingOutPaint.setColor(Color.WHITE);
        centerRingOutPaint.setStyle(Paint.Style.FILL);


        // This is −π/4 radians. angleToDegrees turns it into 45 degrees (−0.125 + 1 = 0.875, then
        // 0.875·360 − 270 = 45). With max 200 and a 0–360 range, that gives the text "25". radius
        // is still 0 here, so onMeasure must call updatePointer again.
        touchAngle = -0.7853982f;
        currentAngle = angleToDegrees(touchAngle);

        setText(String.valueOf(angleToValue(currentAngle)));
        updatePointer();
        invalidate();
        invalidate();
    }

    private void setText(String t) {
        text = t;
    }

    /**
     * Must run only once per instance, because the dp conversion rewrites the fields themselves.
     * Missing attributes fall back to max 200, start angle 0, max angle 360 and show value true.
     */
    private void readAttributes(TypedArray a) {
        textSize = dpToPx(textSize);
        Log.e("text size: ", textSize + "");
        arrowLength = dpToPx(arrowLength);
        labelOffset = dpToPx(labelOffset);
        tickLength = dpToPx(tickLength);

        for (int i = 0; i < labelAdjust.length; i++) {
            labelAdjust[i] = dpToPx(labelAdjust[i]);
        }

        borderWidth = a.getInteger(R.styleable.HoloCircleSeekBar_border_width, (int) dpToPx(3));
        ringWidth = a.getDimension(R.styleable.HoloCircleSeekBar_ring_width, (int) dpToPx(10));
        max = a.getInteger(R.styleable.HoloCircleSeekBar_max, 200);
        String border_color = a.getString(R.styleable.HoloCircleSeekBar_border_color);
        String arcColor = a.getString(R.styleable.HoloCircleSeekBar_arc_color);
        String indicatorColor = a.getString(R.styleable.HoloCircleSeekBar_indicator_color);
        String ringColor = a.getString(R.styleable.HoloCircleSeekBar_ring_color);
        String labelColor = a.getString(R.styleable.HoloCircleSeekBar_label_color);
        labelTextSize = a.getDimensionPixelSize(R.styleable.HoloCircleSeekBar_label_text_size, 14);
        initPosition = a.getInteger(R.styleable.HoloCircleSeekBar_init_position, 0);
        startAngle = a.getInteger(R.styleable.HoloCircleSeekBar_start_angle, 0);
        maxAngle = a.getInteger(R.styleable.HoloCircleSeekBar_max_angle, 360);

        showValue = a.getBoolean(R.styleable.HoloCircleSeekBar_show_value, true);
        // lastAngle starts at the end of the range so the first move comparison has a value.
        lastAngle = maxAngle;
        // Each colour string goes through Color.parseColor, and a missing or unparseable value
        // falls back to a preset colour.
        if (border_color != null) {
            try {
                borderColor = Color.parseColor(border_color);
            } catch (IllegalArgumentException ex) {
                borderColor = Color.DKGRAY;
            }
        } else borderColor = Color.DKGRAY;
        if (arcColor != null) {
            try {
                this.arcColor = Color.parseColor(arcColor);
            } catch (IllegalArgumentException ex) {
                this.arcColor = Color.CYAN;
            }
        } else this.arcColor = Color.CYAN;


        if (indicatorColor != null) {
            try {
                this.indicatorColor = Color.parseColor(indicatorColor);
            } catch (IllegalArgumentException ex) {
                this.indicatorColor = Color.CYAN;
            }
        } else this.indicatorColor = Color.CYAN;


        // The ring colour is the one case where the fallbacks differ: a missing value gives
        // DKGRAY, an unparseable one gives CYAN.
        if (ringColor != null) {
            try {
                this.ringColor = Color.parseColor(ringColor);
            } catch (IllegalArgumentException ex) {
                this.ringColor = Color.CYAN;
            }
        } else this.ringColor = Color.DKGRAY;

        if (labelColor != null) {
            try {
                this.labelColor = Color.parseColor(labelColor);
            } catch (IllegalArgumentException ex) {
                this.labelColor = Color.CYAN;
            }
        } else this.labelColor = Color.CYAN;


    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the canvas origin to the view centre, so all geometry below uses the
        // origin-centred rectangles built in onMeasure.
        canvas.translate(centerOffset, centerOffset);

        canvas.drawArc(outerRect, 0, 360, false, borderPaint);
        shadowPaint.setStrokeWidth((float) (radius * 0.34));
        // Canvas angles start at the right, so startAngle + 270 is measured from the top. The
        // sweep is currentAngle − startAngle, capped at maxAngle − startAngle. For example, start
        // 0 and current 135 draw an arc from the top through 135 degrees clockwise.
        canvas.drawArc(innerRect, startAngle + 270, currentAngle > maxAngle ? maxAngle - startAngle : currentAngle - startAngle, false, shadowPaint);

        // Builds the triangle: its tip is on the ring at arrowPoints, and its base corners sit
        // arrowLength outside at plus and minus arrowSpread.
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(arrowPoints[0], arrowPoints[1]);
        path.lineTo(arrowPointA[0], arrowPointA[1]);
        path.lineTo(arrowPointB[0], arrowPointB[1]);
        path.close();
        canvas.drawPath(path, fillPaint);

        canvas.drawCircle(0, 0, (float) (radius / 1.5), centerPaint);


        // The bounds of the numeric text are used only to centre the label vertically.
        valuePaint.getTextBounds(text, 0, text.length(), textBounds);


        if (showValue) {
            try {
                // Maps the value to a label index. For example, "75" gives 75/25 = 3, then (3+6)%8
                // = 1. Both "0" and "200" give index 6, the label at the top. A non-numeric text,
                // a null list or a short list is caught, so only the centre label is skipped.
                int value = Integer.valueOf(this.text);
                int value1 = value / 25;
                value1 = (value1 + 6) % 8;
                String label = currencyList.get(value1);
                canvas.drawText(label,
                        outerRect.centerX() - valuePaint.measureText(label) / 2f,
                        (outerRect.centerY() + textBounds.height() / 2),
                        valuePaint);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (currencyList != null) {
            // The angle starts one step below zero and grows by π/4 before each use, so label b
            // sits b·45 degrees clockwise from the right and b = 6 is the top. Each label is
            // pushed out by labelOffset + labelAdjust[b]. Each tick runs inward from the ring by
            // tickLength. currencyList needs at least eight entries.
            float border = -0.7853982f;
            for (int b = 0; b < 8; b++) {
                border += 0.7853982f;
                String value = currencyList.get(b);
                canvas.drawText(value,
                        (float) ((radius + labelOffset + labelAdjust[b]) * Math.cos(border)),
                        (float) ((radius + labelOffset + labelAdjust[b]) * Math.sin(border)),
                        textPaint);
                canvas.drawLine((float) ((radius) * Math.cos(border)),
                        (float) ((radius) * Math.sin(border)),
                        (float) ((radius - tickLength) * Math.cos(border)),
                        (float) ((radius - tickLength) * Math.sin(border)),
                        borderPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is a square whose side is the smaller of the two measured sizes. For example,
        // 600 by 800 px at density 2 gives side 600, centre 300 and radius 300 − 100 = 200.
        int desiredWidth = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int desiredLength = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        desiredLength = Math.min(desiredLength, desiredWidth);
        setMeasuredDimension(desiredLength, desiredLength);
        centerOffset = desiredLength * 0.5f;
        radius = centerOffset - dpToPx(padding);
        outerRect.set(-radius, -radius, radius, radius);
        innerRect.set(-radius * 0.82f, -radius * 0.82f, radius * 0.82f, radius * 0.82f);
        centerRect.set(-radius / 2, -radius / 2, radius / 2, radius / 2);
        updatePointer();
    }


    /**
     * Maps [startAngle, maxAngle] linearly onto [0, max], then moves the result by one if v+1 or
     * v−1 is a multiple of max/8. For example, max 200 and angle 134 give v = 74 (truncated), and
     * 75 is returned. An angle equal to startAngle gives an infinite scale and 0. A max below 8
     * makes the modulo divisor zero and throws ArithmeticException.
     */
    private int angleToValue(float angle) {
        float scale = (float) (maxAngle - startAngle) / (angle - startAngle);
        int v = (int) (max / scale);
        int value = v + 1;
        if (value % (max / 8) == 0)
            return value;
        value = v - 1;
        if (value % (max / 8) == 0)
            return value;
        return v;
    }

    /**
     * Turns radians into a fraction of a turn, moves negatives into [0, 1), then shifts so the top
     * is 0. For example, 0 (the right) gives −270 + 360 = 90, and −π/2 (the top) gives 0.75·360 −
     * 270 = 0.
     */
    private float angleToDegrees(float angle) {
        float time = (float) (angle / 6.283185307179586);
        if (time < 0) {
            time++;
        }
        float degree = 360 * time - 270;
        if (degree < 0) {
            degree += 360;
        }
        return degree;

    }


    /**
     * Returns 0 for null or empty text or text containing "$". Any other non-numeric text throws
     * NumberFormatException.
     */
    public int getValue() {
        if (text != null && text.length() > 0 && !text.contains("$"))
            return Integer.valueOf(text);
        else return 0;
    }

    /**
     * Recomputes the text for the unchanged angle, so the same pointer position shows a value on
     * the new scale.
     */
    public void setMax(int max) {
        this.max = max;
        setText(String.valueOf(angleToValue(currentAngle)));
        updatePointer();
        invalidate();
    }

    /**
     * Values at or above max are ignored.
     */
    public void setValue(float value) {
        if (value < max) {
            float angle = angleToDegrees((float) (360.0 * (value / max)));
            currentAngle = degreesToRadians(angle) + 1.0f;
            touchAngle = degreesToRadians(currentAngle);
            setText(String.valueOf(angleToValue(currentAngle)));
            updatePointer();
            invalidate();
        }
    }

    private void updatePointer() {
        arrowPoints = computeKnobPosition(touchAngle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts to coordinates relative to the centre, the same frame onDraw uses after its
        // translate.
        float x = event.getX() - centerOffset;
        float y = event.getY() - centerOffset;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                touchAngle = (float) Math.atan2(y, x);
                overMax = false;
                underMin = false;
                dragging = true;
                currentAngle = angleToDegrees(touchAngle);
                lastAngle = currentAngle;
                // Past maxAngle the angle is clamped, and text and pointer are left as they were.
                if (currentAngle > maxAngle) {
                    currentAngle = maxAngle;
                    overMax = true;
                }

                if (!overMax) {
                    setText(String.valueOf(angleToValue(currentAngle)));
                    updatePointer();
                    invalidate();
                }
                if (listener != null) listener.onStartTracking(this);
                break;

            case MotionEvent.ACTION_MOVE:

                if (dragging) {

                    touchAngle = (float) Math.atan2(y, x);
                    float angle = angleToDegrees(touchAngle);
                    // Detects crossing the top clockwise: the angle drops from above 60 to below
                    // 60 while x grows. For example, lastAngle 350 to angle 5 with the finger
                    // moving right flags overMax, so the value pins to max instead of jumping to
                    // near 0.
                    if (lastAngle > angle && angle < 60 && x > lastTouchX && lastAngle > 60) {
                        if (!overMax && !underMin) {
                            overMax = true;
                        }
                    } else if (lastAngle >= startAngle && lastAngle <= 90 && angle <= 359 && angle >= 270 && x < lastTouchX)
                    {
                        if (!underMin && !overMax) {
                            underMin = true;
                        }

                    } else if (angle >= maxAngle && !underMin && lastAngle < angle) {
                        overMax = true;
                    } else if (angle < maxAngle && overMax && lastAngle > maxAngle) {
                        overMax = false;
                    } else if (angle < startAngle && lastAngle > angle && !overMax) {
                        underMin = true;
                    } else if (underMin && lastAngle < angle && angle > startAngle && angle < maxAngle)
                    {
                        underMin = false;
                    }

                    // Each flag is cleared as soon as it is applied, so every move is judged anew.
                    // A pinned touchAngle is degreesToRadians(maxAngle), about 11.0 for 360, which
                    // is outside ±π.
                    if (overMax) {
                        overMax = false;
                        currentAngle = maxAngle;
                        setText(String.valueOf(max));
                        touchAngle = degreesToRadians(currentAngle);
                        updatePointer();
                    } else if (underMin) {
                        underMin = false;
                        currentAngle = startAngle;
                        touchAngle = degreesToRadians(currentAngle);
                        setText(String.valueOf(0));
                        updatePointer();
                    } else {
                        currentAngle = angleToDegrees(touchAngle);
                        setText(String.valueOf(angleToValue(currentAngle)));
                        updatePointer();
                    }
                    invalidate();
                    // The listener receives the label string for the value, using the same index
                    // rule as onDraw.
                    if (listener != null) {

                        try {
                            int value = Integer.valueOf(this.text);
                            int value1 = value / 25;
                            value1 = (value1 + 6) % 8;
                            listener.onProgressChanged(this, currencyList.get(value1), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // Stores the raw finger angle, not the pinned one, so the next move compares
                    // against where the finger was.
                    lastAngle = angle;
                }
                break;

            case MotionEvent.ACTION_UP:
                // snap the pointer to a 45 degree step
                int number = -1;
                int sign = 1;
                boolean roundUp = false;

                // On the lower half, sector i covers (i·π/4, (i+1)·π/4), and roundUp means past
                // its midpoint. For example, 0.5 falls in sector 0 and rounds up to π/4, which
                // gives 135 degrees and value 75.
                for (int i = 0; i < 4; i++) {
                    if (touchAngle > i * 0.7854f && touchAngle < (i + 1) * 0.7854f) {
                        number = i + 1;
                        roundUp = touchAngle > i * 0.7854f + 0.3927f;
                        break;
                    }
                }
                // On the upper half, sector i covers (−(i+1)·π/4, −i·π/4), and roundUp means
                // nearer −i·π/4.
                if (number == -1) {
                    for (int i = 0; i < 4; i++) {
                        if (touchAngle < i * -0.7854f && touchAngle > (i + 1) * -0.7854f) {
                            number = i + 1;
                            sign = -1;
                            roundUp = touchAngle > i * -0.7854f - 0.3927f;
                            break;
                        }
                    }
                }
                // A touchAngle exactly on a sector edge, or outside ±π as left by the pins in the
                // move handler, matches no sector and is not snapped.
                if (number != -1) {
                    // The base is the sector's larger edge. When the touch is nearer the smaller
                    // edge, it drops one step.
                    touchAngle = touchAngle > 0 ? sign * number * 0.7854f : sign * number * 0.7854f + 0.7854f;
                    // Sector (−π/2, −π/4), just right of the top, always snaps to −π/4, which is
                    // 45 degrees.
                    if (!roundUp && (number != 2 || sign != -1)) {
                        touchAngle = touchAngle - 0.7854f;
                    }
                    // The half of sector (−3π/4, −π/2) nearest the top, just left of it, pins to
                    // max instead of snapping to the top.
                    if (number == 3 && sign == -1 && roundUp) {
                        currentAngle = maxAngle;
                        setText(String.valueOf(max));
                    } else {
                        currentAngle = angleToDegrees(touchAngle);
                        setText(String.valueOf(angleToValue(currentAngle)));
                    }
                    updatePointer();
                    invalidate();
                    if (listener != null) {
                        try {
                            int value = Integer.valueOf(this.text);
                            int value1 = value / 25;
                            value1 = (value1 + 6) % 8;
                            listener.onProgressChanged(this, currencyList.get(value1), true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                dragging = false;
                if (listener != null) listener.onStopTracking(this);

                break;

        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // During a drag the parent is asked not to intercept, so a scrolling container cannot
            // take over the gesture.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        // lastTouchX is updated for every event, so the next move's direction test compares
        // against this one.
        lastTouchX = x;
        return true;
    }

    /**
     * Takes radians. It returns a new array for the tip and writes the two base corners into the
     * shared arrowPointA and arrowPointB arrays.
     */
    private float[] computeKnobPosition(float degrees) {
        float posX = (float) (radius * Math.cos(degrees));
        float posY = (float) (radius * Math.sin(degrees));
        arrowPointA[0] = (float) ((radius + arrowLength) * Math.cos(degrees + arrowSpread));
        arrowPointA[1] = (float) ((radius + arrowLength) * Math.sin(degrees + arrowSpread));
        arrowPointB[0] = (float) ((radius + arrowLength) * Math.cos(degrees - arrowSpread));
        arrowPointB[1] = (float) ((radius + arrowLength) * Math.sin(degrees - arrowSpread));
        Log.e("angle", "" + degrees);

        return new float[]{posX, posY};
    }

    /**
     * Only touchAngle is saved, and restore derives currentAngle, text and pointer from it.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("parent", superState);
        state.putFloat("angle", touchAngle);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("parent");
        super.onRestoreInstanceState(superState);
        touchAngle = bundle.getFloat("angle");
        currentAngle = angleToDegrees(touchAngle);
        setText(String.valueOf(angleToValue(currentAngle)));
        updatePointer();
    }

    /**
     * The argument becomes the text directly and is treated as degrees for the pointer. For
     * example, 90 gives touchAngle 2π, currentAngle 90 and text "90".
     */
    public void setInitPosition(int angle) {
        initPosition = angle;
        setText(String.valueOf(initPosition));
        touchAngle = degreesToRadians(initPosition);
        currentAngle = angleToDegrees(touchAngle);
        updatePointer();
        invalidate();
    }

    public void setOnSeekBarChangeListener(HoloCircleSeekBarListener mListener) {
        listener = mListener;
    }

    public int getMaxValue() {
        return max;
    }

    /**
     * Inverse of angleToDegrees but without normalising. For example, 0 gives 3π/2 (the top, same
     * as −π/2), and 360 gives about 11.0.
     */
    private float degreesToRadians(double degrees) {
        return (float) ((degrees + 270) * 6.283185307179586 / 360);
    }

    /**
     * onProgressChanged receives a currencyList label, not the number. This class always passes
     * true for right.
     */
    public interface HoloCircleSeekBarListener {
        public void onProgressChanged(HoloCircleSeekBar seekBar, String value, boolean right);

        public void onStartTracking(HoloCircleSeekBar seekBar);

        public void onStopTracking(HoloCircleSeekBar seekBar);
    }
}
