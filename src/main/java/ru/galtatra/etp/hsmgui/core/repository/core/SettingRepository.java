package ru.galtatra.etp.hsmgui.core.repository.core;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.Setting;

/**
 * Репозиторий настроек программы в БД <br>
 * Репозиторий позволяет получить все или только нужные настройки
 */
@Repository
public interface SettingRepository extends CrudRepository<Setting, Long> {
    /**
     * Получение настройки по имени параметра
     * @param name имя настройки, которую нужно извлечь
     * @return настройка
     */
    Setting findOneByName(String name);

    /**
     * Получение всех настроек, кроме искомой
     * @param name имя исключаемой настройки
     * @return список настроек
     */
    @Query("SELECT s FROM Setting s where s.name <> :name")
    List<Setting> findAllExcludeByName(@Param("name") String name);
}
