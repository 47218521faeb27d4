/*
 * Decompresses a gzip byte array entirely in memory. gunzip wraps the input in a byte-array
 * stream, and gunzipTo copies the decoded bytes in 8192-byte chunks into a growing buffer whose
 * contents are returned.
 */
package com.rensalor.dy.ad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * gzip 解压
 */
public final class GzipUtil {
	
	/**
	 * Uncompress gzip to OutputStream
	 * @param is the compressed input
	 * @param os will receive the decompressed output
	 * @throws IOException if gzip uncompress failed
	 */
	private static void gunzipTo(InputStream is, OutputStream os) throws IOException {
		final GZIPInputStream gis = new GZIPInputStream(is);
		final byte[] srcBuff = new byte[8192];
		int len = 0;
		
		// read returns -1 at end of stream and may fill less than the buffer, so only len bytes
		// are written each time.
		while ((len = gis.read(srcBuff, 0, srcBuff.length)) != -1) {
			os.write(srcBuff, 0, len);
		}
		// Closing the gzip stream also closes is, while os stays open for the caller.
		gis.close();
	}
	
	/**
	 * Uncompress gzip to byte array
	 * @param gzipData - the compressed data
	 * @return the decompressed data
	 * @throws IOException if gzip uncompress failed
	 */
	public static byte[] gunzip(byte[] gzipData) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(gzipData);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Corrupt or truncated input throws IOException from here, before any result is built.
		gunzipTo(bais, baos);
		byte[] unGzipData = baos.toByteArray();
		baos.flush();
		baos.close();
		bais.close();
		return unGzipData;
	}
}
