/*
 * Tests the helpers used for FILEDATA bytes, search wildcards and capitalised names: bytes must
 * survive a round trip through their text form, only "*" and "?" may act as wildcards, and names
 * are rewritten word by word.
 */
package cl.pelnorex.imserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.pelnorex.imserver.backup.Utils;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** La codificación de FILEDATA, los comodines de búsqueda y los nombres en mayúscula inicial. */
class UtilsTest {

    @Test
    void encodedBytesDecodeBackForEveryValueAndLength() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        for (int length = 0; length <= 16; length++) {
            // Slices of lengths 0 to 16 ending at byte 250 cover every short length, including the
            // empty array.
            byte[] part = Arrays.copyOfRange(all, 250 - length, 250);
            assertArrayEquals(part, Utils.decodeBytes(Utils.encodeBytes(part)), "largo " + length);
        }
        String encoded = Utils.encodeBytes(all);
        // The encoding of all 256 byte values must fit on one line, since message fields are one
        // line each.
        assertFalse(encoded.contains("\n") || encoded.contains("\r"));
        assertArrayEquals(all, Utils.decodeBytes(encoded));
        assertThrows(IllegalArgumentException.class, () -> Utils.decodeBytes("abc"));
    }

    @Test
    void wildcardsMatchOnlyStarAndQuestionMark() {
        // Blanks around the pattern are dropped, case is ignored, parentheses are literal, and
        // text after the pattern still matches, as " s.a." shows.
        Pattern company = Utils.wildcardToPattern(" Acme (Chile) ");
        assertTrue(company.matcher("acme (chile) s.a.").matches());
        // Regex signs such as "." and "[" match only themselves, and an unclosed "[" raises no
        // error.
        assertFalse(Utils.wildcardToPattern("a.c").matcher("abc").matches());
        assertFalse(Utils.wildcardToPattern("[x").matcher("x").matches());
        // "?" matches the single letter "é", "*" matches any run, and case-insensitive matching
        // covers "ñ" against "Ñ".
        assertTrue(Utils.wildcardToPattern("p?r*z").matcher("Pérez").matches());
        assertTrue(Utils.wildcardToPattern("ñuñez").matcher("Ñuñez").matches());
        assertNull(Utils.wildcardToPattern("  "));
    }

    @Test
    void titleCaseCapitalizesEachWord() {
        // Any run of blanks, the tab included, becomes one space and the ends are trimmed, besides
        // changing the case of each word.
        assertEquals("Ana María De La Cruz", Utils.toTitleCase(" aNA maría\tde la CRUZ "));
    }
}
