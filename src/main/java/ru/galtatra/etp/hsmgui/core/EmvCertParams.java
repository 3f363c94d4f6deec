/*
 * Carries the subject, RSA modulus bytes, public exponent and key length of an issuer key, all set
 * once by the constructor. There are no setters, and getModulus returns the stored array itself
 * rather than a copy.
 */
package ru.galtatra.etp.hsmgui.core;

/**
 * Параметры запроса на EMV сертификат эмитента
 */
public class EmvCertParams {
    private String subject;
    private byte[] modulus;
    private int exponent;
    private int keyLength;

    public EmvCertParams(String subject, byte[] modulus, int exponent, int keyLength) {
        this.subject = subject;
        this.modulus = modulus;
        this.exponent = exponent;
        this.keyLength = keyLength;
    }

    public String getSubject() {
        return subject;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public int getExponent() {
        return exponent;
    }

    public int getKeyLength() {
        return keyLength;
    }
}
