/*
 * JPA entity for an account in the users table: login, email, stored password value, activity
 * flag, time of the last password change and a set of roles. Roles come through the user_role join
 * table and load together with the user, so hasRole only scans the in-memory set.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * Пользователь; password хранит хэш SHA-256 пароля
 */
@Entity
@Table(name = "users")
public class User {

    private Long id;
    private String login;
    private String email;
    private String password;
    /**
     * Starts at 1, so a newly constructed user is active unless set otherwise.
     */
    private int active = 1;
    private Timestamp passwordChanged;
    /**
     * Starts as an empty set, so hasRole returns false on a new user instead of failing. setRoles
     * must not be given null.
     */
    private Set<Role> roles = new HashSet<>();

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    @Basic
    @Column(name = "login")
    public String getLogin() {
        return login;
    }
    public void setLogin(String login) {
        this.login = login;
    }

    @Basic
    @Column(name = "email")
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * JsonIgnore keeps the stored password value out of serialized JSON, while JPA still maps the
     * column.
     */
    @JsonIgnore
    @Basic
    @Column(name = "password")
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 1 - пользователь активен, 0 - заблокирован
     */
    @Basic
    @Column(name = "active")
    public int getActive() {
        return active;
    }
    public void setActive(int active) {
        this.active = active;
    }

    /**
     * Время последней смены пароля
     */
    @Basic
    @Column(name = "password_changed")
    public Timestamp getPasswordChanged() {
        return passwordChanged;
    }
    public void setPasswordChanged(Timestamp passwordChanged) {
        this.passwordChanged = passwordChanged;
    }

    /**
     * Eager fetch loads all roles together with the user; each user_role row holds a user_id and
     * role_id pair.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_role",
            joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    public Set<Role> getRoles() {
        return roles;
    }
    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    /**
     * Linear scan over the roles using exact, case-sensitive equals. For a user with roles admin
     * and operator, hasRole("admin") is true and hasRole("Admin") is false.
     */
    public boolean hasRole(String roleName) {
        for (Role role : roles) {
            if (role.getName().equals(roleName)) {
                return true;
            }
        }
        return false;
    }
}
