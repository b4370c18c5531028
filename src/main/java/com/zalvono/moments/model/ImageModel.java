package com.zalvono.moments.model;

import com.zalvono.moments.network.ConnectionManager;
import com.zalvono.moments.network.vo.ItemListVo;
import com.zalvono.moments.util.SynoLog;
import com.zalvono.sylib.syapi.webapi.net.exceptions.WorkException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items on the NAS, and for those uploaded from this phone, where they are kept locally.
 */
public class ImageModel {
    private static final String LOG_TAG = ImageModel.class.getSimpleName();

    private static ImageModel sInstance;

    private final Map<Integer, String> mLocalPaths = new HashMap<>();
    private final Map<Integer, Long> mLocalModifiedTimes = new HashMap<>();
    private List<ItemListVo.ItemVo> mItems = new ArrayList<>();

    public static synchronized ImageModel getInstance() {
        if (sInstance == null) {
            sInstance = new ImageModel();
        }
        return sInstance;
    }

    public synchronized void addLocalPath(int imageId, String path, long modifiedTime) {
        mLocalPaths.put(imageId, path);
        mLocalModifiedTimes.put(imageId, modifiedTime);
    }

    public synchronized String getLocalPath(int imageId) {
        return mLocalPaths.get(imageId);
    }

    public synchronized List<ItemListVo.ItemVo> getItems() {
        return new ArrayList<>(mItems);
    }

    /**
     * Reads the NAS's item list into the model, then runs onUpdated, if given.
     */
    public void updateDiff(ConnectionManager.DiffTarget target, boolean isForce, Runnable onUpdated) {
        try {
            List<ItemListVo.ItemVo> items = ConnectionManager.getInstance().getItemList();
            synchronized (this) {
                mItems = items;
            }
            if (onUpdated != null) {
                onUpdated.run();
            }
        } catch (WorkException e) {
            SynoLog.e(LOG_TAG, "updateDiff", e);
        }
    }
}
