/*
 * Manages user accounts. Login and credential checks compare passwords through SecurityUtils
 * hashes and check roles. Every password change goes through saveUser, which hashes the password,
 * sets the change timestamp and records it in a history that blocks reuse. checkPasswordExpired
 * measures the 90-day limit from the timestamp saveUser sets.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.galtatra.etp.hsmgui.core.entities.core.PasswordHistoryEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;
import ru.galtatra.etp.hsmgui.core.repository.core.PasswordHistoryEntityRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.RoleRepository;
import ru.galtatra.etp.hsmgui.core.repository.core.UserRepository;
import ru.galtatra.etp.hsmgui.core.security.utils.SecurityUtils;

@Service
public class UserServiceImpl implements UserService {

	/** Срок действия пароля, дней */
	private static final long PASSWORD_EXPIRY_DAYS = 90;

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private PasswordHistoryEntityRepository passwordHistoryRepository;

	@Override
	public User getUser(Long id) {
		return userRepository.findById(id).orElse(null);
	}

	@Override
	public User getUser(String login) {
		return userRepository.findByLogin(login);
	}

	@Override
	public Boolean checkEmail(String email) {
		return userRepository.findByEmail(email) != null;
	}

	/** Вход разрешен активному пользователю с ролью admin или operator */
	@Override
	public Boolean checkUser(String login, String password)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		User user = userRepository.findByLogin(login);
		// A missing or inactive user returns false before any hashing; the user also needs the
		// admin or operator role.
		return ((user != null) && (user.getActive() == 1)
				&& SecurityUtils.checkHashedPassword(password, user.getPassword())
				&& (user.hasRole("admin") || user.hasRole("operator")));
	}

	/** Проверка пароля пользователя и наличия у него роли roleName */
	@Override
	public Boolean checkUserCredentials(String roleName, String password, String login)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		User user = userRepository.findByLogin(login);
		// Unlike checkUser, this does not check the active flag.
		return ((user != null) && SecurityUtils.checkHashedPassword(password, user.getPassword())
				&& user.hasRole(roleName));
	}

	/** null при успешной смене пароля, иначе причина отказа */
	@Override
	public String changePassword(String login, String oldPassword, String newPassword) throws Exception {
		User user = userRepository.findByLogin(login);
		// An unknown login and a wrong password give the same message.
		if ((user == null) || !SecurityUtils.checkHashedPassword(oldPassword, user.getPassword())) {
			return "Неверный текущий пароль";
		}
		// The plain new password differs from the stored hash, so saveUser takes the hashing path.
		user.setPassword(newPassword);
		try {
			saveUser(user);
		} catch (PasswordVerificationException e) {
			return e.getMessage();
		}
		return null;
	}

	@Override
	public List<User> getUsers() {
		return userRepository.findAll();
	}

	/**
	 * Новый пользователь или измененный пароль: пароль хэшируется и заносится в историю;
	 * ранее использованный пароль не принимается
	 */
	@Override
	@Transactional
	public void saveUser(User user)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException {
		// The stored record is loaded only for an existing id; a new user has no stored record and
		// no history.
		User stored = (user.getId() != null) ? userRepository.findById(user.getId()).orElse(null) : null;
		// A password field still equal to the stored hash means no change, so the user is saved
		// without rehashing or a new history entry.
		if ((stored != null) && Objects.equals(stored.getPassword(), user.getPassword())) {
			userRepository.save(user);
			return;
		}
		String hash = SecurityUtils.hashPassword(user.getPassword());
		// Reuse is found by comparing hashes, so it matches only if hashPassword gives the same
		// hash for the same password. The exception is thrown before any save.
		if ((stored != null) && passwordHistoryRepository.existsByUserAndPassword(stored, hash)) {
			throw new PasswordVerificationException("Пароль уже использовался ранее");
		}
		user.setPassword(hash);
		user.setPasswordChanged(new Timestamp(System.currentTimeMillis()));
		// The history row refers to the saved user, which carries the id for a new user.
		passwordHistoryRepository.save(new PasswordHistoryEntity(userRepository.save(user), hash));
	}

	/** Записи истории паролей удаляются вместе с пользователем (ON DELETE CASCADE) */
	@Override
	public void deleteUser(Long id) {
		userRepository.deleteById(id);
	}

	@Override
	public void blockUser(Long id) {
		User user = getUser(id);
		// Setting active to 0 makes checkUser reject this login.
		user.setActive(0);
		userRepository.save(user);
	}

	@Override
	public List<Role> getRoles() {
		return roleRepository.findAll();
	}

	/** Пароль не менялся более 90 дней или не менялся вовсе */
	@Override
	public Boolean checkPasswordExpired(String login) {
		Timestamp changed = userRepository.findByLogin(login).getPasswordChanged();
		// The comparison is strict, so at exactly 90 days the password is still valid; a user with
		// no change timestamp counts as expired.
		return (changed == null)
				|| (System.currentTimeMillis() - changed.getTime() > TimeUnit.DAYS.toMillis(PASSWORD_EXPIRY_DAYS));
	}
}
