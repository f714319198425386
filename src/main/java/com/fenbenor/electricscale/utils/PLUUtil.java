/*
 * Builds command lines for the scale, each ending in a newline. Hot-key lines bind keys to PLU
 * numbers in list order. Weighed-item records pack barcode digits, a price in fen and GB2312
 * area-position codes for the name.
 */
package com.fenbenor.electricscale.utils;

import com.fenbenor.electricscale.bean.ElectricScaleDataParam;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 热键与PLU命令，格式同 DaHuaConfig：每条一行
 */
public class PLUUtil {

    private static final Charset GB2312 = Charset.forName("GB2312");

    /**
     * 热键n（两位，从01起）对应第n个商品的PLU号：!0L + 键号 + A + PLU号4位 + B
     */
    public static List<String> getHotKeyMessage(List<ElectricScaleDataParam> list) {
        List<String> messages = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // The key is the list position plus one, so the third item gets key 03.
            messages.add(String.format("!0L%02dA%sB\n", i + 1, lastDigits(list.get(i).getPlu(), 4)));
        }
        return messages;
    }

    /**
     * 称重商品PLU：!0V + PLU号（编码末4位）+ A + 商品代码（末7位）+ 单价（分，6位）+ 0（称重）+ 品名区位码 + 0000B
     */
    public static String getPLUMessage(String barcode, BigDecimal sellingPrice, String name) {
        // The price is rounded to whole fen, half up: 12.345 yuan gives 1234.5, then 1235.
        int fen = sellingPrice.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).intValue();
        // Barcode 991234 gives PLU 1234 and item code 0991234.
        return "!0V" + lastDigits(barcode, 4) + "A" + lastDigits(barcode, 7) + String.format("%06d", fen) + "0"
                + nameCode(name) + "0000B\n";
    }

    /**
     * 品名按字编4位区位码；半角字符用其全角形式（03区，码 = ASCII + 268），空格为0101
     */
    static String nameCode(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            byte[] gb = String.valueOf(c).getBytes(GB2312);
            if (c == ' ') {
                sb.append("0101");
            } else if (gb.length == 2) {
                // Area and position are each the byte minus 0xA0, so 净 gives 3027.
                sb.append(String.format("%02d%02d", (gb[0] & 0xFF) - 0xA0, (gb[1] & 0xFF) - 0xA0));
            } else {
                // A single byte takes its code plus 268, so A (65) gives 0333.
                sb.append(String.format("%04d", gb[0] + 268));
            }
        }
        return sb.toString();
    }

    /**
     * 左补0后取末n位
     */
    static String lastDigits(String code, int n) {
        // Spaces, whether from padding or inside the code, become zeros: 12 with n 4 gives 0012,
        // and 2000001 keeps its last four digits, 0001.
        String padded = String.format("%" + n + "s", code).replace(' ', '0');
        return padded.substring(padded.length() - n);
    }
}
