package galvorix.magi;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

public class MagiTokenTest {

	/** The token WowApp passes is refused; verifyToken is called directly, so no System.exit runs. */
	@Test
	public void placeholderTokenIsRefused() throws Exception {
		Method verifyToken = Magi.class.getDeclaredMethod("verifyToken", String.class, String.class);
		verifyToken.setAccessible(true);
		try {
			verifyToken.invoke(null, "org.melneren.wow", "YOUR_MAGI_TOKEN");
			fail("placeholder token accepted");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof RuntimeException);
		}
	}
}
