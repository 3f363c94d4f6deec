/*
 * Spring-annotated contract for revocation lists: listing and fetching CRLs, pending revocations,
 * generating and importing lists, and revoking certificates.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.common.crypto.pkix.RevocationReason;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

@Service
public interface CrlService {

	List<Crl> getCrlList(int type) throws Exception;
	
	List<Crl> getCrlList(int type, long caId) throws Exception;

	Crl getLastCrl(long caId);

	Crl getCrl(long id);
	
	List<CrlEntry> getPendingRevocationCertList(long caId) throws Exception;
	
	/**
	 * Takes boxed Long ids, unlike the primitive long of the lookup methods, so null compiles
	 * here.
	 */
	Crl generateCrl(Long caId, Long signerId) throws Exception;

	String importCrl(byte[] crlData, int type) throws Exception;

	String revokeCertificate(Long certificateId, RevocationReason reason, String comment) throws Exception;
	
}
