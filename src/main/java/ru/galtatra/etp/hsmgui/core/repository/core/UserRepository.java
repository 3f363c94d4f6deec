package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.User;

/**
 * Репозиторий пользователей
 */
@Repository
public interface UserRepository extends JpaRepository<User, Long> {
    /**
     * Поиск в БД пользователя по логину
     * @param login строка с логином пользователя
     * @return данные о найденном пользователе
     */
    User findByLogin(String login);

    /**
     * Поиск в БД пользователя по адресу электронной почты
     * @param email строка с адресом электронной почты пользователя
     * @return данные о найденном пользователе
     */
    User findByEmail(String email);
}
