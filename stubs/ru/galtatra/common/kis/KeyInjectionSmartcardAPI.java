/*
 * Stand-in for the maker's common library (ru.galtatra.common.kis), which can't be had:
 * only the card's public RSA key that SmartCardFacade returns.
 */
package ru.galtatra.common.kis;

public interface KeyInjectionSmartcardAPI {

	class RsaKey {
		public byte[] modulus;
		public byte[] publicExponent;
	}
}
