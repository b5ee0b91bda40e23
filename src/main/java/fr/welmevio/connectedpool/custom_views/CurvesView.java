package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

/**
 * Decorative wave joining two colour areas: the area above the wave is filled with the top colour
 * and the area below with the bottom colour. A transparent colour lets the views behind show
 * through. The toolbar variants also draw a darker wave just under the main one.
 */
public class CurvesView extends View {

    /**
     * Named after where the view sits and the colours it joins, top first. "reversed" mirrors the
     * wave from left to right.
     */
    public enum CurvesType {
        toolbar_blue,
        toolbar_blue_reversed,
        toolbar_white,
        login_bottom_black,
        indicators_white_grey,
        indicators_grey_white,
        dashboard_weather_white_top
    }

    private CurvesType type = CurvesType.toolbar_blue;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private int topColor;
    private int bottomColor;
    private int shadowColor;
    private boolean mirrored;

    public CurvesView(Context context) {
        super(context);
        init();
    }

    public CurvesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        applyType();
    }

    public void setType(CurvesType type) {
        this.type = (type == null) ? CurvesType.toolbar_blue : type;
        applyType();
        invalidate();
    }

    /**
     * Picks the colours of the current type. Color.TRANSPARENT means the area is not drawn.
     */
    private void applyType() {
        int top = 0;
        int bottom = 0;
        int shadow = 0;
        mirrored = false;
        switch (type) {
            case toolbar_blue:
                top = R.color.primary;
                shadow = R.color.primary_dark;
                break;
            case toolbar_blue_reversed:
                top = R.color.primary;
                shadow = R.color.primary_dark;
                mirrored = true;
                break;
            case toolbar_white:
                top = R.color.whitecolor;
                shadow = R.color.item_grey;
                break;
            case login_bottom_black:
                bottom = R.color.blackcolor;
                break;
            case indicators_white_grey:
                top = R.color.whitecolor;
                bottom = R.color.item_grey;
                break;
            case indicators_grey_white:
                top = R.color.item_grey;
                bottom = R.color.whitecolor;
                break;
            case dashboard_weather_white_top:
                bottom = R.color.whitecolor;
                break;
        }
        topColor = resolveColor(top);
        bottomColor = resolveColor(bottom);
        shadowColor = resolveColor(shadow);
    }

    private int resolveColor(int colorRes) {
        return (colorRes == 0) ? Color.TRANSPARENT : ContextCompat.getColor(getContext(), colorRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // L'ombre passe un peu sous la vague principale, décalée vers le bas
        if (shadowColor != Color.TRANSPARENT) {
            buildArea(width, height, 0.15f * height, true);
            paint.setColor(shadowColor);
            canvas.drawPath(path, paint);
        }
        if (topColor != Color.TRANSPARENT) {
            buildArea(width, height, 0f, true);
            paint.setColor(topColor);
            canvas.drawPath(path, paint);
        }
        if (bottomColor != Color.TRANSPARENT) {
            buildArea(width, height, 0f, false);
            paint.setColor(bottomColor);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Builds the area above (top) or below the wave. The wave is an S-shaped cubic Bezier from
     * 30 % of the height on the left to 70 % on the right, shifted down by offset and mirrored
     * horizontally when needed. Its control points stay inside the view, so the curve does too.
     */
    private void buildArea(float width, float height, float offset, boolean top) {
        float startY = Math.min(height, 0.3f * height + offset);
        float control1Y = Math.min(height, height * 0.95f + offset);
        float control2Y = Math.min(height, height * 0.05f + offset);
        float endY = Math.min(height, 0.7f * height + offset);

        float edgeY = top ? 0f : height;

        path.reset();
        path.moveTo(x(0f, width), edgeY);
        path.lineTo(x(0f, width), startY);
        path.cubicTo(x(0.35f * width, width), control1Y,
                x(0.65f * width, width), control2Y,
                x(width, width), endY);
        path.lineTo(x(width, width), edgeY);
        path.close();
    }

    private float x(float x, float width) {
        return mirrored ? width - x : x;
    }
}
