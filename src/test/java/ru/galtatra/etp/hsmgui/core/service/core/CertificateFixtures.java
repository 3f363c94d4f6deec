/*
 * Builds the certificate parameters shared by the X.509 and CRL tests and issues subordinates
 * through CertificateService, creating a fresh request for each one.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.KeyUsage;

import ru.galtatra.etp.hsmgui.core.CertParams;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

/** Общая подготовка сертификатов для тестов X.509 и CRL */
final class CertificateFixtures {

    private CertificateFixtures() {
    }

    /**
     * Validity runs from one day before now to validDays after now, so certificates are already
     * valid when made; validDays 30 gives a 31-day span.
     */
    static CertParams params(String cn, long validDays) {
        long now = System.currentTimeMillis();
        return new CertParams(cn, "RU", "Moscow", "Acme", "PKI", null, now - TimeUnit.DAYS.toMillis(1),
                now + TimeUnit.DAYS.toMillis(validDays), true, BigInteger.ONE,
                KeyUsage.keyCertSign | KeyUsage.cRLSign, "RSA", 2048);
    }

    /** Подчиненный сертификат, выпущенный ca по новому запросу */
    static Certificate issue(CertificateService certificates, Certificate ca, String cn) throws Exception {
        CertParams params = params(cn, 30);
        byte[] csr = certificates.createCertRequest(params).getRequestData();
        return certificates.createSubCertificate(params, ca.getId(), csr);
    }
}
