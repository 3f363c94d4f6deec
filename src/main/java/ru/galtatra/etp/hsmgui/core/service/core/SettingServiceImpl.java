/*
 * Reads and saves named settings. A stored value takes precedence over Setting's default, and
 * integer settings are parsed from that string.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.repository.core.SettingRepository;

@Service
public class SettingServiceImpl implements SettingService {

	@Autowired
	private SettingRepository settingRepository;

	/** Значение сохраненной настройки; при отсутствии записи - значение по умолчанию */
	@Override
	public String getSettingValue(String settingName) {
		Setting setting = settingRepository.findOneByName(settingName);
		// Returns null only when there is no stored record and Setting gives no default.
		return (setting != null) ? setting.getSettingValue() : Setting.getDefaultValue(settingName);
	}

	@Override
	public Integer getCaLevel() {
		return getIntegerValue(Setting.CA_LEVEL);
	}

	@Override
	public Integer getOfficersRequired() {
		return getIntegerValue(Setting.OFFICERS_REQUIRED);
	}

	@Override
	public List<Setting> getSettingsExcludeByName(String settingName) {
		return settingRepository.findAllExcludeByName(settingName);
	}

	@Override
	public void saveSettings(List<Setting> settings) {
		// saveAll persists the given entities as they are; no validation is done here.
		settingRepository.saveAll(settings);
	}

	private Integer getIntegerValue(String settingName) {
		String value = getSettingValue(settingName);
		// A missing value with no default gives null; non-numeric text throws
		// NumberFormatException.
		return (value != null) ? Integer.valueOf(value) : null;
	}
}
