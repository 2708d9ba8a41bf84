/*
 * Checks the C-style parsing and formatting in Misc: leading numbers are read past spaces and
 * signs and stop at text, unreadable input and null give zero, and itoa and toHex pad with zeros
 * to a width.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Misc reads and writes numbers as the C library does. */
public class MiscTest {
	@Test
	public void atoiReadsTheLeadingNumberAndGivesZeroForText() {
		assertEquals(42, Misc.atoi(" 42abc"));
		assertEquals(-7, Misc.atoi("-7 deg"));
		assertEquals(3, Misc.atoi("+3"));
		assertEquals(0, Misc.atoi("abc"));
		assertEquals(0, Misc.atoi(""));
		assertEquals(0, Misc.atoi(null));
		assertEquals(12345678901L, Misc.atol("12345678901;"));
	}

	@Test
	public void atodReadsTheLeadingFloatAndGivesZeroForText() {
		assertEquals(2.5, Misc.atod("2.5V"), 0);
		assertEquals(-1000, Misc.atod(" -1e3 x"), 0);
		// An exponent with no digits is dropped, leaving 1.
		assertEquals(1, Misc.atod("1e"), 0);
		assertEquals(0.5, Misc.atof(".5"), 0);
		assertEquals(0, Misc.atod("-"), 0);
		assertEquals(0, Misc.atod(null), 0);
	}

	@Test
	public void itoaAndToHexPadWithZeros() {
		assertEquals("07", Misc.itoa(7, 2));
		assertEquals("005", Misc.itoa(5, 3));
		// A number wider than the width is not cut.
		assertEquals("123", Misc.itoa(123, 2));
		assertEquals("-05", Misc.itoa(-5, 3));
		assertEquals("00FF", Misc.toHex(255, 4));
		assertEquals("FFFFFFFF", Misc.toHex(-1, 8));
		// toHex keeps only the lowest digits, here the last 4 of 12345678.
		assertEquals("5678", Misc.toHex(0x12345678, 4));
	}
}
