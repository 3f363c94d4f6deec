/*
 * JPA entity for one action journal row, mapped through annotated getters. It holds the action,
 * its text, who performed it and whether as admin, the time, an export flag and the MAC value as a
 * string. The class computes nothing; every value is set from outside.
 */
package ru.galtatra.etp.hsmgui.core.entities.core;

import java.sql.Timestamp;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import ru.galtatra.etp.hsmgui.core.log.LogAction;

/**
 * Запись журнала действий, подписанная MAC хост-модуля
 */
@Entity
@Table(name = "log_table")
public class LogTableEntity {

    private Long id;
    private LogAction action;
    private String logLine;
    /**
     * A Boolean wrapper, so the column may be null, unlike exported, which is a primitive.
     */
    private Boolean isAdmin;
    private String userName;
    private Timestamp logTime;
    /**
     * A primitive int, so a newly constructed object starts at 0, the not-yet-exported state.
     */
    private int exported;
    /**
     * An opaque string; this class neither computes nor checks it.
     */
    private String mac;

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
     * Stored as the constant's name, so renaming a LogAction constant leaves older rows
     * unreadable, while reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action")
    public LogAction getAction() {
        return action;
    }
    public void setAction(LogAction action) {
        this.action = action;
    }

    @Basic
    @Column(name = "log_line")
    public String getLogLine() {
        return logLine;
    }
    public void setLogLine(String logLine) {
        this.logLine = logLine;
    }

    @Basic
    @Column(name = "is_admin")
    public Boolean getIsAdmin() {
        return isAdmin;
    }
    public void setIsAdmin(Boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    @Basic
    @Column(name = "user_name")
    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Basic
    @Column(name = "log_time")
    public Timestamp getLogTime() {
        return logTime;
    }
    public void setLogTime(Timestamp logTime) {
        this.logTime = logTime;
    }

    /**
     * 0 - запись еще не выгружена
     */
    @Basic
    @Column(name = "exported")
    public int getExported() {
        return exported;
    }
    public void setExported(int exported) {
        this.exported = exported;
    }

    @Basic
    @Column(name = "mac")
    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }
}
