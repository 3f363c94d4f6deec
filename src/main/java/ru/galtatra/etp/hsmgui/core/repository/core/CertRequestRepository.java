package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;

/**
 * Репозиторий запросов на выпуск сертификатов
 */
@Repository
public interface CertRequestRepository extends JpaRepository<CertRequest, Long> {

    /**
     * Поиск запросов на выпуск сертификатов по идентификатору ключевой пары
     * @param keyId идентификатор ключевой пары
     * @return список запросов на выпуск сертификатов
     */
    List<CertRequest> findAllByKeyId(String keyId);
}
