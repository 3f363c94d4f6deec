/*
 * Tests revocation and CRL handling across CrlService, CertificateService and
 * CertificateCreatorService. The first test revokes three subordinates in two rounds and checks
 * that revoked certificates wait as pending until a CRL is generated. It then parses the last CRL
 * to verify its signature, number and entries. The second test signs CRLs directly with the
 * creator and checks that import accepts one signed by the issuer's key and rejects one signed by
 * another key.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.galtatra.etp.hsmgui.core.service.core.CertificateFixtures.issue;
import static ru.galtatra.etp.hsmgui.core.service.core.CertificateFixtures.params;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.CrlParams;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

@SpringBootTest
class CrlServiceTest {

    @Autowired
    CrlService crlService;
    @Autowired
    CertificateService certificates;
    @Autowired
    CertificateCreatorService creator;

    @Test
    void revokeAndGenerateTwice() throws Exception {
        Certificate ca = certificates.createRootCertificate(params("Crl Root", 365));
        Certificate first = issue(certificates, ca, "Crl One");
        Certificate second = issue(certificates, ca, "Crl Two");
        Certificate third = issue(certificates, ca, "Crl Three");

        assertTrue(crlService.revokeCertificate(first.getId(), RevocationReason.keyCompromise, "lost token")
                .contains("комментарий: lost token"));
        // Revocation only queues the certificate: its status stays RevocationPending, and its
        // entry is listed as "CN (company, department)" until generateCrl runs.
        crlService.revokeCertificate(second.getId(), RevocationReason.superseded, null);
        assertEquals(Certificate.Status.RevocationPending.toInt(),
                certificates.getCertificate(first.getId()).getStatus());
        List<CrlEntry> pending = crlService.getPendingRevocationCertList(ca.getId());
        assertEquals(Set.of("Crl Two (Acme, PKI)", "Crl One (Acme, PKI)"),
                pending.stream().map(CrlEntry::getTitle).collect(Collectors.toSet()));

        Crl firstCrl = crlService.generateCrl(ca.getId(), ca.getId());
        assertTrue(firstCrl.toLogString(4).contains("Сертификаты, заносимые в CRL:\n"));
        crlService.revokeCertificate(third.getId(), RevocationReason.unspecified, null);
        // The second CRL is generated after only the third revocation, yet all three certificates
        // must appear in it, so the CRL also carries the earlier revocations.
        crlService.generateCrl(ca.getId(), ca.getId());
        assertTrue(crlService.getPendingRevocationCertList(ca.getId()).isEmpty());

        Crl last = crlService.getLastCrl(ca.getId());
        assertEquals("Crl Root", last.getIssuerName());
        List<Crl> crls = new ArrayList<>(crlService.getCrlList(0, ca.getId()));
        // Sorting relies on Crl's natural order, which must place the first CRL before the last.
        Collections.sort(crls);
        assertEquals(List.of(firstCrl.getId(), last.getId()),
                crls.stream().map(Crl::getId).collect(Collectors.toList()));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(last.getCrlData()));
        crl.verify(CertificateServiceTest.x509(ca).getPublicKey());
        assertEquals(BigInteger.TWO, ASN1Integer.getInstance(
                ASN1OctetString.getInstance(crl.getExtensionValue("2.5.29.20")).getOctets()).getValue());
        for (Certificate certificate : List.of(first, second, third)) {
            assertTrue(crl.isRevoked(CertificateServiceTest.x509(certificate)));
            assertEquals(Certificate.Status.Revoked.toInt(),
                    certificates.getCertificate(certificate.getId()).getStatus());
        }
        assertTrue(creator.checkCertInCrl(third.getCertData(), last.getCrlData()));
        // The CA itself was never revoked, so it is not found in the CRL.
        assertFalse(creator.checkCertInCrl(ca.getCertData(), last.getCrlData()));
    }

    @Test
    void importChecksTheIssuerSignature() throws Exception {
        Certificate ca = certificates.createRootCertificate(params("Import Crl Root", 365));
        Certificate other = certificates.createRootCertificate(params("Other Crl Root", 365));
        CrlParams params = new CrlParams(System.currentTimeMillis(), System.currentTimeMillis() + 60_000);

        Crl own = creator.createCrl(params, List.of(), ca, null);
        assertTrue(crlService.importCrl(own.getCrlData(), 0).contains("Издатель: Import Crl Root"));
        // Times are compared in whole seconds because the encoded CRL does not keep milliseconds.
        assertEquals(params.getNextUpdate() / 1000, creator.parseCrl(own.getCrlData()).getNextUpdate() / 1000);

        // The forged issuer carries the CA's certificate and key id but the other root's private
        // key, so its CRL names the CA while its signature does not match the CA's public key.
        Certificate forged = new Certificate();
        forged.setCertData(ca.getCertData());
        forged.setKeyId(ca.getKeyId());
        forged.setPrivateKey(other.getPrivateKey());
        byte[] forgedCrl = creator.createCrl(params, List.of(), forged, null).getCrlData();
        assertThrows(Exception.class, () -> crlService.importCrl(forgedCrl, 0));
    }
}
