package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;

/**
 * Интерфейс для работы с журналом событий в БД <br>
 * Позволяет получить все или не экспортированные логи
 */
@Repository
public interface LogTableEntityRepository extends JpaRepository<LogTableEntity, Long> {
    /**
     * Запрос всех неэкпортированных логов из базы данных <br>
     * @return список неэкпортированных логов из базы данных
     */
    @Query("select l from LogTableEntity l where l.exported = 0 order by l.id")
    List<LogTableEntity> findNotExportedLogs();
}
