/*
 * Stand-in for the maker's common library (ru.galtatra.common.crypto.pkix), which can't be had:
 * one revoked certificate of a CRL.
 */
package ru.galtatra.common.crypto.pkix;

import java.math.BigInteger;
import java.util.Date;

public class CrlEntryParams {
	private final BigInteger serialNumber;
	private final Date revocationDate;
	private final RevocationReason reason;

	public CrlEntryParams(BigInteger serialNumber, Date revocationDate, RevocationReason reason) {
		this.serialNumber = serialNumber;
		this.revocationDate = revocationDate;
		this.reason = reason;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public RevocationReason getReason() {
		return reason;
	}
}
