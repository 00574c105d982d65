/*
 * Part of the API server replacement (ApiServer): the endpoints of scanning: Scan/Scan, self-redeem and card payment at a branch.
 */
package apiserver;

class ScanApi {
	private final ApiServer s;

	ScanApi(ApiServer s) {
		this.s = s;
	}
}
