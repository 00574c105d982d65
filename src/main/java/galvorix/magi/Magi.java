/*
 * Keeps one process-wide instance that checks a token against the app's package name when it is
 * created and exits the process if the check fails. The instance also holds a name-keyed registry
 * of Module objects. initSystem must run before getInstance or any Module constructor, because
 * each Module rechecks the token through the instance.
 */
package galvorix.magi;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Magi {
	public static volatile int Debug = 5;

	private static Magi instance = null;
	private final Context context;
	private final String token;

	private HashMap<String, Module> modules;
	private boolean initialized;

	private Magi(Context ctx, String token) {
		verifyOrExit(ctx.getPackageName(), token);
		context = ctx;
		this.token = token;

		modules = new HashMap<String, Module>();

		initialized = false;
	}

	private static boolean verifyToken(String packageName, String token) {
		final byte[][] tips = {
				new byte[] { 80, 108, 101, 97, 115, 101, 32, 105, 110, 112,
						117, 116, 32, 97, 32, 116, 111, 107, 101, 110, 33 },
				new byte[] { 66, 97, 100, 32, 116, 111, 107, 101, 110, 33 },
				new byte[] { 84, 111, 107, 101, 110, 32, 101, 120, 112, 105,
						114, 101, 100, 33 },
				new byte[] { 121, 121, 121, 121, 45, 77, 77, 45, 100, 100 } };

		if (token == null)
			throw new NullPointerException(new String(tips[0]));

		char[] arr = token.toCharArray();

		if (arr.length % 2 != 0)
			throw new RuntimeException(new String(tips[1]));

		// Each pair of letters encodes a running value; differences give the chars, stored in reverse order
		char[] mi = new char[arr.length / 2];
		// A pair's value is (first - 'A') * 26 + (second - 'A') and may not fall below the
		// previous character; pairs AB, AD, AF give 1, 3, 5, hence characters 1, 2, 3, placed as
		// 3, 2, 1.
		for (int i = 0, dist = 0; i < mi.length;) {
			int d = (arr[i << 1] - 'A') * 26 + arr[(i << 1) + 1] - 'A';
			if (d < dist)
				throw new RuntimeException(new String(tips[1]));
			dist = d - dist;
			if (dist < 0 || dist > 255)
				throw new RuntimeException(new String(tips[1]));
			mi[mi.length - ++i] = (char) dist;
		}

		// The decoded text must split into exactly three fields: the package name, a date, and a
		// three-character check.
		String strings[] = new String(mi).split(new String(new byte[] { 59 }));

		if (strings.length != 3)
			throw new RuntimeException(new String(tips[1]));
		if (!packageName.equals(strings[0]))
			throw new RuntimeException(new String(tips[1]));

		SimpleDateFormat dateFormat = new SimpleDateFormat(new String(tips[3]));
		Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(dateFormat.parse(strings[1]));
		} catch (ParseException e) {
			throw new RuntimeException(new String(tips[1]));
		}

		// The check must equal the package-name characters at year, zero-based month and
		// day-of-year, each taken modulo the name length; for a 10-character name, month 4 and day
		// 37 pick indexes 4 and 7.
		int len = strings[0].length();
		strings[1] = "" + strings[0].charAt(calendar.get(Calendar.YEAR) % len);
		strings[1] += strings[0].charAt(calendar.get(Calendar.MONTH) % len);
		strings[1] += strings[0].charAt(calendar.get(Calendar.DAY_OF_YEAR) % len);
		if (!strings[1].equals(strings[2]))throw new RuntimeException(new String(tips[1]));
		
		// A token is rejected as expired when its date is not later than now, unless year,
		// zero-based month and day of month add up to the fixed constant.
		if (calendar.get(Calendar.YEAR)
				+ calendar.get(Calendar.MONTH)
				+ calendar.get(Calendar.DAY_OF_MONTH) != 2020
				&& calendar.getTimeInMillis() <= System.currentTimeMillis())
			{
			System.out.println("to:" + strings[1]);
			throw new RuntimeException(new String(tips[2]));
			}

		return true;
	}

	/**
	 * Any exception prints its message and ends the whole process with status -1, so the caller
	 * never gets a failure back.
	 */
	private static void verifyOrExit(String packageName, String token) {
		try {
			verifyToken(packageName, token);
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(-1);
		}
	}

	public static synchronized Magi getInstance() {
		if (instance == null)
			throw new IllegalStateException("Should initialize Magi system first!");
		return instance;
	}

	public static synchronized void initSystem(Context ctx, String token) {
		if (instance == null)
			instance = new Magi(ctx, token);
		else
			System.out.println("Magi already has been initialized.");
	}

	final void recheck(){
		verifyOrExit(context.getPackageName(), token);
	}
	
	public Module getModule(String name) {
		return modules.get(name);
	}

	/**
	 * Runs only once, and it initialises modules in HashMap iteration order rather than
	 * registration order.
	 */
	public void initAllModules() {
		if (!initialized) {
			initialized = true;
			Iterator<Map.Entry<String, Module>> iter = modules.entrySet().iterator();
			while (iter.hasNext())
				iter.next().getValue().init();
		}
	}

	/**
	 * Replaces any module already stored under the same name and returns the old one, or null if
	 * there was none.
	 */
	public Module registerModule(Module module, String name) {
		if (module == null)
			throw new NullPointerException("Can't register a null module.");
		if (initialized)
			throw new IllegalStateException("Can't register module when initialized!");
		return modules.put(name, module);
	}

	public Module unregisterModule(String name) {
		return modules.remove(name);
	}
}
