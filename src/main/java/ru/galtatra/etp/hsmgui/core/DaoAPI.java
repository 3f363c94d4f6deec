/*
 * Declares data-access operations for certificates, certificate requests, CRLs and pending
 * revocations, users and roles, settings, logs and stored keys. DB is the implementation shown.
 * Callers inject an EntityManager, plus a JpaTransactionManager for writes, through the two
 * setters before use.
 */
package ru.galtatra.etp.hsmgui.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.orm.jpa.JpaTransactionManager;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.entities.core.User;

@Deprecated
public interface DaoAPI {

    /**
     * Implementations may close the EntityManager after each call, so it may need resetting
     * between calls.
     */
    void setEm(EntityManager em);
    void setTxManager(JpaTransactionManager txManager);

    void save(Object model);
    /**
     * isNew selects insert (true) or merge of existing state (false); the one-argument form
     * inserts.
     */
    void save(Object model, boolean isNew);

    void delete(Object model);

    List<Certificate>getCertList();
    /**
     * Level-based lists may fill issuer names that are not stored on the entity.
     */
    List<Certificate>getCertList(int certLevel) throws Exception;
    List<Certificate>getCertList(int certLevel, long parentCertId) throws Exception;
    /**
     * May return null on query failure as well as an empty list.
     */
    List<Certificate>getCertList(String keyId);
    List<Certificate>getCertList(int certLevel, String keyId);
    Certificate getCert(Long id) throws Exception;
    List<Certificate>getDepCertList() throws Exception;
    List<Certificate>getDepCertList(long parentCertId);

    List<CertRequest>getCertRequestList();
    List<CertRequest>getCertRequestList(String keyId);
    CertRequest getCertRequest(Long id);

    List<Crl>getCrlList(int certLevel) throws Exception ;
    List<Crl>getCrlList(int certLevel, long issuerCertId) throws Exception ;
    Crl getLastCrl(long issuerCertId);
    Crl getCrl(long id);

    /**
     * Lists revocations not yet assigned to a CRL for certificates of the given issuer.
     */
    List<CrlEntry>getPendingRevocationCertList(long issuerCertId) throws Exception ;

    Boolean checkUser(String login, String password) throws UnsupportedEncodingException, NoSuchAlgorithmException;
    Boolean checkUserRole(String login, String password, String roleName) throws UnsupportedEncodingException, NoSuchAlgorithmException;
    List<User> getUsers();
    User getUser(long userId);
    User getUser(String login);
    List<Role> getRoles();
    Boolean checkLogin(String login);
    Boolean checkEmail(String email);

    Integer getCaLevel();
    String getCrlDistributionPointPath();
    Integer getExpireWarningForCertificate();
    Integer getExpireWarningForCrl();

    List<Setting>getSettings();

    List<LogTableEntity>getLogs();

    /**
     * The dated form returns the newest key stored at or before the given date.
     */
    String getActiveKey();
    String getActiveKey(Date dated);
    void saveNewKey(Long userId, String key, String kcv);

}
