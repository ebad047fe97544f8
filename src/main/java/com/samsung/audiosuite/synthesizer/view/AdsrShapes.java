/*
 * Supplies four drawables, one per envelope segment, which AdsrScreen draws one after another on
 * the same canvas. Each segment but release ends by translating the canvas by its own width, so
 * the next segment starts at its right edge. Those same three mark their end with a dashed
 * vertical line down to the bottom. Decay computes the sustain height from its model and stores it
 * in static fields that sustain and release then read, so decay must draw first.
 */
package com.samsung.audiosuite.synthesizer.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class AdsrShapes {

    /**
     * Holds the solid line paint, the dashed stroke paint and a reusable path. Its own draw does
     * nothing, so each factory's subclass supplies the shape.
     */
    public static class CurveDrawable extends Drawable {
        Paint linePaint;
        Path path;
        Paint fillPaint;
        /**
         * Static, so one value is shared by every instance; the decay shape writes both offsets on
         * each draw.
         */
        static float xOffset;
        public static float yOffset;
        /**
         * Only the decay shape reads this, and it must be set before that shape draws.
         */
        protected AdsrModel model;

        CurveDrawable() {
            linePaint = new Paint();
            linePaint.setColor(0xFF00BBFF);
            linePaint.setStrokeWidth(4);
            path = new Path();

            fillPaint = new Paint();
            fillPaint.setARGB(255,0,187,255);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setPathEffect(new DashPathEffect(new float[] {5.0f,5.0f}, 0));
            fillPaint.setStrokeWidth(3);
        }

        public void setModel(AdsrModel model) {
            this.model = model;
        }

        @Override
        public void draw(Canvas canvas) {
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }
    }

    public static Drawable attackCurve() {

        return new CurveDrawable() {
            private double angle = Math.PI / 4;
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);

                // Rises from the bottom-left to the top-right corner of its bounds, since canvas y
                // grows downward.
                canvas.drawLine(0,
                        getBounds().height(),
                        getBounds().width(),
                        0,
                        linePaint);
                path.reset();
                path.moveTo(getBounds().width(),0);
                path.lineTo(getBounds().width(), getBounds().height());
                canvas.drawPath(path,fillPaint);
                // The translation stays on the canvas for the next shape; AdsrScreen's save and
                // restore remove it afterwards.
                canvas.translate(getBounds().width(), 0f);
            }
        };
    }

    public static Drawable decayCurve() {
        return new CurveDrawable() {
            private double ratio = 0.25f;

            // Turns the sustain fraction into a y position measured from the top. Height 200 and
            // sustain 0.75 give yOffset 50, so a higher sustain draws a higher line.
            private void updateOffsets() {
                int height = getBounds().height();
                double sustain = model.getSustain();
                xOffset = (float) (height * sustain);
                yOffset = (float) (height * (1-sustain));
            }

            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);

                updateOffsets();

                // Falls from the top-left corner to the sustain level at the right edge.
                canvas.drawLine(0,
                        0,
                        getBounds().width(),
                        yOffset,
                        linePaint);

                path.reset();
                path.moveTo(getBounds().width(),yOffset);
                path.lineTo(getBounds().width(), getBounds().height());
                canvas.drawPath(path,fillPaint);
                canvas.translate(getBounds().width(), 0f);
            }
        };
    }

    public static Drawable sustainCurve() {

        return new CurveDrawable() {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);

                // Flat line at the sustain level set by the last decay draw; its width comes from
                // AdsrScreen, not from the model.
                canvas.drawLine(0,
                        yOffset,
                        getBounds().width(),
                        yOffset,
                        linePaint);
                path.reset();
                path.moveTo(getBounds().width(),yOffset);
                path.lineTo(getBounds().width(), getBounds().height());
                canvas.drawPath(path,fillPaint);
                canvas.translate(getBounds().width(), 0f);
            }
        };
    }

    public static Drawable releaseCurve() {

        return new CurveDrawable() {
            private double angle = Math.PI / 4f;
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                // Falls from the sustain level to the bottom. As the last segment, it draws no
                // dashed marker and leaves the canvas untranslated.
                int height = getBounds().height();
                canvas.drawLine(0,
                        yOffset,
                        getBounds().width(),
                        height,
                        linePaint);
            }
        };
    }
}
