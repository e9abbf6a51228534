/*
 * Builds the click handler for user markers on a Baidu map. A clicked marker is matched by
 * identity against the MarkData list. Its CloudPoiInfo title and extras give the name, avatar URL,
 * credit and user id, and MemInfoHelper's memrankrule table turns the credit into a rank name.
 * These fill an inflated bubble view, which is shown as an InfoWindow at the marker. Tapping that
 * window opens PersonalMainActivity with the user's fields as intent extras. The list is read
 * afresh on each click, so entries added to it later are found too.
 */
package com.miritra.ehongbei.bdLocation;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.cloud.CloudPoiInfo;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.miritra.ehongbei.PersonalMainActivity;
import com.miritra.ehongbei.R;
import com.miritra.ehongbei.database.MemInfoHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class Markers {
    /**
     * Marks a user id that was never read from the extras; it reaches PersonalMainActivity as the
     * string "-1".
     */
    private static final int NO_ID = -1;
    /**
     * Index meaning the clicked marker belongs to no MarkData entry.
     */
    private static final int NO_MARKER = -1;
    

    // 地图点标记点击事件
    public static BaiduMap.OnMarkerClickListener getMyMarkerClickListener(
            final Activity activity, final ViewGroup rootView, final BaiduMap baiduMap, 
            final ArrayList<MarkData> markDataList) {
        // Fetched once when the listener is built and shared by every click it handles.
        final ImageLoader imageLoader = ImageLoader.getInstance();
        return new BaiduMap.OnMarkerClickListener() {
            /**
             * 事件描述： 地图Marker点击事件
             * 时机：点击地图上的标记时，显示该用户的头像、昵称和等级气泡
             * 用户数据取自CloudPoiInfo.extras中的字段：avatarurl,credit,userid
             * 标记不在列表中时不处理
             */
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Compared with ==, so only the very Marker instance stored in the list matches.
                int clickedIndex = NO_MARKER;
                for (int i = 0; i < markDataList.size(); i ++) {
                    if (marker == markDataList.get(i).marker) {
                        clickedIndex = i;
                        break;
                    }
                }
                // Returning false leaves the click unhandled, so markers outside the list get no
                // bubble.
                if (clickedIndex == NO_MARKER) return false;
                CloudPoiInfo info = markDataList.get(clickedIndex).info;
                final Map<String,Object> extrasMap = info.extras;
                String avatar = null;
                String memname = null;
                String memrankname = null;
                int memcredit = 0;
                int memid = NO_ID;
                MemInfoHelper rankHelper = null;
                // The reads run in order inside one try, so a failure skips the later ones. If
                // "credit" is missing, unboxing null throws: memid then stays NO_ID and
                // memrankname stays null, while avatar and memname keep what was already read.
                try {
                    avatar = (String)extrasMap.get("avatarurl");
                    memname = info.title;
                    memcredit = (Integer)extrasMap.get("credit");
                    memid = (Integer)extrasMap.get("userid");
                    // 查询用户等级
                    rankHelper = new MemInfoHelper(activity, "memrankrule");
                    // Credit 150 against a rule row with creditmin 100 and creditmax 200 gives
                    // that row's name. A credit matching no row yields an empty map and so a null
                    // name.
                    Map<String,String> memRankMap = rankHelper.getMemRankMap(memcredit);
                    memrankname = memRankMap.get("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs whether or not the lookup threw, and also closes the helper's database.
                    if (rankHelper != null)
                        rankHelper.close();
                }
                View view = activity.getLayoutInflater().inflate(
                        R.layout.baidumap_overlay, rootView, false);
                ImageView overlayAvatar = (ImageView) view.findViewById(R.id.bdmap_overlay_adapter);
                TextView overlayName = (TextView) view.findViewById(R.id.bdmap_overlay_title);
                TextView overlayRankName = (TextView) view.findViewById(R.id.bdmap_overlay_content);
                // A null avatar leaves the ImageView as it was inflated.
                if (avatar != null) {
                    // 加载用户群中间的头像: from the cache at once, else loaded in the background
                    imageLoader.displayImage(avatar, overlayAvatar);
                }
                overlayName.setText(memname);
                overlayRankName.setText(memrankname);
                // Final copies let the anonymous listener capture values that were assigned inside
                // the try.
                final int clickedIndex_ = clickedIndex;
                final int memid_ = memid;
                final String avatar_ = avatar;
                final String memname_ = memname;
                final int memcredit_ = memcredit;
                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick() {
                        Log.v("HONGBEIDASHI", "点击INFOWindow " + clickedIndex_);
                        Log.v("HONGBEIDASHI", "点击INfoWindow " + extrasMap.toString());

                        // 跳转到用户信息界面
                        Intent intent = new Intent();
                        // MemID is passed as a string and MemCredit as an int, so the receiving
                        // screen must read each with the matching getter.
                        intent.putExtra("MemID", String.valueOf(memid_));
                        intent.putExtra("AvatarURL", avatar_);
                        intent.putExtra("MemName", memname_);
                        intent.putExtra("MemCredit", memcredit_);
                        // 设置要跳转到的类
                        intent.setClass(activity, PersonalMainActivity.class);
                        
                        activity.startActivity(intent);
                        
                    }

                };
                LatLng ll = marker.getPosition();
                // The view is rendered into a bitmap, so the bubble is a static image and taps on
                // it arrive only through listener; -47 is the vertical offset given to the
                // InfoWindow.
                InfoWindow mInfoWindow = new InfoWindow(
                        BitmapDescriptorFactory.fromView(view),
                        ll, -47, listener);
                //显示InfoWindow
                baiduMap.showInfoWindow(mInfoWindow);
                // True marks the click as handled.
                return true;
            }
        };
    }

}
