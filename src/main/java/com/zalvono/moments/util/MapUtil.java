/*
 * Hosts one map in the screen's map container and pins a photo's location on it. setMapFragment
 * first runs a one-time, process-wide check that the Maps library is present and initializes. It
 * then adds a retained ScrollableMapFragment under a fixed tag and asks it for the map. onMapReady
 * stores the map and notifies the optional listener, and only after that does setMapMarker draw
 * anything.
 */
package com.zalvono.moments.util;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvono.moments.R;
import com.zalvono.moments.model.item.ImageInfoItem;
import com.zalvono.moments.view.ScrollableMapFragment;

public class MapUtil implements OnMapReadyCallback {


    private final static String TAG_MAP_FRAGMENT = "map.fragment";
    private GoogleMap mMap;
    public static Boolean supportMap = true;
    private static boolean isInited = false;
    private static MapUtil instance = null;
    private static final int MAP_ZOOM_LEVEL = 16;


    /**
     * Runs once per process: a missing SupportMapFragment class or a non-zero status from
     * MapsInitializer clears supportMap. isInited is set either way, so the check is never
     * repeated.
     */
    private static synchronized void initialize(Context context) {
        if (!isInited) {
            try {
                Class.forName("com.google.android.gms.maps.SupportMapFragment");
                if (MapsInitializer.initialize(context) != 0) {
                    supportMap = false;
                }
            } catch (ClassNotFoundException ignore) {
                supportMap = false;
            }
            isInited = true;
        }
    }

    public static MapUtil getInstance() {
        if (instance == null) {
            synchronized (MapUtil.class) {
                if (instance == null) {
                    instance = new MapUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setScrollGesturesEnabled(true);
        if(mMapReadyListener!=null) mMapReadyListener.onMapReady();
    }

    public interface onMapReady {
        public void onMapReady();
    }

    private onMapReady mMapReadyListener;

    public void setMapReadyListener(onMapReady mapReadyListener){
        mMapReadyListener = mapReadyListener;
    }

    public void setMapFragment(Context context, FragmentManager fragmentManager) {
        initialize(context.getApplicationContext());
        if (supportMap) {
            // The tag lookup avoids adding a second fragment; when one already exists, no new
            // getMapAsync request is made and the map delivered earlier stays in use.
            ScrollableMapFragment fragment = (ScrollableMapFragment) fragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT);
            if (fragment == null) {
                fragment = new ScrollableMapFragment();
                fragment.setRetainInstance(true);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.map_container, fragment, TAG_MAP_FRAGMENT);
                transaction.commit();
                fragment.getMapAsync(MapUtil.this);
            }
        }
    }

    public void setMapMarker(ImageInfoItem imageInfoItem){
        // Does nothing until onMapReady has stored a map; each call adds another marker without
        // removing earlier ones, then moves the camera to it at zoom level 16.
        if(imageInfoItem == null || mMap == null) return;
        LatLng latLng = new LatLng(imageInfoItem.getLatitude(), imageInfoItem.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
        mMap.addMarker(markerOptions);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM_LEVEL));
    }

    public static int getMapProvider() {
        // Always returns 0, the only provider value defined here.
        final int MAP_PROVIDER_GOOGLE = 0;
        return MAP_PROVIDER_GOOGLE;
    }


}
