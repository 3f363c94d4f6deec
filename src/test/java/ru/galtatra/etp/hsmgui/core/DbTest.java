/*
 * Drives the DB data-access class directly over JPA, saving certificates, CRLs, CRL entries,
 * settings, keys and users and reading them back through its list and lookup methods. Writes go
 * through db(), which shares Spring's entity manager and transaction manager. Most reads use
 * dbOnNewManager(), so each query starts from a fresh persistence context. Other tests write into
 * the same in-memory database, so results are filtered by the ids and names made here.
 */
package ru.galtatra.etp.hsmgui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.security.utils.SecurityUtils;

@SpringBootTest
class DbTest {

    @Autowired
    EntityManager entityManager;
    @Autowired
    EntityManagerFactory entityManagerFactory;
    @Autowired
    PlatformTransactionManager transactionManager;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Builds a new DB per call. The cast assumes Spring's transaction manager is the JPA one and
     * fails with ClassCastException otherwise.
     */
    private DB db() {
        return new DB(entityManager, (JpaTransactionManager) transactionManager);
    }

    /** Новый менеджер на каждый вызов, как требует DaoAPI.setEm: DB закрывает его после вызова */
    private DB dbOnNewManager() {
        return new DB(entityManagerFactory.createEntityManager());
    }

    /**
     * Saves a minimal certificate and returns it; callers rely on save filling in the id, which
     * they pass on as a parent id. Expiry is one day ahead: 86,400,000 ms is 24 × 60 × 60 × 1000.
     */
    private Certificate cert(String cn, int level, Long parentId) {
        Certificate cert = new Certificate();
        cert.setCn(cn);
        cert.setCompany("Acme");
        cert.setDepartment("IT");
        cert.setExpiryDate(new Timestamp(System.currentTimeMillis() + 86_400_000L));
        cert.setLevel(level);
        cert.setParentCertId(parentId);
        db().save(cert);
        return cert;
    }

    private Crl crl(long issuerId, long nextUpdate) {
        Crl crl = new Crl(new CrlParams(System.currentTimeMillis(), nextUpdate));
        crl.setIssuerCertId(issuerId);
        db().save(crl);
        return crl;
    }

    @Test
    void certificatesCrlsAndPendingRevocations() throws Exception {
        Certificate root = cert("DB Root", 0, null);
        Certificate first = cert("DB Dep 1", 1, root.getId());
        Certificate second = cert("DB Dep 2", 1, root.getId());

        // getCertList(1) returns every level-1 certificate in the database, so the list is cut to
        // children of this root before counting.
        List<Certificate> level1 = dbOnNewManager().getCertList(1).stream()
                .filter(c -> root.getId().equals(c.getParentCertId())).collect(Collectors.toList());
        assertEquals(2, level1.size());
        assertTrue(level1.stream().allMatch(c -> "DB Root".equals(c.getIssuerName())));
        List<Certificate> ofRoot = dbOnNewManager().getCertList(1, root.getId());
        assertEquals(new HashSet<>(List.of(first.getId(), second.getId())),
                ofRoot.stream().map(Certificate::getId).collect(Collectors.toSet()));
        assertEquals("DB Root", ofRoot.get(0).getIssuerName());
        assertEquals(2, dbOnNewManager().getDepCertList().stream()
                .filter(c -> "DB Root".equals(c.getIssuerName())).count());

        long now = System.currentTimeMillis();
        crl(root.getId(), now + 1000);
        // Both CRLs share the issuer. The second is saved later and has the later next update (now
        // + 5000 ms against now + 1000 ms), so it is the one getLastCrl must return.
        Crl last = crl(root.getId(), now + 5000);
        List<Crl> crls = dbOnNewManager().getCrlList(0, root.getId());
        assertEquals(2, crls.size());
        assertEquals("DB Root", crls.get(0).getIssuerName());
        assertEquals(2, dbOnNewManager().getCrlList(0).stream().filter(c -> root.getId().equals(c.getIssuerCertId())).count());
        assertEquals(last.getId(), db().getLastCrl(root.getId()).getId());

        for (Certificate cert : List.of(first, second)) {
            CrlEntry entry = new CrlEntry("0" + cert.getId());
            entry.setCertId(cert.getId());
            entry.setRevocationDate(new Timestamp(now));
            db().save(entry);
        }
        // Pending entries are titled "CN (company, department)", which for the first dependent
        // gives "DB Dep 1 (Acme, IT)".
        List<CrlEntry> pending = dbOnNewManager().getPendingRevocationCertList(root.getId());
        assertEquals(new HashSet<>(List.of("DB Dep 1 (Acme, IT)", "DB Dep 2 (Acme, IT)")),
                pending.stream().map(CrlEntry::getTitle).collect(Collectors.toSet()));
    }

    @Test
    void settingsKeysAndLogins() throws Exception {
        // Clears every stored setting except the CA level, which is set to "1", so the other
        // getters below can only answer from defaults.
        for (Setting setting : db().getSettings()) {
            setting.setSettingValue(setting.getName().equals(Setting.CA_LEVEL) ? "1" : null);
            db().save(setting, false);
        }
        assertEquals(1, db().getCaLevel());
        assertEquals("http://ca.example/crl/", db().getCrlDistributionPointPath());
        assertEquals(15, db().getExpireWarningForCertificate());
        assertEquals(3, db().getExpireWarningForCrl());

        db().saveNewKey(1L, "KEY-ONE", "111111");
        // The 5 ms pauses on each side give `between` a millisecond time strictly after the first
        // key and strictly before the second, so the lookup at `between` must yield the first key.
        Thread.sleep(5);
        Date between = new Date();
        Thread.sleep(5);
        db().saveNewKey(1L, "KEY-TWO", "222222");
        assertEquals("KEY-TWO", db().getActiveKey());
        assertEquals("KEY-TWO", db().getActiveKey(new Date()));
        assertEquals("KEY-ONE", db().getActiveKey(between));
        assertNull(db().getActiveKey(new Date(0)));

        User user = new User();
        user.setLogin("db-user");
        // The stored password is hashed here, while checkUser is given plain text and still
        // matches it.
        user.setPassword(SecurityUtils.hashPassword("secret"));
        user.getRoles().addAll(db().getRoles());
        db().save(user);
        assertTrue(db().checkUser("db-user", "secret"));
        assertFalse(db().checkUser("db-user", "wrong"));
        assertFalse(db().checkUser("nobody", "secret"));
        assertFalse(db().checkUserRole("nobody", "secret", "admin"));
    }

    @Test
    void failedSaveDoesNotHoldLaterOnes() throws Exception {
        // An empty Setting can be neither saved nor deleted; both calls raise PersistenceException
        // out of DB.
        assertThrows(PersistenceException.class, () -> db().save(new Setting()));
        assertThrows(PersistenceException.class, () -> db().delete(new Setting()));
        db().save(new CrlEntry("DB-AFTER-FAILURE"));
        String sql = "SELECT COUNT(*) FROM crl_entry WHERE serial_number = 'DB-AFTER-FAILURE'";
        // The count runs on a common-pool thread, so it uses its own connection rather than
        // anything bound to the test thread, and it sees the row only once the row has reached the
        // database.
        assertEquals(1, CompletableFuture.supplyAsync(() -> jdbc.queryForObject(sql, Integer.class)).get());
    }
}
