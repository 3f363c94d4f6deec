/*
 * Stand-in for the maker's common library (ru.galtatra.common.crypto.payshield9000), which can't
 * be had: the error of the HSM client.
 */
package ru.galtatra.common.crypto.payshield9000;

public class PayShield9000Exception extends Exception {
	public PayShield9000Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
