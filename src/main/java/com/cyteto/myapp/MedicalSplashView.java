/*
 * Draws an animated splash screen straight onto a Canvas: a gradient background, a radial glow, a
 * pulsing rounded-square logo with a white cross and expanding rings, a sweeping heartbeat trace,
 * two lines of text and three loading dots. Two ValueAnimators are started on attach and write the
 * shared fields pulse and sweep, which onDraw reads on every frame. onSizeChanged builds
 * everything that depends on size: the gradient shaders, the trace path with its PathMeasure, and
 * the text sizes.
 */
package com.cyteto.myapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class MedicalSplashView extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ecgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ecgGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Holds the full trace, rebuilt for each size; drawEcg is reset and reused each frame to
     * receive only the visible slice, so onDraw creates no Path.
     */
    private final Path ecgPath = new Path();
    private final Path drawEcg = new Path();
    /**
     * Bound to ecgPath in buildEcg; onDraw uses it for the trace length and to cut sub-segments
     * from it.
     */
    private final PathMeasure ecgMeasure = new PathMeasure();
    private final RectF crossRect = new RectF();

    private ValueAnimator pulseAnimator;
    private ValueAnimator sweepAnimator;
    /**
     * pulse runs 0 to 1 and back to 0 over 1.8 s each way; sweep runs 0 to 1 over 2.2 s and then
     * restarts at 0.
     */
    private float pulse = 0f;
    private float sweep = 0f;

    public MedicalSplashView(Context context) {
        super(context);
        init();
    }

    public MedicalSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1.6f));
        crossPaint.setStyle(Paint.Style.FILL);
        ecgPaint.setStyle(Paint.Style.STROKE);
        ecgPaint.setStrokeWidth(dp(3.2f));
        ecgPaint.setStrokeCap(Paint.Cap.ROUND);
        ecgPaint.setStrokeJoin(Paint.Join.ROUND);
        ecgPaint.setColor(0xFF0F766E);
        // set copies every setting of ecgPaint, including style, cap and join. Only the width and
        // colour are then changed, which makes the glow a wider, translucent stroke.
        ecgGlowPaint.set(ecgPaint);
        ecgGlowPaint.setStrokeWidth(dp(8f));
        ecgGlowPaint.setColor(0x3314B8A6);
        textPaint.setColor(0xFF0F172A);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        subPaint.setColor(0xFF64748B);
        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        dotPaint.setColor(0xFF14B8A6);
        iconPaint.setColor(0xFF0F766E);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // New animators are made on each attach, and onDetachedFromWindow cancels the previous
        // ones.
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1800L);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.addUpdateListener(a -> {
            pulse = (float) a.getAnimatedValue();
            invalidate();
        });
        pulseAnimator.start();
        // The pulse animator's invalidate() also redraws the sweep progress.
        sweepAnimator = ValueAnimator.ofFloat(0f, 1f);
        sweepAnimator.setDuration(2200L);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
        });
        sweepAnimator.start();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling stops the infinite repeats, so the listeners stop writing fields and
        // invalidating once the view has left the window.
        if (pulseAnimator != null) pulseAnimator.cancel();
        if (sweepAnimator != null) sweepAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both shaders are built from w and h, so they are made here and not in init.
        bgPaint.setShader(new LinearGradient(0, 0, w, h, new int[]{0xFFF9FFFD, 0xFFEAF8F4, 0xFFF7FCFB}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        glowPaint.setShader(new RadialGradient(w / 2f, h * 0.40f, Math.min(w, h) * 0.42f, new int[]{0x2214B8A6, 0x0D0F766E, 0x00000000}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        buildEcg(w, h);
        textPaint.setTextSize(dp(24f));
        subPaint.setTextSize(dp(14f));
    }

    private void buildEcg(int w, int h) {
        ecgPath.reset();
        // The baseline sits at 62% of the height and spans the middle 52% of the width. For
        // example, with w=1000 and density 2, left is 240, right is 760 and mid is 500; the line
        // runs flat to 360, the spike spans 392 to 508, and it runs flat again to 760.
        float y = h * 0.62f;
        float left = w * 0.24f;
        float right = w * 0.76f;
        float mid = (left + right) / 2f;
        ecgPath.moveTo(left, y);
        ecgPath.lineTo(mid - dp(70f), y);
        ecgPath.lineTo(mid - dp(54f), y);
        ecgPath.lineTo(mid - dp(42f), y - dp(28f));
        ecgPath.lineTo(mid - dp(26f), y + dp(38f));
        ecgPath.lineTo(mid - dp(10f), y - dp(18f));
        ecgPath.lineTo(mid + dp(4f), y);
        ecgPath.lineTo(right, y);
        // forceClosed is false, so getLength measures only the open polyline, with no closing edge
        // back to the start.
        ecgMeasure.setPath(ecgPath, false);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, h, bgPaint);
        float cx = w / 2f;
        float cy = h * 0.42f;
        canvas.drawCircle(cx, cy, Math.min(w, h) * 0.42f, glowPaint);

        float logoCy = h * 0.39f;
        float logoSize = Math.min(w, h) * 0.14f;
        for (int i = 0; i < 2; i++) {
            // The rings are 0.22 apart in phase and wrap with %1. Radius runs from 1.05 to 1.5
            // times logoSize. Alpha drops from 62 at p=0 to 20 at p=1.
            float p = (pulse + i * 0.22f) % 1f;
            float r = logoSize * (1.05f + p * 0.45f);
            int alpha = (int) (42 * (1f - p)) + 20;
            // Ring fades out as it expands; alpha goes into the top byte.
            ringPaint.setColor((alpha << 24) | 0x0F766E);
            canvas.drawCircle(cx, logoCy, r, ringPaint);
        }
        // The box grows by up to 3.5% at the peak of the pulse, and the cross bars use the same
        // scale so they stay in proportion.
        float scale = 1f + pulse * 0.035f;
        float box = logoSize * 1.18f * scale;
        canvas.drawRoundRect(cx - box / 2f, logoCy - box / 2f, cx + box / 2f, logoCy + box / 2f, box * 0.27f, box * 0.27f, iconPaint);
        crossPaint.setColor(Color.WHITE);
        float t = logoSize * 0.16f * scale;
        float arm = logoSize * 0.25f * scale;
        // Each bar is t thick and 3.4*arm long; a corner radius of t/2 gives the bars fully
        // rounded ends.
        crossRect.set(cx - t / 2f, logoCy - arm * 1.7f, cx + t / 2f, logoCy + arm * 1.7f);
        canvas.drawRoundRect(crossRect, t / 2f, t / 2f, crossPaint);
        crossRect.set(cx - arm * 1.7f, logoCy - t / 2f, cx + arm * 1.7f, logoCy + t / 2f);
        canvas.drawRoundRect(crossRect, t / 2f, t / 2f, crossPaint);

        // Draw a moving window of the ECG trace that enters and leaves the path.
        float total = ecgMeasure.getLength();
        drawEcg.reset();
        float segment = Math.max(dp(90f), total * 0.38f);
        // Example with total=600: segment is 228. At sweep 0.5, start is 186 and end is 414. At
        // sweep 0.9, start is 517.2 and end is clamped to 600. At sweep 1, start equals end at
        // 600.
        float start = Math.max(0f, sweep * (total + segment) - segment);
        float end = Math.min(total, start + segment);
        // Skips drawing when the window has collapsed, as at sweep 1.
        if (end > start) {
            ecgMeasure.getSegment(start, end, drawEcg, true);
            // The glow is drawn first so the thinner line lies on top of it.
            canvas.drawPath(drawEcg, ecgGlowPaint);
            canvas.drawPath(drawEcg, ecgPaint);
        }

        canvas.drawText("CyteTo", cx, h * 0.73f, textPaint);
        canvas.drawText("Care, connected.", cx, h * 0.73f + dp(25f), subPaint);

        float dotY = h * 0.88f;
        for (int i = 0; i < 3; i++) {
            // The dots are 0.28 apart in phase and sit at -15, 0 and +15 dp from the centre. Alpha
            // runs from 70 to 255 and radius from 3.2 to 4.2 dp.
            float p = (pulse + i * 0.28f) % 1f;
            dotPaint.setAlpha((int) (70 + 185 * p));
            canvas.drawCircle(cx + (i - 1) * dp(15f), dotY, dp(3.2f + p), dotPaint);
        }
    }

    private float dp(float v) {
        // Density is read on every call, so the conversion follows the current display metrics; at
        // density 2, 3.2 dp becomes 6.4 px.
        return v * getResources().getDisplayMetrics().density;
    }
}
