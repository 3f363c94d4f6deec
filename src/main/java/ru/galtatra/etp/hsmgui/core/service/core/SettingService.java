package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

/**
 * Reads and saves application settings by name.
 */
@Service
public interface SettingService {

	/** Возвращает значение параметра по его имени */
	String getSettingValue(String settingName);

	Integer getCaLevel();
	
	/** Возвращает количество подтверждающих операцию сотрудников */
	Integer getOfficersRequired();

	/**
	 * Returns all settings except those matching the given name.
	 */
	List<Setting> getSettingsExcludeByName(String settingName);

	void saveSettings(List<Setting> settings);
	
}
