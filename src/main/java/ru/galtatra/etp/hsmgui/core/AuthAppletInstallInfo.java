/*
 * Plain result holder: a success flag, two card byte arrays and an error message.
 */
package ru.galtatra.etp.hsmgui.core;

public class AuthAppletInstallInfo {
    public boolean isSuccess;
    public byte[] cardExponent = null;
    public byte[] cardModule = null;
    public String errorMessage = null;
}
