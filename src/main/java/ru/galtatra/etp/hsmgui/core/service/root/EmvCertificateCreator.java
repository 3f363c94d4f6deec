/*
 * Contract for issuing EMV root certificates from a profile entity and subordinate ones from a
 * certificate entity plus request data.
 */
package ru.galtatra.etp.hsmgui.core.service.root;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

public interface EmvCertificateCreator {
	
	EmvCertificateEntity createEmvRootCertificate(EmvCertificateEntity profile) throws Exception;

	EmvCertificateEntity createEmvSubCertificate(
			final EmvCertificateEntity certificate, byte[] csrData) throws Exception;
}
