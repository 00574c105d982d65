/*
 * Part of the API server replacement (ApiServer): the endpoints of the shop screens: shop page, branches, map, nearby, subscribed shops.
 */
package apiserver;

class ShopApi {
	private final ApiServer s;

	ShopApi(ApiServer s) {
		this.s = s;
	}
}
