/*
 * Implements DaoAPI with JPA queries over certificates, certificate requests, CRLs and their
 * entries, users and roles, settings, logs and stored keys. Each data-access method works on the
 * one EntityManager held in em and closes it in a finally block, so an instance serves one call
 * per EntityManager and setEm has to supply a fresh one before the next call. Reads start no
 * transaction of their own; save, delete and saveNewKey open one through txManager, which must be
 * set first. Most failures are logged and rethrown, while three keyId lookups return null instead
 * of throwing.
 */
package ru.galtatra.etp.hsmgui.core;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import ru.galtatra.etp.hsmgui.core.entities.core.CertRequest;
import ru.galtatra.etp.hsmgui.core.entities.core.Certificate;
import ru.galtatra.etp.hsmgui.core.entities.core.Crl;
import ru.galtatra.etp.hsmgui.core.entities.core.CrlEntry;
import ru.galtatra.etp.hsmgui.core.entities.core.KeyStorageEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.LogTableEntity;
import ru.galtatra.etp.hsmgui.core.entities.core.Role;
import ru.galtatra.etp.hsmgui.core.entities.core.Setting;
import ru.galtatra.etp.hsmgui.core.entities.core.User;
import ru.galtatra.etp.hsmgui.core.security.utils.SecurityUtils;

@Deprecated
public class DB implements DaoAPI {
	/**
	 * Shared by every method and closed by each data-access call, so it is valid for a single call
	 * until replaced through setEm or a constructor.
	 */
	private EntityManager em;
	/**
	 * Used only by save, delete and saveNewKey; the first two constructors leave it unset, so
	 * setTxManager must be called before any of those writes.
	 */
	private JpaTransactionManager txManager;

	/**
	 * Log entries are filed under the interface's name rather than this class's.
	 */
	private Logger logger = LoggerFactory.getLogger(DaoAPI.class);

	/**
	 * Leaves both collaborators unset; setEm, and setTxManager for writes, are required before
	 * use.
	 */
	public DB() {
	}

	public DB(EntityManager em) {
		this.em = em;
	}

	public DB(EntityManager em, JpaTransactionManager txManager) {
		this.em = em;
		this.txManager = txManager;
	}

	public EntityManager getEm() {
		return em;
	}

	public void save(Object model) {
		save(model, true);
	}

	/**
	 * isNew chooses persist for a new entity or merge for one that already has an identity. With
	 * merge the state is copied onto a managed instance and the passed model stays detached.
	 * PROPAGATION_REQUIRED joins a transaction already bound to the thread instead of opening a
	 * second one.
	 */
	public void save(Object model, boolean isNew) {
		TransactionStatus status = null;
		try {
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setName("rootTransaction");
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

			status = txManager.getTransaction(def);

			if (isNew) {
				em.persist(model);
			} else {
				em.merge(model);
			}
			txManager.commit(status);
		} catch (Exception e) {
			logger.error("", e);
			// Транзакция, не дошедшая до commit, откатывается, чтобы не остаться открытой
			if ((status != null) && !status.isCompleted()) {
				txManager.rollback(status);
			}
			// Rethrowing a plain Exception compiles without a throws clause because the try block
			// can only throw unchecked exceptions.
			throw e;
		} finally {
			// Closes the shared EntityManager after success and failure alike, which ends this
			// instance's use of it.
			em.close();
		}
	}

	/**
	 * A missing id makes getSingleResult throw NoResultException, which is logged and rethrown
	 * rather than returned as null.
	 */
	public Certificate getCert(Long id) throws Exception {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery("SELECT c FROM Certificate c WHERE c.id = :id",
						Certificate.class);
				query.setParameter("id", id);

				Certificate cert = query.getSingleResult();

				// Expiry counts from the exact instant: an expiryDate equal to now is already
				// Expired. The status is changed on the returned object only; no transaction or
				// flush runs here. expiryDate must be non-null.
				if ((cert != null) && ((new java.util.Date()).getTime() >= cert.getExpiryDate().getTime())) {
					cert.setStatus(Certificate.Status.Expired.toInt());
				}
				return cert;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	public CertRequest getCertRequest(Long id) {
		EntityManager em = getEm();
		try {
			TypedQuery<CertRequest> query = em.createQuery("SELECT r FROM CertRequest r WHERE r.id = :id",
					CertRequest.class);
			query.setParameter("id", id);
			return query.getSingleResult();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/* CERTIFICATES - BEGIN */

	@Deprecated
	public List<Certificate> getCertList() {
		EntityManager em = getEm();
		try {
			// Selects root certificates only (no parent), newest first, with no expiry marking or
			// issuer names.
			TypedQuery<Certificate> query = em.createQuery(
					"SELECT c FROM Certificate c WHERE (c.parentCertId IS NULL) ORDER BY c.creationDate DESC",
					Certificate.class);
			return query.getResultList();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Loads one level, marks expired entries as in getCert, and for levels above 0 fills the
	 * issuer name from the parent's CN.
	 */
	@Override
	public List<Certificate> getCertList(int certLevel) throws Exception {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery(
						"SELECT c FROM Certificate c WHERE (c.level = :certLevel) ORDER BY c.creationDate DESC",
						Certificate.class);
				query.setParameter("certLevel", certLevel);
				List<Certificate> certs = query.getResultList();

				Certificate issuerCert;
				long currentTimestamp = (new java.util.Date()).getTime();
				for (Certificate cert : certs) {

					if (currentTimestamp >= cert.getExpiryDate().getTime()) {
						cert.setStatus(Certificate.Status.Expired.toInt());
					}

					// Level 0 rows get no issuer name. A failed lookup, such as a null
					// parentCertId making find throw, is printed and skipped, so one bad row does
					// not abort the list.
					if (certLevel > 0)
						try {
							issuerCert = em.find(Certificate.class, cert.getParentCertId());
							if (issuerCert != null) {
								cert.setIssuerName(issuerCert.getCn());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
				return certs;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Filters by level and parent. Unlike the single-argument form it marks no expiry, and a
	 * failing issuer lookup aborts the whole call.
	 */
	@Override
	public List<Certificate> getCertList(int certLevel, long parentCertId) throws Exception {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery(
						"SELECT c FROM Certificate c WHERE (c.level = :certLevel) AND (c.parentCertId = :parentCertId) ORDER BY c.creationDate DESC",
						Certificate.class);
				query.setParameter("certLevel", certLevel);
				query.setParameter("parentCertId", parentCertId);
				List<Certificate> certs = query.getResultList();

				Certificate issuerCert;
				if (certLevel > 0)
					for (Certificate cert : certs) {
						issuerCert = em.find(Certificate.class, cert.getParentCertId());
						if (issuerCert != null) {
							cert.setIssuerName(issuerCert.getCn());
						}
					}

				return certs;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Unordered. A failing query is swallowed and null is returned, so callers must handle null as
	 * well as an empty list.
	 */
	@Override
	public List<Certificate> getCertList(String keyId) {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery(
						"SELECT c FROM Certificate c WHERE (c.keyId = :keyId) ",
						Certificate.class);
				query.setParameter("keyId", keyId);

				List<Certificate> certs = null;
				try {
					certs = query.getResultList();
				} catch (Exception ignored) {
				}

				return certs;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Same null-on-failure rule as the keyId-only form, but the failure is logged.
	 */
	@Override
	public List<Certificate> getCertList(int certLevel, String keyId) {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery(
						"SELECT c FROM Certificate c WHERE (c.level = :certLevel) AND (c.keyId = :keyId) ",
						Certificate.class);
				query.setParameter("certLevel", certLevel);
				query.setParameter("keyId", keyId);

				List<Certificate> certs = null;
				try {
					certs = query.getResultList();
				} catch (Exception ex) {
					logger.error("", ex);
				}
				return certs;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * The complement of getCertList(): every certificate that has a parent, each given its
	 * issuer's CN.
	 */
	@Deprecated
	public List<Certificate> getDepCertList() throws Exception {

		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Certificate> query = em.createQuery(
						"SELECT c FROM Certificate c WHERE (c.parentCertId IS NOT NULL) ORDER BY c.creationDate DESC",
						Certificate.class);
				List<Certificate> certs = query.getResultList();

				Certificate issuerCert;
				for (Certificate cert : certs) {
					issuerCert = em.find(Certificate.class, cert.getParentCertId());
					if (issuerCert != null) {
						cert.setIssuerName(issuerCert.getCn());
					}
				}

				return certs;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Returns the direct children of one parent without issuer names or expiry marking.
	 */
	@Deprecated
	public List<Certificate> getDepCertList(long parentCertId) {
		EntityManager em = getEm();
		try {
			TypedQuery<Certificate> query = em.createQuery(
					"SELECT c FROM Certificate c WHERE (c.parentCertId = :parentCertId) ORDER BY c.creationDate DESC",
					Certificate.class);
			query.setParameter("parentCertId", parentCertId);

			return query.getResultList();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			em.close();
		}
	}

	/* CERTIFICATES - END */

	/* BEGIN - CERT REQUESTS */

	public List<CertRequest> getCertRequestList() {
		// All requests, newest first, with no filtering.
		EntityManager em = getEm();
		try {
			TypedQuery<CertRequest> query = em.createQuery("SELECT r FROM CertRequest r ORDER BY r.creationDate DESC",
					CertRequest.class);
			return query.getResultList();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Returns null rather than throwing if the query fails.
	 */
	public List<CertRequest> getCertRequestList(String keyId) {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<CertRequest> query = em.createQuery(
						"SELECT c FROM CertRequest c WHERE (c.keyId = :keyId) ",
						CertRequest.class);
				query.setParameter("keyId", keyId);

				List<CertRequest> requests = null;
				try {
					requests = query.getResultList();
				} catch (Exception ignored) {
				}

				return requests;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/* END - CERT REQUESTS */

	/* BEGIN - CRL */

	/**
	 * Получение списка CRL для центров сертификации заданного уровня вложенности.
	 * 
	 * @param certLevel - уровень вложенности центров сертификации, для которых
	 *                  выбираются списки CRL
	 * @return - возвращает список CRL
	 * @throws Exception
	 */
	public List<Crl> getCrlList(int certLevel) throws Exception {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Crl> query = em.createQuery(
						"SELECT c FROM Crl c WHERE (c.level = :certLevel) ORDER BY c.creationDate DESC", Crl.class);
				query.setParameter("certLevel", certLevel);

				List<Crl> crls = query.getResultList();

				Certificate issuerCert;
				for (Crl crl : crls) {
					// CRLs take the issuer's full subject name, whereas certificate lists use only
					// the CN.
					issuerCert = em.find(Certificate.class, crl.getIssuerCertId());
					if (issuerCert != null) {
						crl.setIssuerName(issuerCert.getSubjectName());
					}
				}

				return crls;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Every row shares issuerCertId, so the loop resolves the same issuer certificate for each
	 * CRL.
	 */
	public List<Crl> getCrlList(int certLevel, long issuerCertId) throws Exception {
		EntityManager em = getEm();
		try {
			try {
				TypedQuery<Crl> query = em.createQuery(
						"SELECT c FROM Crl c WHERE (c.issuerCertId = :issuerCertId) AND (c.level = :certLevel) ORDER BY c.creationDate DESC",
						Crl.class);
				query.setParameter("certLevel", certLevel);
				query.setParameter("issuerCertId", issuerCertId);

				List<Crl> crls = query.getResultList();

				Certificate issuerCert;
				for (Crl crl : crls) {
					issuerCert = em.find(Certificate.class, crl.getIssuerCertId());
					if (issuerCert != null) {
						crl.setIssuerName(issuerCert.getSubjectName());
					}
				}

				return crls;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Ordering by nextUpdate descending makes the first row the CRL with the latest next-update
	 * time; all rows are loaded to pick it. No CRL gives null.
	 */
	public Crl getLastCrl(long issuerCertId) {
		EntityManager em = getEm();
		try {
			TypedQuery<Crl> query = em.createQuery(
					"SELECT c FROM Crl c WHERE (c.issuerCertId = :issuerCertId) ORDER BY c.nextUpdate DESC",
					Crl.class);
			query.setParameter("issuerCertId", issuerCertId);

			List<Crl> crls = query.getResultList();
			if (crls.isEmpty()) {
				return null;
			}
			return crls.get(0);
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * No catch here, so NoResultException for an unknown id propagates without being logged.
	 */
	public Crl getCrl(long id) {
		EntityManager em = getEm();
		try {
			TypedQuery<Crl> query = em.createQuery("SELECT c FROM Crl c WHERE c.id = :id", Crl.class);
			query.setParameter("id", id);

			return query.getSingleResult();
		} finally {
			em.close();
		}
	}

	/**
	 * Pending entries are revocations not yet placed in any CRL (crlId is null) for certificates
	 * issued by issuerCertId, newest revocation first.
	 */
	public List<CrlEntry> getPendingRevocationCertList(long issuerCertId) throws Exception {

		EntityManager em = getEm();
		try {
			try {
				TypedQuery<CrlEntry> query = em.createQuery(
						"SELECT e FROM CrlEntry e, Certificate c WHERE (e.crlId is NULL) AND (e.certId = c.id) AND (c.parentCertId = :issuerCertId) ORDER BY e.revocationDate DESC",
						CrlEntry.class);
				query.setParameter("issuerCertId", issuerCertId);
				List<CrlEntry> crlEntries = query.getResultList();

				Certificate c;
				for (CrlEntry e : crlEntries) {
					c = em.find(Certificate.class, e.getCertId());
					if (c != null) {
						// Builds "cn (company, department)"; a null part prints as null, e.g. CN
						// srv1, company Org and no department give "srv1 (Org, null)".
						e.setTitle(c.getCn() + " (" + c.getCompany() + ", " + c.getDepartment() + ")");
					}
				}

				return crlEntries;
			} catch (Exception e) {
				logger.error("", e);
				throw e;
			}
		} finally {
			em.close();
		}
	}

	/* END - CRL */

	public List<Setting> getSettings() {
		EntityManager em = getEm();
		try {
			TypedQuery<Setting> query = em.createQuery("SELECT s FROM Setting s ", Setting.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * Oldest first by id. The pre-built empty list is replaced by the query result, and on failure
	 * the exception is rethrown before it is returned.
	 */
	public List<LogTableEntity> getLogs() {
		EntityManager em = getEm();
		List<LogTableEntity> result = new ArrayList<LogTableEntity>();
		try {
			TypedQuery<LogTableEntity> query = em
					.createQuery("SELECT lte FROM LogTableEntity lte    ORDER BY lte.id ASC", LogTableEntity.class);
			result = query.getResultList();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}

		return result;
	}

	/**
	 * The newest stored key by dated wins; an empty table yields null.
	 */
	public String getActiveKey() {
		EntityManager em = getEm();
		try {

			TypedQuery<KeyStorageEntity> query = em.createQuery(
					"SELECT ks FROM KeyStorageEntity ks    ORDER BY ks.dated DESC", KeyStorageEntity.class);

			List<KeyStorageEntity> result = query.getResultList();

			if (result.isEmpty()) {
				return null;
			}

			return result.get(0).getDesKey();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Picks the newest key dated at or before the given date: with keys saved at t1 < t2 and a
	 * date between them, the key from t1 is returned. A date before every key gives null.
	 */
	public String getActiveKey(java.util.Date dated) {
		EntityManager em = getEm();
		try {
			TypedQuery<KeyStorageEntity> query = em.createQuery(
					"SELECT kse FROM KeyStorageEntity kse    WHERE kse.dated <= :dated   ORDER BY kse.dated DESC",
					KeyStorageEntity.class);
			query.setParameter("dated", dated);

			List<KeyStorageEntity> result = query.getResultList();

			if (result.isEmpty()) {
				return null;
			}

			return result.get(0).getDesKey();
		} catch (Exception e) {
			logger.error("", e);
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Runs in a txManager transaction, as save and delete do; the timestamp is taken at call time
	 * and sets the ordering used by getActiveKey.
	 */
	public void saveNewKey(Long userId, String key, String kcv) {
		TransactionStatus status = null;
		try {
			KeyStorageEntity keyStorageEntity = new KeyStorageEntity();
			keyStorageEntity.setUserId(userId);
			keyStorageEntity.setDesKey(key);
			keyStorageEntity.setKcv(kcv);
			keyStorageEntity.setDated(new Timestamp((new java.util.Date()).getTime()));

			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
			status = txManager.getTransaction(def);
			em.persist(keyStorageEntity);
			txManager.commit(status);

		} catch (Exception e) {
			logger.error("", e);
			// status is still null if getTransaction failed, and then there is nothing to roll
			// back.
			if ((status != null) && !status.isCompleted()) {
				txManager.rollback(status);
			}
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Failures propagate without logging.
	 */
	public List<User> getUsers() {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT s FROM User s ", User.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}

	public List<Role> getRoles() {
		EntityManager em = getEm();
		try {
			TypedQuery<Role> query = em.createQuery("SELECT s FROM Role s ", Role.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * The password hash is checked only for an active user, and the user also needs the admin or
	 * operator role. An unknown login gives false; two users with the same login make
	 * getSingleResult throw NonUniqueResultException, which propagates.
	 */
	public Boolean checkUser(String login, String password)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT u FROM User u WHERE (u.login = :login) ", User.class);
			query.setParameter("login", login);
			User user = query.getSingleResult();

			return ((user != null) && (user.getActive() == 1)
					&& SecurityUtils.checkHashedPassword(password, user.getPassword())
					&& ((user.hasRole("admin") || user.hasRole("operator"))));

		} catch (NoResultException ex) {
			return false;
		} finally {
			em.close();
		}
	}

	/**
	 * Unlike checkUser it ignores the active flag. The role name must match exactly and
	 * case-sensitively.
	 */
	public Boolean checkUserRole(String login, String password, String roleName)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT u FROM User u WHERE (u.login = :login) ", User.class);
			query.setParameter("login", login);
			User user = query.getSingleResult();

			if (!SecurityUtils.checkHashedPassword(password, user.getPassword())) {
				return false;
			}

			for (Role role : user.getRoles()) {
				if (role.getName().equals(roleName)) {
					return true;
				}
			}

			return false;

		} catch (NoResultException ex) {
			return false;
		} finally {
			em.close();
		}
	}

	/**
	 * Must be called with a new EntityManager before each call after the first, since each call
	 * closes the current one.
	 */
	@Override
	public void setEm(EntityManager em) {
		this.em = em;
	}

	@Override
	public void setTxManager(JpaTransactionManager txManager) {
		this.txManager = txManager;
	}

	/**
	 * remove only accepts a managed instance, so the possibly detached model is merged first and
	 * the merged copy is removed. Failures are rolled back and rethrown but not logged.
	 */
	@Override
	public void delete(Object model) {
		TransactionStatus status = null;
		try {
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setName("rootTransaction");
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
			status = txManager.getTransaction(def);
			Object toBeDeleted = em.merge(model);
			em.remove(toBeDeleted);
			txManager.commit(status);
		} catch (Exception e) {
			if ((status != null) && !status.isCompleted()) {
				txManager.rollback(status);
			}
			throw e;
		} finally {
			em.close();
		}

	}

	/**
	 * An unknown id throws NoResultException to the caller.
	 */
	@Override
	public User getUser(long userId) {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT c FROM User c WHERE c.id = :id", User.class);
			query.setParameter("id", userId);

			return query.getSingleResult();
		} finally {
			em.close();
		}
	}

	@Override
	public User getUser(String login) {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT c FROM User c WHERE c.login = :login", User.class);
			query.setParameter("login", login);

			return query.getSingleResult();
		} finally {
			em.close();
		}
	}

	/**
	 * Returns true only when exactly one user has the login; a duplicate login throws
	 * NonUniqueResultException instead of returning true.
	 */
	@Override
	public Boolean checkLogin(String login) {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT u FROM User u WHERE (u.login = :login)", User.class);
			query.setParameter("login", login);
			User user = query.getSingleResult();
			return (user != null);
		} catch (NoResultException ex) {
			return false;
		} finally {
			em.close();
		}
	}

	/**
	 * Same rule as checkLogin, applied to the email column.
	 */
	@Override
	public Boolean checkEmail(String email) {
		EntityManager em = getEm();
		try {
			TypedQuery<User> query = em.createQuery("SELECT u FROM User u WHERE (u.email = :email)", User.class);
			query.setParameter("email", email);
			User user = query.getSingleResult();
			return (user != null);
		} catch (NoResultException ex) {
			return false;
		} finally {
			em.close();
		}
	}

	/**
	 * Each settings getter loads the full settings list, using up the EntityManager, and takes the
	 * first row with the given name and a non-null value. A value of "2" yields 2, a non-numeric
	 * value throws NumberFormatException, and a missing row gives null.
	 */
	@Override
	public Integer getCaLevel() {
		List<Setting> lstSettings = getSettings();

		for (Setting setting : lstSettings) {
			if (setting.getName().equals("CA_LEVEL") && (setting.getSettingValue() != null)) {
				return Integer.valueOf(setting.getSettingValue());
			}
		}

		return null;
	}

	/**
	 * Falls back to an empty string, not null, when the setting is absent.
	 */
	@Override
	public String getCrlDistributionPointPath() {
		List<Setting> lstSettings = getSettings();

		for (Setting setting : lstSettings) {
			if (setting.getName().equals("CRL_DISTR_POINT_PATH") && (setting.getSettingValue() != null)) {
				return setting.getSettingValue();
			}
		}

		return "";
	}

	/**
	 * Parsed like CA_LEVEL; absent gives null.
	 */
	@Override
	public Integer getExpireWarningForCertificate() {
		List<Setting> lstSettings = getSettings();

		for (Setting setting : lstSettings) {
			if (setting.getName().equals("EXPIRE_WARNING_CERT") && (setting.getSettingValue() != null)) {
				return Integer.valueOf(setting.getSettingValue());
			}
		}

		return null;
	}

	/**
	 * Parsed like CA_LEVEL; absent gives null.
	 */
	@Override
	public Integer getExpireWarningForCrl() {
		List<Setting> lstSettings = getSettings();

		for (Setting setting : lstSettings) {
			if (setting.getName().equals("EXPIRE_WARNING_CRL") && (setting.getSettingValue() != null)) {
				return Integer.valueOf(setting.getSettingValue());
			}
		}

		return null;
	}
}
