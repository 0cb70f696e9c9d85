package org.braretec.goatanticheat.util;

/**
 * Latin letters to the small capitals the alert texts use ("goatac" → "ɢᴏᴀᴛᴀᴄ"). Upper- and
 * lower-case map to the same glyph; letters without a small capital (x), digits, Vietnamese
 * accented letters and the character right after a § or & colour code are left as they are.
 */
public final class SmallCaps {

    // a..z; 'x' has no small capital, so it stays.
    private static final String SMALL = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    private SmallCaps() {
    }

    public static String of(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c == '§' || c == '&') && i + 1 < text.length()) {
                // Giữ nguyên mã màu: ký tự ngay sau § / & không đổi.
                sb.append(c).append(text.charAt(++i));
                continue;
            }
            if (c >= 'a' && c <= 'z') sb.append(SMALL.charAt(c - 'a'));
            else if (c >= 'A' && c <= 'Z') sb.append(SMALL.charAt(c - 'A'));
            else sb.append(c);
        }
        return sb.toString();
    }
}
