package ru.galtatra.etp.hsmgui.core.repository.core;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.galtatra.etp.hsmgui.core.entities.core.Role;

/**
 * Репозиторий ролей пользователей в БД <br>
 * Позволяет получить список доступных ролей пользователей
 */
@Repository
public interface RoleRepository extends JpaRepository<Role, Long> {
}
