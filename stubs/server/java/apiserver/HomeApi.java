/*
 * Part of the API server replacement (ApiServer): the endpoints of the main shell: home tabs, activities, settings, sharing, sign-in.
 */
package apiserver;

class HomeApi {
	private final ApiServer s;

	HomeApi(ApiServer s) {
		this.s = s;
	}
}
