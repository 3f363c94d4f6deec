/*
 * Tests UserService login checks, roles, blocking, password changes, expiry and deletion. Users
 * are created through a helper that saves a plain-text password and reloads the user by login.
 * Password history is counted with direct SQL.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.galtatra.etp.hsmgui.core.entities.core.User;

@SpringBootTest
class UserServiceTest {

    @Autowired
    UserService userService;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Roles are looked up by name among those the service knows. Names with no match are ignored,
     * so passing no names gives a user without roles.
     */
    private User user(String login, String... roles) throws Exception {
        User user = new User();
        user.setLogin(login);
        user.setEmail(login + "@ca.example");
        user.setPassword("Secret-1");
        userService.getRoles().stream().filter(r -> List.of(roles).contains(r.getName()))
                .forEach(user.getRoles()::add);
        userService.saveUser(user);
        return userService.getUser(login);
    }

    private int history(User user) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM password_history WHERE user_id = ?", Integer.class,
                user.getId());
    }

    @Test
    void loginRulesAndRoles() throws Exception {
        User admin = user("svc-admin", "admin");
        assertNotNull(admin.getPasswordChanged());
        assertEquals(1, history(admin));
        assertTrue(userService.checkEmail("svc-admin@ca.example"));
        assertTrue(userService.checkUser("svc-admin", "Secret-1"));
        assertFalse(userService.checkUser("svc-admin", "Secret-2"));
        assertFalse(userService.checkUser("svc-nobody", "Secret-1"));
        // The role name comes first and the login last; this admin holds the admin role but not
        // operator.
        assertTrue(userService.checkUserCredentials("admin", "Secret-1", "svc-admin"));
        assertFalse(userService.checkUserCredentials("operator", "Secret-1", "svc-admin"));

        user("svc-guest");
        // A user with no roles is refused even with the right password.
        assertFalse(userService.checkUser("svc-guest", "Secret-1"));

        User operator = user("svc-operator", "operator");
        assertTrue(userService.checkUser("svc-operator", "Secret-1"));
        userService.blockUser(operator.getId());
        assertFalse(userService.checkUser("svc-operator", "Secret-1"));
    }

    @Test
    void passwordChangeExpiryAndDelete() throws Exception {
        User user = user("svc-changer", "operator");
        assertFalse(userService.checkPasswordExpired("svc-changer"));

        // changePassword returns null on success and a non-null result when it refuses. Here it
        // refuses first because the new password equals the old one, then because the old one is
        // wrong.
        assertNotNull(userService.changePassword("svc-changer", "Secret-1", "Secret-1"));
        assertNotNull(userService.changePassword("svc-changer", "wrong", "Secret-2"));
        assertNull(userService.changePassword("svc-changer", "Secret-1", "Secret-2"));
        assertTrue(userService.checkUser("svc-changer", "Secret-2"));
        assertFalse(userService.checkUser("svc-changer", "Secret-1"));
        assertEquals(2, history(user));

        User changed = userService.getUser("svc-changer");
        // Backdating the change by 91 days makes the password count as expired, yet checkUser
        // still accepts it.
        changed.setPasswordChanged(new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91)));
        userService.saveUser(changed);
        assertTrue(userService.checkPasswordExpired("svc-changer"));
        assertTrue(userService.checkUser("svc-changer", "Secret-2"));

        userService.deleteUser(user.getId());
        assertNull(userService.getUser(user.getId()));
        // Deleting the user also removes its password history rows.
        assertEquals(0, history(user));
        assertFalse(userService.getUsers().stream().anyMatch(u -> u.getLogin().equals("svc-changer")));
    }
}
