/*
 * Checks the 22.10 fixed-point helpers, where 1024 stands for 1.0: roots and lengths may be one
 * unit off, while rounding, multiplying and converting must be exact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedPointTest {
  @Test
  public void squaresRootsAndLengthsIn22Point10() {
    assertEquals(4096, PeteyAndJaydee.fixedSquare(2048));
    assertTrue(Math.abs(PeteyAndJaydee.fixedSqrt(4096) - 2048) <= 1);
    // 3072 and 4096 are 3.0 and 4.0, so the length is 5.0, or 5120.
    assertTrue(Math.abs(PeteyAndJaydee.fixedHypot(3072, 4096) - 5120) <= 1);
    assertTrue(Math.abs(PeteyAndJaydee.fixedDistance(1024, 1024, 4096, 5120) - 5120) <= 1);
    assertEquals(0, PeteyAndJaydee.fixedSqrt(0));
    assertEquals(0, PeteyAndJaydee.fixedSqrt(-5));
    assertEquals(4, PeteyAndJaydee.integerSqrt(24));
    assertEquals(5, PeteyAndJaydee.integerSqrt(25));
    assertEquals(0, PeteyAndJaydee.integerSqrt(-1));
  }

  @Test
  public void roundingMultiplyingAndConverting() {
    // 2560 is 2.5 and rounds down to 2, while -2.5 goes to -3, so exact halves round toward
    // negative infinity.
    assertEquals(2, PeteyAndJaydee.fixedRound(2560));
    assertEquals(3, PeteyAndJaydee.fixedRound(2561));
    assertEquals(-3, PeteyAndJaydee.fixedRound(-2560));
    assertEquals(3072, PeteyAndJaydee.fixedMultiply(1536, 2048));
    assertEquals(-1536, PeteyAndJaydee.fixedMultiply(-1536, 1024));
    assertEquals(5120, PeteyAndJaydee.toFixed(5));
    // 6143 is just under 6.0 and converts to 5, so the conversion truncates.
    assertEquals(5, PeteyAndJaydee.fixedToLong(5120 + 1023));
  }
}
