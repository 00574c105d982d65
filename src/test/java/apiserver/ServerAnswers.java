package apiserver;

import java.util.concurrent.atomic.AtomicInteger;

/** For tests: gives one action of a running server a fixed answer, and counts the calls to it. */
public class ServerAnswers {
	/** From now on the action answers this status, info and data (status 0 a success, any other a refusal). */
	public static AtomicInteger answer(ApiServer server, String action, int status, String info, Object data) {
		AtomicInteger calls = new AtomicInteger();
		server.route(action, c -> {
			calls.incrementAndGet();
			if (status != 0)
				throw new ApiServer.Fail(status, info, data);
			return new ApiServer.Ok(info, data);
		});
		return calls;
	}
}
