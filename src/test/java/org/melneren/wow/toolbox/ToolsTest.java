package org.melneren.wow.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToolsTest {

	/** Typed numbers and contact numbers come out as 11 digits; anything else is refused (null). */
	@Test
	public void inputMobile() {
		assertEquals("13812345678", Tools.getInputMobile("13812345678"));
		assertEquals("13812345678", Tools.getInputMobile(" +86 138-1234-5678"));
		assertEquals("19912345678", Tools.getInputMobile("8619912345678"));
		for (String bad : new String[] { "", "1381234567", "138123456789", "12812345678", "23812345678",
				"1381234567a", "+8512812345678" })
			assertNull(bad, Tools.getInputMobile(bad));
	}

	/** Parts compare as numbers, missing parts count as 0: a server's newer version is seen as newer. */
	@Test
	public void compareVersion() {
		assertTrue(Tools.compareVersion("2.1.10", "2.1.9") > 0);
		assertTrue(Tools.compareVersion("3", "2.1.0") > 0);
		assertTrue(Tools.compareVersion("2.1.0", "2.2") < 0);
		assertEquals(0, Tools.compareVersion("2.1", "2.1.0"));
	}
}
