/*
 * Checked exception for a failed password check that carries only a message.
 */
package ru.galtatra.etp.hsmgui.core.exception;

public class PasswordVerificationException extends Exception {
    public PasswordVerificationException(String message) {
        super(message);
    }
}
