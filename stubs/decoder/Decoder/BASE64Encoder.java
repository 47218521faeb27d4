/*
 * Stand-in for the outside BASE64Encoder that FileCodec imports (no registry serves a package named
 * Decoder): only the member FileCodec calls, handing on to java.util.Base64 (MIME lines).
 */
package Decoder;

import java.util.Base64;

public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.getMimeEncoder().encodeToString(data);
	}
}
