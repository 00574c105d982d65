/*
 * Part of the API server replacement (ApiServer): the endpoints of friends, work and loans.
 */
package apiserver;

class FriendApi {
	private final ApiServer s;

	FriendApi(ApiServer s) {
		this.s = s;
	}
}
