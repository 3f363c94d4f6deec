/*
 * JPA entity for a role, holding a generated id and a name. Users reach roles through the
 * user_role join table defined on User.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Роль пользователя: admin или operator
 */
@Entity
@Table(name = "role")
public class Role {

    private Long id;
    private String name;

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
    @Column(name = "name")
    public String getName() {
        // User.hasRole compares this name with equals, so matching is exact and case-sensitive,
        // and a null name makes that check throw.
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
