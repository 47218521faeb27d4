/*
 * Stand-in for the outside BASE64Decoder that FileCodec imports (no registry serves a package named
 * Decoder): only the member FileCodec calls, handing on to java.util.Base64 (MIME lines).
 */
package Decoder;

import java.util.Base64;

public class BASE64Decoder {

	public byte[] decodeBuffer(String encoded) {
		return Base64.getMimeDecoder().decode(encoded);
	}
}
