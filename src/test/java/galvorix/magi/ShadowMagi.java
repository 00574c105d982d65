package galvorix.magi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test only: lets tests start behind the licence check by making Magi.verifyOrExit do nothing.
 * Use with @Config(shadows = ShadowMagi.class, instrumentedPackages = "galvorix.magi").
 */
@Implements(Magi.class)
public class ShadowMagi {

	@Implementation
	protected static void verifyOrExit(String packageName, String token) {
	}

	/** Magi keeps its instance in a static field: clear it between tests. */
	public static void reset() throws Exception {
		java.lang.reflect.Field instance = Magi.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
