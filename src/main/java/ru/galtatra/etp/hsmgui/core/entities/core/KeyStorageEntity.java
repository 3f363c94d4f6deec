/*
 * JPA entity for the key_storage table, mapped through annotated getters. Each row ties a user id
 * to a key held as a string, with its check value and a timestamp. The class only holds these
 * values; the check value is stored beside the key and is not computed here.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Ключ подписи журнала: DES-ключ под LMK хост-модуля с его контрольным значением
 */
@Entity
@Table(name = "key_storage")
public class KeyStorageEntity {

    /**
     * Assigned by the database identity column on insert; null before that.
     */
    private Long id;
    /**
     * A plain column, not a JPA relation, so loading a row does not load the user.
     */
    private Long userId;
    private String desKey;
    private String kcv;
    /**
     * A nullable timestamp that this class does not fill in on its own.
     */
    private Timestamp dated;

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
    @Column(name = "user_id")
    public Long getUserId() {
        return userId;
    }
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Basic
    @Column(name = "des_key")
    public String getDesKey() {
        return desKey;
    }
    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }

    @Basic
    @Column(name = "kcv")
    public String getKcv() {
        return kcv;
    }
    public void setKcv(String kcv) {
        this.kcv = kcv;
    }

    @Basic
    @Column(name = "dated")
    public Timestamp getDated() {
        return dated;
    }
    public void setDated(Timestamp dated) {
        this.dated = dated;
    }
}
