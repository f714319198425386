/*
 * Checks PLUUtil output text exactly: a weighed-item record with a mixed Chinese and ASCII name,
 * and hot-key lines numbered in list order.
 */
package com.fenbenor.electricscale.utils;

import static org.junit.Assert.assertEquals;

import com.fenbenor.electricscale.bean.ElectricScaleDataParam;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

public class PLUUtilTest {

    /**
     * Price 12.345 rounds half up to 1235 fen, and barcode 991234 becomes PLU 1234 and code
     * 0991234.
     */
    @Test
    public void pluRecordCodesMixedNameAndRoundsPriceToFen() {
        // 净 3027，重 5456（同 DaHuaConfig 的 !0Z02），A 全角 0333，空格 0101，1 全角 0317
        assertEquals("!0V1234A0991234" + "001235" + "0" + "3027545603330101" + "0317" + "0000B\n",
                PLUUtil.getPLUMessage("991234", new BigDecimal("12.345"), "净重A 1"));
    }

    @Test
    public void hotKeysNumberTheItemsInOrder() {
        // Only the PLU number matters for hot keys: 12 pads to 0012 and 305 to 0305, under keys 01
        // and 02.
        ElectricScaleDataParam apple = new ElectricScaleDataParam();
        apple.setPlu("12");
        ElectricScaleDataParam pear = new ElectricScaleDataParam();
        pear.setPlu("305");
        assertEquals(Arrays.asList("!0L01A0012B\n", "!0L02A0305B\n"), PLUUtil.getHotKeyMessage(Arrays.asList(apple, pear)));
    }
}
