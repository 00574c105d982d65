/*
 * Part of the API server replacement (ApiServer): the endpoints of womi and top-up: buying womi, phone top-up, womi log, ranks, game lives.
 */
package apiserver;

class WomiApi {
	private final ApiServer s;

	WomiApi(ApiServer s) {
		this.s = s;
	}
}
