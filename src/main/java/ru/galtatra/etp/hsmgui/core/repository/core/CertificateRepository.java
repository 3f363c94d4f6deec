package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;

/**
 * Репозиторий сертификатов
 */
@Repository
public interface CertificateRepository extends JpaRepository<Certificate, Long> {
    /**
     * Запрос снимка базы из БД по уровню сертификатов <br>
     * Позволяет получить все корневые или подчиненные сертификаты
     * @param level уровень сертификатов
     * @return список всех сертификатов заданного уровня из базы данных
     */
    List<Certificate> findAllByLevelOrderByCreationDateDesc(int level);

    /**
     * Запрос снимка базы из БД по родительскому коду сертификата и по уровню сертификатов <br>
     * Позволяет получить все подчиненные сертификает заданного корневого
     * @param parentCertId код родительского сертификата
     * @param level уровень сертификатов
     * @return список всех сертификатов заданного уровня из базы данных
     */
    @Query("SELECT c FROM Certificate c WHERE c.level = :certLevel AND c.parentCertId = :parentCertId ORDER BY c.creationDate DESC")
    List<Certificate> findAllByParentCertificate(@Param("certLevel") int level, @Param("parentCertId") Long parentCertId);

    /**
     * Запрос снимка базы из БД по уровню сертификатов и ключу
     * @param level уровень сертификата
     * @param keyId идентификатор ключа
     * @return список всех сертификатов заданного уровня и идентификатором ключа из базы данных
     */
    @Query("SELECT c FROM Certificate c WHERE c.level = :certLevel AND c.keyId = :keyId")
    List<Certificate> findAllByKeyId(@Param("certLevel") int level, @Param("keyId") String keyId);

    /**
     * Запрос всех сертификатов без родительского сертификата
     * @return список сертификатов
     */
    @Query("SELECT c FROM Certificate c WHERE c.parentCertId IS NULL ORDER BY c.creationDate DESC")
    List<Certificate> findAllWithoutParentCert();

    /**
     * Запрос списка сертификатов, подписанных заданным родительским сертификатом
     * @param parentCertId код родительского сертификата
     * @return список сертификатов
     */
    List<Certificate> findAllByParentCertId(Long parentCertId);
    /**
     * Поиск сертификата по идентификатору ключа на любом уровне
     * @param keyId идентификатор ключа
     * @return первый найденный сертификат или null
     */
    Certificate findFirstByKeyId(String keyId);
}
