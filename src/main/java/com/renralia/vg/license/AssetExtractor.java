package com.renralia.vg.license;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Asset file extractor
 *
 */
public class AssetExtractor extends LicenseChecker {
    @Override
    protected void onEntryFileReady(Activity parent, String file, String checksum) {
        super.onEntryFileReady(parent, file, checksum);
        try {
            // The asset is decompressed to the checksum path; a missing asset is ignored.
            InputStream assetStream = parent.getResources().getAssets().open(file);
            extractGzip(assetStream, checksum);
        } catch (IOException e) {
        }
    }

    /**
     * Streams a gzip into destFile in 256-byte chunks. Errors are swallowed, which can leave a
     * partial file.
     */
    private void extractGzip(InputStream srcStream, String destFile) {
        GzipReader decompressor = null;
        BufferedFileWriter destStream = null;
        byte[] buffer = new byte[256];
        try {
            decompressor = new GzipReader(srcStream);
            destStream = new BufferedFileWriter(new OutputFile(destFile));

            while (true) {
                int readSize = decompressor.readChunk(buffer);
                // -1 marks the end of the decompressed data.
                if (readSize == -1) {
                    break;
                }
                // Only readSize bytes are written, because the last chunk may not fill the buffer.
                destStream.writeChunk(buffer, 0, readSize);
            }
        } catch (Exception e) {
        } finally {
            // IOExceptionが発生するかも
            try {
                // Each stream is closed only if it was opened, since either constructor may have
                // thrown.
                if (decompressor != null) {
                    decompressor.closeReader();
                }
                // Closing the writer flushes its buffer; if the reader close throws first, this
                // close is skipped.
                if (destStream != null) {
                    destStream.closeWriter();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * An extension of GZIPInputStream
     *
     */
    private class GzipReader extends GZIPInputStream {
        /**
         * Simply delegate it to the parent's constructor.
         * @param in InputStream of target gzip file.
         * @throws IOException If the gzip header can't be read.
         */
        GzipReader(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Make the parent's read an available method in our class.
         *
         * Simply delegate it to the parent's read().
         * @param buf Buffer data to fill up from the input zip.
         * @return the number of bytes read.
         * @throws IOException Any IO operation fails.
         */
        int readChunk(byte[] buf) throws IOException {
            return super.read(buf);
        }

        /**
         * Make our own close() to close the parent's GZIPInputStream.
         *
         * Simply delegate it to the parent's close().
         * @throws IOException Close for zip stream fails.
         */
        void closeReader() throws IOException {
            super.close();
        }
    }

    /**
     * An extension of BufferedOutputStream
     *
     */
    private class BufferedFileWriter extends BufferedOutputStream {
        /**
         * Simply delegate it to the parent's constructor.
         * @param out Destination stream to be wrapped.
         */
        BufferedFileWriter(OutputFile out) {
            super(out);
        }
        /**
         * Make the parent's write an available method in our class.
         *
         * @param buf The data to be written.
         * @param off Start offset in the data.
         * @param len Number of bytes to write.
         * @throws IOException Any IO operation fails.
         */
        void writeChunk(byte[] buf, int off, int len) throws IOException {
            super.write(buf, off, len);
        }

        /**
         * Make our own close() to close the parent's BufferedOutputStream.
         *
         * Simply delegate it to the parent's close().
         * @throws IOException Close fails.
         */
        void closeWriter() throws IOException {
            super.close();
        }
    }
    /**
     * An extension of FileOutputStream
     *
     * Just wrapper of the parent to help usage.
     */
   private class OutputFile extends FileOutputStream {
       OutputFile(String filepath) throws FileNotFoundException {
           super(filepath);
       }
   }
}
