/*
 * Runs MatchUtils.main with standard output redirected to a buffer and restores it even if main
 * throws. It then checks that "1.01" and "1.03" each appear as a whole output line.
 */
package com.alvilio.Util;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MatchUtilsTest {
	@Test
	public void mainPrintsBothPaidAmounts() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			MatchUtils.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		List<String> lines = Arrays.asList(buf.toString("UTF-8").split("\\r?\\n"));
		assertTrue(lines.contains("1.01"));
		assertTrue(lines.contains("1.03"));
	}
}
