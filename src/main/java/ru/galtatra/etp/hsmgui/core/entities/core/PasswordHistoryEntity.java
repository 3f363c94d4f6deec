/*
 * JPA entity for one earlier password of a user. Each row points to its User through user_id and
 * holds the stored password value. Many rows may point to one user, which gives a per-user list of
 * past values.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Ранее установленный пароль пользователя (хэш)
 */
@Entity
@Table(name = "password_history")
public class PasswordHistoryEntity {

    private Long id;
    private User user;
    private String password;

    /**
     * No-argument constructor needed by JPA to instantiate the rows it loads.
     */
    public PasswordHistoryEntity() {
    }

    public PasswordHistoryEntity(User user, String password) {
        this.user = user;
        this.password = password;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Many-to-one with the default eager fetch, so loading a history row also loads its User.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    public User getUser() {
        return user;
    }
    public void setUser(User user) {
        this.user = user;
    }

    @Basic
    @Column(name = "password")
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
}
