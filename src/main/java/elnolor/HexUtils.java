package elnolor;

import java.util.HexFormat;

public class HexUtils {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/**
	 * Upper-case hex of the bytes.
	 */
	public static String encodeHexString_imp(byte[] bytes) {
		return HEX.formatHex(bytes);
	}

	public static byte[] decodeHexString_imp(String hex) {
		return HEX.parseHex(hex);
	}

}
