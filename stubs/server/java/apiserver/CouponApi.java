/*
 * Part of the API server replacement (ApiServer): the endpoints of the coupon screens: lists, search, detail, comments, buying, favourites.
 */
package apiserver;

class CouponApi {
	private final ApiServer s;

	CouponApi(ApiServer s) {
		this.s = s;
	}
}
