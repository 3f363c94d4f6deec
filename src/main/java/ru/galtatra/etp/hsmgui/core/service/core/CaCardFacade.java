/*
 * Spring service that installs a security applet on a key token through SmartCardFacade and checks
 * a card's service signature. Installation runs in order: load the applet, then personalize it to
 * get the card's RSA public key. Failures and exceptions are reported in the returned
 * AuthAppletInstallInfo instead of being thrown.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import org.springframework.stereotype.Service;

import ru.galtatra.common.kis.KeyInjectionSmartcardAPI;
import ru.galtatra.common.smartcard.SmartCardFacade;
import ru.galtatra.etp.hsmgui.core.AuthAppletInstallInfo;

@Service
public class CaCardFacade implements CaCardAPI {

	@Override
	public AuthAppletInstallInfo InstallAuthApplet(String hsmAddress, String hsmPort, String lmkId) {

		AuthAppletInstallInfo resultInfo = new AuthAppletInstallInfo();
		try {
			// Загрузка апплета на ключ-токен
			resultInfo.isSuccess = SmartCardFacade.installApplet(
					"applet.cap", hsmAddress, hsmPort, lmkId);

			if (resultInfo.isSuccess) {
				// Персонализация апплета, получение открытого ключа карты
				KeyInjectionSmartcardAPI.RsaKey key =
						SmartCardFacade.personalizeApplet(hsmAddress, hsmPort, lmkId);
				// A null key counts as failure, and the card modulus and exponent stay unset.
				if (key == null) {
					resultInfo.isSuccess = false;
				} else {
					resultInfo.cardModule = key.modulus;
					resultInfo.cardExponent = key.publicExponent;
				}
			}
		} catch (Exception ex) {
			resultInfo.isSuccess = false;
			resultInfo.errorMessage = ex.getMessage();
		}
		
		return resultInfo;
	}

	@Override
	public boolean VerifySmartCardSign(
			String hsmAddress, String hsmPort, String lmkId, byte[] msgExponent, byte[] msgModulus)
			throws Exception {
		// The modulus is passed before the exponent, the reverse of this method's own parameter
		// order.
		return SmartCardFacade.VerifySmartCardSign(
				hsmAddress, hsmPort, lmkId, msgModulus, msgExponent);
	}
	
}
