/*
 * Part of the API server replacement (ApiServer): the endpoints of messages and games.
 */
package apiserver;

class MessageApi {
	private final ApiServer s;

	MessageApi(ApiServer s) {
		this.s = s;
	}
}
