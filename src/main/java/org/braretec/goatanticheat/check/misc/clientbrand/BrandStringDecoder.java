package org.braretec.goatanticheat.check.misc.clientbrand;

import java.nio.charset.StandardCharsets;

/**
 * Decode a minecraft:brand plugin-message payload into a UTF-8 string.
 *
 * <p>The brand is a Minecraft STRING: a VarInt byte-length prefix followed by
 * that many UTF-8 bytes. Bytes after the declared length are ignored.
 * Anything malformed returns null.
 */
public final class BrandStringDecoder {

    private BrandStringDecoder() {}

    public static String decode(byte[] message) {
        try {
            // An empty payload has no length prefix, so it is rejected.
            if (message.length == 0) {
                return null;
            }
            int length = 0;
            int shift = 0;
            int offset = 0;
            int b;
            do {
                if (offset >= message.length) {
                    return null;
                }
                // Each VarInt byte carries seven value bits, and a set high bit means another byte
                // follows.
                b = message[offset++] & 0xFF;
                length |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            // A long prefix can push bits into the sign bit, so a negative length is rejected
            // along with one that runs past the array.
            if (length < 0 || offset + length > message.length) {
                return null;
            }
            return new String(message, offset, length, StandardCharsets.UTF_8);
        } catch (Exception decodeFailure) {
            return null;
        }
    }
}
