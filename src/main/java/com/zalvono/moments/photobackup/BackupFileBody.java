package com.zalvono.moments.photobackup;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * The body of an upload. It carries the request body that holds the file and reports, as a
 * percentage, how much of it has been sent.
 */
public class BackupFileBody extends RequestBody {

    public interface OnProgressChange {
        void onProgressChange(int position);
    }

    private final File mFile;
    private final long mFileSize;
    private final OnProgressChange mOnProgressChange;
    private RequestBody mRequestBody;

    /**
     * The content uri and path name the same file; the upload needs the file alone.
     */
    public BackupFileBody(File file, String uri, long fileSize, String path, OnProgressChange onProgressChange) {
        mFile = file;
        mFileSize = fileSize;
        mOnProgressChange = onProgressChange;
    }

    public File getFile() {
        return mFile;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * Sends the given body, the request that holds this file, counting what goes out.
     */
    public BackupFileBody carry(RequestBody requestBody) {
        mRequestBody = requestBody;
        return this;
    }

    @Override
    public MediaType contentType() {
        return mRequestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mRequestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long mSent = 0;
            private int mPosition = -1;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                mSent += byteCount;
                int position = total > 0 ? (int) (mSent * 100 / total) : 100;
                if (position != mPosition) {
                    mPosition = position;
                    mOnProgressChange.onProgressChange(position);
                }
            }
        });
        mRequestBody.writeTo(counting);
        counting.flush();
    }
}
