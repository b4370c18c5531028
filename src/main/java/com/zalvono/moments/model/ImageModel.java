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
    private List<ItemListVo.ItemVo> mItems = new ArrayList<>();

    public static synchronized ImageModel getInstance() {
        if (sInstance == null) {
            sInstance = new ImageModel();
        }
        return sInstance;
    }

    /**
     * Keeps where the uploaded item lies on this phone; the file's modified time is the one it was
     * uploaded with.
     */
    public synchronized void addLocalPath(int imageId, String path, long modifiedTime) {
        mLocalPaths.put(imageId, path);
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
