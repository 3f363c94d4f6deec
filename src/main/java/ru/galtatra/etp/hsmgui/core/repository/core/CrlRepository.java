package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.Crl;

/**
 * Репозиторий списков отозваных сертификатов (CRL)
 */
@Repository
public interface CrlRepository extends JpaRepository<Crl, Long> {
    /**
     * Запрос снимка базы CRL из БД по уровню сертификатов <br>
     * Позволяет получить все списки отозванных корневых или подчиненных сертификатов
     * @param level уровень сертификатов
     * @return список CRL по заданному уровню из базы данных
     */
    List<Crl> findAllByLevelOrderByCreationDateDesc(int level);

    /** Запрос списка CRL из базы данных, подписанных заданным корневым сертификатом
     * @param issuerCertId код корневого сертификата
     * @param level уровень сертификатов
     * @return список CRL заданного уровня из базы данных, подписанных заданным корневым сертификатом
     */
    @Query("SELECT c FROM Crl c WHERE c.issuerCertId = :issuerCertId AND c.level = :certLevel ORDER BY c.creationDate DESC")
    List<Crl> findAllByIssuer(@Param("certLevel") int level, @Param("issuerCertId") Long issuerCertId);

    /**
     * Запрос СRL с наиболее поздним nextUpdate, выпущенного заданным корневым сертификатом
     * @param issuerCertId код корневого сертификата
     * @return CRL с наиболее поздним nextUpdate из базы данных, подписанный заданным корневым сертификатом
     */
    Crl findFirstByIssuerCertIdOrderByNextUpdateDesc(Long issuerCertId);
}
