/*
 * Boots the full Spring context and checks two parts the core wires in: the encrypted data source
 * and the card API. The first test reads the password the configured bean exposes and counts the
 * seeded role rows over a live connection. It also shows that a bare instance given plain text
 * returns no password. The second installs the card applet and checks that a signature verifies
 * only against the key the card reported.
 */
package ru.galtatra.etp.hsmgui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.galtatra.etp.hsmgui.core.service.core.CaCardAPI;

@SpringBootTest
class CoreContextTest {

    @Autowired
    EncryptedDataSource dataSource;
    @Autowired
    CaCardAPI caCard;

    @Test
    void startsOverEncryptedPassword() {
        assertEquals("app-db-secret", dataSource.getPassword());
        assertEquals(2, new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM role", Integer.class));

        EncryptedDataSource other = new EncryptedDataSource();
        other.setPassword("app-db-secret");
        assertNull(other.getPassword());
    }

    @Test
    void tokenSignatureVerifiesOnlyWithCardKey() throws Exception {
        AuthAppletInstallInfo info = caCard.InstallAuthApplet("127.0.0.1", "1500", "0");
        assertTrue(info.isSuccess);
        assertTrue(caCard.VerifySmartCardSign("127.0.0.1", "1500", "0", info.cardExponent, info.cardModule));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        RSAPublicKey otherKey = (RSAPublicKey) generator.generateKeyPair().getPublic();
        // A freshly generated 2048-bit key must fail, so the check depends on the card's key and
        // does not accept any key.
        assertFalse(caCard.VerifySmartCardSign("127.0.0.1", "1500", "0",
                otherKey.getPublicExponent().toByteArray(), otherKey.getModulus().toByteArray()));
    }
}
