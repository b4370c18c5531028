/*
 * Maps the NAS's item-list answer through Gson: the shared envelope from BaseVo, then a data
 * object whose list holds one ItemVo per backed-up item with its id, folder, file name and size.
 */
package com.zalvono.moments.network.vo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The NAS's list of backed-up items.
 */
public class ItemListVo extends BaseVo {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Gson fills this from the "data" object; if the answer has no "data" key, getData returns
     * null.
     */
    public class Data {
        @SerializedName("list")
        private List<ItemVo> list;

        public List<ItemVo> getList() {
            return list;
        }
    }

    /**
     * The status screen reads only the id of each item, passing it to the image model to find the
     * matching local file when it frees up space.
     */
    public static class ItemVo {
        @SerializedName("id")
        private int id;

        @SerializedName("folder")
        private String folder;

        @SerializedName("filename")
        private String fileName;

        /**
         * The size is a long, so sizes above 2 GiB still fit.
         */
        @SerializedName("filesize")
        private long fileSize;

        public int getId() {
            return id;
        }

        public String getFolder() {
            return folder;
        }

        public String getFileName() {
            return fileName;
        }

        public long getFileSize() {
            return fileSize;
        }
    }
}
