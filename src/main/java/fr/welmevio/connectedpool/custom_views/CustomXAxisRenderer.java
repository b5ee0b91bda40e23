package fr.welmevio.connectedpool.custom_views;

import android.graphics.Canvas;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * X axis renderer drawing labels on several lines: a label is split on "\n" and each line is drawn
 * one text size below the previous one, the first line where the single-line label would be.
 */
public class CustomXAxisRenderer extends XAxisRenderer {

    public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, xAxis, trans);
    }

    @Override
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        String[] lines = formattedLabel.split("\n");
        // The line step is the label paint's text size, which the renderer sets from the axis
        // before drawing.
        float lineHeight = mAxisLabelPaint.getTextSize();
        for (int i = 0; i < lines.length; i++) {
            super.drawLabel(c, lines[i], x, y + i * lineHeight, anchor, angleDegrees);
        }
    }
}
