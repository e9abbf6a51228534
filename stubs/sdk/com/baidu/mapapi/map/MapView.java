// Stand-in for the Baidu map SDK: a FrameLayout drawing a grid background with markers as child views.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

/**
 * Paints a plain background with a grid instead of map tiles. The onResume and onPause methods do
 * nothing, and onDestroy only clears the overlays.
 */
public class MapView extends FrameLayout {
    private static final int BACKGROUND_COLOR = 0xFFF2EFE9;
    private static final int GRID_COLOR = 0xFFD8D4CC;
    private static final int GRID_STEP = 64;

    private final BaiduMap map;
    private final Paint gridPaint = new Paint();

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(1f);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.layoutOverlays(right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(BACKGROUND_COLOR);
        // Grid lines are anchored to longitude/latitude 0 so they move with the centre.
        double ppd = map.pixelsPerDegree();
        int offX = (int) floorMod(w / 2.0 - map.center().longitude * ppd, GRID_STEP);
        int offY = (int) floorMod(h / 2.0 + map.center().latitude * ppd, GRID_STEP);
        for (int x = offX; x < w; x += GRID_STEP) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (int y = offY; y < h; y += GRID_STEP) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
        super.onDraw(canvas);
    }

    private static double floorMod(double value, int step) {
        double m = value % step;
        return m < 0 ? m + step : m;
    }
}
