/*
 * Checks the EMV certificate service end to end in a Spring Boot context: it makes a 1024-bit CA
 * root, signs two issuer requests of different key sizes, then recovers each certificate with the
 * root's public exponent 3 and checks its bytes against the EMV issuer certificate layout. It also
 * checks the binary and hex export forms, the serial numbering under one root, and the log entries
 * written for each creation. A second test makes sure a corrupted request is refused.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;
import ru.galtatra.etp.hsmgui.core.log.LogAction;
import ru.galtatra.etp.hsmgui.core.repository.core.LogTableEntityRepository;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;
import ru.galtatra.etp.hsmgui.core.service.core.LogService;
import ru.galtatra.etp.hsmgui.core.service.core.LogServiceTest;
import ru.galtatra.etp.hsmgui.core.service.core.SettingService;

@SpringBootTest
class EmvServiceTest {

    /**
     * Both issuer certificates use this profile, so the issuer id 543210 and the expiry 1228
     * appear in each recovered header.
     */
    private static final String ISSUER_PROFILE = "{\"issuerId\":\"543210\",\"expiryDate\":\"1228\"}";

    @Autowired
    EmvService emv;
    @Autowired
    CertificateService certificates;
    @Autowired
    LogService logService;
    @Autowired
    SettingService settingService;
    @Autowired
    LogTableEntityRepository logs;

    /**
     * Builds an RSA certificate request of the given size through CertificateService and returns
     * its encoded bytes.
     */
    private byte[] request(int bits) throws Exception {
        CertParams params = new CertParams();
        params.setCn("EMV Issuer");
        params.setKeyAlgorithm("RSA");
        params.setKeyLength(bits);
        return certificates.createCertRequest(params).getRequestData();
    }

    private static byte[] range(byte[] data, int from, int length) {
        return Arrays.copyOfRange(data, from, from + length);
    }

    @Test
    void issuerCertificatesRecoverWithTheCaKey() throws Exception {
        // Both calls run before any certificate is made, so the log rows counted at the end are
        // written after them.
        LogServiceTest.pointHsmAtThisMachine(settingService);
        logService.replaceKey("emv test");
        EmvCertificateEntity root = emv.generateRootCertificate(
                "{\"rid\":\"A000000999\",\"caIndex\":\"F1\",\"expiryDate\":\"1230\",\"keyLength\":1024,\"exponent\":3}",
                "emv-officer");
        byte[] csr = request(1024);
        byte[] issuerModulus = emv.validateRequest(csr).getModulus();
        EmvCertificateEntity first = emv.generateSubCertificate(ISSUER_PROFILE, "emv-officer", root.getId(), csr);
        EmvCertificateEntity second = emv.generateSubCertificate(ISSUER_PROFILE, "emv-officer", root.getId(), request(512));
        // Serials count from 1 within a root, in the order its sub-certificates are made.
        assertEquals(1, first.getSerialNumber());
        assertEquals(2, second.getSerialNumber());
        assertEquals(2, emv.getCertificateList(1).stream()
                .filter(c -> c.getParentCert().getId().equals(root.getId())).count());

        // The root's key id is the uppercase SHA-1 of RID A000000999, index F1, the modulus and
        // exponent 3.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(org.bouncycastle.util.Arrays.concatenate(
                Hex.decode("A000000999F1"), root.getModulus(), new byte[] { 3 }))).toUpperCase(), root.getKeyId());
        BigInteger caModulus = new BigInteger(1, root.getModulus());
        // Raising to 3 mod n undoes the CA signature; padding to 128 bytes keeps the leading 0x6A
        // in place for the 1024-bit modulus.
        byte[] recovered = BigIntegers.asUnsignedByteArray(128,
                new BigInteger(1, first.getCertificate()).modPow(BigInteger.valueOf(3), caModulus));
        // The header holds 543210 padded with FF, expiry 1228, serial 000001, issuer modulus
        // length 0x80 (128) and exponent length 03.
        assertEquals("6A02543210FF122800000101018003", Hex.toHexString(range(recovered, 0, 15)).toUpperCase());
        // 128 bytes less the 15-byte header, 20-byte hash and 1 trailer byte leave room for 92
        // modulus bytes; the other 36 go to the remainder.
        assertArrayEquals(range(issuerModulus, 0, 92), range(recovered, 15, 92));
        assertArrayEquals(range(issuerModulus, 92, 36), first.getRemainder());
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The hash covers bytes 1 to 106, then the remainder, then the issuer exponent 65537 (01
        // 00 01).
        sha1.update(range(recovered, 1, 106));
        sha1.update(first.getRemainder());
        sha1.update(new byte[] { 1, 0, 1 });
        assertArrayEquals(sha1.digest(), range(recovered, 107, 20));
        assertEquals((byte) 0xBC, recovered[127]);

        byte[] padded = BigIntegers.asUnsignedByteArray(128,
                new BigInteger(1, second.getCertificate()).modPow(BigInteger.valueOf(3), caModulus));
        // A 512-bit issuer key is 64 bytes, fits in the 92-byte field, and is followed by 0xBB
        // padding, so nothing is left over.
        assertEquals((byte) 64, padded[13]);
        assertEquals((byte) 0xBB, padded[15 + 64]);
        assertEquals(0, second.getRemainder().length);

        // The binary export is the certificate, then the remainder, then the exponent; with the
        // chain flag the root's modulus and exponent follow.
        byte[] issuerData = org.bouncycastle.util.Arrays.concatenate(first.getCertificate(), first.getRemainder(), new byte[] { 1, 0, 1 });
        byte[] rootData = org.bouncycastle.util.Arrays.concatenate(root.getModulus(), new byte[] { 3 });
        assertArrayEquals(issuerData, emv.getCertificateEncoded(first.getId(), false, "bin"));
        assertArrayEquals(org.bouncycastle.util.Arrays.concatenate(issuerData, rootData),
                emv.getCertificateEncoded(first.getId(), true, "bin"));
        assertEquals(Hex.toHexString(rootData).toUpperCase(),
                new String(emv.getCertificateEncoded(root.getId(), true, "hex"), StandardCharsets.US_ASCII));

        assertEquals(1, logs.findAll().stream().filter(r -> "emv-officer".equals(r.getUserName())
                && r.getAction() == LogAction.EMV_ROOT_CERTIFICATE_CREATE).count());
        assertEquals(2, logs.findAll().stream().filter(r -> "emv-officer".equals(r.getUserName())
                && r.getAction() == LogAction.EMV_DEP_CERTIFICATE_CREATE).count());
    }

    @Test
    void brokenRequestIsRefused() throws Exception {
        byte[] csr = request(1024);
        // Flipping one bit of the signed request must make validation throw.
        csr[csr.length - 1] ^= 1;
        assertThrows(Exception.class, () -> emv.validateRequest(csr));
    }
}
