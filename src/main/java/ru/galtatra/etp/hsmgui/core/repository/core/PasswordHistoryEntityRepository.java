package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.PasswordHistoryEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.User;

/**
 * Репозиторий таблицы истории паролей в БД
 */
@Repository
public interface PasswordHistoryEntityRepository extends JpaRepository<PasswordHistoryEntity, Long> {
    /**
     * Проверка пароля на содержание в списке уже использованных пользователем паролей
     * @param user запрашиваемый пользователь
     * @param password проверяемый пароль
     * @return <b>true</b> если пароль уже использовался ранее, иначе <b>false</b>
     */
    boolean existsByUserAndPassword(User user, String password);
}
