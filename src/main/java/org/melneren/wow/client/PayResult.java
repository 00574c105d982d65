/*
 * Splits a payment result string on ';' and keeps the resultStatus and memo values. A key that
 * doesn't appear leaves its field null, and other keys are ignored.
 */
package org.melneren.wow.client;

/**
 * Alipay result string: resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String memo;

	public PayResult(String raw) {
		for (String part : raw.split(";")) {
			if (part.startsWith("resultStatus="))
				resultStatus = valueOf(part, "resultStatus=");
			else if (part.startsWith("memo="))
				memo = valueOf(part, "memo=");
		}
	}

	private static String valueOf(String part, String key) {
		String v = part.substring(key.length());
		// For example, "{9000}" becomes "9000".
		if (v.startsWith("{") && v.endsWith("}"))
			v = v.substring(1, v.length() - 1);
		return v;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
