/*
 * Part of the API server replacement (ApiServer): the endpoints of food ordering: restaurants, menu, cart, seats, pickup times, food orders.
 */
package apiserver;

class FoodApi {
	private final ApiServer s;

	FoodApi(ApiServer s) {
		this.s = s;
	}
}
