package net.solnonex.sushiru.free;

import java.nio.charset.StandardCharsets;

/**
 * Turns the descrblob of a dictionary that has the encrypted table into its article text.
 */
public class StringDecoder {

    public String decode(byte[] blob) {
        // The bytes are read as UTF-8 as they stand; a malformed sequence becomes the replacement
        // character.
        return new String(blob, StandardCharsets.UTF_8);
    }
}
