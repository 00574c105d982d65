/*
 * Part of the API server replacement (ApiServer): the endpoints of the order centre: orders, unused coupons, refunds, gifts and prizes.
 */
package apiserver;

class OrderApi {
	private final ApiServer s;

	OrderApi(ApiServer s) {
		this.s = s;
	}
}
