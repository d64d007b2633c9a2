/*
 * Checks the printed output of the stack-trace demo, and that leaving more levels than were
 * entered throws.
 */
package com.baidu.fishingnet.component.stacktrace;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StackTraceTest {

	@Test
	public void demoPrintsTheTreeAndThePathToOneNode() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// main prints to System.out, so output goes to a buffer, and finally restores the stream
		// even if main throws, keeping later output visible.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			StackTrace.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Timings vary from run to run, so "(123)" becomes "(t)" and "(123 ms)" becomes "(t ms)".
		// The first pattern cannot match the second form because of the space before "ms".
		String text = printed.toString("UTF-8").replaceAll("\\(\\d+\\)", "(t)").replaceAll("\\(\\d+ ms\\)", "(t ms)");
		String cls = "com.baidu.rigel.test.ClassA";
		assertTrue(text, text.startsWith(cls + ".a([abc, 12])(t)\r\n|-" + cls + ".b()(t)\r\n|-|-" + cls + ".d()(t)\r\n|-"
				+ cls + ".e()(t)\r\n\n" + cls + ".a([abc, 12])(t)\r\n|-" + cls + ".e()(t)\r\n\n"));
		assertTrue(text, text.endsWith(cls + ".d()(t ms)\n" + cls + ".e()(t ms)\n"));
	}

	@Test
	public void leaveWithNoOpenCallThrows() {
		StackTrace trace = new StackTrace();
		trace.enter(new MethodInfo("C", "m"));
		trace.leave();
		try {
			// The one enter was balanced by one leave, so this second leave has no open call.
			trace.leave();
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("invalid level"));
		}
	}
}
