/*
 * Turns progress text into a short copyable code and back: encode deflates the UTF-8 bytes at best
 * compression, writes them in Crockford Base32, groups the body into hyphen-separated blocks of
 * five, and adds the "ZSB1" prefix and a four-symbol check. decode reverses each step. It drops
 * whitespace and hyphens, uppercases, checks the prefix, verifies the check against the body, then
 * Base32-decodes and inflates. Both return null on any failure, including exceptions.
 */
package com.rentavan.plan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 进度同步码：把进度文本压缩成一段短码，再解码回去。
 *
 * 格式：  ZSB1-XXXXX-XXXXX-XXXXX-XXXXX-XXXX
 *        （前缀 ZSB1；载荷是 deflate 压缩后的文本，Crockford Base32 编码；最后 4 位是校验）
 */
public class ProgressCode {
    private static final String MAGIC = "ZSB1";
    // Crockford Base32：去掉 I/L/O/U，避免与 1/0 混淆
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** 把进度 JSON 串编码成同步码。失败返回 null。 */
    public static String encode(String json) {
        try {
            byte[] raw = json.getBytes("UTF-8");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream os = new DeflaterOutputStream(bo, deflater, 8192);
            os.write(raw);
            os.finish();
            os.close();
            deflater.end();   // a Deflater handed in is not ended by close()
            String body = base32(bo.toByteArray());
            // The check is taken over the ungrouped body, and decode removes the hyphens before
            // recomputing it, so grouping never affects verification.
            String check = checksum(body);
            return MAGIC + "-" + group(body) + "-" + check;
        } catch (Exception e) {
            return null;
        }
    }

    /** 把同步码解码回进度 JSON 串。格式错 / 校验错返回 null。 */
    public static String decode(String code) {
        if (code == null) return null;
        try {
            // Lowercase input and any spacing or hyphen layout are accepted, because all of it is
            // normalised here before parsing.
            String s = code.trim().toUpperCase().replaceAll("[\\s\\-]", "");
            if (!s.startsWith(MAGIC)) return null;
            String body = s.substring(MAGIC.length());
            // The body must hold at least two data symbols plus the four check symbols.
            if (body.length() < 6) return null;
            String check = body.substring(body.length() - 4);
            body = body.substring(0, body.length() - 4);
            if (!checksum(body).equals(check)) return null;   // 校验不对：抄错或截断
            byte[] comp = unBase32(body);
            if (comp == null) return null;
            InflaterInputStream is = new InflaterInputStream(new ByteArrayInputStream(comp));
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Emits one symbol for every 5 bits, most significant first. For example, byte 0xFF gives
     * (255>>3)&31=31 → "Z", and the 3 leftover bits are padded to (255<<2)&31=28 → "W", so "ZW".
     */
    private static String base32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                // At most 12 bits are pending here, so the mask picks the right bits even though
                // older bits pile up higher in the int.
                sb.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    /**
     * Decoding "ZW" gives 31, then 31<<5|28=1020 with 10 bits, so it writes (1020>>2)&0xFF=255 and
     * leaves 2 padding bits unused.
     */
    private static byte[] unBase32(String s) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = ALPHABET.indexOf(s.charAt(i));
            if (v < 0) return null;          // 出现了字母表外的字符
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bo.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        // 编码端末尾那几个 0 填充位会被这里自然丢弃
        return bo.toByteArray();
    }

    /** 4 位校验：djb2 哈希压成 4 个符号。只防抄错/截断，不防人为篡改。 */
    private static String checksum(String body) {
        // djb2 kept to 32 bits by the mask; only the low 20 bits reach the check.
        long h = 5381L;
        for (int i = 0; i < body.length(); i++) h = ((h * 33L) + body.charAt(i)) & 0xFFFFFFFFL;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // The lowest 5 bits become the first symbol, so the four symbols read from low bits to
            // high.
            int v = (int) ((h >> (i * 5)) & 31);
            sb.append(ALPHABET.charAt(v));
        }
        return sb.toString();
    }

    private static String group(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Inserts a hyphen before each fifth symbol, so "ABCDEFG" becomes "ABCDE-FG".
            if (i > 0 && i % 5 == 0) sb.append('-');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }
}
