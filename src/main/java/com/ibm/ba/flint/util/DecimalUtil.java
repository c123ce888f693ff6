package com.ibm.ba.flint.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Helpers for decimals stored as fixed-length unscaled two's complement bytes.
 */
public final class DecimalUtil {

  private DecimalUtil() {
  }

  /**
   * @param precision 1 to 38
   * @return 4, 8 or 16: the fewest bytes of a signed integer that holds any unscaled value of
   *         this precision
   */
  public static int decimalPrecisionToByteLength(int precision) {
    if (precision < 1 || precision > 38) {
      throw new IllegalArgumentException("precision must be >= 1 and <= 38");
    }
    return precision <= 9 ? 4 : precision <= 18 ? 8 : 16;
  }

  /**
   * @return the value at exactly {@code scale}, rounded half up
   * @throws ArithmeticException if the result has more than {@code precision} digits
   */
  public static BigDecimal adjustDecimalForPrecisionAndScale(BigDecimal value, int precision, int scale) {
    BigDecimal adjusted = value.setScale(scale, RoundingMode.HALF_UP);
    if (adjusted.precision() > precision) {
      throw new ArithmeticException("Decimal " + value + " does not fit precision " + precision + " and scale " + scale);
    }
    return adjusted;
  }

  /**
   * Writes the unscaled value as big-endian two's complement, sign-extended to fill
   * {@code target}; for example 12.34 at scale 2 into 4 bytes gives 00 00 04 D2.
   *
   * @param target an array of {@code decimalPrecisionToByteLength(precision)} bytes
   */
  public static void decimalToUnscaledBytes(BigDecimal value, int precision, byte[] target) {
    byte[] bytes = value.unscaledValue().toByteArray();
    int pad = target.length - bytes.length;
    if (pad < 0) {
      throw new ArithmeticException("Decimal " + value + " does not fit in " + target.length + " bytes");
    }
    Arrays.fill(target, 0, pad, (byte) (bytes[0] < 0 ? -1 : 0));
    System.arraycopy(bytes, 0, target, pad, bytes.length);
  }
}
