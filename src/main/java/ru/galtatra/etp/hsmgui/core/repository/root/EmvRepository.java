package ru.galtatra.etp.hsmgui.core.repository.root;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.root.EmvCertificateEntity;

/**
 * Репозиторий корневых и подчиненных EMV сертификатов в БД root <br>
 * Позволяет получить актуальное состояние таблицы сертификатов
 */
@Repository
public interface EmvRepository extends JpaRepository<EmvCertificateEntity, Long> {

    /**
     * Извлечение сертификатов EMV в БД по одному из двух типов {корневой или подчиненный}
     * @param type тип запрашиваемого сертификата
     * @return список EMV сертификатов
     */
    List<EmvCertificateEntity> findEmvCertificateEntityByType(EmvCertificateEntity.CertificateType type);

    /**
     * Получения следующего номера серийного номера для новых EMV сертификатов
     * @param parentCertificate родительский сертификат для нового сертификата
     * @return номер серийного номера для нового EMV сертификата
     */
    @Query("SELECT COALESCE(MAX(c.serialNumber), 0) + 1 FROM EmvCertificateEntity c WHERE c.parentCert = :parentCertificate")
    Integer getNewSerialNumber(@Param("parentCertificate") EmvCertificateEntity parentCertificate);

    /**
     * Поиск EMV сертификата по идентификатору ключа
     * @param keyId идентификатор ключа
     * @return найденый EMV сертификат
     */
    EmvCertificateEntity findEmvCertificateEntityByKeyId(String keyId);
}
