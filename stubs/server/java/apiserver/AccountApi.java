/*
 * Part of the API server replacement (ApiServer): the endpoints of the account screens: profile, password, photos, other users, open cities.
 */
package apiserver;

class AccountApi {
	private final ApiServer s;

	AccountApi(ApiServer s) {
		this.s = s;
	}
}
