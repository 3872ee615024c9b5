/*
 * A multipart entity that reports upload progress. writeTo wraps the destination in a
 * ProgressOutputStream, which forwards every byte and gives the listener the running total after
 * each write. The listener can be passed to a constructor or set later; if it is null, bytes are
 * only counted.
 */
package com.alibaba.aliedu.push;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class MyMultipartEntity extends MultipartEntity {

    private ProgressListener progressListener;

    public MyMultipartEntity() {
        super();
    }

    public void setProgressListener(ProgressListener lis) {
        progressListener = lis;
    }

    public MyMultipartEntity(final HttpMultipartMode mode, final ProgressListener lis) {
        super(mode);
        progressListener = lis;
    }

    public MyMultipartEntity(final HttpMultipartMode mode, final String boundary,
            final Charset charset, final ProgressListener lis) {
        super(mode, boundary, charset);
        this.progressListener = lis;
    }

    @Override
    public void writeTo(final OutputStream outputstream) throws IOException {
        // The listener is read when writeTo runs, so a setter call has to come before writing.
        // Each call makes a new stream, so the count restarts at 0.
        super.writeTo(new ProgressOutputStream(outputstream, progressListener));
    }

    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            // Writing straight to out, instead of calling super, avoids FilterOutputStream's
            // byte-by-byte fallback through write(int), which would count each byte twice.
            out.write(b, off, len);

            // Writes of 100 and then 50 bytes report 100 and then 150.
            this.transferred += len;
            if (listener != null) {
                this.listener.onProgress(this.transferred);
            }
        }

        @Override
        public void write(final int b) throws IOException {
            // FilterOutputStream passes the single byte on to the wrapped stream.
            super.write(b);

            this.transferred++;
            if (listener != null) {
                this.listener.onProgress(this.transferred);
            }
        }

    }

    public static interface ProgressListener {

        /**
         * Invoked with the number of bytes written so far.
         * 
         * @param progress bytes written so far
         */
        public void onProgress(long progress);
    }
}
