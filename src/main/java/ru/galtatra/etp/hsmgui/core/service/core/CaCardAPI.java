package ru.galtatra.etp.hsmgui.core.service.core;

import ru.galtatra.etp.hsmgui.core.AuthAppletInstallInfo;

/**
 * Smart-card operations carried out through the host module. The address, port and LMK id are
 * passed through as strings on every call.
 */
public interface CaCardAPI {

	/**
	 * Инициализирует апплет безопасности на ключ-токене
	 * 
	 * @param hsmAddress - адрес хост-модуля
	 * @param hsmPort - порт хост-модуля
	 * @param lmkId - LMK ключ для апплета безопасности
	 * 
	 * @return информация по установке апплета
	 */
	public AuthAppletInstallInfo InstallAuthApplet(String hsmAddress, String hsmPort, String lmkId);
	
	/**
	 * Проверяет служебную подпись на карте
	 * 
	 * @param hsmAddress - адрес хост-модуля
	 * @param hsmPort - порт хост-модуля
	 * @param lmkId - LMK ключ для безопасного обмена
	 * @param msgExponent - экспонента открытого ключа проверки подписи на карте
	 * @param msgModulus - модуль открытого ключа проверки подписи на карте
	 * 
	 * @return true в случае успешной проверки или false иначе 
	 * 
	 * @throws Exception ошибка формирования и проверки подписи
	 */
	public boolean VerifySmartCardSign(
			String hsmAddress, String hsmPort, String lmkId, byte[] msgExponent, byte[] msgModulus) throws Exception;
	
}
