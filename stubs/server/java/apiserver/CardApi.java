/*
 * Part of the API server replacement (ApiServer): the endpoints of stored-value cards: card shops, cards, recharge, pay logs, points.
 */
package apiserver;

class CardApi {
	private final ApiServer s;

	CardApi(ApiServer s) {
		this.s = s;
	}
}
