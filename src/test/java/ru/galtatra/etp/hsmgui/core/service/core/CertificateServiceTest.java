/*
 * Exercises CertificateService end to end: making roots and subordinates, checking requests,
 * importing an issued certificate, and listing with status and issuer names. It also covers the
 * DataUtil PEM and upload helpers. Certificates are parsed with the JDK's X.509 factory, so
 * extensions, signatures and serials are checked on the encoded data rather than on entity fields.
 * All tests share one database, so lookups filter by ids made in the same test.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.galtatra.etp.hsmgui.core.service.core.CertificateFixtures.issue;
import static ru.galtatra.etp.hsmgui.core.service.core.CertificateFixtures.params;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.repository.core.CertRequestRepository;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

@SpringBootTest
class CertificateServiceTest {

    @Autowired
    CertificateService certificates;
    @Autowired
    CertRequestRepository requests;

    /**
     * Parses the stored DER bytes into a JDK certificate; CrlServiceTest reuses this helper.
     */
    static X509Certificate x509(Certificate certificate) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate.getCertData()));
    }

    @Test
    void rootAndSubordinateCertificates() throws Exception {
        Certificate root = certificates.createRootCertificate(params("Test Root", 365));
        X509Certificate rootX509 = x509(root);
        assertTrue(rootX509.getSubjectX500Principal().getName().contains("CN=Test Root"));
        // getBasicConstraints gives the path length of a CA certificate and -1 for a non-CA, so 1
        // means a CA limited to one level below it.
        assertEquals(1, rootX509.getBasicConstraints());
        // In the JDK's key usage array, index 5 is keyCertSign, 6 is cRLSign and 0 is
        // digitalSignature, matching the two flags the fixtures set.
        assertTrue(rootX509.getKeyUsage()[5] && rootX509.getKeyUsage()[6] && !rootX509.getKeyUsage()[0]);
        assertTrue(new String(rootX509.getExtensionValue("2.5.29.31")).contains("/crl/Test%20Root.crl"));
        rootX509.verify(rootX509.getPublicKey());
        // The entity keeps the serial as a hexadecimal string, so the JDK value is rendered in
        // base 16 for the comparison.
        assertEquals(root.getSerialNumber(), rootX509.getSerialNumber().toString(16));

        Certificate sub = issue(certificates, root, "Test Sub");
        X509Certificate subX509 = x509(sub);
        subX509.verify(rootX509.getPublicKey());
        assertEquals(rootX509.getSubjectX500Principal(), subX509.getIssuerX500Principal());
        assertEquals(1, sub.getLevel());
        assertEquals(root.getId(), sub.getParentCertId());

        CertParams params = params("Broken", 30);
        byte[] csr = certificates.createCertRequest(params).getRequestData();
        assertEquals("Broken", certificates.validateCertRequest(csr).getCn());
        // The last byte of a DER request lies in its signature, so flipping one bit breaks the
        // signature check in both calls below.
        csr[csr.length - 1] ^= 1;
        assertThrows(Exception.class, () -> certificates.validateCertRequest(csr));
        assertThrows(Exception.class, () -> certificates.createSubCertificate(params, root.getId(), csr));
    }

    @Test
    void importTakesTheRequestKey() throws Exception {
        Certificate root = certificates.createRootCertificate(params("Import Root", 365));
        CertParams params = params("Imported Sub", 30);
        CertRequest request = certificates.createCertRequest(params);
        Certificate issued = certificates.createSubCertificate(params, root.getId(), request.getRequestData());

        // Importing the issued certificate in Base64 attaches the private key of the matching
        // request and marks that request as issued. The copy that has a private key is picked from
        // those sharing the key id.
        certificates.importCertFileSave(DataUtil.convertCertToBase64(issued.getCertData()));
        Certificate imported = certificates.getByKeyIdCertificateList(1, issued.getKeyId()).stream()
                .filter(c -> c.getPrivateKey() != null).findFirst().orElseThrow();
        assertArrayEquals(request.getPrivateKey(), imported.getPrivateKey());
        assertEquals(root.getId(), imported.getParentCertId());
        assertEquals(CertRequest.Status.CertificateIssued.toInt(),
                requests.findById(request.getId()).orElseThrow().getStatus());

        assertTrue(certificates.importCertificate(root.getCertData(), 0).contains("CN=Import Root"));
    }

    @Test
    void listsShowExpiryAndIssuerNames() throws Exception {
        CertParams expiredParams = params("Expired Root", 1);
        // The end date is pushed one second into the past, so the list must report this root as
        // Expired.
        expiredParams.setDateTo(System.currentTimeMillis() - 1000);
        Certificate expired = certificates.createRootCertificate(expiredParams);
        Certificate root = certificates.createRootCertificate(params("Listed Root", 365));
        issue(certificates, root, "Listed Sub");

        List<Certificate> roots = certificates.getCertificateList(0);
        assertEquals(Certificate.Status.Expired.toInt(), roots.stream()
                .filter(c -> c.getId().equals(expired.getId())).findFirst().orElseThrow().getStatus());
        assertEquals(Certificate.Status.Active.toInt(), certificates.getCertificate(root.getId()).getStatus());
        List<Certificate> subs = certificates.getByParentCertificateList(1, root.getId());
        assertEquals(1, subs.size());
        assertEquals("Listed Root", subs.get(0).getIssuerName());
        assertTrue(certificates.getCertificateList(1).stream().allMatch(c -> c.getIssuerName() != null));
    }

    @Test
    void dataUtilPemAndUploads() throws Exception {
        byte[] der = certificates.createRootCertificate(params("Pem Root", 365)).getCertData();
        byte[] pem = DataUtil.convertCertToBase64(der);
        assertTrue(DataUtil.isBase64Format(pem));
        assertFalse(DataUtil.isBase64Format(der));
        assertArrayEquals(der, DataUtil.convertFromBase64(pem));

        MockMultipartHttpServletRequest upload = new MockMultipartHttpServletRequest();
        upload.addFile(new MockMultipartFile("file", pem));
        assertArrayEquals(pem, DataUtil.getFileData(upload));
        upload.addFile(new MockMultipartFile("second", der));
        // With two files in the request, getFileData yields an empty array rather than either
        // file.
        assertEquals(0, DataUtil.getFileData(upload).length);
    }
}
