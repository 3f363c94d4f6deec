/*
 * Checks that journal entries are signed under the key active at their time and that export writes
 * each row once. Before each test, the HSM address setting is pointed at this machine. Entries are
 * read back through the repository and filtered by user name, because other tests write to the
 * same table.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
public class LogServiceTest {

    @Autowired
    LogService logService;
    @Autowired
    ExportLogService exportLogService;
    @Autowired
    SettingService settingService;
    @Autowired
    LogTableEntityRepository logs;

    /** HSM - эта машина; заглушка соединений не открывает */
    public static void pointHsmAtThisMachine(SettingService settingService) {
        List<Setting> settings = settingService.getSettingsExcludeByName("");
        settings.stream().filter(s -> s.getName().equals(Setting.HSM_ADDRESS)).forEach(s -> s.setSettingValue("127.0.0.1"));
        settingService.saveSettings(settings);
    }

    @BeforeEach
    void setUp() {
        pointHsmAtThisMachine(settingService);
    }

    private List<LogTableEntity> rows(String user) {
        return logs.findAll().stream().filter(r -> user.equals(r.getUserName())).collect(Collectors.toList());
    }

    @Test
    void entriesAreSignedUnderTheKeyOfTheirTime() throws Exception {
        // At epoch zero no key is active yet, so the entry is refused and logAction returns false.
        assertFalse(logService.logAction(LogAction.LOGIN, "before any key", false, "mac-user", new Date(0), null));

        String kcv = logService.replaceKey("first key");
        assertEquals(kcv, logService.getActiveKey(new Date()).getKcv());
        // The message is a format string filled from the list, giving "login of alice".
        assertTrue(logService.logAction(LogAction.LOGIN, "login of %s", false, "mac-user", new Date(), List.of("alice")));
        assertTrue(logService.logAction(LogAction.LOGOUT, "logout", true, "mac-user", new Date(), null));
        List<LogTableEntity> rows = rows("mac-user");
        assertEquals("login of alice", rows.get(0).getLogLine());
        for (LogTableEntity row : rows) {
            assertTrue(logService.verifyLog(row));
        }
        // Changing the admin flag on the loaded row, without saving, makes verification fail, so
        // the flag is part of the signed data.
        rows.get(1).setIsAdmin(false);
        assertFalse(logService.verifyLog(rows.get(1)));

        // The pause makes the second key start strictly after the rows were signed, so they still
        // fall under the first key.
        Thread.sleep(5);
        logService.replaceKey("second key");
        assertFalse(kcv.equals(logService.getActiveKey(new Date()).getKcv()));
        assertTrue(logService.verifyLog(rows("mac-user").get(0)));
    }

    @Test
    void exportWritesEachRowOnce(CapturedOutput output) throws Exception {
        logService.replaceKey("export key");
        logService.logAction(LogAction.X509_CRL_CREATE, "crl for export", true, "export-user", new Date(), null);
        exportLogService.exportLog();
        // Exported lines put the action, user, admin flag and text between pipe separators.
        String line = "|X509_CRL_CREATE|export-user|true|crl for export|";
        assertTrue(output.getOut().contains("core.journal") && output.getOut().contains(line));
        assertEquals(1, rows("export-user").get(0).getExported());

        // Only output written after this point is searched, to show that the second export skips
        // the row already exported.
        int length = output.getOut().length();
        exportLogService.exportLog();
        assertFalse(output.getOut().substring(length).contains(line));
    }
}
