// Stand-in for the Baidu map SDK: the map controller of one MapView (markers, info window, centre/zoom).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * No map tiles are drawn. Markers and the info window are child views of the MapView, placed with
 * a linear degrees-to-pixels projection rather than the Mercator projection the real map uses.
 */
public class BaiduMap {
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 21f;
    private static final int MARKER_COLOR = 0xFFE53935;
    private static final int MARKER_SIZE_DP = 16;

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng center = new LatLng(39.915, 116.404);
    private float zoom = 12f;
    private OnMarkerClickListener markerClickListener;
    private InfoWindow infoWindow;
    private View infoWindowView;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Only markers are supported here, and any other options give null. The SDK can also draw
     * polylines, polygons, circles and text.
     */
    public Overlay addOverlay(OverlayOptions options) {
        if (!(options instanceof MarkerOptions)) {
            return null;
        }
        MarkerOptions mo = (MarkerOptions) options;
        if (mo.position == null) {
            throw new IllegalArgumentException("marker position must be set");
        }
        final Marker marker = new Marker(mo.position, mo.title);
        View view = createMarkerView(mo.icon);
        view.setContentDescription(mo.title != null && mo.title.length() > 0 ? mo.title : "marker");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        marker.view = view;
        markers.add(marker);
        // Keep the info window on top of markers.
        int index = infoWindowView != null ? mapView.indexOfChild(infoWindowView) : -1;
        mapView.addView(view, index);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            mapView.removeView(marker.view);
        }
        markers.clear();
        hideInfoWindow();
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        if (update.target != null) {
            center = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom.floatValue()));
        }
        mapView.requestLayout();
        mapView.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        if (window == null || window.bitmapDescriptor == null || window.position == null) {
            return;
        }
        View view = window.bitmapDescriptor.view;
        if (view == null) {
            ImageView image = new ImageView(mapView.getContext());
            image.setImageResource(window.bitmapDescriptor.resId);
            view = image;
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        final InfoWindow.OnInfoWindowClickListener listener = window.listener;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInfoWindowClick();
                }
            }
        });
        // Shown at its own size: explicit sizes are kept, anything else wraps its content.
        ViewGroup.LayoutParams old = view.getLayoutParams();
        int w = old != null && old.width >= 0 ? old.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = old != null && old.height >= 0 ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        infoWindow = window;
        infoWindowView = view;
        mapView.addView(view, new FrameLayout.LayoutParams(w, h));
    }

    /**
     * This method is package-private here, while the SDK's BaiduMap offers hideInfoWindow as a
     * public method.
     */
    void hideInfoWindow() {
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindow = null;
        infoWindowView = null;
    }

    LatLng center() {
        return center;
    }

    /** Linear projection: pixels per degree at the current zoom. */
    double pixelsPerDegree() {
        return 256.0 * Math.pow(2, zoom) / 360.0;
    }

    int screenX(double longitude, int width) {
        return (int) Math.round(width / 2.0 + (longitude - center.longitude) * pixelsPerDegree());
    }

    int screenY(double latitude, int height) {
        return (int) Math.round(height / 2.0 - (latitude - center.latitude) * pixelsPerDegree());
    }

    /** Places marker views (bottom-centre on the point) and the info window (above its point). */
    void layoutOverlays(int width, int height) {
        for (Marker marker : markers) {
            View v = marker.view;
            int x = screenX(marker.position.longitude, width);
            int y = screenY(marker.position.latitude, height);
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            v.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
        if (infoWindowView != null) {
            View v = infoWindowView;
            int x = screenX(infoWindow.position.longitude, width);
            int y = screenY(infoWindow.position.latitude, height) + infoWindow.yOffset;
            int w = v.getMeasuredWidth();
            int h = v.getMeasuredHeight();
            v.layout(x - w / 2, y - h, x - w / 2 + w, y);
        }
    }

    /** An ImageView of the icon (resource, or the icon view rendered to a bitmap), else a coloured square. */
    private View createMarkerView(BitmapDescriptor icon) {
        ImageView image = new ImageView(mapView.getContext());
        Bitmap bitmap = icon != null && icon.view != null ? renderView(icon.view) : null;
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else if (icon != null && icon.view == null && icon.resId != 0) {
            image.setImageResource(icon.resId);
        } else {
            int size = Math.round(MARKER_SIZE_DP
                    * mapView.getContext().getResources().getDisplayMetrics().density);
            image.setImageDrawable(new ColorDrawable(MARKER_COLOR));
            image.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            return image;
        }
        image.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return image;
    }

    private static Bitmap renderView(View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
