/*
 * Stand-in for the maker's common library (ru.galtatra.common.crypto.pkix), which can't be had:
 * the CRL reason codes of RFC 5280, section 5.3.1.
 */
package ru.galtatra.common.crypto.pkix;

public enum RevocationReason {
	unspecified(0),
	keyCompromise(1),
	cACompromise(2),
	affiliationChanged(3),
	superseded(4),
	cessationOfOperation(5),
	certificateHold(6),
	removeFromCRL(8),
	privilegeWithdrawn(9),
	aACompromise(10);

	private final int code;

	RevocationReason(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static RevocationReason fromCode(int code) {
		for (RevocationReason reason : values()) {
			if (reason.code == code) {
				return reason;
			}
		}
		throw new IllegalArgumentException("Invalid revocation reason code: " + code);
	}
}
