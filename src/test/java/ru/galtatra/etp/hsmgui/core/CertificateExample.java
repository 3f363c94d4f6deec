/*
 * Starts the core in a Spring context built from CoreTestApplication and asks its
 * CertificateService for a self-signed root. It then creates a request and issues a subordinate
 * certificate from it under that root. Each audit message is printed, followed by the subordinate
 * in Base64 form. The try-with-resources block closes the context when main returns or throws.
 */
package ru.galtatra.etp.hsmgui.core;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.service.core.CertificateService;
import ru.galtatra.etp.hsmgui.core.util.DataUtil;

/**
 * Пример вызывающей стороны: ядро над H2 в памяти, корневой сертификат, запрос и подчиненный
 * сертификат по нему
 */
public class CertificateExample {

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(CoreTestApplication.class, args)) {
            CertificateService certificates = context.getBean(CertificateService.class);
            long now = System.currentTimeMillis();
            // End of validity, 365 days after now, in epoch milliseconds.
            long year = now + TimeUnit.DAYS.toMillis(365);

            Certificate root = certificates.createRootCertificate(new CertParams("Example Root CA", "RU", "Moscow",
                    "Example", "PKI", null, now, year, true, BigInteger.ONE,
                    KeyUsage.keyCertSign | KeyUsage.cRLSign, "RSA", 2048));
            System.out.println(root.getAuditMessage());

            CertParams requestParams = new CertParams("Example Issuing CA", "RU", "Moscow", "Example", "PKI", null,
                    now, year, true, BigInteger.ZERO, KeyUsage.keyCertSign | KeyUsage.cRLSign, "RSA", 2048);
            CertRequest request = certificates.createCertRequest(requestParams);
            // The parameters that built the request go in again with the root's id and the
            // request's encoded data, so the new certificate is signed by the root.
            Certificate sub = certificates.createSubCertificate(requestParams, root.getId(), request.getRequestData());
            System.out.println(sub.getAuditMessage());
            System.out.println(new String(DataUtil.convertCertToBase64(sub.getCertData())));
        }
    }
}
