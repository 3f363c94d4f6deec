/*
 * Checks how SettingService stores values and falls back to defaults. HSM_ADDRESS is left out of
 * the loaded list, so saving the list leaves that setting as it was. Every other value is cleared
 * except HSM_PORT. The getters then show a stored value, a default, an unknown name, and the CA
 * level parsed as a number once it is set.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

@SpringBootTest
class SettingServiceTest {

    @Autowired
    SettingService settingService;

    @Test
    void storedValuesDefaultsAndNumbers() {
        List<Setting> settings = settingService.getSettingsExcludeByName(Setting.HSM_ADDRESS);
        assertTrue(settings.stream().noneMatch(s -> s.getName().equals(Setting.HSM_ADDRESS)));
        settings.forEach(s -> s.setSettingValue(s.getName().equals(Setting.HSM_PORT) ? "1600" : null));
        settingService.saveSettings(settings);

        assertEquals("1600", settingService.getSettingValue(Setting.HSM_PORT));
        assertEquals("0", settingService.getSettingValue(Setting.VARIANT_LMK));
        assertNull(settingService.getSettingValue("NO_SUCH_SETTING"));
        assertEquals(2, settingService.getOfficersRequired());
        // With the CA level cleared, getCaLevel returns null rather than a number.
        assertNull(settingService.getCaLevel());

        settings.stream().filter(s -> s.getName().equals(Setting.CA_LEVEL)).forEach(s -> s.setSettingValue("1"));
        settingService.saveSettings(settings);
        assertEquals(1, settingService.getCaLevel());
    }
}
