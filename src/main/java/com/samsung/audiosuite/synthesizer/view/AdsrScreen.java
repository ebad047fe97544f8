/*
 * Draws one envelope model as four adjoining segments, attack, decay, sustain and release, inside
 * a margin of its background bounds, and draws the model's name as text. setAdsrModel swaps the
 * model and requests a redraw. Each onDraw sizes the shapes from the current model values and
 * draws them in order on one translated canvas.
 */
package com.samsung.audiosuite.synthesizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AdsrScreen extends View {
    private static final String TAG = AdsrScreen.class.getSimpleName();

    private Paint paint;
    private AdsrModel model;

    /**
     * -1 means not yet computed; onDraw fills both once from the background bounds and keeps them
     * after that.
     */
    private int trackHeight = -1;
    private int trackWidth = -1;
    private float margin = 0.0300f;

    private AdsrShapes.CurveDrawable attackShape = (AdsrShapes.CurveDrawable) AdsrShapes.attackCurve();
    private AdsrShapes.CurveDrawable decayShape = (AdsrShapes.CurveDrawable) AdsrShapes.decayCurve();
    private AdsrShapes.CurveDrawable sustainShape = (AdsrShapes.CurveDrawable) AdsrShapes.sustainCurve();
    private AdsrShapes.CurveDrawable releaseShape = (AdsrShapes.CurveDrawable) AdsrShapes.releaseCurve();

    public AdsrScreen(Context context) {
        super(context);
        initPaint();
    }

    public AdsrScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AdsrScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setTextSize(50);
        paint.setARGB(255,0,187,255);
    }

    /**
     * Widths are fractions of the view width. With a width of 1800, attack and release reach 500
     * pixels each, decay reaches 400 and sustain is a fixed 300. All four at full value therefore
     * use 1700 pixels, which is 17/18 of the width.
     */
    private void layoutShapes() {
        attackShape.setBounds(0, 0, (int) (getWidth() * 5f / 18f * model.getAttack()), trackHeight);
        decayShape.setBounds(0, 0, (int) (4.0 * model.getDecay() * getWidth()/18.0), trackHeight);
        sustainShape.setBounds(0, 0, getWidth()/6, trackHeight);
        releaseShape.setBounds(0, 0, (int) (getWidth() * 5f / 18f * model.getRelease()), trackHeight);
    }

    public AdsrModel getAdsrModel() {
        return model;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A background drawable must be set, since every margin is measured from its bounds.
        Rect bounds = getBackground().getBounds();

        if (trackWidth == -1) {
            trackWidth = (int) ((bounds.right - bounds.left) * (1f - margin * 2f));
        }

        if (trackHeight == -1) {
            trackHeight = (int) (bounds.height() * (1f - margin * 4f));
        }

        layoutShapes();

        // With margin 0.03 and bounds of 1000 by 400, the shapes start at (30, 24) and have a
        // height of 352.
        int startx = (int) (bounds.width() * margin);
        float starty = bounds.height() * (margin * 2f);
        canvas.save();
        canvas.translate(startx, starty);
        attackShape.setLevel((int) (model.getAttack() * 10000.0));
        attackShape.draw(canvas);

        // Decay must get the model and draw before sustain and release, because its draw sets the
        // shared offset they use.
        decayShape.setModel(model);
        decayShape.setLevel((int) (model.getDecay() * 10000.0));
        decayShape.draw(canvas);

        sustainShape.setLevel((int) (model.getSustain() * 10000.0));
        sustainShape.draw(canvas);

        releaseShape.setLevel((int) (model.getRelease() * 10000.0));
        releaseShape.draw(canvas);
        canvas.restore();

        canvas.drawText(model.getName(), getWidth()-200, 40, paint);
    }

    public void setAdsrModel(AdsrModel model) {
        this.model = model;
        invalidate();
    }
}
