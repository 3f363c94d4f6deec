package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;

/**
 * Репозиторий записей в списке отозваных сертификатов (CRL)
 */
@Repository
public interface CrlEntryRepository extends JpaRepository<CrlEntry, Long> {
    /**
     * Запрос записей списка отозванных сертификатов (CRL entries) для подчиненных сертификатов,
     *  подписанных заданным корневым сертификатом X.509 <br>
     * Позволяет получить записи для всех отозванных сертификатов, которые еще не были опубликованы
     * @param issuerCertId код корневого сертификата
     * @return список записей для отозванных сертификатов на выбранный момент времени
     */
    @Query("SELECT e FROM CrlEntry e, Certificate c WHERE (e.crlId is NULL) AND (e.certId = c.id) AND (c.parentCertId = :issuerCertId) ORDER BY e.revocationDate DESC")
    List<CrlEntry> findAllByParentCertificate(@Param("issuerCertId") Long issuerCertId);
}
