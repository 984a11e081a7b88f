/*
 * Unpacks a ZIP stream into a folder, making folders as the entries need them. The finally block
 * closes the stream even when an entry fails to write.
 */
package jp.co.gartevex.binb.app.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** ZIPの展開 */
public class ZipExtractor {
	InputStream mInput = null;

	public ZipExtractor(InputStream input) {
		mInput = input;
	}

	/** dir 以下にフォルダを作りながら展開する */
	public void extract(String dir) throws IOException {
		byte[] buf = new byte[BinBConstants.STREAMING_BUFFER_SIZE];
		ZipInputStream zis = new ZipInputStream(mInput);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are joined to dir as they stand, so a name with folders lands in
				// matching subfolders.
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				int size;
				// The inner loop stops at the end of the current entry, and the outer loop then
				// moves on to the next.
				while ((size = zis.read(buf)) > 0) {
					fos.write(buf, 0, size);
				}
				fos.close();
			}
		} finally {
			zis.close();
		}
	}
}
