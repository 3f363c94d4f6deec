/*
 * Spring-annotated contract for user accounts and roles. It covers lookup by id or login, password
 * and email checks, password change and expiry, and saving, deleting or blocking users.
 */
package ru.galtatra.etp.hsmgui.core.service.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.springframework.stereotype.Service;

import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.exception.PasswordVerificationException;

@Service
public interface UserService {

	User getUser(Long id);

	User getUser(String login);

	Boolean checkEmail(String email);
	
	/**
	 * Its checked exceptions match those of SecurityUtils.hashSHA256.
	 */
	Boolean checkUser(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException;
	
	/**
	 * The argument order is role name, password, then login, unlike checkUser, which takes the
	 * login first.
	 */
	Boolean checkUserCredentials(String roleName, String password, String login) throws UnsupportedEncodingException, NoSuchAlgorithmException;

	String changePassword(String login, String oldPassword, String newPassword) throws Exception;

	List<User> getUsers();

	/**
	 * Besides the hashing exceptions, it can reject a user with PasswordVerificationException.
	 */
	void saveUser(User user) throws UnsupportedEncodingException, NoSuchAlgorithmException, PasswordVerificationException;

	void deleteUser(Long id);

	void blockUser(Long id);
	
	List<Role> getRoles();

	Boolean checkPasswordExpired(String login);
}
